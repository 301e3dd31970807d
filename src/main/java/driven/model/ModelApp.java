/*
 * Builds each flow's model and drives the status of flows, steps and nodes. createFlowState
 * constructs the flow, indexes its steps and nodes by process ID so later events can find them,
 * then starts the flow. Every status change goes through mark, which locks the state, drops late
 * or repeated marks and fills in skipped progress states; change then sets and logs each
 * transition and, for a flow, fires its Cascading listeners.
 */
package driven.model;

import cascading.flow.planner.process.FlowStepGraph;
import cascading.stats.CascadingStats.Status;

import driven.common.util.logging.DrivenLogger;
import driven.model.stats.SliceStatsStrategyFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class ModelApp holds the model of one application: its flows, their steps and nodes, found by process ID.
 * A state only moves forward: a mark it has passed is ignored, and a mark that skips states on the way to success
 * passes through them.
 */
public class ModelApp
  {
  /** The order a state passes through on its way to success; SKIPPED, FAILED and STOPPED are reached directly. */
  static final List<Status> PROGRESS = Arrays.asList( Status.PENDING, Status.STARTED, Status.SUBMITTED, Status.RUNNING, Status.SUCCESSFUL );

  private final AppProps appProps;
  private final ModelFlowFactory modelFlowFactory = new ModelFlowFactory();
  private final ModelFlowStepFactory modelFlowStepFactory;
  /**
   * Keyed by process ID; an ID registered again replaces the earlier entry.
   */
  private final Map<String, ModelState> flowSteps = new ConcurrentHashMap<>();
  private final Map<String, ModelState> flowNodes = new ConcurrentHashMap<>();

  public ModelApp( AppProps appProps, SliceStatsStrategyFactory sliceStatsStrategyFactory )
    {
    this.appProps = appProps;
    this.modelFlowStepFactory = new ModelFlowStepFactory( sliceStatsStrategyFactory );
    }

  public AppProps getAppProps()
    {
    return appProps;
    }

  public ModelFlowFactory getModelFlowFactory()
    {
    return modelFlowFactory;
    }

  public ModelFlowStepFactory getModelFlowStepFactory()
    {
    return modelFlowStepFactory;
    }

  /** Creates the flow, registers its steps and nodes by process ID, and marks the flow started. */
  public ModelState createFlowState( String id, String name, Properties properties, ModelFlowElementGraph flowElementGraph, FlowStepGraph flowStepGraph )
    {
    ModelFlow flow = new ModelFlow( id, name, properties, appProps.getPlatformInfo(), flowElementGraph, flowStepGraph );

    // A flow's children are its steps and a step's children are its nodes, so both levels are
    // indexed; steps and nodes are not marked here.
    for( ModelState step : flow.getChildren() )
      {
      flowSteps.put( step.getProcessID(), step );

      for( ModelState node : step.getChildren() )
        flowNodes.put( node.getProcessID(), node );
      }

    // Marked only after steps and nodes are indexed, so anything reacting to the start can already
    // look them up by ID.
    markStarted( flow );

    return flow;
    }

  public ModelState getFlowStep( String id )
    {
    // Null for an ID no flow registered.
    return flowSteps.get( id );
    }

  public ModelState getFlowNode( String id )
    {
    return flowNodes.get( id );
    }

  public void markStarted( Collection<? extends ModelState> states )
    {
    for( ModelState state : states )
      markStarted( state );
    }

  public void markStarted( ModelState state )
    {
    mark( state, Status.STARTED, null );
    }

  public void markSubmitted( ModelState state )
    {
    mark( state, Status.SUBMITTED, null );
    }

  public void markRunning( ModelState state )
    {
    mark( state, Status.RUNNING, null );
    }

  public void markSuccessful( ModelState state )
    {
    mark( state, Status.SUCCESSFUL, null );
    }

  public void markFailed( ModelState state )
    {
    mark( state, Status.FAILED, null );
    }

  public void markFailed( ModelState state, String[] cause )
    {
    mark( state, Status.FAILED, cause );
    }

  public void markSkipped( ModelState state )
    {
    mark( state, Status.SKIPPED, null );
    }

  private void mark( ModelState state, Status status, String[] cause )
    {
    // Locks the state object itself, so concurrent marks on one state apply one after another.
    synchronized( state )
      {
      Status current = state.getModelStatus().getStatus();

      // A finished state is final: later marks, even FAILED after SUCCESSFUL, are dropped.
      if( current.isFinished() )
        return;

      int from = PROGRESS.indexOf( current );
      int to = PROGRESS.indexOf( status );

      // A target outside PROGRESS, such as FAILED or SKIPPED, gives -1 and passes this check, so
      // it applies from any unfinished state. A target at or before the current state is stale:
      // RUNNING then STARTED drops the STARTED.
      if( to != -1 && to <= from )
        return;

      // Fills the gap so each transition is logged and fired: from STARTED (index 1) to SUCCESSFUL
      // (index 4) it changes through SUBMITTED and RUNNING first. When the target is outside
      // PROGRESS the loop does not run.
      for( int next = from + 1; next < to; next++ )
        change( state, PROGRESS.get( next ), null );

      change( state, status, cause );
      }
    }

  private void change( ModelState state, Status status, String[] cause )
    {
    ModelStatus modelStatus = state.getModelStatus();
    modelStatus.setStatus( status );
    // Each change also overwrites the cause, so intermediate states and non-failure marks set it
    // to null.
    modelStatus.setFailureCause( cause );

    String kind = modelStatus.getProcessType().name().toLowerCase();

    // Only a finished node logs its slice count and summed counters, so a node needs its slice
    // stats strategy set before it finishes.
    if( state instanceof ModelFlowNode && status.isFinished() )
      {
      ModelFlowNode node = (ModelFlowNode) state;
      int slices = node.getSliceStatsStrategy().getFlowSliceStats().size();
      DrivenLogger.LOG.info( "{}: {}, name: {}, status: {}, slices: {}, counters: {}", kind, state.getProcessID(), state.getName(), status, slices, node.getCounters() );
      }
    else
      {
      DrivenLogger.LOG.info( "{}: {}, name: {}, status: {}", kind, state.getProcessID(), state.getName(), status );
      }

    // The cause lines are joined with newlines into one log entry.
    if( cause != null )
      DrivenLogger.LOG.info( "{}: {}, failed with: {}", kind, state.getProcessID(), String.join( "\n", cause ) );

    // Only flows notify Cascading listeners; steps and nodes just log.
    if( state instanceof ModelFlow )
      ( (ModelFlow) state ).fireListeners( status );
    }
  }
