/*
 * Mirrors Spark scheduler events into a model app as one flow per Spark job. On job start it walks
 * the job's stages and RDD lineage through the DAG scheduler and builds one element graph for the
 * whole job and one per stage. These graphs link RDD operations, Hadoop-backed resources,
 * in-memory resources and shuffle operations, and they become a flow with a single step whose
 * nodes are the stages. Later stage and task events find their node by the stage id as a decimal
 * string and update its state or stats. Job end marks stages that were never submitted as skipped,
 * then marks the step and flow successful or failed. The elements and extents maps, keyed by role
 * and RDD id, are shared by every graph built for one job, so the job graph and each stage graph
 * hold the same vertex objects.
 */
package driven.agent.spark;

import cascading.flow.Flow;
import cascading.flow.FlowElement;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.util.Pair;
import cascading.util.Util;

import driven.agent.AgentException;
import driven.agent.hadoop.io.HadoopResource;
import driven.agent.spark.stats.SparkSliceStatsStrategy;
import driven.agent.spark.util.SparkUtil;
import driven.agent.util.AgentUtil;
import driven.agent.util.DOTWriter;
import driven.agent.util.UnaryFunction;
import driven.model.ModelApp;
import driven.model.ModelElementGraph;
import driven.model.ModelFlowElementGraph;
import driven.model.ModelGraph;
import driven.model.ModelResource;
import driven.model.ModelScope;
import driven.model.ModelState;
import driven.model.ProcessType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.spark.Dependency;
import org.apache.spark.JavaSparkListener;
import org.apache.spark.SparkContext;
import org.apache.spark.rdd.HadoopRDD;
import org.apache.spark.rdd.NewHadoopRDD;
import org.apache.spark.rdd.RDD;
import org.apache.spark.scheduler.ActiveJob;
import org.apache.spark.scheduler.DAGScheduler;
import org.apache.spark.scheduler.JobResult;
import org.apache.spark.scheduler.JobSucceeded$;
import org.apache.spark.scheduler.ResultStage;
import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerApplicationStart;
import org.apache.spark.scheduler.SparkListenerBlockManagerAdded;
import org.apache.spark.scheduler.SparkListenerBlockManagerRemoved;
import org.apache.spark.scheduler.SparkListenerEnvironmentUpdate;
import org.apache.spark.scheduler.SparkListenerExecutorAdded;
import org.apache.spark.scheduler.SparkListenerExecutorMetricsUpdate;
import org.apache.spark.scheduler.SparkListenerExecutorRemoved;
import org.apache.spark.scheduler.SparkListenerJobEnd;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerStageCompleted;
import org.apache.spark.scheduler.SparkListenerStageSubmitted;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.SparkListenerTaskGettingResult;
import org.apache.spark.scheduler.SparkListenerTaskStart;
import org.apache.spark.scheduler.SparkListenerUnpersistRDD;
import org.apache.spark.scheduler.Stage;
import org.apache.spark.scheduler.StageInfo;
import org.apache.spark.scheduler.TaskInfo;
import org.apache.spark.storage.RDDInfo;

import scala.Option;
import scala.collection.Iterator;
import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.collection.mutable.HashSet;

import static driven.agent.util.AgentLogger.LOG;

