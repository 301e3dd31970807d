/*
 * Tracks per-task statistics for one Spark flow node, turning each Spark task into a slice record
 * that exposes timing, status and counters. The update method of the strategy is the single entry
 * point: the first report for a task id creates a SparkFlowSliceStats, and each later report for
 * that id refreshes the same object in place. Every slice is held in two maps, one keyed by Spark
 * task id for lookups during updates and one keyed by a generated unique id that callers read.
 * Counters are built on demand from the latest TaskInfo and TaskMetrics through SparkUtil, and the
 * result is cached until the next update.
 */
package driven.agent.spark.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.ProvidesCounters;
import cascading.util.Util;

import driven.agent.spark.util.SparkUtil;
import driven.model.ModelState;
import driven.model.stats.CounterUtil;
import driven.model.stats.SliceStatsStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.executor.TaskMetrics;
import org.apache.spark.scheduler.TaskInfo;

public class SparkSliceStatsStrategy implements SliceStatsStrategy<SparkKind>
  {
  /**
   * Slice view over the most recent TaskInfo and TaskMetrics for one Spark task; the identity
   * fields are fixed at construction, while the task data and counter cache change on each update.
   */
  static class SparkFlowSliceStats extends FlowSliceStats implements ProvidesCounters
    {
    private final String id;
    private final String processID;
    private final String processNodeID;
    private final String processStepID;
    private final SparkKind kind;

    private TaskInfo taskInfo;
    private TaskMetrics taskMetrics;

    /**
     * Stays -1 until the first update call, so a slice created from a report without metrics
     * reports no fetch yet.
     */
    private long lastCounterFetchTime = -1;
    /**
     * Cached result of getCounters; null means it must be rebuilt from taskInfo and taskMetrics on
     * the next read.
     */
    private Map<String, Map<String, Long>> counters;

    /**
     * The step id comes from the node's parent state and the slice id is the Spark task id as
     * text, so slices of one node share their node and step ids; taskMetrics starts null here.
     */
    public SparkFlowSliceStats( ModelState nodeState, TaskInfo taskInfo, SparkKind kind )
      {
      id = Util.createUniqueID();
      this.processStepID = nodeState.getParentState().getProcessID();
      this.processNodeID = nodeState.getProcessID();
      this.processID = Long.toString( taskInfo.taskId() );
      this.taskInfo = taskInfo;
      this.kind = kind;
      }

    /**
     * Synchronized with getCounters, so a reader never combines a cleared cache with a
     * half-replaced task; dropping the cache forces the next read to rebuild counters from the new
     * metrics.
     */
    public synchronized void update( TaskInfo taskInfo, TaskMetrics taskMetrics )
      {
      this.taskInfo = taskInfo;
      this.taskMetrics = taskMetrics;
      this.lastCounterFetchTime = System.currentTimeMillis();

      this.counters = null; // clear cache
      }

    @Override
    public String getID()
      {
      return id;
      }

    @Override
    public long getProcessStartTime()
      {
      return taskInfo.launchTime();
      }

    @Override
    public long getProcessFinishTime()
      {
      return taskInfo.finishTime();
      }

    /**
     * A running task that is already fetching its result is reported as SUBMITTED rather than
     * RUNNING; running is checked first so that in-flight tasks never reach the failed or
     * successful checks.
     */
    @Override
    public CascadingStats.Status getStatus()
      {
      if( taskInfo.running() )
        {
        if( taskInfo.gettingResult() )
          return CascadingStats.Status.SUBMITTED;
        else
          return CascadingStats.Status.RUNNING;
        }

      if( taskInfo.failed() )
        return CascadingStats.Status.FAILED;

      if( taskInfo.successful() )
        return CascadingStats.Status.SUCCESSFUL;

      // Reached when TaskInfo reports the task as neither running, failed nor successful; callers
      // get no status in that case.
      return null;
      }

    @Override
    public Enum getKind()
      {
      return kind;
      }

    @Override
    public String getProcessSliceID()
      {
      return this.processID;
      }

    @Override
    public String getProcessNodeID()
      {
      return this.processNodeID;
      }

    @Override
    public String getProcessStepID()
      {
      return this.processStepID;
      }

    @Override
    public String getProcessStatus()
      {
      return taskInfo.status();
      }

    @Override
    public float getProcessProgress()
      {
      return 0;
      }

    @Override
    public String[] getDiagnostics()
      {
      return new String[ 0 ];
      }

    /**
     * Builds the group-to-counter map once per update and serves the cached copy afterwards; with
     * null metrics the map holds only the accumulables group.
     */
    @Override
    public synchronized Map<String, Map<String, Long>> getCounters()
      {
      if( counters != null )
        return counters;

      counters = SparkUtil.createCountersFrom( taskInfo, taskMetrics );

      return counters;
      }

    @Override
    public Map<Integer, FlowSliceAttempt> getAttempts()
      {
      return Collections.emptyMap();
      }

    @Override
    public long getLastSuccessfulCounterFetchTime()
      {
      return lastCounterFetchTime;
      }

    /**
     * Each counter query below goes through getCounters, so all of them see the same cached
     * snapshot.
     */
    @Override
    public Collection<String> getCounterGroups()
      {
      return CounterUtil.getCounterGroups( getCounters() );
      }

    @Override
    public Collection<String> getCountersFor( String group )
      {
      return CounterUtil.getCountersFor( getCounters(), group );
      }

    @Override
    public Collection<String> getCountersFor( Class<? extends Enum> group )
      {
      return CounterUtil.getCountersFor( getCounters(), group.getName() );
      }

    @Override
    public long getCounterValue( Enum counter )
      {
      return CounterUtil.getCounterValue( getCounters(), counter );
      }

    @Override
    public long getCounterValue( String group, String counter )
      {
      return CounterUtil.getCounterValue( getCounters(), group, counter );
      }
    }

  /**
   * Lookup table from Spark task id to slice, consulted by update to decide between refreshing and
   * creating.
   */
  Map<Long, FlowSliceStats> taskToStats = Collections.synchronizedMap( new HashMap<>() );
  /**
   * Same slices keyed by their generated unique id; getFlowSliceStats returns this map itself, so
   * callers see later additions.
   */
  Map<String, FlowSliceStats<SparkKind>> stats = Collections.synchronizedMap( new HashMap<>() );
  private SparkKind kind = SparkKind.UNKNOWN;

  public SparkSliceStatsStrategy()
    {
    }

  public SparkSliceStatsStrategy( SparkKind kind )
    {
    this.kind = kind;
    }

  /**
   * Repeated reports for one task id reuse the existing slice. For example, a report for task 7
   * without metrics creates a slice with fetch time -1, and a second report for task 7 refreshes
   * that slice without adding an entry to either map.
   */
  public SparkFlowSliceStats update( ModelState nodeState, TaskInfo taskInfo, TaskMetrics taskMetrics )
    {
    long key = taskInfo.taskId();

    SparkFlowSliceStats flowSliceStats = (SparkFlowSliceStats) taskToStats.get( key );

    if( flowSliceStats != null )
      {
      flowSliceStats.update( taskInfo, taskMetrics );

      return flowSliceStats;
      }

    // The new slice takes the strategy's kind, which is fixed for all slices of this node.
    flowSliceStats = new SparkFlowSliceStats( nodeState, taskInfo, getKind() );

    // A first report that already carries metrics keeps them.
    if( taskMetrics != null )
      flowSliceStats.update( taskInfo, taskMetrics );

    taskToStats.put( key, flowSliceStats );
    stats.put( flowSliceStats.getID(), flowSliceStats );

    return flowSliceStats;
    }

  @Override
  public boolean flowSliceStatsProvideCounters()
    {
    return true;
    }

  @Override
  public Map<String, FlowSliceStats<SparkKind>> getFlowSliceStats()
    {
    return stats;
    }

  @Override
  public SparkKind getKind()
    {
    return kind;
    }
  }
