/*
 * Reflection helpers: two pass straight through to Cascading's Util, and the third searches fields
 * by a name pattern up the class hierarchy.
 */
package driven.agent.util;

import cascading.util.Util;

import java.lang.reflect.Field;

public class ReflectUtil
  {
  public static Object invokeInstanceMethodSafe( Object target, String methodName, Object[] parameters, Class[] parameterTypes )
    {
    return Util.invokeInstanceMethodSafe( target, methodName, parameters, parameterTypes );
    }

  public static <R> R returnInstanceFieldIfExistsSafe( Object target, String fieldName )
    {
    return Util.returnInstanceFieldIfExistsSafe( target, fieldName );
    }

  /** Returns the value of the first field, of the target's class or its superclasses, whose name matches the regex; null when none. */
  public static Object returnInstanceFieldIfExistsFuzzySafe( Object target, String regex )
    {
    // The target must not be null. Walks from the runtime class up to Object, so a subclass's
    // field is found before a superclass's; within one class the getDeclaredFields order decides.
    for( Class<?> type = target.getClass(); type != null; type = type.getSuperclass() )
      {
      for( Field field : type.getDeclaredFields() )
        {
        // The whole name must match, e.g. "count.*" matches "counter" but not "recount".
        if( !field.getName().matches( regex ) )
          continue;

        try
          {
          field.setAccessible( true );

          return field.get( target );
          }
        catch( RuntimeException | IllegalAccessException exception )
          {
          // A field that cannot be read is logged and skipped, and the search goes on.
          AgentLogger.LOG.debug( "unable to read field: {}, with message: {}", field, exception.getMessage() );
          }
        }
      }

    return null;
    }
  }