/** Class ContextListener is a Spark listener that reports jobs, stages and tasks to the model app. */
public class ContextListener extends JavaSparkListener
  {
  /**
   * Together with an RDD id, forms the map keys used while building graphs; one RDD id can appear
   * under several roles, for example under shuffle for the shuffle fed by the stage ending in that
   * RDD, and under sink for the resource written from it.
   */
  enum Role
    {
      source, sink, intermediate, shuffle
    }

  ModelApp modelApp;
  HashSet<Stage> runningStages;
  HashSet<Stage> waitingStages;
  scala.collection.mutable.HashMap<Object, Stage> stages;
  /**
   * Job id (boxed as Object) to its ActiveJob; makeStageMap reads it, so a job must be entered
   * here before any of its graphs are built.
   */
  Map<Object, ActiveJob> managedJobs = new HashMap<>();
  /**
   * Caller-supplied RDD-to-resource registrations for sinks; addSink removes an entry when it uses
   * it, so each registered resource is attached to at most one sink.
   */
  Map<RDD, ModelResource> rddSinkResourceMap;

  /**
   * Needs a context whose DAG scheduler already exists, since the scheduler's stage collections
   * are read here.
   */
  public ContextListener( ModelApp modelApp, SparkContext sparkContext, Map<RDD, ModelResource> rddSinkResourceMap )
    {
    this.modelApp = modelApp;
    this.rddSinkResourceMap = rddSinkResourceMap;

    DAGScheduler dagScheduler = sparkContext.dagScheduler();
    this.runningStages = dagScheduler.runningStages();
    this.waitingStages = dagScheduler.waitingStages();
    this.stages = dagScheduler.stageIdToStage();
    }

  public synchronized void onApplicationStart( SparkListenerApplicationStart applicationStart )
    {
    LOG.debug( "applicationStart: {}", applicationStart );
    }

  public synchronized void onApplicationEnd( SparkListenerApplicationEnd applicationEnd )
    {
    LOG.debug( "applicationEnd: {}", applicationEnd );
    }

  /**
   * A job without a resolvable ActiveJob is not tracked, so later stage and task events for it
   * find no node and only log at debug level.
   */
  public synchronized void onJobStart( SparkListenerJobStart jobStart )
    {
    LOG.debug( "jobStart.jobId(): {}", jobStart.jobId() );

    ActiveJob activeJob = SparkAttach.getActiveJob( jobStart.jobId() );

    if( activeJob == null )
      {
      LOG.warn( "unable to determine active job, can not track application: {}", jobStart.jobId() );
      return;
      }

    // Must happen before graph building, because makeStageMap looks the job up in this map.
    managedJobs.put( jobStart.jobId(), activeJob );

    // Both maps are new for each job and are filled by the flow graph build, then reused by the
    // per-stage builds so that vertices match across graphs.
    Map<Pair<Role, Integer>, FlowElement> elementsMap = new HashMap<Pair<Role, Integer>, FlowElement>();
    HashMap<Pair<Role, Integer>, FlowElement> extents = new HashMap<Pair<Role, Integer>, FlowElement>();

    ModelFlowElementGraph flowElementGraph = createFlowElementGraph( elementsMap, extents, jobStart );
    DOTWriter.writeDOT( ProcessType.FLOW, flowElementGraph );

    FlowStepGraph flowStepGraph = createStepGraph( elementsMap, extents, jobStart, flowElementGraph );

    String processID = toString( jobStart.jobId() );
    String name = createFlowName( jobStart );

    // The flow and its single step both carry the job id string as their process id; onJobEnd
    // looks the step up with the same string.
    ModelState modelFlow = modelApp.createFlowState( processID, name, jobStart.properties(), flowElementGraph, flowStepGraph );

    AgentUtil.addFlowListener( LOG, (Flow) modelFlow );
    modelApp.markStarted( modelFlow.getChildren() );
    }

  /**
   * Uses the configured flow name factory when present; otherwise joins the app name and job id,
   * e.g. app name etl and job 3 give etl:3.
   */
  private String createFlowName( SparkListenerJobStart jobStart )
    {
    if( modelApp.getModelFlowFactory().getFlowNameFactory() != null )
      return modelApp.getModelFlowFactory().getFlowNameFactory().createName();

    return modelApp.getAppProps().getName() + ":" + jobStart.jobId();
    }

  /**
   * Jobs that onJobStart did not register are ignored, and the job entry is removed only after the
   * step is found and its result recorded.
   */
  public synchronized void onJobEnd( SparkListenerJobEnd jobEnd )
    {
    LOG.debug( "jobEnd.jobId(): {}", jobEnd.jobId() );

    if( !managedJobs.containsKey( jobEnd.jobId() ) )
      {
      LOG.warn( "no active job found for: {}, active jobs: {}", jobEnd.jobId(), managedJobs.size() );
      return;
      }

    // mark all stages that were never submitted as skipped
    Map<Object, Stage> stageBeansMap = makeStageMap( jobEnd.jobId() );

    // Covers every stage reachable from the job's final stage, including parent stages that Spark
    // did not need to run for this job.
    for( Stage stage : stageBeansMap.values() )
      {
      // set skipped
      if( stage.latestInfo().submissionTime().isEmpty() )
        {
        // Node ids are stage ids as decimal strings, the same ids getNodeElementGraphs gives the
        // per-stage graphs.
        String nodeID = Integer.toString( stage.id() );
        ModelState nodeState = modelApp.getFlowNode( nodeID );

        if( nodeState == null )
          {
          LOG.debug( "unable to find node for: {}", nodeID );
          continue;
          }

        modelApp.markSkipped( nodeState );
        }
      }

    String stepID = toString( jobEnd.jobId() );
    ModelState stepState = modelApp.getFlowStep( stepID );

    if( stepState == null )
      {
      LOG.debug( "unable to find step for: {}", stepID );
      return;
      }

    JobResult jobResult = jobEnd.jobResult();
    // JobSucceeded$ is the class of Scala's singleton success result; any other JobResult counts
    // as a failure, and the parent flow state gets the same outcome as the step.
    if( jobResult instanceof JobSucceeded$ )
      {
      modelApp.markSuccessful( stepState );
      modelApp.markSuccessful( stepState.getParentState() );
      }
    else
      {
      // todo: attempt to get job failure/message
      modelApp.markFailed( stepState );
      modelApp.markFailed( stepState.getParentState() );
      }

    managedJobs.remove( jobEnd.jobId() );
    }

  /**
   * Marks the node started before submitted, which is the same order the task-start handler uses.
   */
  public synchronized void onStageSubmitted( SparkListenerStageSubmitted stageSubmitted )
    {
    LOG.debug( "stageSubmitted.stageInfo().stageId(): {}", stageSubmitted.stageInfo().stageId() );

    String nodeID = Integer.toString( stageSubmitted.stageInfo().stageId() );
    ModelState nodeState = modelApp.getFlowNode( nodeID );

    if( nodeState == null )
      {
      LOG.debug( "unable to find node for: {}", nodeID );
      return;
      }

    modelApp.markStarted( nodeState );
    modelApp.markSubmitted( nodeState );
    }

  public synchronized void onStageCompleted( SparkListenerStageCompleted stageCompleted )
    {
    LOG.debug( "stageCompleted.stageInfo().stageId(): {}", stageCompleted.stageInfo().stageId() );

    String nodeID = Integer.toString( stageCompleted.stageInfo().stageId() );
    ModelState nodeState = modelApp.getFlowNode( nodeID );

    if( nodeState == null )
      {
      LOG.debug( "unable to find node for: {}", nodeID );
      return;
      }

    // An empty failure reason means the stage succeeded; otherwise the reason's stack trace is
    // cleaned and stored on the failure.
    Option<String> failureReason = stageCompleted.stageInfo().failureReason();
    if( failureReason.isEmpty() )
      modelApp.markSuccessful( nodeState );
    else
      modelApp.markFailed( nodeState, SparkUtil.cleanStackTrace( failureReason.get() ) );
    }

  /**
   * No task metrics exist yet, so null is passed; the node is then marked started, submitted and
   * running in that order on every task start.
   */
  public synchronized void onTaskStart( SparkListenerTaskStart taskStart )
    {
    LOG.debug( "taskStart.taskInfo().id(): {}", taskStart.taskInfo().id() );

    String nodeID = Integer.toString( taskStart.stageId() );
    ModelState nodeState = modelApp.getFlowNode( nodeID );

    if( nodeState == null )
      {
      LOG.debug( "unable to find node for: {}", nodeID );
      return;
      }

    TaskInfo taskInfo = taskStart.taskInfo();

    ( (SparkSliceStatsStrategy) nodeState.getSliceStatsStrategy() ).update( nodeState, taskInfo, null );

    modelApp.markStarted( nodeState );
    modelApp.markSubmitted( nodeState );
    modelApp.markRunning( nodeState );
    }

  public synchronized void onTaskGettingResult( SparkListenerTaskGettingResult taskGettingResult )
    {
    }

  /**
   * The cast relies on nodes for Spark stages carrying a SparkSliceStatsStrategy; task end
   * supplies both info and metrics to that strategy.
   */
  public synchronized void onTaskEnd( SparkListenerTaskEnd taskEnd )
    {
    LOG.debug( "taskEnd.taskInfo().id(): {}", taskEnd.taskInfo().id() );

    String nodeID = toString( taskEnd.stageId() );
    ModelState nodeState = modelApp.getFlowNode( nodeID );

    if( nodeState == null )
      {
      LOG.debug( "unable to find node for: {}", nodeID );
      return;
      }

    ( (SparkSliceStatsStrategy) nodeState.getSliceStatsStrategy() ).update( nodeState, taskEnd.taskInfo(), taskEnd.taskMetrics() );
    }

  /**
   * This and the following event handlers are accepted and ignored, and they are not synchronized
   * since they touch no state.
   */
  public void onEnvironmentUpdate( SparkListenerEnvironmentUpdate environmentUpdate )
    {

    }

  public void onBlockManagerAdded( SparkListenerBlockManagerAdded blockManagerAdded )
    {

    }

  public void onBlockManagerRemoved( SparkListenerBlockManagerRemoved blockManagerRemoved )
    {

    }

  public void onUnpersistRDD( SparkListenerUnpersistRDD unpersistRDD )
    {

    }

  public void onExecutorMetricsUpdate( SparkListenerExecutorMetricsUpdate executorMetricsUpdate )
    {

    }

  public void onExecutorAdded( SparkListenerExecutorAdded executorAdded )
    {

    }

  public void onExecutorRemoved( SparkListenerExecutorRemoved executorRemoved )
    {

    }

  /**
   * Gives job and stage ids the decimal string form used for process, step and node ids.
   */
  private String toString( int id )
    {
    return Integer.toString( id );
    }

  /**
   * Method createFlowElementGraph iterates the involved stages and extracts transformation {@link RDDOperation},
   * resource, and shuffle metadata. These are used to build a graph with edges formed on rdd parent references.
   * <p/>
   * The graph must represent a unique vertex for every internal or external edge input into
   * a node <p/>
   * Shuffle operations are disjoint in Spark while still operating as a set of reducers across all inputs and outputs.
   * So to reconcile the schedulers view and Spark's view a ShuffleOperation maps the inputs and all outputs of a
   * shuffle. By keeping a unique reference in the maps each ShuffleOperation will be coupled into the next ShuffleOperation.
   *
   * @param elements <Role, rddID, FlowElement>
   */
  private ModelFlowElementGraph createFlowElementGraph( Map<Pair<Role, Integer>, FlowElement> elements, HashMap<Pair<Role, Integer>, FlowElement> extents, SparkListenerJobStart jobStart )
    {
    String processID = toString( jobStart.jobId() );
    Seq<StageInfo> stageInfos = jobStart.stageInfos();
    // Passes every stage of the job at once, so the job-wide graph holds the RDDs and shuffles of
    // all stages in a single graph.
    StageInfo[] stageInfosArray = JavaConversions.seqAsJavaList( stageInfos ).toArray( new StageInfo[ stageInfos.size() ] );
    ElementGraph stepElementGraph = createElementGraph( elements, extents, processID, jobStart.jobId(), stageInfosArray );
    DOTWriter.writeDOT( ProcessType.STEP, stepElementGraph,
      new UnaryFunction<String, ElementGraph>()
      {
      @Override
      public String apply( ElementGraph elementGraph )
        {
        // DOT files for the step are named flow id then sub-process id, e.g. 3_3 for job 3.
        return String.format( "%s_%s", processID, ( (ModelElementGraph) elementGraph ).getProcessID() );
        }
      } );

    return new ModelFlowElementGraph( processID, stepElementGraph );
    }

  /**
   * Builds a step graph with one step, keyed by a graph that wraps the flow graph and mapped to
   * the per-stage node graphs; a runtime failure in FlowStepGraph is rethrown as AgentException
   * naming the job.
   */
  private FlowStepGraph createStepGraph( Map<Pair<Role, Integer>, FlowElement> elements, HashMap<Pair<Role, Integer>, FlowElement> extents, SparkListenerJobStart jobStart, ModelFlowElementGraph flowElementGraph )
    {
    List<ElementGraph> nodeElementGraphs = getNodeElementGraphs( elements, extents, jobStart, flowElementGraph );

    Map<ElementGraph, List<? extends ElementGraph>> stepGraphs = new HashMap<>();

    stepGraphs.put( new ModelElementGraph( flowElementGraph.getProcessID(), flowElementGraph ), nodeElementGraphs );

    try
      {
      return new FlowStepGraph( modelApp.getModelFlowStepFactory(), flowElementGraph, stepGraphs );
      }
    catch( RuntimeException exception )
      {
      throw new AgentException( "unable to create FlowStepGraph for job: " + jobStart.jobId(), exception );
      }
    }

  /**
   * Builds one graph per stage of the job, with the stage id as process id, from the same elements
   * and extents maps already filled by the flow graph, so shared RDD, shuffle and resource
   * vertices are the same objects.
   */
  private List<ElementGraph> getNodeElementGraphs( Map<Pair<Role, Integer>, FlowElement> elements, HashMap<Pair<Role, Integer>, FlowElement> extents, SparkListenerJobStart jobStart, ModelFlowElementGraph flowElementGraph )
    {
    List<ElementGraph> nodeElementGraphs = new ArrayList<ElementGraph>();

    for( StageInfo stageInfo : JavaConversions.asJavaIterable( jobStart.stageInfos() ) )
      {
      ModelElementGraph nodeElementGraph = createElementGraph( elements, extents, Integer.toString( stageInfo.stageId() ), jobStart.jobId(), stageInfo );
      nodeElementGraph.bindExtents();

      DOTWriter.writeDOT( ProcessType.NODE, nodeElementGraph,
        new UnaryFunction<String, ElementGraph>()
        {
        @Override
        public String apply( ElementGraph elementGraph )
          {
          // The flow id appears twice before the stage id, e.g. 3_3_7 for stage 7 of job 3.
          return String.format( "%s_%s_%s", flowElementGraph.getProcessID(), flowElementGraph.getProcessID(), ( (ModelGraph) elementGraph ).getProcessID() );
          }
        } );

      nodeElementGraphs.add( nodeElementGraph );
      }
    return nodeElementGraphs;
    }

  /**
   * The order matters: vertices for RDDs come first, then shuffles, then edges, which look up both
   * kinds in elements, then source and sink resources, which depend on the degrees the edges
   * produce.
   */
  private ModelElementGraph createElementGraph( Map<Pair<Role, Integer>, FlowElement> elements, Map<Pair<Role, Integer>, FlowElement> extents, String processID, int jobID, StageInfo... stageInfos )
    {
    // Rebuilt on each call from the job's final stage, so it lists every stage of the job keyed by
    // stage id.
    Map<Object, Stage> stageMap = makeStageMap( jobID );

    ModelElementGraph elementGraph = new ModelElementGraph( processID );

    elementGraph = addRDDOperations( elements, extents, stageMap, elementGraph, stageInfos );

    elementGraph = addShuffleOperations( elements, stageMap, elementGraph, stageInfos );

    elementGraph = attachGraphEdges( elements, elementGraph );

    elementGraph = attachCallSiteResults( extents, elementGraph, stageMap );

    elementGraph.bindExtents();

    // extents and elements
    elements.putAll( extents );

    return elementGraph;
    }

  /**
   * Reuses an existing element for an RDD id, looked up first as intermediate and then as source;
   * otherwise it creates one, with old- or new-API Hadoop RDDs becoming source resources and any
   * other RDD an intermediate operation.
   */
  private ModelElementGraph addRDDOperations( Map<Pair<Role, Integer>, FlowElement> elements, Map<Pair<Role, Integer>, FlowElement> extents, Map<Object, Stage> stageMap, ModelElementGraph elementGraph, StageInfo... stageInfos )
    {
    for( StageInfo stageInfo : stageInfos )
      {
      Map<Integer, RDD> rddMap = makeRDDMap( stageMap, stageInfo );

      for( RDDInfo rddInfo : JavaConversions.asJavaIterable( stageInfo.rddInfos() ) )
        {
        // need to map every stage of every rdd

        RDD rdd = rddMap.get( rddInfo.id() );

        // An RDD seen in an earlier stage or an earlier graph gets the same element here, so edges
        // and stage lists stay consistent across graphs.
        FlowElement flowElement = elements.get( new Pair<Role, Integer>( Role.intermediate, rddInfo.id() ) );

        if( flowElement == null )
          {
          // see if it was a source
          flowElement = elements.get( new Pair<Role, Integer>( Role.source, rddInfo.id() ) );
          }

        if( flowElement == null )
          {
          // if id is not mapped, define
          Role role;

          if( rdd instanceof HadoopRDD )
            {
            flowElement = new SparkHDFSResource( stageInfo, (HadoopRDD) rdd );
            role = Role.source;
            }
          else if( rdd instanceof NewHadoopRDD )
            {
            flowElement = new SparkHDFSResource( stageInfo, (NewHadoopRDD) rdd );
            role = Role.source;
            }
          else
            {
            flowElement = new RDDOperation( stageInfo, rdd, rddInfo );
            role = Role.intermediate;
            }

          // extent resources are seen as remote
          if( role != Role.intermediate )
            extents.put( new Pair<Role, Integer>( role, rddInfo.id() ), flowElement );

          elements.put( new Pair<Role, Integer>( role, rddInfo.id() ), flowElement );
          }
        else if( flowElement instanceof HasStage )
          {
          // element already exists
          ( (HasStage) flowElement ).addStageInfo( stageInfo );
          }

        elementGraph.addVertex( flowElement );
        }
      }
    return elementGraph;
    }

  /**
   * Each parent stage of a stage feeds a shuffle into it; one ShuffleOperation per parent stage is
   * shared by all stages that consume it, and each consumer's stage info is added to it.
   */
  private ModelElementGraph addShuffleOperations( Map<Pair<Role, Integer>, FlowElement> elements, Map<Object, Stage> stageMap, ModelElementGraph elementGraph, StageInfo... stageInfos )
    {
    for( StageInfo shuffleSinkStageInfo : stageInfos )
      {
      Stage shuffleSinkStage = stageMap.get( shuffleSinkStageInfo.stageId() );

      // Stages without parent stages read no shuffle output, so they add no shuffle vertex.
      if( shuffleSinkStage.parents().isEmpty() )
        continue;

      for( Stage shuffleSourceStage : JavaConversions.asJavaIterable( shuffleSinkStage.parents() ) )
        {
        // because of updates to the rdd referenced in a stage are reflected, we need to referent the prior
        // snapshot
        Map<Integer, RDD> sinkRDDMap = makeRDDMap( shuffleSinkStageInfo, shuffleSinkStage );

        // carve out of the graph areas where the source stage is not within the running graph
        if( sinkRDDMap.containsKey( shuffleSourceStage.rdd().id() ) )
          continue;

        // Keyed by the parent stage's last RDD id, which is how attachGraphEdges finds the shuffle
        // from a source RDD id.
        Pair<Role, Integer> pair = new Pair<Role, Integer>( Role.shuffle, shuffleSourceStage.rdd().id() );

        ShuffleOperation shuffleOperation = (ShuffleOperation) elements.get( pair );

        if( shuffleOperation == null )
          {
          shuffleOperation = new ShuffleOperation( shuffleSourceStage );
          elements.put( pair, shuffleOperation );
          }

        shuffleOperation.addStageInfo( shuffleSinkStageInfo );
        elementGraph.addVertex( shuffleOperation );
        }
      }

    return elementGraph;
    }

  /**
   * Method attachGraphEdges builds edges between rdd operations and shuffle operations.
   */
  private ModelElementGraph attachGraphEdges( Map<Pair<Role, Integer>, FlowElement> elements, ModelElementGraph elementGraph )
    {
    // Only RDD operations get edges from parent ids; resources and shuffles are reached through
    // them.
    Set<RDDOperation> rddOperations = Util.narrowIdentitySet( RDDOperation.class, elementGraph.vertexSet() );

    for( RDDOperation sinkElement : rddOperations )
      {
      Seq<Object> sourceIDs = sinkElement.getParentIDs();

      if( sourceIDs == null )
        continue;

      for( Iterator<Object> sourcesIterator = sourceIDs.iterator(); sourcesIterator.hasNext(); )
        {
        Integer sourceID = (Integer) sourcesIterator.next();

        FlowElement sourceElement = elements.get( new Pair<Role, Integer>( Role.intermediate, sourceID ) );

        // Parents known only as source resources are skipped here; the operation then has no
        // incoming edge, and attachCallSiteResults links it to that resource through addSource.
        if( sourceElement == null )
          continue;

        Integer sinkID = sinkElement.getRddID();
        List<Integer> sourceStageIDs = ( (HasStage) sourceElement ).getStageIDs();
        List<Integer> sinkStageIDs = sinkElement.getStageIDs();
        ShuffleOperation shuffleIntoSource = (ShuffleOperation) elements.get( new Pair<Role, Integer>( Role.shuffle, sourceID ) );

        // The shuffle is kept only if the source RDD is in the shuffle's incoming stage and the
        // sink RDD shares a stage with the shuffle's consumers. Example: RDD 4 in stage 1, shuffle
        // from stage 1 read by stage 2, RDD 6 in stage 2 gives 4->shuffle->6 rather than a direct
        // 4->6 edge.
        if( shuffleIntoSource != null && ( !sourceStageIDs.contains( shuffleIntoSource.getIncomingStageID() ) || Collections.disjoint( sinkStageIDs, shuffleIntoSource.getOutgoingStageIDs() ) ) )
          shuffleIntoSource = null;

        if( shuffleIntoSource == null )
          {
          elementGraph.addEdge( sourceElement, sinkElement, new ModelScope( sourceID + "->" + sinkID ) );
          }
        else
          {
          // make sure source hasn't been deeper tracked out
          if( elementGraph.containsVertex( sourceElement ) && !elementGraph.containsEdge( sourceElement, shuffleIntoSource ) )
            elementGraph.addEdge( sourceElement, shuffleIntoSource, new ModelScope( sourceID + "->shuffle" ) );

          elementGraph.addEdge( shuffleIntoSource, sinkElement, new ModelScope( "shuffle->" + sinkID ) );
          }

        // attach shuffle out if we were followed from the sink stage
        ShuffleOperation shuffleOutOfSink = (ShuffleOperation) elements.get( new Pair<Role, Integer>( Role.shuffle, sinkID ) );

        // Links the sink RDD to the shuffle leaving its stage when the shuffle's incoming stage is
        // one of the sink's stages; the containsEdge check keeps a second parent of the same sink
        // from adding a duplicate edge.
        if( shuffleOutOfSink != null && sinkStageIDs.contains( shuffleOutOfSink.getIncomingStageID() ) )
          {
          elementGraph.addVertex( shuffleOutOfSink );

          // make sure sink hasn't been deeper tracked out
          if( !elementGraph.containsEdge( sinkElement, shuffleOutOfSink ) )
            elementGraph.addEdge( sinkElement, shuffleOutOfSink, new ModelScope( sinkID + "->shuffle" ) );
          }
        }
      }

    return elementGraph;
    }

  private ModelElementGraph attachCallSiteResults( Map<Pair<Role, Integer>, FlowElement> extents, ModelElementGraph elementGraph, Map<Object, Stage> stageMap )
    {
    // Runs after all edges exist, because an operation's role here comes from its in- and
    // out-degree.
    Set<RDDOperation> rddOperations = Util.narrowIdentitySet( RDDOperation.class, elementGraph.vertexSet() );

    for( RDDOperation rddOperation : rddOperations )
      {
      boolean isSource = elementGraph.inDegreeOf( rddOperation ) == 0;
      boolean isSink = elementGraph.outDegreeOf( rddOperation ) == 0;

      if( !isSource && !isSink )
        continue;

      Set<StageInfo> stageInfos = rddOperation.getStageInfos();

      for( StageInfo stageInfo : stageInfos )
        {
        Stage stage = stageMap.get( stageInfo.stageId() );

        // A stage with no parent stages reads external or in-memory data rather than shuffle
        // output, so only there does an unfed RDD get a source resource.
        boolean isHeadStage = stage.parents() == null || stage.parents().isEmpty();
        // For a single-stage job with RDD 1 feeding RDD 2, RDD 1 gets a source here and RDD 2 gets
        // a sink, because that one stage has no parents and is the ResultStage.
        boolean isTailStage = stage instanceof ResultStage;

        if( isSource && isHeadStage ) // only on heads, as sources are other rdd locations
          addSource( extents, elementGraph, rddOperation, stageInfo );

        if( isSink && isTailStage ) // only on tails, the result stage
          addSink( extents, elementGraph, rddOperation, stageInfo );
        }
      }

    return elementGraph;
    }

  /**
   * Looks for a sink resource in three places: an existing sink extent for the RDD id, then a
   * caller registration, and finally a new memory resource; storing the result in extents lets
   * later graphs reuse the same vertex.
   */
  private void addSink( Map<Pair<Role, Integer>, FlowElement> extents, ModelElementGraph elementGraph, RDDOperation rddOperation, StageInfo stageInfo )
    {
    Role role = Role.sink;

    ModelResource resource = (ModelResource) extents.get( new Pair<Role, Integer>( role, rddOperation.getRddID() ) );

    // see if a sink resource was registered for this rdd
    if( resource == null && rddSinkResourceMap.containsKey( rddOperation.getRdd() ) )
      {
      resource = rddSinkResourceMap.remove( rddOperation.getRdd() );
      // The registered resource is wrapped with this stage's info, and it is removed from the
      // caller's map so it cannot be attached again.
      resource = new SparkHDFSResource( (HadoopResource) resource, stageInfo );
      extents.put( new Pair<Role, Integer>( role, rddOperation.getRddID() ), resource );
      }

    if( resource == null )
      resource = createMemoryResource( extents, rddOperation, stageInfo, role );

    if( !elementGraph.containsVertex( resource ) )
      elementGraph.addVertex( resource );

    // The edge is named after the stage's resource name with the RDD id in brackets, e.g. RDD 5
    // gives the stage's resource name followed by [5].
    String resourceName = SparkUtil.getResourceName( stageInfo ) + "[" + rddOperation.getRddID() + "]";
    elementGraph.addEdge( rddOperation, resource, new ModelScope( resourceName ) );
    }

  /**
   * Adds one source resource per parent RDD id, or one keyed by the RDD's own id when it has no
   * parents; a Hadoop input registered in addRDDOperations is found by its parent id in extents.
   */
  private void addSource( Map<Pair<Role, Integer>, FlowElement> extents, ModelElementGraph elementGraph, RDDOperation rddOperation, StageInfo stageInfo )
    {
    Role role = Role.source;
    Seq<Object> parentIDs = rddOperation.getParentIDs();
    Set<Object> ids = new java.util.HashSet<>();

    if( parentIDs != null )
      ids.addAll( JavaConversions.asJavaCollection( parentIDs ) );

    if( ids.isEmpty() )
      ids.add( rddOperation.getRddID() );

    for( Object id : ids )
      {
      Integer parentID = (Integer) id;
      // A memory resource created below is stored under the operation's own RDD id, not under
      // parentID.
      ModelResource resource = (ModelResource) extents.get( new Pair<Role, Integer>( role, parentID ) );

      if( resource == null )
        resource = createMemoryResource( extents, rddOperation, stageInfo, role );

      if( !elementGraph.containsVertex( resource ) )
        elementGraph.addVertex( resource );

      // name as rdd, not resource
      String resourceName = rddOperation.getName() + "[" + rddOperation.getRddID() + "]";
      elementGraph.addEdge( resource, rddOperation, new ModelScope( resourceName ) );
      }
    }

  /**
   * Builds an in-memory resource whose trace depends on the role and registers it in extents under
   * the role and the operation's RDD id, so later graphs reuse it.
   */
  private ModelResource createMemoryResource( Map<Pair<Role, Integer>, FlowElement> extents, RDDOperation rddOperation, StageInfo stageInfo, Role role )
    {
    String trace = getTrace( rddOperation, stageInfo, role );

    ModelResource resource = new SparkMemoryResource( stageInfo, trace );

    extents.put( new Pair<Role, Integer>( role, rddOperation.getRddID() ), resource );
    return resource;
    }

  /**
   * Sources take the RDD's own trace and sinks take the stage's trace; the shown callers pass only
   * these two roles, and any other role throws.
   */
  private String getTrace( RDDOperation rddOperation, StageInfo stageInfo, Role role )
    {
    String trace;
    switch( role )
      {
      case source:
        trace = SparkUtil.getTrace( rddOperation.getTrace() );
        break;
      case sink:
        trace = SparkUtil.getTrace( stageInfo );
        break;
      default:
        throw new IllegalStateException( "unknown role" );
      }

    return trace;
    }

  /**
   * Walks parent links from the job's final stage and collects every reachable stage by id; a
   * stage reached along several paths is visited again, but the map keeps one entry per id.
   */
  private Map<Object, Stage> makeStageMap( int jobID )
    {
    Map<Object, Stage> stageMap = new HashMap<Object, Stage>();

    ActiveJob activeJob = managedJobs.get( jobID );

    List<Stage> stages = new LinkedList<Stage>();
    // The final stage is read reflectively by method name; a null result gives an empty map, and
    // callers then get null for every stage lookup.
    Stage finalStage = (Stage) Util.invokeInstanceMethodSafe( activeJob, "finalStage", null, null );

    if( finalStage == null )
      {
      LOG.failure( "unable to retrieve final stage from active job" );
      return stageMap;
      }

    stages.add( finalStage );

    while( !stages.isEmpty() )
      {
      // ListIterator.add inserts before the cursor, so parents added in a pass are not visited
      // until the outer loop starts the next pass.
      for( ListIterator<Stage> iterator = stages.listIterator(); iterator.hasNext(); )
        {
        Stage next = iterator.next();
        stageMap.put( next.id(), next );
        iterator.remove();
        for( Stage dep : JavaConversions.asJavaIterable( next.parents() ) )
          iterator.add( dep );
        }
      }

    return stageMap;
    }

  private Map<Integer, RDD> makeRDDMap( Map<Object, Stage> stageMap, StageInfo stageInfo )
    {
    // Looks the Stage up by the stage info's id; the stage must be in the map.
    return makeRDDMap( stageInfo, stageMap.get( stageInfo.stageId() ) );
    }

  private Map<Integer, RDD> makeRDDMap( StageInfo stageInfo, Stage stage )
    {
    // walk the rdd dependencies of the stage, then keep only the rdds listed in the stage info
    Map<Integer, RDD> rddMap = new HashMap<Integer, RDD>();
    List<RDD> rdds = new LinkedList<RDD>();

    rdds.add( stage.rdd() );

    while( !rdds.isEmpty() )
      {
      // Follows every dependency, narrow and shuffle alike, so the walk can pass into earlier
      // stages before the filter below trims it. Example: RDD 5 depends on 4, which depends on 2
      // across a shuffle; a stage info listing 4 and 5 gives a map of just 4 and 5.
      for( ListIterator<RDD> iterator = rdds.listIterator(); iterator.hasNext(); )
        {
        RDD next = iterator.next();
        rddMap.put( next.id(), next );
        iterator.remove();

        for( Object dep : JavaConversions.asJavaIterable( next.dependencies() ) )
          iterator.add( ( (Dependency) dep ).rdd() );
        }
      }

    Set<Object> includes = new java.util.HashSet<>();
    for( RDDInfo rddInfo : JavaConversions.asJavaIterable( stageInfo.rddInfos() ) )
      includes.add( rddInfo.id() );

    // Only RDD ids listed in the stage info survive, which is what lets addShuffleOperations tell
    // whether a parent stage's RDD lies inside this stage.
    rddMap.keySet().retainAll( includes );

    return rddMap;
    }
  }
