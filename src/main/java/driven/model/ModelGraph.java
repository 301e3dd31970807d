package driven.model;

/** A graph of the model, with the ID of the process (job or stage) it stands for. */
public interface ModelGraph
  {
  String getProcessID();
  }
