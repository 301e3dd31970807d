package driven.model;

import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.graph.FlowElementGraph;

/** The graph of a whole flow, with its source and sink resources named by the scopes that leave and enter them. */
public class ModelFlowElementGraph extends FlowElementGraph implements ModelGraph
  {
  private final String processID;

  public ModelFlowElementGraph( String processID, ElementGraph elementGraph )
    {
    super( null, elementGraph, ElementGraphs.asSourceMap( elementGraph, ElementGraphs.findSources( elementGraph ) ), ElementGraphs.asSinkMap( elementGraph, ElementGraphs.findSinks( elementGraph ) ), null, null );
    this.processID = processID;
    }

  @Override
  public String getProcessID()
    {
    return processID;
    }
  }
