/*
 * Feeds the transformer this test's own class bytes, which lack the save methods it looks for, and
 * checks how it responds for each class name.
 */
package driven.agent.instrument.spark;

import driven.agent.Agent;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;

import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class PairRDDFunctionsClassFileTransformerTest
  {
  @Test
  public void classWithoutTheSaveMethodsLoadsUnchangedAndDisablesTheAgent() throws Exception
    {
    byte[] bytes;

    // This test class's bytes stand in as a class file without the save methods.
    try( InputStream stream = getClass().getResourceAsStream( getClass().getSimpleName() + ".class" ) )
      {
      bytes = stream.readAllBytes();
      }

    // The enabled flag is static and shared, so it is set before the transformer runs.
    Agent.enabled = true;
    PairRDDFunctionsClassFileTransformer transformer = new PairRDDFunctionsClassFileTransformer( new Options( null ), new AppPropsBuilder() );
    ClassLoader loader = getClass().getClassLoader();

    // A class other than PairRDDFunctions is left unchanged, which is signalled by null.
    assertNull( transformer.transform( loader, "org/apache/spark/rdd/RDD", null, null, bytes ) );
    // For PairRDDFunctions without the methods, the same byte array comes back and the agent is
    // switched off; after that, even PairRDDFunctions gets null.
    assertSame( bytes, transformer.transform( loader, "org/apache/spark/rdd/PairRDDFunctions", null, null, bytes ) );
    assertFalse( Agent.enabled );
    assertNull( transformer.transform( loader, "org/apache/spark/rdd/PairRDDFunctions", null, null, bytes ) );
    }
  }
