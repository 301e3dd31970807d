/*
 * Fits a flow's step into Cascading's BaseFlowStep: it carries a process ID and status, reaches
 * its flow through getFlow and its nodes through the node graph. Config passes through unchanged,
 * cleaning does nothing and creating a step job always throws, so the step only records the state
 * ModelApp moves.
 */
package driven.model;

import cascading.flow.FlowProcess;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.FlowStepJob;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.management.state.ClientState;

import driven.model.stats.SliceStatsStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/** Class ModelFlowStep is the state of the one step of a flow; Spark runs the job, so the step neither configures nor runs anything. */
public class ModelFlowStep extends BaseFlowStep<Properties> implements ModelState
  {
  private final String processID;
  private final ModelStatus modelStatus = new ModelStatus( ProcessType.STEP );

  public ModelFlowStep( String processID, ElementGraph elementStepGraph, FlowNodeGraph flowNodeGraph )
    {
    super( elementStepGraph, flowNodeGraph );
    this.processID = processID;
    }

  @Override
  public String getProcessID()
    {
    return processID;
    }

  @Override
  public ModelStatus getModelStatus()
    {
    return modelStatus;
    }

  @Override
  public ModelState getParentState()
    {
    // The flow Cascading links this step to, cast to ModelState, so it must be a ModelFlow.
    return (ModelState) getFlow();
    }

  @Override
  public Collection<ModelState> getChildren()
    {
    // A new list of the node graph's vertices, which ModelApp indexes by process ID; the raw cast
    // assumes each vertex implements ModelState.
    return new ArrayList<ModelState>( (Collection) getFlowNodeGraph().vertexSet() );
    }

  @Override
  public SliceStatsStrategy getSliceStatsStrategy()
    {
    return null;
    }

  @Override
  public Properties createInitializedConfig( FlowProcess<Properties> flowProcess, Properties parentConfig )
    {
    // No step-level config: the parent object itself is returned, so changes to it reach the
    // parent.
    return parentConfig;
    }

  @Override
  public void clean( Properties config )
    {
    }

  @Override
  protected FlowStepJob createFlowStepJob( ClientState clientState, FlowProcess<Properties> flowProcess, Properties initializedStepConfig )
    {
    throw new UnsupportedOperationException( "Spark runs the job, not the model" );
    }
  }
