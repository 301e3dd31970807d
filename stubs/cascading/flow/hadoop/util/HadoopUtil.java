package cascading.flow.hadoop.util;

import cascading.flow.planner.PlatformInfo;

/**
 * Stand-in for the one method of Cascading's Hadoop module that the agent calls; that module is not served.
 * It reads the vendor and version from the manifest of the jar that holds the given class.
 */
public class HadoopUtil
  {
  /** The JVM reads the attributes of the package's manifest section (such as "org/apache/spark/"), else the main attributes. */
  public static PlatformInfo getPlatformInfo( Class type, String attributes, String platformName )
    {
    Package typePackage = type.getPackage();

    return new PlatformInfo( platformName, typePackage.getImplementationVendor(), typePackage.getImplementationVersion() );
    }
  }
