package driven.agent.instrument;

import driven.agent.Agent;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.ClassPool;
import javassist.LoaderClassPath;

/** Class BaseClassFileTransformer hands the one class it is named for to transformInternal, and leaves every other class alone. */
public abstract class BaseClassFileTransformer implements ClassFileTransformer
  {
  protected final String className;
  /** Resolves the agent's own classes, and those of the loader of the class being transformed. */
  protected final ClassPool pool = new ClassPool( true );

  public BaseClassFileTransformer( Options options, AppPropsBuilder appPropsBuilder, String className )
    {
    this.className = className;

    pool.appendClassPath( new LoaderClassPath( getClass().getClassLoader() ) );
    }

  @Override
  public byte[] transform( ClassLoader classLoader, String internalName, Class<?> aClass, ProtectionDomain protectionDomain, byte[] bytes ) throws IllegalClassFormatException
    {
    if( !Agent.enabled || internalName == null || !className.equals( internalName.replace( '/', '.' ) ) )
      return null;

    if( classLoader != null )
      pool.appendClassPath( new LoaderClassPath( classLoader ) );

    return transformInternal( classLoader, internalName, aClass, protectionDomain, bytes );
    }

  protected abstract byte[] transformInternal( ClassLoader classLoader, String className, Class<?> aClass, ProtectionDomain protectionDomain, byte[] bytes ) throws IllegalClassFormatException;
  }
