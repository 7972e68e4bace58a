package NCTR.app.arraytrack.vs2;

import NCTR.util.StringUtilities;

/**
 * Import QC spot data from importer classes until we save it to the QC_spot_data table.
 */
class QCSpotData {
	
	public String mfrCoords;
	public int ch1Val;
	public int ch2Val;
	public String geneIdMfr;

	public long rawDataId;
	public long spotId;

	public int pixelCount;
	
	public float bg1sd;
	public float bg2sd;
	public float ch1sd;
	public float ch2sd;
	
	public float ch1PctSat;  // percent of pixels saturated (at upper limit)
	public float ch2PctSat;
	
	public float ch1Mean;
	public float ch2Mean;
	public float bg1Mean;
	public float bg2Mean;
	
	public float ch1PctBgPlus1SD;
	public float ch2PctBgPlus1SD;
	
	/**
	 * Compares only channel values, manufacturer coordinates and manufacturer gene id.
	 */
	public boolean equals(Object o) {
		// Only channel values, mfrCoords and geneIdMfr are compared; ids, pixel counts and
		// statistics are ignored. Two null strings count as equal.
		QCSpotData sd = (QCSpotData)o;

		if (ch1Val == sd.ch1Val && ch2Val == sd.ch2Val 
				&& StringUtilities.stringsEqualOrBothNull(mfrCoords, sd.mfrCoords)
				&& StringUtilities.stringsEqualOrBothNull(geneIdMfr, sd.geneIdMfr)
			)
			return true;
		else
			return false;
	}
	
	// Channel value comparisons; the reverse form allows for swapped Cy3/Cy5 order.
	public boolean channelValuesEqual(QCSpotData sd) {
		if (ch1Val == sd.ch1Val && ch2Val == sd.ch2Val)
			return true;
		else
			return false;
	}
	
	public boolean channelValuesReverseEqual(QCSpotData sd) {
		// Crossed match: for example (100,200) matches (200,100), but (100,200) does not match
		// (100,200).
		if (ch1Val == sd.ch2Val && ch2Val == sd.ch1Val)
			return true;
		else
			return false;
	}
	
	public String toString() {
		return "(" + mfrCoords + "," + ch1Val + "," + ch2Val + "," + geneIdMfr + ")";
	}
	
}
