package driven.model;

/** Names each new flow in place of "<app name>:<job id>". */
public interface FlowNameFactory
  {
  String createName();
  }
