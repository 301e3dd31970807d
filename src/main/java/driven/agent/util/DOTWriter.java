package driven.agent.util;

import cascading.flow.planner.graph.ElementGraph;

import driven.agent.Agent;
import driven.model.ModelGraph;
import driven.model.ProcessType;

import java.io.File;

/** Class DOTWriter writes element graphs as .dot files into the folder the dotPath option names, and nothing when it is unset. */
public class DOTWriter
  {
  public static void writeDOT( ProcessType processType, ElementGraph elementGraph )
    {
    writeDOT( processType, elementGraph, null );
    }

  public static void writeDOT( ProcessType processType, ElementGraph elementGraph, UnaryFunction<String, ElementGraph> nameFunction )
    {
    String dotPath = Agent.options == null ? null : Agent.options.getDotPath();

    if( dotPath == null )
      return;

    String name = nameFunction != null ? nameFunction.apply( elementGraph ) : ( (ModelGraph) elementGraph ).getProcessID();
    File file = new File( dotPath, processType.name().toLowerCase() + "-" + name + ".dot" );

    AgentLogger.LOG.debug( "writing dot file: {}", file );
    elementGraph.writeDOT( file.getPath() );
    }
  }
