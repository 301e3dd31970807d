/*
 * Patches Spark's SparkContext class at load time so that every constructor chaining to super ends
 * by calling SparkAttach.addListenerTo with the new context. The class is read from the supplied
 * bytes through the inherited pool and recompiled. Frozen classes and any failure return the bytes
 * as received.
 */
package driven.agent.instrument.spark;

import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;
import driven.agent.spark.SparkAttach;
import driven.agent.util.AgentLogger;
import driven.agent.util.AgentUtil;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.ByteArrayClassPath;
import javassist.CtClass;
import javassist.CtConstructor;

public class SparkContextClassFileTransformer extends BaseSparkClassFileTransformer {
  public static final String CLASS_NAME = "org.apache.spark.SparkContext";

  public static final String CODE_ADD_LISTENER = String.format( "{ %s.addListenerTo( this ); }", SparkAttach.class.getName() );

  public SparkContextClassFileTransformer( Options options, AppPropsBuilder appPropsBuilder ) {
    super( options, appPropsBuilder, CLASS_NAME );
  }

  @Override
  protected byte[] transformInternal( ClassLoader classLoader,
                                      String className,
                                      Class< ? > aClass,
                                      ProtectionDomain protectionDomain,
                                      byte[] bytes ) throws IllegalClassFormatException {
    try {
      pool.insertClassPath( new ByteArrayClassPath( CLASS_NAME, bytes ) );
      CtClass ctClass = pool.get( CLASS_NAME );

      // A frozen CtClass, one already written out by toBytecode, cannot be changed, so the bytes
      // pass through untouched.
      if( ctClass.isFrozen() ) {
        AgentLogger.LOG.debug( "class: {}, is frozen", CLASS_NAME );
        return bytes;
      }

      if( AgentLogger.LOG.isDebugEnabled() ) {
        AgentLogger.LOG.debug( "instrumenting class: {}, at: {}", CLASS_NAME, AgentUtil.findLoaderTrace() );
      }

      CtConstructor[] constructors = ctClass.getConstructors();

      for( CtConstructor constructor : constructors ) {
        // Skipping constructors that delegate through this(...) keeps addListenerTo to one call
        // per context.
        if( constructor.callsSuper() ) {
          // insertAfter code runs only on normal return, so a constructor that throws registers
          // nothing.
          constructor.insertAfter( CODE_ADD_LISTENER );
        }
      }

      return ctClass.toBytecode();
    } catch( Throwable throwable ) {
      AgentLogger.LOG.failure( "problem while instrumenting Spark application, agent disabled", throwable );
    }
    return bytes;
  }
}
