package NCTR.app.arraytrack.vs2.cdisc;

/**
 * Exception indicating that no studies are selected.
 */
class NoSelectedStudiesException extends Exception { }
