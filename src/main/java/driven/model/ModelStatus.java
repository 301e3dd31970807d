/*
 * Holds one state's process type, which is fixed at construction. Its status starts at PENDING and
 * its failure cause stays null until set. Both setters are package-private, so only code in
 * driven.model can change either one.
 */
package driven.model;

import cascading.stats.CascadingStats;

/** The kind, status and failure cause of one state. */
public class ModelStatus
  {
  private final ProcessType processType;
  private CascadingStats.Status status = CascadingStats.Status.PENDING;
  private String[] failureCause;

  public ModelStatus( ProcessType processType )
    {
    this.processType = processType;
    }

  public ProcessType getProcessType()
    {
    return processType;
    }

  public CascadingStats.Status getStatus()
    {
    return status;
    }

  void setStatus( CascadingStats.Status status )
    {
    this.status = status;
    }

  public String[] getFailureCause()
    {
    return failureCause;
    }

  void setFailureCause( String[] failureCause )
    {
    this.failureCause = failureCause;
    }
  }
