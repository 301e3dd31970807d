/*
 * A planner Scope for the model, built from a name alone.
 */
package driven.model;

import cascading.flow.planner.Scope;

public class ModelScope extends Scope
  {
  public ModelScope( String name )
    {
    super( name );
    }
  }
