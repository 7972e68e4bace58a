package NCTR.app.arraytrack.vs2;

import java.util.List;

/**
 * Callback that receives spot data after gene matching has completed.
 */
public interface IGeneMatchedDataHandler
{
	/** Indicates that the results have been loaded into model */
	public void dataMatched(Object payload, List<List<SpotData>> model);
}
