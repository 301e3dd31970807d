/*
 * Static entry points that hook the agent into Spark. Each of them returns at once when the agent
 * is disabled. addListenerTo builds a single ContextListener from the first context's model app
 * and registers it on the given context. captureHDFSResource maps the RDD being saved to a Hadoop
 * sink resource in a map that the listener shares. captureActiveJob stores jobs by ID until
 * getActiveJob takes them out.
 */
package driven.agent.spark;

import driven.agent.Agent;
import driven.agent.hadoop.io.HadoopResource;
import driven.agent.hadoop.io.HadoopResourceFactory;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;
import driven.agent.spark.stats.SparkSliceStatsStrategyFactory;
import driven.agent.spark.util.SparkUtil;
import driven.agent.util.AgentLogger;
import driven.agent.util.AgentUtil;
import driven.agent.util.ReflectUtil;
import driven.model.ModelApp;
import driven.model.ModelResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkContext;
import org.apache.spark.rdd.PairRDDFunctions;
import org.apache.spark.rdd.RDD;
import org.apache.spark.scheduler.ActiveJob;

public class SparkAttach {
  /**
   * options and appPropsBuilder must be assigned before addListenerTo or getModelApp runs, since
   * both dereference them.
   */
  public static Options options;
  public static AppPropsBuilder appPropsBuilder;
  private static ModelApp modelApp;
  private static ContextListener contextListener;
  static Map<Integer, ActiveJob> activeJobsMap = Collections.synchronizedMap(new HashMap<Integer, ActiveJob>());
  static Map<RDD, ModelResource> rddSinkResourceMap = Collections.synchronizedMap(new HashMap<RDD, ModelResource>());

  public static void addListenerTo(SparkContext sparkContext) {
    if (!Agent.enabled) {
      return;
    }

    if (options.isAgentExitOnlyOnJobCompletion()) {
      AgentUtil.installCompletionShutdownHook();
    }

    // The listener is built once. Later contexts are given the same instance, which keeps the
    // first context and its model app.
    if (contextListener == null) {
      contextListener = new ContextListener(
        getModelApp(sparkContext),
        sparkContext,
        rddSinkResourceMap
      );
    }

    sparkContext.addSparkListener(contextListener);
  }

  public static void captureHDFSResource(PairRDDFunctions pairRDDFunctions, Configuration conf) {
    if (!Agent.enabled) {
      return;
    }

    HadoopResource sinkResource = HadoopResourceFactory.createSink(conf);
    // Reads the Scala-mangled self field of PairRDDFunctions to reach the RDD being written. If it
    // is missing or not an RDD, the error is logged and no sink is recorded.
    Object pairParent = ReflectUtil.returnInstanceFieldIfExistsSafe(pairRDDFunctions, "org$apache$spark$rdd$PairRDDFunctions$$self");

    if (pairParent instanceof RDD) {
      RDD rddSink = (RDD) pairParent;
      sinkResource.setTrace(SparkUtil.getTrace(rddSink.creationSite()));
      rddSinkResourceMap.put(rddSink, sinkResource);
    } else {
      AgentLogger.LOG.error("unable to capture RDD from: {}", pairRDDFunctions);
    }
  }

  public static void captureActiveJob(ActiveJob activeJob) {
    if (!Agent.enabled) {
      return;
    }

    activeJobsMap.put(activeJob.jobId(), activeJob);
  }

  /**
   * Removes the entry, so each job is handed out once; a second call with the same ID returns
   * null.
   */
  public static ActiveJob getActiveJob(int jobID) {
    return activeJobsMap.remove(jobID);
  }

  /**
   * Built lazily on first call. Spark settings are applied to the props builder first, and later
   * calls ignore their context argument.
   */
  public static ModelApp getModelApp(SparkContext sparkContext) {
    if (modelApp != null) {
      return modelApp;
    }

    appPropsBuilder.applyConfig(new SparkPropsSetter(sparkContext));
    modelApp = new ModelApp(appPropsBuilder.getAppProps(), new SparkSliceStatsStrategyFactory());

    return modelApp;
  }
}
