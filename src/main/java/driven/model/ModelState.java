package driven.model;

import driven.model.stats.SliceStatsStrategy;

import java.util.Collection;

/** The state of a flow (a job), a step (its one step) or a node (a stage), moved forward by ModelApp's marks. */
public interface ModelState
  {
  String getProcessID();

  String getName();

  ModelStatus getModelStatus();

  ModelState getParentState();

  Collection<ModelState> getChildren();

  /** A node's strategy for its slices; null for a flow or a step. */
  SliceStatsStrategy getSliceStatsStrategy();
  }
