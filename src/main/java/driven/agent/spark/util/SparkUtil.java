/*
 * Helpers that turn Spark scheduler and executor objects into counter maps and readable text.
 * Counters are collected by reflection: propertiesAsMap calls public no-argument getters of the
 * wanted return types, and addMetrics and putAllAsMetrics file the values under a group chosen by
 * the object's class name. Task accumulables go into their own group after their string values are
 * parsed as longs. The remaining methods shorten failure messages, call sites and stage names for
 * display.
 */
package driven.agent.spark.util;

import driven.agent.util.AgentLogger;
import driven.agent.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.executor.InputMetrics;
import org.apache.spark.executor.OutputMetrics;
import org.apache.spark.executor.ShuffleReadMetrics;
import org.apache.spark.executor.ShuffleWriteMetrics;
import org.apache.spark.executor.TaskMetrics;
import org.apache.spark.scheduler.AccumulableInfo;
import org.apache.spark.scheduler.StageInfo;
import org.apache.spark.scheduler.TaskInfo;
import org.apache.spark.ui.jobs.UIData;
import org.apache.spark.util.CallSite;

import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.mutable.ListBuffer;

public class SparkUtil
  {
  public static final String SPARK_METRICS = "org.apache.spark.metrics";
  public static final String ACCUMULABLES_GROUP = "org.apache.spark.accumulables";

  // should not try and deserialize these methods
  static final Set<String> methodIgnores = new HashSet<>();

  /**
   * Collects the names of Object's public methods, such as hashCode or getClass, so that
   * propertiesAsMap does not record them; without this, an int lookup would pick up hashCode as a
   * metric.
   */
  static
    {
    for( Method method : Object.class.getMethods() )
      methodIgnores.add( method.getName() );
    }

  /**
   * Maps the class name of each known metrics holder to its counter group; every entry points to
   * SPARK_METRICS, so all of these objects merge into one group.
   */
  private static Map<String, String> taskGroupMap;

  private static String FIND_EXCEPTION_REGEX;
  private static Pattern FIND_EXCEPTION_PATTERN;

  static
    {
    taskGroupMap = new HashMap<>();
    taskGroupMap.put( TaskMetrics.class.getName(), SPARK_METRICS );
    taskGroupMap.put( InputMetrics.class.getName(), SPARK_METRICS );
    taskGroupMap.put( OutputMetrics.class.getName(), SPARK_METRICS );
    taskGroupMap.put( ShuffleReadMetrics.class.getName(), SPARK_METRICS );
    taskGroupMap.put( ShuffleWriteMetrics.class.getName(), SPARK_METRICS );
    taskGroupMap.put( UIData.StageUIData.class.getName(), SPARK_METRICS );
    }

  static
    {
    // Group 1 captures a dotted, qualified name that follows a space and precedes ": "; the greedy
    // prefix makes the match use the last such name on the line.
    FIND_EXCEPTION_REGEX = "^.* ([a-zA-Z0-9]+(\\.[a-zA-Z0-9$]+)+): .*$";
    FIND_EXCEPTION_PATTERN = Pattern.compile( FIND_EXCEPTION_REGEX );
    }

  /**
   * Each value that does not parse as a long is dropped; when two accumulables share a name, the
   * later one in the list replaces the earlier.
   */
  public static Map<String, Long> createAccumulableCounters( ListBuffer<AccumulableInfo> accumulables )
    {
    Map<String, Long> counters = new HashMap<>();
    List<AccumulableInfo> accumulableInfos = JavaConversions.asJavaList( accumulables );

    for( AccumulableInfo accumulableInfo : accumulableInfos )
      {
      String name = accumulableInfo.name();
      Long value = asLongOrNull( accumulableInfo );

      if( value == null )
        continue;

      counters.put( name, value );
      }

    return counters;
    }

  /**
   * Returns null rather than throwing, so that createAccumulableCounters can skip values that are
   * not numbers.
   */
  protected static Long asLongOrNull( AccumulableInfo accumulableInfo )
    {
    try
      {
      return Long.valueOf( accumulableInfo.value() );
      }
    catch( NumberFormatException exception )
      {
      if( AgentLogger.LOG.isDebugEnabled() ) // intermediate string may be reasonably long, so ensure we output at debug
        AgentLogger.LOG.debug( "unable to parse accumulable value: {}", accumulableInfo.value() );
      }

    return null;
    }

  /**
   * Returns the message as lines, or null for an empty input. Text after the last blank line is
   * cut first. The first line then keeps only the part from the qualified exception name onward,
   * e.g. "Lost task 0.0: java.lang.IllegalStateException: bad" becomes
   * "java.lang.IllegalStateException: bad".
   */
  public static String[] cleanStackTrace( String failureCause )
    {
    if( StringUtil.isEmpty( failureCause ) )
      return null;

    // strip auxillary content
    int i = failureCause.lastIndexOf( "\n\n" );

    if( i != -1 )
      failureCause = failureCause.substring( 0, i );

    String[] split = failureCause.split( "\n" );

    // strip package name from exception
    String string = split[ 0 ];
    Matcher matcher = FIND_EXCEPTION_PATTERN.matcher( string );

    if( matcher.find() && matcher.group( 1 ) != null )
      {
      int end = matcher.end( 1 );
      split[ 0 ] = string.substring( end - matcher.group( 1 ).length() );
      }

    return split;
    }

  public static String getTrace( StageInfo stageInfo )
    {
    return getTrace( stageInfo.details() );
    }

  public static String getTrace( CallSite callSite )
    {
    return getTrace( callSite.longForm() );
    }

  /**
   * A text with more than two lines yields only its second line, e.g. "a\nb\nc" gives "b"; shorter
   * text is returned whole.
   */
  public static String getTrace( String details )
    {
    if( details == null )
      return null;

    String[] split = details.split( "\n" );

    if( split.length > 2 )
      return split[ 1 ];

    return details;
    }

  /**
   * Invokes each public method whose return type matches one of the given types, keying the result
   * by the method name with "get" removed and the next letter lowercased, e.g. getBytesRead
   * becomes bytesRead. Primitive classes like long.class match only methods returning that exact
   * primitive, and the boxed results are stored.
   */
  public static <T> Map<String, T> propertiesAsMap( Object target, Class<? extends T>... returnTypes )
    {
    Map<String, T> result = new HashMap<>();

    Method[] methods = target.getClass().getMethods();

    for( Method method : methods )
      {
      boolean isType = false;

      for( Class<? extends T> returnType : returnTypes )
        isType |= returnType.isAssignableFrom( method.getReturnType() );

      if( !isType )
        continue;

      String name = method.getName();

      if( methodIgnores.contains( name ) )
        continue;

      // Names starting with "_" or "set" are skipped even when their return type matches.
      if( name.matches( "^(_|set).*$" ) ) // ignore setters and "special methods"
        continue;

      if( name.startsWith( "get" ) )
        name = name.substring( 3, 4 ).toLowerCase() + name.substring( 4 );

      Object value;

      try
        {
        value = method.invoke( target );
        }
      catch( IllegalAccessException | InvocationTargetException exception )
        {
        // A getter that fails is logged and left out, and the remaining properties are still
        // collected.
        AgentLogger.LOG.debug( "unable to invoke method: {}, with message: {}", method, exception.getMessage() );
        continue;
        }

      result.put( name, (T) value );
      }

    return result;
    }

  /**
   * The accumulables group is filled from taskInfo and the metrics group from taskMetrics; a null
   * argument just leaves its group out.
   */
  public static HashMap<String, Map<String, Long>> createCountersFrom( TaskInfo taskInfo, TaskMetrics taskMetrics )
    {
    HashMap<String, Map<String, Long>> result = new HashMap<>();
    addAccumulables( result, ACCUMULABLES_GROUP, taskInfo );
    addMetrics( result, taskGroupMap, taskMetrics );

    return result;
    }

  public static HashMap<String, Map<String, Long>> createCountersFrom( UIData.StageUIData uiData )
    {
    HashMap<String, Map<String, Long>> result = new HashMap<>();
    addMetrics( result, taskGroupMap, uiData );

    return result;
    }

  /**
   * Records the target's own int and long getters, then unwraps each non-empty Option-returning
   * getter and records the wrapped object's getters as well, going one level deep only.
   */
  private static void addMetrics( HashMap<String, Map<String, Long>> result, Map<String, String> groupMap, Object target )
    {
    if( target == null )
      return;

    putAllAsMetrics( result, groupMap, target );

    Map<String, Option> options = propertiesAsMap( target, Option.class );

    for( Option option : options.values() )
      {
      if( option.isEmpty() )
        continue;

      putAllAsMetrics( result, taskGroupMap, option.get() );
      }
    }

  /**
   * Objects whose class has no group mapping are logged and ignored. Because groups are shared,
   * properties of several metrics objects land in one map.
   */
  private static void putAllAsMetrics( HashMap<String, Map<String, Long>> result, Map<String, String> groupMap, Object target )
    {
    String group = groupMap.get( target.getClass().getName() );

    if( group == null )
      {
      AgentLogger.LOG.warn( "group for class not found: {}", target.getClass().getName() );
      return;
      }

    if( !result.containsKey( group ) )
      result.put( group, new HashMap<>() );

    Map<String, Long> metrics = result.get( group );

    Map<String, ? extends Number> from = propertiesAsMap( target, int.class, long.class );
    putAllAsLong( from, metrics );
    }

  /**
   * The first value stored under a name wins and later duplicates are logged and dropped. Since
   * getMethods and HashMap iteration have no fixed order, which of two equally named metrics
   * survives is not fixed.
   */
  public static void putAllAsLong( Map<String, ? extends Number> from, Map<String, Long> to )
    {
    for( Map.Entry<String, ? extends Number> entry : from.entrySet() )
      {
      if( to.containsKey( entry.getKey() ) )
        {
        AgentLogger.LOG.warn( "key already created: {}", entry.getKey() );
        continue;
        }

      to.put( entry.getKey(), entry.getValue().longValue() );
      }
    }

  private static void addAccumulables( HashMap<String, Map<String, Long>> result, String counterGroup, TaskInfo taskInfo )
    {
    if( taskInfo == null )
      return;

    // Replaces any earlier accumulables group in result with a fresh map.
    ListBuffer<AccumulableInfo> accumulables = taskInfo.accumulables();
    Map<String, Long> accumulableCounters = createAccumulableCounters( accumulables );
    result.put( counterGroup, accumulableCounters );
    }

  public static String getResourceName( StageInfo stageInfo )
    {
    String name = stageInfo.name();

    if( StringUtil.isEmpty( name ) )
      return null;

    // Keeps the first space-separated word of the stage name, e.g. "textFile at Foo.scala:12"
    // gives "textFile".
    String[] split = name.split( " +" );
    return split[ 0 ];
    }
  }
