/*
 * Checks that HadoopResourceFactory.createSink reads the output path, output format and key and
 * value classes correctly. It covers the old mapred JobConf settings and the new mapreduce Job
 * settings, and each sink must be recorded as an OutputFormat-type resource.
 */
package driven.agent.hadoop.io;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HadoopResourceFactoryTest
  {
  static void assertSink( HadoopResource sink, String path, Class outputFormat, Class keyClass, Class valueClass )
    {
    // Only the suffix of the identifier is checked, so an identifier with a scheme or prefix in
    // front of the path still passes.
    assertTrue( sink.getIdentifier().endsWith( path ) );
    assertEquals( HadoopResource.TYPE.OutputFormat.name(), sink.getType() );
    // The format, key and value classes are all compared as fully qualified class names.
    assertEquals( outputFormat.getName(), sink.getResource() );
    assertEquals( keyClass.getName(), sink.getKeyClass() );
    assertEquals( valueClass.getName(), sink.getValueClass() );
    }

  @Test
  public void sinkOfTheOldAPIJobConf()
    {
    JobConf conf = new JobConf();
    // Old-API setters on JobConf; the next test sets the same things through the new-API Job.
    conf.setOutputFormat( org.apache.hadoop.mapred.TextOutputFormat.class );
    conf.setOutputKeyClass( NullWritable.class );
    conf.setOutputValueClass( Text.class );
    org.apache.hadoop.mapred.FileOutputFormat.setOutputPath( conf, new Path( "/tmp/old-api" ) );

    assertSink( HadoopResourceFactory.createSink( conf ), "/tmp/old-api", org.apache.hadoop.mapred.TextOutputFormat.class, NullWritable.class, Text.class );
    }

  @Test
  public void sinkOfTheNewAPIConfiguration() throws Exception
    {
    // Job.getInstance copies the Configuration, so the sink must be read from
    // job.getConfiguration() and not from the Configuration passed in.
    Job job = Job.getInstance( new Configuration() );
    job.setOutputFormatClass( org.apache.hadoop.mapreduce.lib.output.TextOutputFormat.class );
    job.setOutputKeyClass( LongWritable.class );
    job.setOutputValueClass( Text.class );
    org.apache.hadoop.mapreduce.lib.output.FileOutputFormat.setOutputPath( job, new Path( "/tmp/new-api" ) );

    assertSink( HadoopResourceFactory.createSink( job.getConfiguration() ), "/tmp/new-api", org.apache.hadoop.mapreduce.lib.output.TextOutputFormat.class, LongWritable.class, Text.class );
    }
  }
