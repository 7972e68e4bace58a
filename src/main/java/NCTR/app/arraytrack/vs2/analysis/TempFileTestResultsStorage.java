/*
 * Keeps a list of significance test results out of memory by writing it to a temporary file with
 * Java object serialization and reading it back later. storeResults must run before loadResults;
 * each store makes a new file, and loading reads the most recent one.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

class TempFileTestResultsStorage implements ISignificanceTestResultsStorage {

    File tmpFile;

    public TempFileTestResultsStorage() {
    }

    public List<ISignificanceTestResult> loadResults() throws StorageException {
        if (tmpFile == null) {
            throw new StorageException("loadResults() called without prior storeResults()");
        }
        try {
            FileInputStream fis = new FileInputStream(tmpFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Yields newly deserialized objects, not the instances that were stored.
            List<ISignificanceTestResult> test_results = (List<ISignificanceTestResult>) ois.readObject();
            ois.close();
            fis.close();
            return test_results;
        }
        catch (Throwable t) {
            throw new StorageException(t);
        }
    }

    public void storeResults(List<ISignificanceTestResult> test_results) throws StorageException {
        try {
            // Every element must be serializable; otherwise writeObject throws an IOException,
            // which is rethrown as a StorageException.
            tmpFile = ArrayTrackDesk.getSharedInstance().createTempFile("AT_sigtestresults_");
            FileOutputStream fos = new FileOutputStream(tmpFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(test_results);
            oos.close();
            fos.close();
        }
        catch (IOException ioe) {
            throw new StorageException(ioe);
        }
    }
}
