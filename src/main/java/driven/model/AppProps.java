/*
 * A mutable holder of the application's name, version, jar path and platform info, filled by props
 * setters; ModelApp reads the platform info when it builds each flow.
 */
package driven.model;

import cascading.flow.planner.PlatformInfo;

/** Class AppProps describes the application the agent runs in. */
public class AppProps
  {
  private String name;
  private String version;
  private String jarPath;
  private PlatformInfo platformInfo;

  public String getName()
    {
    return name;
    }

  public void setName( String name )
    {
    this.name = name;
    }

  public String getVersion()
    {
    return version;
    }

  public void setVersion( String version )
    {
    this.version = version;
    }

  public void setJarPath( String jarPath )
    {
    this.jarPath = jarPath;
    }

  public PlatformInfo getPlatformInfo()
    {
    return platformInfo;
    }

  public void setPlatformInfo( PlatformInfo platformInfo )
    {
    this.platformInfo = platformInfo;
    }

  @Override
  public String toString()
    {
    // Unset fields print as "null", e.g. "name: null, version: null, ..." before any setter has
    // run.
    return "name: " + name + ", version: " + version + ", jar path: " + jarPath + ", platform: " + platformInfo;
    }
  }
