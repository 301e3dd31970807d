/*
 * Picks the slice kind per flow node: PARTITIONED when the node has no source taps, otherwise
 * SPLIT.
 */
package driven.agent.spark.stats;

import driven.model.ModelFlowNode;
import driven.model.stats.SliceStatsStrategy;
import driven.model.stats.SliceStatsStrategyFactory;

public class SparkSliceStatsStrategyFactory implements SliceStatsStrategyFactory
  {
  @Override
  public SliceStatsStrategy createSliceStatsStrategy( ModelFlowNode flowNode )
    {
    return new SparkSliceStatsStrategy( flowNode.getSourceTaps().isEmpty() ? SparkKind.PARTITIONED : SparkKind.SPLIT );
    }
  }
