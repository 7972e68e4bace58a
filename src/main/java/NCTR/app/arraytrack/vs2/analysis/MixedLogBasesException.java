package NCTR.app.arraytrack.vs2.analysis;

/**
 * Thrown when multiple logarithm bases are encountered.
 *
 */
public class MixedLogBasesException extends Exception {}
