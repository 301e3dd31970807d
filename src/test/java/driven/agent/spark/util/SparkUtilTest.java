/*
 * Tests the static helpers of SparkUtil: trimming a Spark failure message to the exception and its
 * frames, choosing which line of a trace to keep, taking a resource name from a stage name, and
 * turning accumulable values into long counters. Stage names are wrapped in a minimal StageInfo by
 * a shared builder.
 */
package driven.agent.spark.util;

import java.util.Collections;
import java.util.Map;

import org.apache.spark.scheduler.AccumulableInfo;
import org.apache.spark.scheduler.StageInfo;
import org.apache.spark.storage.RDDInfo;
import org.junit.Test;
import scala.collection.JavaConversions;
import scala.collection.mutable.ListBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SparkUtilTest
  {
  /**
   * Stage id 1, attempt 0, two tasks, and no RDDs or parents, so only the name changes between
   * cases; the last argument is Scala's default for the eighth constructor parameter.
   */
  static StageInfo stageNamed( String name )
    {
    return new StageInfo( 1, 0, name, 2, JavaConversions.asScalaBuffer( Collections.<RDDInfo>emptyList() ), JavaConversions.asScalaBuffer( Collections.emptyList() ), "details", StageInfo.$lessinit$greater$default$8() );
    }

  @Test
  public void cleanStackTraceDropsTheTailAfterABlankLineAndCutsTheFirstLineToTheException()
    {
    // The first line has a prefix before the exception, and a blank line separates the "Driver
    // stacktrace" tail, which must not appear in the result.
    String cause = "Job aborted due to stage failure: Lost task 0.0 in stage 2.0 (TID 5, localhost): java.lang.IllegalStateException: boom\n\tat a.B.c(B.java:1)\n\nDriver stacktrace:\n\tat d.E.f(E.java:2)";

    assertArrayEquals( new String[]{"java.lang.IllegalStateException: boom", "\tat a.B.c(B.java:1)"}, SparkUtil.cleanStackTrace( cause ) );
    assertArrayEquals( new String[]{"no exception here"}, SparkUtil.cleanStackTrace( "no exception here" ) );
    // Empty input gives null rather than an empty array.
    assertNull( SparkUtil.cleanStackTrace( "" ) );
    }

  @Test
  public void getTraceKeepsOneOrTwoLinesAndTakesTheSecondOfMore()
    {
    assertEquals( "a", SparkUtil.getTrace( "a" ) );
    assertEquals( "a\nb", SparkUtil.getTrace( "a\nb" ) );
    // With three lines, only the second is kept.
    assertEquals( "b", SparkUtil.getTrace( "a\nb\nc" ) );
    }

  @Test
  public void getResourceNameIsTheFirstWordOfTheStageName()
    {
    assertEquals( "map", SparkUtil.getResourceName( stageNamed( "map at Foo.scala:12" ) ) );
    // An empty stage name has no first word, so the result is null.
    assertNull( SparkUtil.getResourceName( stageNamed( "" ) ) );
    }

  @Test
  public void createAccumulableCountersDropsValuesThatAreNoLong()
    {
    ListBuffer<AccumulableInfo> accumulables = new ListBuffer<>();
    accumulables.$plus$eq( AccumulableInfo.apply( 1L, "records", "12" ) );
    // "12" parses as a long and is kept; "12.5" does not parse and is dropped.
    accumulables.$plus$eq( AccumulableInfo.apply( 2L, "ratio", "12.5" ) );

    Map<String, Long> counters = SparkUtil.createAccumulableCounters( accumulables );

    assertEquals( Collections.singletonMap( "records", 12L ), counters );
    }
  }
