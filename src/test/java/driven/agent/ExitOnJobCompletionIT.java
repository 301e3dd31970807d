/*
 * Runs the WordCount example in a child JVM with the agent set to exit only on job completion. The
 * child gets this JVM's agent jar with its options replaced, its --add-opens and log4j flags, and
 * the same class path. The test then checks from the child's combined output that it exited with 0
 * and reported both flows as successful on exit.
 */
package driven.agent;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExitOnJobCompletionIT
  {
  @Test
  public void exampleRunWithTheOptionReportsEachFlowOnExit() throws Exception
    {
    File folder = Files.createTempDirectory( "exit" ).toFile();
    File input = new File( folder, "words.txt" );
    Files.write( input.toPath(), Arrays.asList( "to be or", "not to be" ) );

    List<String> command = new ArrayList<>();
    command.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath() );

    // this JVM's flags, with the agent's options replaced
    for( String argument : ManagementFactory.getRuntimeMXBean().getInputArguments() )
      {
      // Everything from the first '=' onward is dropped, so the child's agent sees only this
      // option; e.g. -javaagent:a.jar=dotPath=x becomes
      // -javaagent:a.jar=agentExitOnlyOnJobCompletion=true.
      if( argument.startsWith( "-javaagent:" ) )
        command.add( argument.replaceFirst( "=.*$", "" ) + "=agentExitOnlyOnJobCompletion=true" );
      else if( argument.startsWith( "--add-opens" ) || argument.startsWith( "-Dlog4j" ) )
        command.add( argument );
      }

    command.addAll( Arrays.asList( "-cp", System.getProperty( "java.class.path" ), "driven.example.WordCount", input.getPath(), new File( folder, "counts" ).getPath() ) );

    Process process = new ProcessBuilder( command ).redirectErrorStream( true ).start();
    // Reading the whole output before waitFor stops the child from blocking on a full pipe;
    // readAllBytes returns only once the stream closes.
    String output = new String( process.getInputStream().readAllBytes() );

    assertTrue( process.waitFor( 2, TimeUnit.MINUTES ) );
    // The output is the assertion message, so a failure shows what the child printed.
    assertEquals( output, 0, process.exitValue() );
    assertTrue( output, output.contains( "on exit, flow: wordcount:0, status: SUCCESSFUL" ) );
    assertTrue( output, output.contains( "on exit, flow: wordcount:1, status: SUCCESSFUL" ) );
    }
  }
