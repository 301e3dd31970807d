package driven.agent.util;

import driven.agent.Agent;
import driven.common.util.logging.DrivenLogger;

public class AgentLogger extends DrivenLogger
  {
  public static final AgentLogger LOG = new AgentLogger();

  private AgentLogger()
    {
    super( "driven.agent" );
    }

  /** Logs the failure and disables the agent, so its entry points do nothing from then on. */
  public void failure( String message )
    {
    failure( message, null );
    }

  public void failure( String message, Throwable throwable )
    {
    logger.error( message, throwable );
    Agent.enabled = false;
    }
  }
