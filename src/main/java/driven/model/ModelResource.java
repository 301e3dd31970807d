package driven.model;

import cascading.flow.FlowProcess;
import cascading.tap.Tap;
import cascading.tuple.TupleEntryCollector;
import cascading.tuple.TupleEntryIterator;
import cascading.util.TraceUtil;

/** Class ModelResource is a resource a job reads or writes; the platform does the I/O, so it has none of its own. */
public class ModelResource extends Tap<Object, Object, Object>
  {
  private String identifier;
  private final String type;
  private String resource;

  public ModelResource( String identifier, String type, String resource, String trace )
    {
    this.identifier = identifier;
    this.type = type;
    this.resource = resource;

    setTrace( trace );
    }

  @Override
  public String getIdentifier()
    {
    return identifier;
    }

  public void setIdentifier( String identifier )
    {
    this.identifier = identifier;
    }

  public String getType()
    {
    return type;
    }

  public String getResource()
    {
    return resource;
    }

  public void setResource( String resource )
    {
    this.resource = resource;
    }

  public void setTrace( String trace )
    {
    TraceUtil.setTrace( this, trace );
    }

  /** Each resource is its own vertex, even where two share an identifier, so Tap's equality by identifier is not kept. */
  @Override
  public boolean equals( Object object )
    {
    return this == object;
    }

  @Override
  public int hashCode()
    {
    return System.identityHashCode( this );
    }

  @Override
  public TupleEntryIterator openForRead( FlowProcess<?> flowProcess, Object input )
    {
    throw new UnsupportedOperationException( "a model resource reads nothing" );
    }

  @Override
  public TupleEntryCollector openForWrite( FlowProcess<?> flowProcess, Object output )
    {
    throw new UnsupportedOperationException( "a model resource writes nothing" );
    }

  @Override
  public boolean createResource( Object conf )
    {
    return false;
    }

  @Override
  public boolean deleteResource( Object conf )
    {
    return false;
    }

  @Override
  public boolean resourceExists( Object conf )
    {
    return false;
    }

  @Override
  public long getModifiedTime( Object conf )
    {
    return 0;
    }
  }
