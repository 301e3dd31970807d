/*
 * Fits a job run elsewhere into Cascading's BaseFlow. The constructor installs the element and
 * step graphs, takes sources and sinks from the element graph and sets up the steps; afterwards
 * ModelApp moves the status and calls fireListeners, turning status changes into listener
 * callbacks. Every config method works on one Properties object, and the start, clean and shutdown
 * hooks are empty or throw.
 */
package driven.model;

import cascading.flow.BaseFlow;
import cascading.flow.FlowException;
import cascading.flow.FlowListener;
import cascading.flow.FlowProcess;
import cascading.flow.planner.PlatformInfo;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.stats.CascadingStats;

import driven.model.stats.SliceStatsStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/** Class ModelFlow is the state of one flow, a Spark job; Spark runs it, so the flow neither configures nor runs anything. */
public class ModelFlow extends BaseFlow<Properties> implements ModelState
  {
  private final String processID;
  private final ModelStatus modelStatus = new ModelStatus( ProcessType.FLOW );
  private final Properties properties;

  public ModelFlow( String processID, String name, Properties properties, PlatformInfo platformInfo, ModelFlowElementGraph flowElementGraph, FlowStepGraph flowStepGraph )
    {
    super( platformInfo, name );
    this.processID = processID;
    // A null config becomes an empty Properties, so the config methods never work on null.
    this.properties = properties == null ? new Properties() : properties;

    setFlowElementGraph( flowElementGraph );
    setFlowStepGraph( flowStepGraph );
    setSources( flowElementGraph.getSourceMap() );
    setSinks( flowElementGraph.getSinkMap() );
    // Runs last, once the step graph it works on is set.
    initSteps();
    }

  @Override
  public String getProcessID()
    {
    return processID;
    }

  @Override
  public ModelStatus getModelStatus()
    {
    return modelStatus;
    }

  @Override
  public ModelState getParentState()
    {
    return null;
    }

  @Override
  public Collection<ModelState> getChildren()
    {
    // A new list on each call; the raw cast assumes every step implements ModelState.
    return new ArrayList<ModelState>( (Collection) getFlowSteps() );
    }

  @Override
  public SliceStatsStrategy getSliceStatsStrategy()
    {
    // A flow keeps no slice stats; only nodes do.
    return null;
    }

  /** A listener added once the flow has started still hears of the start. */
  @Override
  public void addListener( FlowListener flowListener )
    {
    super.addListener( flowListener );

    // Any status but PENDING counts as started, so a listener added after success still gets
    // onStarting, though not onCompleted.
    if( modelStatus.getStatus() != CascadingStats.Status.PENDING )
      flowListener.onStarting( this );
    }

  void fireListeners( CascadingStats.Status status )
    {
    // STARTED, SUCCESSFUL and FAILED each fire one callback; any other status fires none.
    if( status == CascadingStats.Status.STARTED )
      fireOnStarting();
    else if( status == CascadingStats.Status.SUCCESSFUL )
      fireOnCompleted();
    else if( status == CascadingStats.Status.FAILED )
      fireOnThrowable( new FlowException( "job failed" ) );
    }

  @Override
  public Properties getConfig()
    {
    return properties;
    }

  @Override
  public Properties getConfigCopy()
    {
    // Returns an empty Properties whose lookups fall back to this flow's properties: writes stay
    // in the new object, and later changes to the flow's properties show through it.
    return new Properties( properties );
    }

  @Override
  public Map<Object, Object> getConfigAsProperties()
    {
    // The same object getConfig returns, as Properties is a Map<Object, Object>.
    return properties;
    }

  @Override
  public String getProperty( String key )
    {
    return properties.getProperty( key );
    }

  @Override
  public FlowProcess<Properties> getFlowProcess()
    {
    // Cascading's null flow process, as no task process runs here.
    return FlowProcess.nullFlowProcess();
    }

  @Override
  public boolean stepsAreLocal()
    {
    return false;
    }

  /**
   * Nothing to merge: the constructor already holds the given properties.
   */
  @Override
  protected void initConfig( Map<Object, Object> properties, Properties parentConfig )
    {
    }

  @Override
  protected void setConfigProperty( Properties config, Object key, Object value )
    {
    config.put( key, value );
    }

  @Override
  protected Properties newConfig( Properties defaultConfig )
    {
    return new Properties( defaultConfig );
    }

  @Override
  protected void internalStart()
    {
    // Starting the flow always throws; only status marks from ModelApp move it.
    throw new UnsupportedOperationException( "Spark runs the job, not the model" );
    }

  @Override
  protected void internalClean( boolean stop )
    {
    }

  @Override
  protected int getMaxNumParallelSteps()
    {
    return 1;
    }

  @Override
  protected void internalShutdown()
    {
    }
  }
