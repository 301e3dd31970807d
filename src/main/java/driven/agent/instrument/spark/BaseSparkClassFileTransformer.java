/*
 * Shared base for the Spark transformers that also copies the agent's options and property builder
 * into static fields of SparkAttach.
 */
package driven.agent.instrument.spark;

import driven.agent.instrument.BaseClassFileTransformer;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;
import driven.agent.spark.SparkAttach;

public abstract class BaseSparkClassFileTransformer extends BaseClassFileTransformer {

    public BaseSparkClassFileTransformer( Options options, AppPropsBuilder appPropsBuilder, String name ) {
        super( options, appPropsBuilder, name );

        // A null argument leaves the stored value in place, so across several transformers the
        // last non-null one wins.
        if( options != null ) {
            SparkAttach.options = options;
        }

        if( appPropsBuilder != null ) {
            SparkAttach.appPropsBuilder = appPropsBuilder;
        }
    }

}
