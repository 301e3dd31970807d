/*
 * Describes a resource read or written through a Hadoop format, as a model resource whose type is
 * the format kind's name, plus the key and value class names. The copy constructor carries the
 * base fields, both class names and the scheme, so a copy starts equal to its source.
 */
package driven.agent.hadoop.io;

import driven.model.ModelResource;

/** Class HadoopResource is a resource read through a Hadoop InputFormat or written through an OutputFormat. */
public class HadoopResource extends ModelResource
  {
  public enum TYPE
    {
      InputFormat, OutputFormat
    }

  private String keyClass;
  private String valueClass;

  public HadoopResource( String identifier, TYPE type )
    {
    // The type is stored as the enum's name, e.g. "OutputFormat"; the resource and trace start as
    // null.
    super( identifier, type.name(), null, null );
    }

  public HadoopResource( HadoopResource resource )
    {
    super( resource.getIdentifier(), resource.getType(), resource.getResource(), resource.getTrace() );

    setKeyClass( resource.getKeyClass() );
    setValueClass( resource.getValueClass() );
    setScheme( resource.getScheme() );
    }

  public String getKeyClass()
    {
    return keyClass;
    }

  public void setKeyClass( String keyClass )
    {
    this.keyClass = keyClass;
    }

  public String getValueClass()
    {
    return valueClass;
    }

  public void setValueClass( String valueClass )
    {
    this.valueClass = valueClass;
    }
  }
