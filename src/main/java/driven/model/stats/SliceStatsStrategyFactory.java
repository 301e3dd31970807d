/*
 * Builds the slice stats strategy for one model node, given that node.
 */
package driven.model.stats;

import driven.model.ModelFlowNode;

public interface SliceStatsStrategyFactory
  {
  SliceStatsStrategy createSliceStatsStrategy( ModelFlowNode flowNode );
  }
