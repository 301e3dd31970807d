package driven.agent.props;

import driven.model.AppProps;

/** Class BasePropsSetter fills the app props from a platform's configuration, read through the two abstract methods. */
public abstract class BasePropsSetter
  {
  public static final String APP_NAME = "app.name";
  public static final String APP_VERSION = "app.version";

  public void apply( AppProps appProps )
    {
    appProps.setName( getStringProperty( APP_NAME, appProps.getName() ) );
    appProps.setVersion( getStringProperty( APP_VERSION, appProps.getVersion() ) );
    appProps.setJarPath( getJarPath() );
    }

  protected abstract String getJarPath();

  protected abstract String getStringProperty( String key, String defaultValue );
  }
