/*
 * Holds an optional FlowNameFactory that other code sets and reads to name new flows.
 */
package driven.model;

public class ModelFlowFactory
  {
  private FlowNameFactory flowNameFactory;

  /** Null unless set. */
  public FlowNameFactory getFlowNameFactory()
    {
    return flowNameFactory;
    }

  public void setFlowNameFactory( FlowNameFactory flowNameFactory )
    {
    this.flowNameFactory = flowNameFactory;
    }
  }
