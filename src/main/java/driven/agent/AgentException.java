/*
 * An unchecked exception that keeps a message together with its underlying cause.
 */
package driven.agent;

public class AgentException extends RuntimeException
  {
  public AgentException( String message, Throwable cause )
    {
    super( message, cause );
    }
  }
