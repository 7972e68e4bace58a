package NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile;

/**
 * Used to indicate that there are no more data items for the
 * current record.
 */
public class NoMoreDataItemsException extends Exception { }
