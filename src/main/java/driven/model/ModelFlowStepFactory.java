/*
 * Builds the model's steps and nodes for the planner. The constructor gives the base class an
 * anonymous node factory, and createFlowStep builds the step. Both read the process ID by casting
 * the subgraph to ModelGraph, so any subgraph passed in that is not a ModelGraph fails with
 * ClassCastException. Each node also gets a slice stats strategy from the factory passed to the
 * constructor.
 */
package driven.model;

import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStepFactory;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.flow.planner.BaseFlowNodeFactory;
import cascading.flow.planner.process.FlowNodeGraph;

import driven.model.stats.SliceStatsStrategyFactory;

import java.util.List;
import java.util.Properties;

/** Makes the step and, through its node factory, the nodes that FlowStepGraph asks for; each takes the process ID of its graph. */
public class ModelFlowStepFactory extends BaseFlowStepFactory<Properties>
  {
  public ModelFlowStepFactory( final SliceStatsStrategyFactory sliceStatsStrategyFactory )
    {
    super( new BaseFlowNodeFactory()
      {
      @Override
      public FlowNode createFlowNode( FlowElementGraph flowElementGraph, ElementGraph nodeSubGraph, List<? extends ElementGraph> pipelineGraphs )
        {
        ModelFlowNode flowNode = new ModelFlowNode( ( (ModelGraph) nodeSubGraph ).getProcessID(), flowElementGraph, nodeSubGraph, pipelineGraphs );
        // The strategy is built from the finished node, so it is set after the node is constructed
        // and not passed to it.
        flowNode.setSliceStatsStrategy( sliceStatsStrategyFactory.createSliceStatsStrategy( flowNode ) );

        return flowNode;
        }
      } );
    }

  @Override
  public FlowStep<Properties> createFlowStep( ElementGraph stepSubGraph, FlowNodeGraph flowNodeGraph )
    {
    return new ModelFlowStep( ( (ModelGraph) stepSubGraph ).getProcessID(), stepSubGraph, flowNodeGraph );
    }
  }
