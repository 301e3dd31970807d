/*
 * Injects a call to SparkAttach.captureHDFSResource at the start of PairRDDFunctions' two Hadoop
 * dataset save methods, passing the receiver and the method's conf argument. The bytes go through
 * the inherited class pool, both methods are patched on the same CtClass, and the result is
 * returned as new bytecode. A frozen class or any failure yields the original bytes.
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

public class PairRDDFunctionsClassFileTransformer extends BaseSparkClassFileTransformer {
    public static final String CLASS_NAME = "org.apache.spark.rdd.PairRDDFunctions";
    public static final String METHOD_SAVE_AS_HADOOP = "saveAsHadoopDataset";
    public static final String METHOD_SAVE_AS_NEW_HADOOP = "saveAsNewAPIHadoopDataset";

    /**
     * Refers to conf by name, so it compiles only where the patched method has a parameter or
     * local variable called conf.
     */
    public static final String CODE_CAPTURE = String.format( "{ %s.captureHDFSResource( this, conf ); }", SparkAttach.class.getName() );

    public PairRDDFunctionsClassFileTransformer( Options options, AppPropsBuilder appPropsBuilder ) {
        super( options, appPropsBuilder, CLASS_NAME );
    }

    @SuppressWarnings( "Duplicates" )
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

            // insertBefore runs the capture ahead of the save body, so it is recorded even if the
            // save later throws. If either method is missing, getDeclaredMethod throws, and the
            // catch returns the original bytes, which drops an insertion already made on the first
            // method.
            ctClass.getDeclaredMethod( METHOD_SAVE_AS_NEW_HADOOP ).insertBefore( CODE_CAPTURE );
            ctClass.getDeclaredMethod( METHOD_SAVE_AS_HADOOP ).insertBefore( CODE_CAPTURE );

            return ctClass.toBytecode();
        } catch( Throwable throwable ) {
            AgentLogger.LOG.failure( "problem while instrumenting Spark application, agent disabled", throwable );
        }
        return bytes;
    }
}
