package NCTR.app.arraytrack.vs2.importing;

import NCTR.app.arraytrack.vs2.locconversion.CoordsConversionException;

/**
 * <p>Interface for implementing classes that produce a Spot ID given
 *  values for x, y coordinates (as Strings).</p>
 * 
 */
interface SpotIdProducer {
	
	/**
	 * Return the ID associated with the specified coordinates.
	 */
	long getSpotId(String[] crds) throws CoordsConversionException;

}
