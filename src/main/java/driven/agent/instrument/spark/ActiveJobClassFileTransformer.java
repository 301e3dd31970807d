/*
 * Rewrites Spark's ActiveJob class as it loads so that each new instance is passed to
 * SparkAttach.captureActiveJob once its constructor finishes. The incoming bytes go into the
 * inherited class pool, the constructors that call super are patched, and the recompiled bytecode
 * is returned. A frozen class or any error returns the original bytes unchanged.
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

public class ActiveJobClassFileTransformer extends BaseSparkClassFileTransformer {
    public static final String CLASS_NAME = "org.apache.spark.scheduler.ActiveJob";
    /**
     * Javassist source block compiled into the constructor, where this is the object just built.
     */
    public static final String CODE_CAPTURE = String.format( "{ %s.captureActiveJob( this ); }", SparkAttach.class.getName() );

    public ActiveJobClassFileTransformer( Options options, AppPropsBuilder appPropsBuilder ) {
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

            if( ctClass.isFrozen() ) {
                AgentLogger.LOG.debug( "class: {}, is frozen", CLASS_NAME );
                return bytes;
            }

            if( AgentLogger.LOG.isDebugEnabled() ) {
                AgentLogger.LOG.debug( "instrumenting class: {}, at: {}", CLASS_NAME, AgentUtil.findLoaderTrace() );
            }

            CtConstructor[] constructors = ctClass.getConstructors();

            for( CtConstructor constructor : constructors ) {
                // Only constructors that chain to super get the hook, so one that delegates
                // through this(...) does not capture the same object twice.
                if( constructor.callsSuper() ) {
                    constructor.insertAfter( CODE_CAPTURE );
                }
            }

            return ctClass.toBytecode();
        } catch( Throwable throwable ) {
            // Any failure, including a compile error in the inserted code, falls through to return
            // the unmodified bytes.
            AgentLogger.LOG.failure( "problem while instrumenting Spark application, agent disabled", throwable );
        }
        return bytes;
    }
}
