/*
 * Holds one spot's ID, intensity value, numeric flag and string flag together as public, mutable
 * fields set by the constructor.
 */
package NCTR.app.arraytrack.vs2.normalization.methods;

/**
 * Aggregates spot ID with intensity and flags.
 */
class SpotIntensity {

    public long spotId;
    public double iVal;
    public int nctrFlag;
    public String mfrFlag;
    
    public SpotIntensity(long spot_id, double i_val, int nctr_flag, String mfr_flag) {
        spotId = spot_id;
        iVal = i_val;
        nctrFlag = nctr_flag;
        mfrFlag = mfr_flag;
    }
}
