/*
 * Runs small Spark jobs under the agent and checks the model built for each one. Each job gets one
 * flow with a single step that shares the job's ID, and each stage gets one node. Sources and
 * sinks are HDFS or memory resources, and operation vertices are named after Spark's recorded
 * scopes. The word count test also checks the platform info, the shuffle's partitioning, the
 * vertex each stage begins at and the DOT files written under the agent's dot path. The other
 * tests cover parallelize, the new Hadoop API and resources that share one identifier.
 */
package driven.agent.spark;

import cascading.flow.Flow;
import cascading.flow.FlowElement;
import cascading.flow.planner.PlatformInfo;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.stats.CascadingStats.Status;
import cascading.tap.Tap;
import cascading.util.Util;

import driven.agent.Agent;
import driven.agent.hadoop.io.HadoopResource;
import driven.model.ModelFlowNode;
import driven.model.ModelFlowStep;
import driven.model.ModelState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.spark.HashPartitioner;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.Test;
import scala.Tuple2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class ModelIT
  {
  /**
   * Fails unless the flow has exactly one child, then returns that child cast to a step.
   */
  static ModelFlowStep stepOf( ModelState flow )
    {
    assertEquals( 1, flow.getChildren().size() );

    return (ModelFlowStep) flow.getChildren().iterator().next();
    }

  /**
   * The elements ElementGraphs reports as sources of the graph, used to see which vertex each
   * stage starts from.
   */
  static Set<FlowElement> sourcesOf( ElementGraph graph )
    {
    return ElementGraphs.findSources( graph, FlowElement.class );
    }

  @Test
  public void wordCountIsModelledWithItsSourceOperationsShuffleAndSink() throws Exception
    {
    String input = SparkITSupport.writeInput( "the quick fox", "the lazy dog" );
    String output = SparkITSupport.outputPath();
    // Asks textFile for two input partitions; the shuffle checked below is expected to report two
    // partitions as well.
    JavaPairRDD<String, Integer> counts = SparkITSupport.context.textFile( input, 2 )
      .flatMap( line -> Arrays.asList( line.split( " " ) ) )
      .mapToPair( word -> new Tuple2<>( word, 1 ) )
      .reduceByKey( Integer::sum );

    // The save runs as one job, and index 0 takes its ID.
    int jobID = SparkITSupport.runJobs( "model", () -> counts.saveAsTextFile( output ) )[ 0 ];
    ModelState flow = SparkITSupport.flowOf( jobID );
    ModelFlowStep step = stepOf( flow );

    assertEquals( SparkITSupport.APP_NAME + ":" + jobID, flow.getName() );
    // The flow's process ID is the job ID as a decimal string, and the step carries the same ID.
    assertEquals( Integer.toString( jobID ), flow.getProcessID() );
    assertEquals( flow.getProcessID(), step.getProcessID() );

    PlatformInfo platformInfo = SparkITSupport.modelApp().getAppProps().getPlatformInfo();
    assertEquals( SparkITSupport.APP_NAME, SparkITSupport.modelApp().getAppProps().getName() );
    // PlatformInfo is compared by value, so name, vendor and version must all match.
    assertEquals( new PlatformInfo( "Spark", "The Apache Software Foundation", "1.6.3" ), platformInfo );

    Map<String, ModelFlowNode> nodes = new HashMap<>();
    for( ModelState node : step.getChildren() )
      nodes.put( node.getProcessID(), (ModelFlowNode) node );

    // After sorting, stageIDs[0] is treated as the stage that reads the file and stageIDs[1] as
    // the stage after the shuffle, which the subgraph checks below rely on.
    int[] stageIDs = SparkITSupport.context.statusTracker().getJobInfo( jobID ).stageIds();
    Arrays.sort( stageIDs );
    // Exactly two nodes, keyed by the decimal stage IDs.
    assertEquals( new HashSet<>( Arrays.asList( Integer.toString( stageIDs[ 0 ] ), Integer.toString( stageIDs[ 1 ] ) ) ), nodes.keySet() );

    Flow<?> cascadingFlow = (Flow<?>) flow;
    SparkHDFSResource source = (SparkHDFSResource) Util.getFirst( cascadingFlow.getSourcesCollection() );
    assertEquals( input, source.getIdentifier() );
    // The cast to Object selects one overload of getFullIdentifier; for a local path the full form
    // is the path with file: in front.
    assertEquals( "file:" + input, source.getFullIdentifier( (Object) null ) );
    assertEquals( "org.apache.hadoop.mapred.TextInputFormat", source.getResource() );

    Set<String> names = new HashSet<>();
    // narrowIdentitySet keeps only the RDDOperation vertices. Each must have a type equal to its
    // RDD's simple class name and a non-null trace.
    for( RDDOperation operation : Util.narrowIdentitySet( RDDOperation.class, step.getElementGraph().vertexSet() ) )
      {
      names.add( operation.getName() );
      assertEquals( operation.getRdd().getClass().getSimpleName(), operation.getType() );
      assertNotNull( operation.getTrace() );
      }

    // the Java API's mapToPair runs inside RDD.map, so Spark records the scope "map" for it
    assertEquals( new HashSet<>( Arrays.asList( "textFile", "flatMap", "map", "reduceByKey", "saveAsTextFile" ) ), names );

    // The shuffle is a vertex of its own, and its partitioner is recorded by class name.
    ShuffleOperation shuffle = Util.getFirst( Util.narrowIdentitySet( ShuffleOperation.class, step.getElementGraph().vertexSet() ) );
    assertEquals( Integer.valueOf( 2 ), shuffle.getNumPartitions() );
    assertEquals( HashPartitioner.class.getName(), shuffle.getPartitioner() );

    SparkHDFSResource sink = (SparkHDFSResource) Util.getFirst( cascadingFlow.getSinksCollection() );
    assertTrue( sink.getIdentifier().endsWith( output ) );
    assertEquals( HadoopResource.TYPE.OutputFormat.name(), sink.getType() );
    assertEquals( "org.apache.hadoop.mapred.TextOutputFormat", sink.getResource() );
    // saveAsTextFile writes NullWritable keys and Text values through the old-API
    // TextOutputFormat, and the sink must record exactly these.
    assertEquals( "org.apache.hadoop.io.NullWritable", sink.getKeyClass() );
    assertEquals( Text.class.getName(), sink.getValueClass() );

    // The first stage's subgraph starts at the file resource and the second's at the shuffle, so
    // the shuffle is where the model cuts the stages.
    assertEquals( Set.of( source ), sourcesOf( nodes.get( Integer.toString( stageIDs[ 0 ] ) ).getElementGraph() ) );
    assertEquals( Set.of( shuffle ), sourcesOf( nodes.get( Integer.toString( stageIDs[ 1 ] ) ).getElementGraph() ) );

    // a job with no Hadoop output ends at a memory resource
    int countJobID = SparkITSupport.runJobs( "model-count", counts::count )[ 0 ];
    // count returns its result to the driver instead of writing a Hadoop output, so the sink must
    // be a memory resource whose identifier starts with its scheme.
    Tap countSink = Util.getFirst( ( (Flow<?>) SparkITSupport.flowOf( countJobID ) ).getSinksCollection() );
    assertTrue( countSink instanceof SparkMemoryResource && countSink.getIdentifier().startsWith( SparkMemoryResource.SCHEME ) );

    // DOT files are named flow-job, step-job_job and node-job_job_stage; e.g. job 4 with stages 5
    // and 6 gives node-4_4_6.dot for the reduce stage.
    String dotPath = Agent.options.getDotPath();
    String flowDOT = new String( Files.readAllBytes( new File( dotPath, "flow-" + jobID + ".dot" ).toPath() ) );
    assertTrue( flowDOT.contains( "reduceByKey" ) && flowDOT.contains( input ) );
    assertTrue( new File( dotPath, "step-" + jobID + "_" + jobID + ".dot" ).exists() );
    assertTrue( new File( dotPath, "node-" + jobID + "_" + jobID + "_" + stageIDs[ 1 ] + ".dot" ).exists() );
    }

  @Test
  public void jobOverParallelizeStartsAtAMemoryResource() throws Exception
    {
    // parallelize has no Hadoop input, so the flow's source must be a memory resource.
    JavaRDD<String> upper = SparkITSupport.context.parallelize( Arrays.asList( "a", "b" ) ).map( String::toUpperCase );
    int jobID = SparkITSupport.runJobs( "model-parallelize", upper::count )[ 0 ];
    Tap source = Util.getFirst( ( (Flow<?>) SparkITSupport.flowOf( jobID ) ).getSourcesCollection() );

    assertTrue( source instanceof SparkMemoryResource && source.getIdentifier().startsWith( SparkMemoryResource.SCHEME ) );
    }

  @Test
  public void newAPIHadoopFileAndSaveGiveTheSameSourceAndSink() throws Exception
    {
    String input = SparkITSupport.writeInput( "one", "two" );
    String output = SparkITSupport.outputPath();
    // Reads through the new-API TextInputFormat, so the source must record that class name along
    // with the plain input path.
    JavaPairRDD<LongWritable, Text> lines = SparkITSupport.context.newAPIHadoopFile( input, org.apache.hadoop.mapreduce.lib.input.TextInputFormat.class, LongWritable.class, Text.class, new Configuration() )
      .mapValues( text -> new Text( text.toString().toUpperCase() ) );

    // Saves through the new-API TextOutputFormat with explicit LongWritable keys and Text values,
    // which the sink must record.
    int jobID = SparkITSupport.runJobs( "model-new-api", () -> lines.saveAsNewAPIHadoopFile( output, LongWritable.class, Text.class, org.apache.hadoop.mapreduce.lib.output.TextOutputFormat.class ) )[ 0 ];
    Flow<?> flow = (Flow<?>) SparkITSupport.flowOf( jobID );

    SparkHDFSResource source = (SparkHDFSResource) Util.getFirst( flow.getSourcesCollection() );
    assertEquals( input, source.getIdentifier() );
    assertEquals( org.apache.hadoop.mapreduce.lib.input.TextInputFormat.class.getName(), source.getResource() );

    SparkHDFSResource sink = (SparkHDFSResource) Util.getFirst( flow.getSinksCollection() );
    assertTrue( sink.getIdentifier().endsWith( output ) );
    assertEquals( org.apache.hadoop.mapreduce.lib.output.TextOutputFormat.class.getName(), sink.getResource() );
    assertEquals( LongWritable.class.getName(), sink.getKeyClass() );
    assertEquals( Text.class.getName(), sink.getValueClass() );
    }

  /**
   * Builds and counts the RDD in a single expression, so the memory source and sink come from the
   * same line of code.
   */
  static long countOnOneLine( JavaSparkContext sc )
    {
    return sc.parallelize( Arrays.asList( "a", "b", "c" ) ).map( x -> x + x ).count();
    }

  @Test
  public void resourcesOfOneIdentifierStayTwoVertices() throws Exception
    {
    // Both sides below read this one file, so the join has two sources with the same identifier;
    // the reduceByKey on b adds a shuffle on that side.
    String input = SparkITSupport.writeInput( "a 1", "b 2", "a 3", "c 4" );
    JavaPairRDD<String, Integer> a = SparkITSupport.context.textFile( input ).mapToPair( l -> new Tuple2<>( l.split( " " )[ 0 ], 1 ) );
    JavaPairRDD<String, Integer> b = SparkITSupport.context.textFile( input ).mapToPair( l -> new Tuple2<>( l.split( " " )[ 0 ], 2 ) ).reduceByKey( ( x, y ) -> x + y );

    // The join job is expected to have three nodes: one map stage feeding each shuffle and the
    // stage that does the join.
    int joinJobID = SparkITSupport.runJobs( "model-join", () -> a.join( b ).collect() )[ 0 ];
    Flow<?> join = (Flow<?>) SparkITSupport.flowOf( joinJobID );
    List<Tap> sources = new ArrayList<>( join.getSourcesCollection() );

    assertEquals( Status.SUCCESSFUL, ( (ModelState) join ).getModelStatus().getStatus() );
    // ModelResource compares by identity, so the two reads of one file stay two source vertices
    // and do not merge into one.
    assertEquals( 2, sources.size() );
    assertEquals( input, sources.get( 0 ).getIdentifier() );
    assertEquals( input, sources.get( 1 ).getIdentifier() );

    ModelFlowStep step = stepOf( (ModelState) join );
    assertEquals( 3, step.getChildren().size() );
    for( ModelState node : step.getChildren() )
      assertEquals( Status.SUCCESSFUL, node.getModelStatus().getStatus() );

    int countJobID = SparkITSupport.runJobs( "model-one-line", () -> countOnOneLine( SparkITSupport.context ) )[ 0 ];
    Flow<?> count = (Flow<?>) SparkITSupport.flowOf( countJobID );
    Tap source = Util.getFirst( count.getSourcesCollection() );
    Tap sink = Util.getFirst( count.getSinksCollection() );

    assertEquals( Status.SUCCESSFUL, ( (ModelState) count ).getModelStatus().getStatus() );
    assertTrue( source instanceof SparkMemoryResource && sink instanceof SparkMemoryResource );
    // Same identifier but different objects: identity equality keeps the source and the sink apart
    // as vertices.
    assertEquals( source.getIdentifier(), sink.getIdentifier() );
    assertNotSame( source, sink );
    }
  }
