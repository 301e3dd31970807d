package driven.agent.hadoop.io;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class HadoopResourceFactory
  {
  /** Set by the old API's JobConf.setOutputFormat; the new API sets MRJobConfig.OUTPUT_FORMAT_CLASS_ATTR instead. */
  public static final String OLD_API_OUTPUT_FORMAT = "mapred.output.format.class";

  /** Creates the sink of a save, from the JobConf of saveAsHadoopDataset or the Configuration of saveAsNewAPIHadoopDataset. */
  public static HadoopResource createSink( Configuration conf )
    {
    HadoopResource resource = new HadoopResource( conf.get( FileOutputFormat.OUTDIR ), HadoopResource.TYPE.OutputFormat );
    String outputFormat = conf.get( OLD_API_OUTPUT_FORMAT );

    resource.setResource( outputFormat != null ? outputFormat : conf.get( MRJobConfig.OUTPUT_FORMAT_CLASS_ATTR ) );
    resource.setKeyClass( conf.get( MRJobConfig.OUTPUT_KEY_CLASS ) );
    resource.setValueClass( conf.get( MRJobConfig.OUTPUT_VALUE_CLASS ) );

    return resource;
    }
  }
