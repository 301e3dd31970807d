/*
 * Checks that the agent argument is parsed as comma-separated key=value pairs. It also checks the
 * defaults when the argument is null, and that a key with nothing after '=' leaves the dot path
 * null.
 */
package driven.agent.options;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OptionsTest
  {
  @Test
  public void optionsAreReadFromCommaSeparatedPairsAndDefaultWithoutAnArgument()
    {
    Options options = new Options( "agentExitOnlyOnJobCompletion=true,dotPath=target/dot" );

    assertTrue( options.isAgentExitOnlyOnJobCompletion() );
    assertEquals( "target/dot", options.getDotPath() );

    Options defaults = new Options( null );

    assertFalse( defaults.isAgentExitOnlyOnJobCompletion() );
    assertNull( defaults.getDotPath() );
    assertNull( new Options( "dotPath=" ).getDotPath() );
    }
  }
