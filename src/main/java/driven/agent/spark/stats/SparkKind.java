/*
 * Labels how a Spark slice is fed: from split input, from partitioned data, or unknown.
 */
package driven.agent.spark.stats;

enum SparkKind
  {
  SPLIT, PARTITIONED, UNKNOWN
  }
