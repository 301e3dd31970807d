package driven.agent;

import driven.agent.instrument.ClassFileTransformerFactory;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;
import driven.agent.util.AgentLogger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.ServiceLoader;

/** Class Agent is the start of the agent, called by the JVM for -javaagent before the application's main. */
public class Agent
  {
  /** Read by the entry points the agent inserts; false until premain succeeds, and again after a failure. */
  public static boolean enabled = false;
  public static Options options;

  public static void premain( String args, Instrumentation instrumentation )
    {
    options = new Options( args );
    AppPropsBuilder appPropsBuilder = new AppPropsBuilder();

    for( ClassFileTransformerFactory factory : ServiceLoader.load( ClassFileTransformerFactory.class, Agent.class.getClassLoader() ) )
      {
      factory.configure( options, appPropsBuilder );

      for( ClassFileTransformer transformer : factory.getClassFileTransformers() )
        instrumentation.addTransformer( transformer );
      }

    enabled = true;
    AgentLogger.LOG.info( "agent started, with options: {}", options );
    }
  }
