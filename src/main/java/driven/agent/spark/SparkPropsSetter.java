/*
 * Fills application properties from a SparkContext. It sets platform info found from Spark's own
 * classes and the app name, then runs the base setter. The base setter reads the remaining
 * properties through getStringProperty from the context's SparkConf.
 */
package driven.agent.spark;

import cascading.flow.hadoop.util.HadoopUtil;
import cascading.flow.planner.PlatformInfo;

import driven.agent.props.BasePropsSetter;
import driven.model.AppProps;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;

public class SparkPropsSetter extends BasePropsSetter {
  private final SparkContext sparkContext;

  public SparkPropsSetter(SparkContext sparkContext) {
    this.sparkContext = sparkContext;
  }

  @Override
  public void apply(AppProps appProps) {
    PlatformInfo platformInfo = HadoopUtil.getPlatformInfo(SparkConf.class, "org/apache/spark", "Spark");
    appProps.setPlatformInfo(platformInfo);
    appProps.setName(sparkContext.appName());
    super.apply(appProps);
  }

  @Override
  protected String getJarPath() {
    // No jar path is reported for Spark applications.
    return null;
  }

  @Override
  protected String getStringProperty(String key, String defaultValue) {
    // Missing keys yield the given default rather than an exception.
    return sparkContext.getConf().get(key, defaultValue);
  }
}
