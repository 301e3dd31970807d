package driven.agent.hadoop.io;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class HDFSUtil
  {
  /** Returns the path qualified by its file system, for a local file "file:/...". */
  public static String getFullyQualified( Configuration conf, String path ) throws IOException
    {
    Path qualified = new Path( path );

    return qualified.getFileSystem( conf ).makeQualified( qualified ).toString();
    }
  }
