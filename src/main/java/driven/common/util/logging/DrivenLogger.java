/*
 * Wraps an slf4j logger of a fixed name, passing each message and its {} arguments through
 * unchanged at the chosen level. Subclasses reach the protected logger to add their own methods.
 */
package driven.common.util.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class DrivenLogger writes through slf4j, which the host application provides. */
public class DrivenLogger
  {
  /**
   * The shared logger named "driven", used by ModelApp to log state changes.
   */
  public static final DrivenLogger LOG = new DrivenLogger( "driven" );

  protected final Logger logger;

  /**
   * Protected, so only subclasses and this package create loggers.
   */
  protected DrivenLogger( String name )
    {
    logger = LoggerFactory.getLogger( name );
    }

  public boolean isDebugEnabled()
    {
    return logger.isDebugEnabled();
    }

  public void debug( String message, Object... arguments )
    {
    logger.debug( message, arguments );
    }

  public void info( String message, Object... arguments )
    {
    logger.info( message, arguments );
    }

  public void warn( String message, Object... arguments )
    {
    logger.warn( message, arguments );
    }

  public void error( String message, Object... arguments )
    {
    logger.error( message, arguments );
    }
  }
