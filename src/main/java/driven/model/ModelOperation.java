package driven.model;

import cascading.pipe.Pipe;
import cascading.util.TraceUtil;

/** Class ModelOperation is an operation of a job, a vertex between its resources. */
public class ModelOperation extends Pipe
  {
  private String type;
  private String operation;
  private boolean synthetic;

  public ModelOperation()
    {
    }

  public ModelOperation( String name, String type, String operation, String trace )
    {
    setName( name );
    setType( type );
    setOperation( operation );
    setTrace( trace );
    }

  public void setName( String name )
    {
    this.name = name;
    }

  public String getType()
    {
    return type;
    }

  public void setType( String type )
    {
    this.type = type;
    }

  public void setOperation( String operation )
    {
    this.operation = operation;
    }

  public void setTrace( String trace )
    {
    TraceUtil.setTrace( this, trace );
    }

  public void setSynthetic( boolean synthetic )
    {
    this.synthetic = synthetic;
    }

  /** Pipe compares by identity but hashes by name, which may be unset here. */
  @Override
  public int hashCode()
    {
    return System.identityHashCode( this );
    }
  }
