/*
 * Wraps Cascading's Util.isEmpty for the agent's string checks.
 */
package driven.agent.util;

import cascading.util.Util;

public class StringUtil
  {
  public static boolean isEmpty( String string )
    {
    return Util.isEmpty( string );
    }
  }
