/*
 * Checks the run-time side of the model. Each task becomes a slice with counters, and each node
 * reports its kind and status. Status moves up through node, step and flow, and the agent's log
 * lines must match. The tests also cover a map stage skipped on a repeated job and a throwing task
 * whose failure spreads from its node up to the flow. nodesOf maps each stage of a job to its
 * node, looked up in the model app by decimal stage ID.
 */
package driven.agent.spark;

import cascading.stats.CascadingStats.Status;
import cascading.stats.FlowSliceStats;

import driven.agent.spark.util.SparkUtil;
import driven.model.ModelFlowNode;
import driven.model.ModelState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.junit.Test;
import scala.Tuple2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProgressIT
  {
  static Map<Integer, ModelFlowNode> nodesOf( int jobID )
    {
    Map<Integer, ModelFlowNode> nodes = new HashMap<>();

    for( int stageID : SparkITSupport.context.statusTracker().getJobInfo( jobID ).stageIds() )
      nodes.put( stageID, (ModelFlowNode) SparkITSupport.modelApp().getFlowNode( Integer.toString( stageID ) ) );

    return nodes;
    }

  static JavaPairRDD<String, Integer> wordCounts() throws Exception
    {
    // Three lines over two partitions give two map tasks. For instance, with a b and b c in one
    // partition and c d in the other, combining yields a, b, c and c, d, which are the five pairs
    // the reduce side reads.
    return SparkITSupport.context.textFile( SparkITSupport.writeInput( "a b", "b c", "c d" ), 2 )
      .flatMap( line -> Arrays.asList( line.split( " " ) ) )
      .mapToPair( word -> new Tuple2<>( word, 1 ) )
      .reduceByKey( Integer::sum );
    }

  @Test
  public void eachTaskIsASliceWithCountersAndEveryStateEndsSuccessful() throws Exception
    {
    // Log capture starts before the job runs so that the lines checked at the end are recorded.
    List<String> log = SparkITSupport.captureLog();
    JavaPairRDD<String, Integer> counts = wordCounts();
    String output = SparkITSupport.outputPath();
    int jobID = SparkITSupport.runJobs( "progress", () -> counts.saveAsTextFile( output ) )[ 0 ];
    Map<Integer, ModelFlowNode> nodes = nodesOf( jobID );
    // The lowest stage ID is taken to be the map stage, the one that writes the shuffle.
    int mapStage = nodes.keySet().stream().min( Integer::compare ).get();

    for( Map.Entry<Integer, ModelFlowNode> entry : nodes.entrySet() )
      {
      ModelFlowNode node = entry.getValue();
      boolean isMapSide = entry.getKey() == mapStage;
      // Slices are keyed by ID, one for each task of the stage.
      Map<String, FlowSliceStats> slices = node.getSliceStatsStrategy().getFlowSliceStats();
      Set<String> taskIDs = new HashSet<>();
      long recordsRead = 0;

      assertEquals( Status.SUCCESSFUL, node.getModelStatus().getStatus() );
      // The map-side stage must report kind SPLIT, and the stage after the shuffle must report
      // PARTITIONED.
      assertEquals( isMapSide ? "SPLIT" : "PARTITIONED", node.getSliceStatsStrategy().getKind().toString() );
      assertEquals( 2, slices.size() );

      for( FlowSliceStats slice : slices.values() )
        {
        Map<String, Map<String, Long>> counters = slice.getCounters();

        taskIDs.add( slice.getProcessSliceID() );
        // Summing recordsRead from the Spark metrics group over both slices gives the stage's
        // total read.
        recordsRead += counters.get( SparkUtil.SPARK_METRICS ).get( "recordsRead" );
        assertEquals( Status.SUCCESSFUL, slice.getStatus() );
        assertTrue( counters.containsKey( SparkUtil.ACCUMULABLES_GROUP ) );

        // Only map-side tasks write shuffle records.
        if( isMapSide )
          assertTrue( counters.get( SparkUtil.SPARK_METRICS ).get( "shuffleRecordsWritten" ) > 0 );
        }

      // Two distinct task IDs rule out one task being counted twice.
      assertEquals( 2, taskIDs.size() );
      // the map side reads the three lines, the reduce side the five pairs the map side combined and wrote
      assertEquals( isMapSide ? 3 : 5, recordsRead );
      // The node's log line must match exactly, including the counters as they print.
      assertTrue( log.contains( "node: " + node.getProcessID() + ", name: " + node.getName() + ", status: SUCCESSFUL, slices: 2, counters: " + node.getCounters() ) );
      }

    ModelState flow = SparkITSupport.flowOf( jobID );
    // The flow's single child, the step, must also end SUCCESSFUL.
    assertEquals( Status.SUCCESSFUL, flow.getChildren().iterator().next().getModelStatus().getStatus() );
    assertEquals( Status.SUCCESSFUL, flow.getModelStatus().getStatus() );
    assertTrue( log.contains( "flow listener, started: " + flow.getName() ) );
    assertTrue( log.contains( "flow listener, completed: " + flow.getName() ) );
    }

  @Test
  public void mapStageOfASecondCountIsSkipped() throws Exception
    {
    JavaPairRDD<String, Integer> counts = wordCounts();
    // Two counts over the same RDD; the second job can reuse the first job's shuffle output.
    int[] jobIDs = SparkITSupport.runJobs( "progress-skipped", () ->
      {
      counts.count();
      counts.count();
      } );
    Map<Integer, ModelFlowNode> nodes = nodesOf( jobIDs[ 1 ] );
    int mapStage = nodes.keySet().stream().min( Integer::compare ).get();

    // Spark skips a map stage whose shuffle output already exists. Its node must then record
    // SKIPPED while the flow still ends SUCCESSFUL.
    assertEquals( Status.SKIPPED, nodes.get( mapStage ).getModelStatus().getStatus() );
    assertEquals( Status.SUCCESSFUL, SparkITSupport.flowOf( jobIDs[ 1 ] ).getModelStatus().getStatus() );
    }

  @Test
  public void taskThatThrowsFailsItsNodeStepAndFlow() throws Exception
    {
    List<String> log = SparkITSupport.captureLog();
    // Every element throws, so the only stage fails.
    JavaRDD<Integer> failing = SparkITSupport.context.parallelize( Arrays.asList( 1, 2 ) ).map( value ->
      {
      throw new IllegalStateException( "boom" );
      } );

    // The action's exception is caught here, so the test can go on to inspect the failed job.
    int jobID = SparkITSupport.runJobs( "progress-failed", () ->
      {
      try
        {
        failing.count();
        fail( "the job must fail" );
        }
      catch( Exception exception )
        {
        // expected
        }
      } )[ 0 ];

    // parallelize followed by map has no shuffle, so the job has one stage and therefore one node.
    ModelFlowNode node = nodesOf( jobID ).values().iterator().next();
    ModelState flow = SparkITSupport.flowOf( jobID );

    assertEquals( Status.FAILED, node.getModelStatus().getStatus() );
    // The failure cause is an array whose first element starts with the exception's class and
    // message.
    assertTrue( node.getModelStatus().getFailureCause()[ 0 ].startsWith( "java.lang.IllegalStateException: boom" ) );
    // The failure moves up, so the node's parent step and the flow must both be FAILED.
    assertEquals( Status.FAILED, node.getParentState().getModelStatus().getStatus() );
    assertEquals( Status.FAILED, flow.getModelStatus().getStatus() );
    assertTrue( log.contains( "flow listener, failed: " + flow.getName() + ", with: job failed" ) );
    }
  }
