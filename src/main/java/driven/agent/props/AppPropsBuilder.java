/*
 * Keeps one AppProps that each applied setter fills in turn, logging the result after each, so a
 * later setter sees values an earlier one set.
 */
package driven.agent.props;

import driven.agent.util.AgentLogger;
import driven.model.AppProps;

public class AppPropsBuilder
  {
  private final AppProps appProps = new AppProps();

  public AppPropsBuilder applyConfig( BasePropsSetter propsSetter )
    {
    propsSetter.apply( appProps );
    AgentLogger.LOG.info( "app props: {}", appProps );

    return this;
    }

  public AppProps getAppProps()
    {
    return appProps;
    }
  }
