package driven.agent.instrument;

import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;

import java.lang.instrument.ClassFileTransformer;
import java.util.List;

/** Loaded by the agent's premain through java.util.ServiceLoader, see META-INF/services. */
public interface ClassFileTransformerFactory
  {
  void configure( Options options, AppPropsBuilder appPropsBuilder );

  List<ClassFileTransformer> getClassFileTransformers();
  }
