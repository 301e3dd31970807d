package driven.model.stats;

import cascading.stats.FlowSliceStats;

import java.util.Map;

/** Class SliceStatsStrategy holds the slices (tasks) of one node, keyed by their ID. */
public interface SliceStatsStrategy<K extends Enum>
  {
  boolean flowSliceStatsProvideCounters();

  Map<String, FlowSliceStats<K>> getFlowSliceStats();

  K getKind();
  }
