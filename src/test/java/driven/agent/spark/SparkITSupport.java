package driven.agent.spark;

import driven.model.ModelApp;
import driven.model.ModelState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

/** The one local SparkContext the integration tests share; they run with the agent attached. */
public class SparkITSupport
  {
  static final String APP_NAME = "agent-it";
  static final JavaSparkContext context = new JavaSparkContext( new SparkConf().setAppName( APP_NAME ).setMaster( "local[2]" ).set( "spark.ui.enabled", "false" ) );

  /** Returns the IDs of the jobs the action ran, once their flows have finished. */
  static int[] runJobs( String group, Runnable action ) throws Exception
    {
    context.setJobGroup( group, group );
    action.run();
    context.sc().listenerBus().waitUntilEmpty( 30000 );

    int[] jobIDs = context.statusTracker().getJobIdsForGroup( group );
    Arrays.sort( jobIDs );

    // a failed job wakes the action before Spark posts its end, so wait for each flow to finish, then for its listeners
    long deadline = System.currentTimeMillis() + 30000;

    for( int jobID : jobIDs )
      {
      while( !flowOf( jobID ).getModelStatus().getStatus().isFinished() && System.currentTimeMillis() < deadline )
        Thread.sleep( 10 );
      }

    context.sc().listenerBus().waitUntilEmpty( 30000 );

    return jobIDs;
    }

  /** Collects the messages the agent and its model log from now on. */
  static List<String> captureLog()
    {
    List<String> messages = new CopyOnWriteArrayList<>();

    Logger.getLogger( "driven" ).addAppender( new AppenderSkeleton()
      {
      @Override
      protected void append( LoggingEvent event )
        {
        messages.add( event.getRenderedMessage() );
        }

      @Override
      public void close()
        {
        }

      @Override
      public boolean requiresLayout()
        {
        return false;
        }
      } );

    return messages;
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
