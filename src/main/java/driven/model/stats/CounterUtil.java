package driven.model.stats;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/** Reads counters held as group, counter name and value; 0 where one is absent. */
public class CounterUtil
  {
  public static Collection<String> getCounterGroups( Map<String, Map<String, Long>> counters )
    {
    return Collections.unmodifiableCollection( counters.keySet() );
    }

  public static Collection<String> getCountersFor( Map<String, Map<String, Long>> counters, String group )
    {
    Map<String, Long> groupCounters = counters.get( group );

    return groupCounters == null ? Collections.<String>emptySet() : Collections.unmodifiableCollection( groupCounters.keySet() );
    }

  /** The group is the enum's class name, the counter its name. */
  public static long getCounterValue( Map<String, Map<String, Long>> counters, Enum counter )
    {
    return getCounterValue( counters, counter.getDeclaringClass().getName(), counter.name() );
    }

  public static long getCounterValue( Map<String, Map<String, Long>> counters, String group, String counter )
    {
    Map<String, Long> groupCounters = counters.get( group );
    Long value = groupCounters == null ? null : groupCounters.get( counter );

    return value == null ? 0 : value;
    }
  }
