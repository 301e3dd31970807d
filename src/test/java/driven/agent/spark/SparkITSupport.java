package driven.agent.spark;

import driven.model.ModelApp;
import driven.model.ModelState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

/** The one local SparkContext the integration tests share; they run with the agent attached. */
public class SparkITSupport
  {
  static final String APP_NAME = "agent-it";
  static final JavaSparkContext context = new JavaSparkContext( new SparkConf().setAppName( APP_NAME ).setMaster( "local[2]" ).set( "spark.ui.enabled", "false" ) );

  /** Returns the IDs of the jobs the action ran, once the listener has seen all their events. */
  static int[] runJobs( String group, Runnable action ) throws Exception
    {
    context.setJobGroup( group, group );
    action.run();
    context.sc().listenerBus().waitUntilEmpty( 30000 );

    int[] jobIDs = context.statusTracker().getJobIdsForGroup( group );
    Arrays.sort( jobIDs );

    return jobIDs;
    }

  static ModelApp modelApp()
    {
    return SparkAttach.getModelApp( context.sc() );
    }

  static ModelState flowOf( int jobID )
    {
    return modelApp().getFlowStep( Integer.toString( jobID ) ).getParentState();
    }

  static String writeInput( String... lines ) throws IOException
    {
    File file = File.createTempFile( "words", ".txt" );
    Files.write( file.toPath(), Arrays.asList( lines ) );

    return file.getPath();
    }

  static String outputPath() throws IOException
    {
    File folder = Files.createTempDirectory( "out" ).toFile();

    return new File( folder, "counts" ).getPath();
    }
  }
