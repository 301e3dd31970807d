/*
 * Fits one Cascading flow node into the model, holding its process ID, status and slice stats
 * strategy. The strategy is set from within the package after construction and is read by
 * getCounters and by ModelApp when the node finishes, so it must be set before either. getCounters
 * folds the counters of every slice into one map of totals.
 */
package driven.model;

import cascading.flow.planner.BaseFlowNode;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.stats.FlowSliceStats;

import driven.model.stats.SliceStatsStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Class ModelFlowNode is the state of one node, a Spark stage, and of its slices, the stage's tasks. */
public class ModelFlowNode extends BaseFlowNode implements ModelState
  {
  private final String processID;
  private final ModelStatus modelStatus = new ModelStatus( ProcessType.NODE );
  private SliceStatsStrategy sliceStatsStrategy;

  public ModelFlowNode( String processID, FlowElementGraph flowElementGraph, ElementGraph nodeSubGraph, List<? extends ElementGraph> pipelineGraphs )
    {
    super( flowElementGraph, nodeSubGraph, pipelineGraphs );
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
    // The owning step, cast to ModelState, so it must be a model step.
    return (ModelState) getFlowStep();
    }

  @Override
  public Collection<ModelState> getChildren()
    {
    // Nodes are leaves; their slices are reached through the strategy, not as child states.
    return Collections.emptyList();
    }

  @Override
  public SliceStatsStrategy getSliceStatsStrategy()
    {
    return sliceStatsStrategy;
    }

  /**
   * Package-private, so only the model package attaches a strategy.
   */
  void setSliceStatsStrategy( SliceStatsStrategy sliceStatsStrategy )
    {
    this.sliceStatsStrategy = sliceStatsStrategy;
    }

  /** Returns the counters of this node's slices, summed by group and name. */
  public Map<String, Map<String, Long>> getCounters()
    {
    Map<String, Map<String, Long>> result = new HashMap<>();

    // When slices give no counters the result is an empty map, not null.
    if( !sliceStatsStrategy.flowSliceStatsProvideCounters() )
      return result;

    // Each raw value is cast to FlowSliceStats to reach its counters.
    for( Object sliceStats : sliceStatsStrategy.getFlowSliceStats().values() )
      {
      Map<String, Map<String, Long>> counters = ( (FlowSliceStats<?>) sliceStats ).getCounters();

      for( Map.Entry<String, Map<String, Long>> group : counters.entrySet() )
        {
        Map<String, Long> sums = result.computeIfAbsent( group.getKey(), key -> new HashMap<>() );

        // Sums per group and name: slices with group "io", name "records" at 3 and 4 give 7; a
        // name seen once keeps its value.
        for( Map.Entry<String, Long> counter : group.getValue().entrySet() )
          sums.merge( counter.getKey(), counter.getValue(), Long::sum );
        }
      }

    return result;
    }
  }
