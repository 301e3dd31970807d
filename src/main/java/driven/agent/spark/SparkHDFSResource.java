/*
 * Represents a Hadoop input read by a Spark HadoopRDD or NewHadoopRDD, tied to a single stage. For
 * RDD-based construction, init reads the RDD's fields and methods reflectively. These give the
 * input file name as identifier, the input format class as resource, key and value classes as a
 * scheme, and the broadcast Hadoop configuration. getFullIdentifier later uses that configuration
 * to qualify the path. The prototype constructors instead copy an existing HadoopResource.
 */
package driven.agent.spark;

import cascading.tuple.Fields;

import driven.agent.hadoop.io.HDFSUtil;
import driven.agent.hadoop.io.HadoopResource;
import driven.agent.spark.util.SparkUtil;
import driven.agent.util.ReflectUtil;
import driven.agent.util.StringUtil;
import driven.common.util.logging.DrivenLogger;
import driven.model.ModelScheme;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.rdd.HadoopRDD;
import org.apache.spark.rdd.NewHadoopRDD;
import org.apache.spark.rdd.RDD;
import org.apache.spark.scheduler.StageInfo;

public class SparkHDFSResource extends HadoopResource implements HasStage {
  private StageInfo stageInfo;
  private RDD rdd;
  /**
   * Held only so getFullIdentifier can reach the job's Hadoop configuration.
   */
  private Broadcast broadcastConf;

  /**
   * Leaves the stage info null until addStageInfo sets it.
   */
  public SparkHDFSResource(HadoopResource prototypeResource) {
    super(prototypeResource);
  }

  public SparkHDFSResource(HadoopResource prototypeResource, StageInfo stageInfo) {
    super(prototypeResource);
    this.stageInfo = stageInfo;
  }

  public SparkHDFSResource(StageInfo stageInfo, HadoopRDD rdd) {
    // The RDD's name becomes the resource name, typed as an InputFormat source.
    super(rdd.name(), HadoopResource.TYPE.InputFormat);
    this.stageInfo = stageInfo;

    init(rdd);
  }

  public SparkHDFSResource(StageInfo stageInfo, NewHadoopRDD rdd) {
    super(rdd.name(), HadoopResource.TYPE.InputFormat);
    this.stageInfo = stageInfo;

    init(rdd);
  }

  @Override
  public List<Integer> getStageIDs() {
    // Always a one-element list. It needs stageInfo set first, either through the constructor or
    // through addStageInfo.
    return Arrays.asList(stageInfo.stageId());
  }

  @Override
  public void addStageInfo(StageInfo stageInfo) {
    // Re-adding an equal stage info is accepted; a different one throws.
    if (this.stageInfo != null && !this.stageInfo.equals(stageInfo)) {
      throw new IllegalStateException("too many stage infos");
    }

    this.stageInfo = stageInfo;
  }

  private void init(RDD rdd) {
    this.rdd = rdd;

    // The identifier is set only when the method exists and returns a non-empty value.
    Object inputFileName = ReflectUtil.invokeInstanceMethodSafe(this.rdd, "getInputFileName", null, null);

    if (inputFileName != null && !StringUtil.isEmpty(inputFileName.toString())) {
      setIdentifier(inputFileName.toString());
    }

    Class inputFormatClass = (Class) ReflectUtil.returnInstanceFieldIfExistsSafe(this.rdd, "inputFormatClass");

    if (inputFormatClass == null) {
      // Falls back to any field whose name ends in inputFormatClass when no field has that exact
      // name.
      inputFormatClass = (Class) ReflectUtil.returnInstanceFieldIfExistsFuzzySafe(this.rdd, "^.*inputFormatClass$");
    }

    Class keyClass = (Class) ReflectUtil.returnInstanceFieldIfExistsSafe(this.rdd, "keyClass");
    Class valueClass = (Class) ReflectUtil.returnInstanceFieldIfExistsSafe(this.rdd, "valueClass");

    if (inputFormatClass != null) {
      setResource(inputFormatClass.getName());
    }

    if (keyClass != null) {
      setKeyClass(keyClass.getName());
    }

    if (valueClass != null) {
      setValueClass(valueClass.getName());
    }

    if (keyClass != null || valueClass != null) {
      // A scheme is built only when at least one of key or value class was found.
      setScheme(new ModelScheme(createFieldsFor(keyClass, valueClass), Fields.ALL));
    }

    setTrace(SparkUtil.getTrace(this.rdd.creationSite()));

    broadcastConf = (Broadcast) ReflectUtil.returnInstanceFieldIfExistsSafe(this.rdd, "broadcastedConf");
  }

  @Override
  public String getFullIdentifier(Object properties) {
    try {
      if (broadcastConf != null) {
        // Unwraps the broadcast and calls value() on it reflectively to get the Configuration,
        // then qualifies the identifier against it. Without a broadcast, or on IOException, the
        // superclass result is used.
        return HDFSUtil.getFullyQualified((Configuration) ReflectUtil.invokeInstanceMethodSafe(broadcastConf.getValue(), "value", null, null), getIdentifier());
      }
    } catch (IOException exception) {
      DrivenLogger.LOG.debug("unable to get fully qualified path for: {}", getIdentifier(), exception);
    }

    return super.getFullIdentifier(properties);
  }

  /**
   * Field names are the simple class names, typed with those same classes. The value field follows
   * the key field; where both names are equal, the key field is known by its position.
   */
  private Fields createFieldsFor(Class keyClass, Class valueClass) {
    // Starts empty, so with only a value class the result is just the value field, for example
    // ("Text").
    Fields keyFields = new Fields();

    if (keyClass != null) {
      keyFields = keyFields.applyFields(keyClass.getSimpleName()).applyTypes(keyClass);
    }

    if (valueClass != null) {
      // With key LongWritable and value Text, this gives the fields ("LongWritable", "Text"), each
      // typed with its class.
      keyFields = Fields.join(true, keyFields, new Fields(valueClass.getSimpleName()).applyTypes(valueClass));
    }

    return keyFields;
  }
}
