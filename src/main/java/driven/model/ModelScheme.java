/*
 * Gives a model resource declared source and sink fields and nothing else. Both conf-init hooks do
 * nothing, and source and sink throw UnsupportedOperationException, so any attempt to move tuples
 * through this scheme fails at once.
 */
package driven.model;

import cascading.flow.FlowProcess;
import cascading.scheme.Scheme;
import cascading.scheme.SinkCall;
import cascading.scheme.SourceCall;
import cascading.tap.Tap;
import cascading.tuple.Fields;

/** Class ModelScheme describes the fields of a resource; the agent only observes, so it reads and writes nothing. */
public class ModelScheme extends Scheme<Object, Object, Object, Object, Object>
  {
  public ModelScheme( Fields sourceFields, Fields sinkFields )
    {
    // Scheme keeps these as the declared source and sink fields, whatever Fields the caller
    // passes.
    super( sourceFields, sinkFields );
    }

  /**
   * Left empty because there is no configuration to prepare for a read that never happens.
   */
  @Override
  public void sourceConfInit( FlowProcess<?> flowProcess, Tap<Object, Object, Object> tap, Object conf )
    {
    }

  @Override
  public void sinkConfInit( FlowProcess<?> flowProcess, Tap<Object, Object, Object> tap, Object conf )
    {
    }

  @Override
  public boolean source( FlowProcess<?> flowProcess, SourceCall<Object, Object> sourceCall )
    {
    throw new UnsupportedOperationException( "a model scheme reads nothing" );
    }

  @Override
  public void sink( FlowProcess<?> flowProcess, SinkCall<Object, Object> sinkCall )
    {
    throw new UnsupportedOperationException( "a model scheme writes nothing" );
    }
  }
