/*
 * Supplies the three Spark transformers, for SparkContext, ActiveJob and PairRDDFunctions, all
 * built from the options and property builder given to configure.
 */
package driven.agent.instrument.spark;

import driven.agent.instrument.ClassFileTransformerFactory;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;

import java.lang.instrument.ClassFileTransformer;
import java.util.Arrays;
import java.util.List;

public class SparkClassFileTransformerFactory implements ClassFileTransformerFactory {
    private Options options;
    private AppPropsBuilder appPropsBuilder;

    @Override
    public void configure( Options options, AppPropsBuilder appPropsBuilder ) {
        this.options = options;
        this.appPropsBuilder = appPropsBuilder;
    }

    /**
     * configure must be called first, or nulls are passed, and the base constructor then skips
     * them when filling SparkAttach. Each call builds fresh instances.
     */
    @Override
    public List< ClassFileTransformer > getClassFileTransformers() {
        return Arrays.< ClassFileTransformer >asList(
                new SparkContextClassFileTransformer( options, appPropsBuilder ),
                new ActiveJobClassFileTransformer( options, appPropsBuilder ),
                new PairRDDFunctionsClassFileTransformer( options, appPropsBuilder )
        );
    }
}
