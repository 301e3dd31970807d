/*
 * Lets the JVM's exit wait for Cascading flows. addFlowListener records a flow as unfinished and
 * attaches a listener whose completion or failure callback stores a final status and wakes any
 * waiter. installCompletionShutdownHook registers one hook thread running awaitCompletion, which
 * waits until no flow is unfinished or the timeout passes, then logs every flow's status. The
 * flows map is the monitor for every read, write and wait.
 */
package driven.agent.util;

import cascading.flow.Flow;
import cascading.flow.FlowListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentUtil
  {
  /** How long the completion hook holds the JVM's exit at the most. */
  public static final long COMPLETION_TIMEOUT_MILLIS = 5 * 60 * 1000;

  /** Every flow a listener was added to, with its final status, or null while it runs. */
  private static final Map<Flow, String> flows = new LinkedHashMap<>();
  private static Thread completionHook;

  /**
   * Builds one string from the current thread's stack, each frame on its own newline-prefixed,
   * tab-indented "at" line.
   */
  public static String findLoaderTrace()
    {
    StringBuilder builder = new StringBuilder();

    for( StackTraceElement element : Thread.currentThread().getStackTrace() )
      builder.append( "\n\tat " ).append( element );

    return builder.toString();
    }

  public static void addFlowListener( final AgentLogger logger, Flow flow )
    {
    synchronized( flows )
      {
      // Recorded before the listener is attached: if this put ran after a fast completion, it
      // would overwrite the final status with null and the hook would wait for that flow until the
      // timeout.
      flows.put( flow, null );
      }

    flow.addListener( new FlowListener()
      {
      @Override
      public void onStarting( Flow flow )
        {
        logger.info( "flow listener, started: {}", flow.getName() );
        }

      @Override
      public void onStopping( Flow flow )
        {
        logger.info( "flow listener, stopping: {}", flow.getName() );
        }

      @Override
      public void onCompleted( Flow flow )
        {
        logger.info( "flow listener, completed: {}", flow.getName() );
        finished( flow, "SUCCESSFUL" );
        }

      @Override
      public boolean onThrowable( Flow flow, Throwable throwable )
        {
        logger.error( "flow listener, failed: {}, with: {}", flow.getName(), throwable.getMessage() );
        finished( flow, "FAILED" );

        // False tells Cascading this listener did not handle the throwable.
        return false;
        }
      } );
    }

  private static void finished( Flow flow, String status )
    {
    synchronized( flows )
      {
      flows.put( flow, status );
      // Wakes the waiting shutdown hook so it checks again for unfinished flows.
      flows.notifyAll();
      }
    }

  /** Installs, once per JVM, a shutdown hook that holds the exit until every remembered flow has finished, then reports each. */
  public static synchronized void installCompletionShutdownHook()
    {
    // A second call does nothing; the method is synchronized on the class, so two callers cannot
    // both register a hook.
    if( completionHook != null )
      return;

    completionHook = new Thread( AgentUtil::awaitCompletion, "completion-hook" );
    Runtime.getRuntime().addShutdownHook( completionHook );
    }

  static void awaitCompletion()
    {
    long deadline = System.currentTimeMillis() + COMPLETION_TIMEOUT_MILLIS;

    synchronized( flows )
      {
      try
        {
        // Loops because wait can return early; the wait is recomputed each pass and kept at least
        // 1 ms, since wait(0) would block with no limit. E.g. with 2 ms left it waits 2 ms, then
        // the deadline check ends the loop.
        while( flows.containsValue( null ) && System.currentTimeMillis() < deadline )
          flows.wait( Math.max( 1, deadline - System.currentTimeMillis() ) );
        }
      catch( InterruptedException exception )
        {
        // Restores the interrupt flag and stops waiting, but the statuses below are still logged.
        Thread.currentThread().interrupt();
        }

      for( Map.Entry<Flow, String> entry : flows.entrySet() )
        AgentLogger.LOG.info( "on exit, flow: {}, status: {}", entry.getKey().getName(), entry.getValue() == null ? "UNFINISHED" : entry.getValue() );
      }
    }
  }
