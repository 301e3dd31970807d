/*
 * Models a shuffle between Spark stages as a synthetic operation. The constructor fixes the
 * incoming stage and records its latest stage info. Further stage infos added later count as
 * outgoing stages. When the incoming stage is a ShuffleMapStage, its shuffle dependency supplies
 * the partitioner, serializer, key ordering, aggregator and map-side-combine flag, which the
 * annotated getters expose as public properties. Any other kind of stage leaves all of them null.
 */
package driven.agent.spark;

import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.Visibility;

import driven.model.ModelOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.spark.Aggregator;
import org.apache.spark.Partitioner;
import org.apache.spark.ShuffleDependency;
import org.apache.spark.scheduler.ShuffleMapStage;
import org.apache.spark.scheduler.Stage;
import org.apache.spark.scheduler.StageInfo;
import org.apache.spark.serializer.Serializer;

import scala.math.Ordering;

public class ShuffleOperation extends ModelOperation implements HasStage {
  Set<StageInfo> stageInfos = Collections.newSetFromMap(new IdentityHashMap<StageInfo, Boolean>());
  Stage incomingStage;
  Partitioner partitioner;
  Serializer serializer;
  Ordering<?> keyOrdering;
  Aggregator<?, ?, ?> aggregator;
  /**
   * Boxed so it can stay null when the incoming stage is not a ShuffleMapStage.
   */
  Boolean mapSideCombine;

  public ShuffleOperation(Stage incomingStage) {
    super("shuffle", "Shuffle", null, null);

    setSynthetic(true);
    setIncomingStage(incomingStage);
    // Puts the incoming stage's own ID into the stage IDs so that getOutgoingStageIDs has it to
    // remove.
    addStageInfo(incomingStage.latestInfo());
  }

  public void setIncomingStage(Stage incomingStage) {
    // Only the first non-null stage sets the fields; any later call changes nothing, including the
    // shuffle details.
    if (this.incomingStage != null) {
      return; // the first incoming stage wins
    }

    this.incomingStage = incomingStage;

    // Optional parts of the dependency (ordering, serializer, aggregator) are copied only when
    // defined, so their getters return null otherwise.
    if (this.incomingStage instanceof ShuffleMapStage) {
      ShuffleDependency<?, ?, ?> dep = ((ShuffleMapStage) incomingStage).shuffleDep();

      if (dep.keyOrdering().isDefined()) {
        keyOrdering = dep.keyOrdering().get();
      }

      mapSideCombine = dep.mapSideCombine();

      partitioner = dep.partitioner();

      if (dep.serializer().isDefined()) {
        serializer = dep.serializer().get();
      }

      if (dep.aggregator().isDefined()) {
        aggregator = dep.aggregator().get();
      }
    }
  }

  public Integer getIncomingStageID() {
    return incomingStage.id();
  }

  public List<Integer> getOutgoingStageIDs() {
    List<Integer> stageIDs = getStageIDs();
    // The argument is an Integer, so List.remove(Object) runs rather than remove(int index). It
    // drops the first matching ID only: with IDs [3, 5, 3] and incoming stage 3, the result is [5,
    // 3].
    stageIDs.remove(getIncomingStageID());

    return stageIDs;
  }

  @Property(name = "numPartitions", visibility = Visibility.PUBLIC)
  @PropertyDescription("The number of shuffle partitions")
  public Integer getNumPartitions() {
    // Null means no partitioner was captured, because the incoming stage was not a
    // ShuffleMapStage.
    if (partitioner != null) {
      return partitioner.numPartitions();
    }

    return null;
  }

  @Property(name = "partitioner", visibility = Visibility.PUBLIC)
  @PropertyDescription("The partition partitioner class")
  public String getPartitioner() {
    if (partitioner != null) {
      return partitioner.getClass().getName();
    }

    return null;
  }

  @Property(name = "serializer", visibility = Visibility.PUBLIC)
  @PropertyDescription("The serializer class")
  public String getSerializer() {
    if (serializer != null) {
      return serializer.getClass().getName();
    }

    return null;
  }

  @Property(name = "keyOrdering", visibility = Visibility.PUBLIC)
  @PropertyDescription("The partition key ordering")
  public String getKeyOrdering() {
    if (keyOrdering != null) {
      return keyOrdering.getClass().getName();
    }

    return null;
  }

  @Property(name = "aggregator", visibility = Visibility.PUBLIC)
  @PropertyDescription("The aggregator class")
  public String getAggregator() {
    if (aggregator != null) {
      return aggregator.getClass().getName();
    }

    return null;
  }

  @Property(name = "isMapSideCombine", visibility = Visibility.PUBLIC)
  @PropertyDescription("Map side combiner enabled")
  public Boolean isMapSideCombine() {
    return mapSideCombine;
  }

  @Override
  public List<Integer> getStageIDs() {
    List<Integer> ids = new ArrayList<Integer>();

    // todo - could do this with delegation

    for (StageInfo stageInfo : stageInfos) {
      ids.add(stageInfo.stageId());
    }

    return ids;
  }

  @Override
  public void addStageInfo(StageInfo stageInfo) {
    stageInfos.add(stageInfo);
  }
}
