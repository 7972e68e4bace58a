package NCTR.util;

/**
 * Receives the rows of a delimited file, one selected cell at a time
 * (see FileUtilities.processRows).
 */
public interface IRowProcessor {
    void rowBeginning();

    void processValue(int cix, String val_str);

    void rowEnding();
}
