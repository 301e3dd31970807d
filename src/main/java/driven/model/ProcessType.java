/*
 * The three levels a model state can have: flow, step and node.
 */
package driven.model;

public enum ProcessType
  {
    FLOW, STEP, NODE
  }
