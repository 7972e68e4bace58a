package NCTR.app.arraytrack.vs2.analysis;

import java.util.List;

/**
 * Interface to significance test results storage types.
 *
 */
public interface ISignificanceTestResultsStorage {
	
	/**
	 * Loads previously stored test results.
	 */
	public List<ISignificanceTestResult> loadResults() throws StorageException;
	
	/**
	 * Stores current test results, should be called whenever a
	 * significance test performs a fresh analysis (as opposed to
	 * loading an existing result from storage).
	 */
	public void storeResults(List<ISignificanceTestResult> results) throws StorageException;
	
}
