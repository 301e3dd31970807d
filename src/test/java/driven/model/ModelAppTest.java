/*
 * Tests how ModelApp moves flow, step and node states through their statuses, using a model with
 * one flow holding one step holding one node. The model is rebuilt before each test. A listener on
 * the flow records which of the flow's callbacks fire, so each test can check both the resulting
 * statuses and the events they produced. The last test reads task metrics into the node's slice
 * counters.
 */
package driven.model;

import cascading.flow.Flow;
import cascading.flow.FlowListener;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.stats.CascadingStats.Status;
import cascading.stats.ProvidesCounters;

import driven.agent.spark.stats.SparkSliceStatsStrategy;
import driven.agent.spark.util.SparkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.spark.executor.TaskMetrics;
import org.apache.spark.scheduler.TaskInfo;
import org.apache.spark.scheduler.TaskLocality;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ModelAppTest
  {
  /**
   * Each flow node gets a new SparkSliceStatsStrategy; the slice test casts the node's strategy
   * back to that type.
   */
  ModelApp app = new ModelApp( new AppProps(), flowNode -> new SparkSliceStatsStrategy() );
  ModelState flow;
  ModelState step;
  ModelState node;
  /**
   * Callback names in the order the flow listener received them.
   */
  List<String> events = new ArrayList<>();

  @Before
  public void createFlow()
    {
    ModelResource source = new ModelResource( "memory:in", "Memory", "LocalMemory", null );
    ModelOperation operation = new ModelOperation( "map", "MapPartitionsRDD", "org.apache.spark.rdd.MapPartitionsRDD", null );
    ModelResource sink = new ModelResource( "memory:out", "Memory", "LocalMemory", null );
    // Node graph "1" is source -> map -> sink; bindExtents is called only after all vertices and
    // edges are added.
    ModelElementGraph nodeGraph = new ModelElementGraph( "1" );

    nodeGraph.addVertex( source );
    nodeGraph.addVertex( operation );
    nodeGraph.addVertex( sink );
    nodeGraph.addEdge( source, operation, new ModelScope( "in" ) );
    nodeGraph.addEdge( operation, sink, new ModelScope( "out" ) );
    nodeGraph.bindExtents();

    ModelFlowElementGraph flowGraph = new ModelFlowElementGraph( "0", nodeGraph );
    // Step graph "0" maps to its single node graph, which gives one step containing one node.
    Map<ElementGraph, List<? extends ElementGraph>> stepGraphs = Map.of( new ModelElementGraph( "0", flowGraph ), List.of( nodeGraph ) );

    // The step and node are then looked up by the ids "0" and "1" given to their graphs above.
    flow = app.createFlowState( "0", "app:0", null, flowGraph, new FlowStepGraph( app.getModelFlowStepFactory(), flowGraph, stepGraphs ) );
    step = app.getFlowStep( "0" );
    node = app.getFlowNode( "1" );

    ( (Flow<?>) flow ).addListener( new FlowListener()
      {
      public void onStarting( Flow flow )
        {
        events.add( "started" );
        }

      public void onStopping( Flow flow )
        {
        }

      public void onCompleted( Flow flow )
        {
        events.add( "completed" );
        }

      public boolean onThrowable( Flow flow, Throwable throwable )
        {
        events.add( "failed" );
        return false;
        }
      } );
    }

  static Status statusOf( ModelState state )
    {
    return state.getModelStatus().getStatus();
    }

  @Test
  public void flowIsCreatedStartedWithItsStepAndNodePending()
    {
    assertEquals( Status.STARTED, statusOf( flow ) );
    assertEquals( Status.PENDING, statusOf( step ) );
    assertEquals( Status.PENDING, statusOf( node ) );
    assertEquals( flow, step.getParentState() );
    assertEquals( step, node.getParentState() );
    // Creating the flow fires onStarting exactly once.
    assertEquals( List.of( "started" ), events );
    }

  @Test
  public void marksAlreadyPassedAreIgnored()
    {
    // Two tasks each replay started, submitted and running; marks for a status already reached are
    // ignored.
    for( int task = 0; task < 2; task++ )
      {
      app.markStarted( node );
      app.markSubmitted( node );
      app.markRunning( node );
      }

    // A mark for an earlier status does not move RUNNING back.
    app.markStarted( node );

    assertEquals( Status.RUNNING, statusOf( node ) );
    }

  @Test
  public void markThatSkipsStatesPassesThroughThemAndAFinishedStateStays()
    {
    // Starting the flow's children lets the step be marked successful directly.
    app.markStarted( flow.getChildren() );
    app.markSuccessful( step );
    app.markSuccessful( flow );
    // Marks on finished states are ignored, so the flow stays successful and no "failed" event is
    // recorded.
    app.markFailed( flow );
    app.markRunning( step );

    assertEquals( Status.SUCCESSFUL, statusOf( step ) );
    assertEquals( Status.SUCCESSFUL, statusOf( flow ) );
    assertEquals( List.of( "started", "completed" ), events );
    }

  @Test
  public void failedAndSkippedAreReachedDirectly()
    {
    String[] cause = {"java.lang.IllegalStateException: boom"};

    // The node fails straight from pending and keeps the cause; the later skip leaves it failed.
    app.markFailed( node, cause );
    app.markSkipped( node );
    app.markSkipped( step );
    // Failing the flow fires onThrowable, which records "failed".
    app.markFailed( flow );

    assertEquals( Status.FAILED, statusOf( node ) );
    assertArrayEquals( cause, node.getModelStatus().getFailureCause() );
    assertEquals( Status.SKIPPED, statusOf( step ) );
    assertEquals( List.of( "started", "failed" ), events );
    }
  
  @Test
  public void aSliceFirstReportedWithItsMetricsKeepsThem()
    {
    // Task id 7, index 0, attempt 0, launched at 1000 on executor "driver" at localhost,
    // process-local and not speculative.
    TaskInfo taskInfo = new TaskInfo( 7, 0, 0, 1000, "driver", "localhost", TaskLocality.PROCESS_LOCAL(), false );
    TaskMetrics taskMetrics = new TaskMetrics();
    taskMetrics.setExecutorRunTime( 42 );

    // The first report for this node comes with metrics, and update returns the slice counters
    // holding them.
    ProvidesCounters slice = ( (SparkSliceStatsStrategy) node.getSliceStatsStrategy() ).update( node, taskInfo, taskMetrics );

    // The executor run time of 42 is filed under the SPARK_METRICS group as "executorRunTime".
    assertEquals( 42, slice.getCounterValue( SparkUtil.SPARK_METRICS, "executorRunTime" ) );
    assertTrue( slice.getLastSuccessfulCounterFetchTime() > 0 );
    }
  }
