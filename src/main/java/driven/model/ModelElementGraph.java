/*
 * An element graph tagged with a fixed process ID, which DOTWriter uses as the file name when no
 * name function is given; it starts empty or as the superclass's copy of a given graph.
 */
package driven.model;

import cascading.flow.planner.graph.ElementDirectedGraph;
import cascading.flow.planner.graph.ElementGraph;

public class ModelElementGraph extends ElementDirectedGraph implements ModelGraph
  {
  private final String processID;

  public ModelElementGraph( String processID )
    {
    this.processID = processID;
    }

  public ModelElementGraph( String processID, ElementGraph elementGraph )
    {
    super( elementGraph );
    this.processID = processID;
    }

  @Override
  public String getProcessID()
    {
    return processID;
    }
  }
