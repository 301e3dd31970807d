/*
 * Models data held in Spark memory as a resource, named "memory:" plus its trace, and tied to
 * exactly one stage.
 */
package driven.agent.spark;

import driven.model.ModelResource;

import java.util.Arrays;
import java.util.List;

import org.apache.spark.scheduler.StageInfo;

public class SparkMemoryResource extends ModelResource implements HasStage {
  public static final String SCHEME = "memory:";
  private StageInfo stageInfo;

  public SparkMemoryResource(StageInfo stageInfo, String trace) {
    super(
      SCHEME + trace,
      "Memory",
      "LocalMemory",
      trace
    );

    this.stageInfo = stageInfo;
  }

  @Override
  public List<Integer> getStageIDs() {
    return Arrays.asList(stageInfo.stageId());
  }

  @Override
  public void addStageInfo(StageInfo stageInfo) {
    // Accepts the same or an equal stage info again; any different one throws.
    if (this.stageInfo != null && !this.stageInfo.equals(stageInfo)) {
      throw new IllegalStateException("too many stage infos");
    }

    this.stageInfo = stageInfo;
  }
}
