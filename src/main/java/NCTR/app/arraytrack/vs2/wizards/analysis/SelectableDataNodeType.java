package NCTR.app.arraytrack.vs2.wizards.analysis;

/**
 * Specifies data categories like experiment, hybridization, raw data etc.
 *
 */
public enum SelectableDataNodeType {
  /**
   * Held in a transient field of SelectableDataNode, so it is lost on serialization.
   */
  Experiment,  // DB experiment category
  Hybridization,
  Raw, // raw data category
  Normalized, // normalized data category
  Undefined,
  All
}
