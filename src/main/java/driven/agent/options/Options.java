package driven.agent.options;

import driven.agent.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/** Class Options holds the agent's argument, comma separated key=value pairs such as "agentExitOnlyOnJobCompletion=true,dotPath=target/dot". */
public class Options
  {
  public static final String AGENT_EXIT_ONLY_ON_JOB_COMPLETION = "agentExitOnlyOnJobCompletion";
  public static final String DOT_PATH = "dotPath";

  private final Map<String, String> values = new LinkedHashMap<>();

  public Options( String args )
    {
    if( StringUtil.isEmpty( args ) )
      return;

    for( String pair : args.split( "," ) )
      {
      String[] keyValue = pair.split( "=", 2 );
      values.put( keyValue[ 0 ].trim(), keyValue.length == 2 ? keyValue[ 1 ].trim() : "" );
      }
    }

  public boolean isAgentExitOnlyOnJobCompletion()
    {
    return Boolean.parseBoolean( values.get( AGENT_EXIT_ONLY_ON_JOB_COMPLETION ) );
    }

  /** Returns the folder the DOT files are written to, or null when none is set. */
  public String getDotPath()
    {
    String dotPath = values.get( DOT_PATH );

    return StringUtil.isEmpty( dotPath ) ? null : dotPath;
    }

  @Override
  public String toString()
    {
    return values.toString();
    }
  }
