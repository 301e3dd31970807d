/*
 * Runs one count job with the agent and checks that the agent stays enabled. The job's flow must
 * be named after the app and the job ID and must end SUCCESSFUL.
 */
package driven.agent.spark;

import cascading.stats.CascadingStats.Status;

import driven.agent.Agent;
import driven.model.ModelState;

import java.util.Arrays;

import org.apache.spark.api.java.JavaRDD;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AgentIT
  {
  @Test
  public void jobRunWithTheAgentEndsInASuccessfulFlow() throws Exception
    {
    JavaRDD<Integer> numbers = SparkITSupport.context.parallelize( Arrays.asList( 1, 2, 3 ) );
    int[] jobIDs = SparkITSupport.runJobs( "agent", numbers::count );
    ModelState flow = SparkITSupport.flowOf( jobIDs[ 0 ] );

    assertTrue( Agent.enabled );
    // E.g. job 3 gives a flow named by the app name, a colon and 3.
    assertEquals( SparkITSupport.APP_NAME + ":" + jobIDs[ 0 ], flow.getName() );
    assertEquals( Status.SUCCESSFUL, flow.getModelStatus().getStatus() );
    }
  }
