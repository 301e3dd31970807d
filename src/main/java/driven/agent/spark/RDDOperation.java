/*
 * Wraps one Spark RDD as a model operation. The name comes from the RDD's scope, the type and
 * operation from the RDD's class, and the trace from its creation site. Stage infos gather in an
 * identity-based set, so adding the same StageInfo object again changes nothing, while two
 * distinct objects are both kept even if they describe the same stage.
 */
package driven.agent.spark;

import driven.agent.spark.util.SparkUtil;
import driven.model.ModelOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.spark.rdd.RDD;
import org.apache.spark.scheduler.StageInfo;
import org.apache.spark.storage.RDDInfo;

import scala.collection.Seq;

public class RDDOperation extends ModelOperation implements HasStage {
  Set<StageInfo> stageInfos = Collections.newSetFromMap(new IdentityHashMap<StageInfo, Boolean>());
  RDDInfo rddInfo;
  RDD rdd;

  public RDDOperation(StageInfo stageInfo, RDD rdd, RDDInfo rddInfo) {
    stageInfos.add(stageInfo);
    this.rdd = rdd;
    this.rddInfo = rddInfo;

    // The name stays unset when the RDD has no scope.
    if (this.rddInfo.scope().isDefined()) {
      setName(this.rddInfo.scope().get().name());
    }

    setType(this.rdd.getClass().getSimpleName());
    setOperation(this.rdd.getClass().getName());
    setTrace(SparkUtil.getTrace(this.rdd.creationSite().longForm()));
  }

  @Override
  public List<Integer> getStageIDs() {
    List<Integer> ids = new ArrayList<Integer>();

    // todo - could do this with delegation

    for (StageInfo stageInfo : stageInfos) {
      // IDs come out in the identity set's iteration order, not insertion order, and an ID can
      // repeat if two distinct StageInfo objects carry it.
      ids.add(stageInfo.stageId());
    }

    return ids;
  }

  @Override
  public void addStageInfo(StageInfo stage) {
    stageInfos.add(stage);
  }

  public Set<StageInfo> getStageInfos() {
    return stageInfos;
  }

  public RDD getRdd() {
    return rdd;
  }

  public RDDInfo getRddInfo() {
    return rddInfo;
  }

  public int getRddID() {
    return rddInfo.id();
  }

  public Seq<Object> getParentIDs() {
    return rddInfo.parentIds();
  }
}
