/*
 * Contract for model elements tied to one or more Spark stages.
 */
package driven.agent.spark;

import java.util.List;

import org.apache.spark.scheduler.StageInfo;

public interface HasStage {
  List<Integer> getStageIDs();

  void addStageInfo(StageInfo stage);
}
