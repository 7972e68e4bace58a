package NCTR.app.arraytrack.vs2.normalization.methods;

/**
 * An (A, M) value pair for a spot, together with the index of the dataset it belongs to.
 */
class AMI {
    /** The average log2 expression level of the gene on the chip. */
    public double a;
    /** The log2 intensity ratio of the first and second competitive labeling channel. */
    public double m;
    /** The index in the array list of datasets, of the member dataset. */
    public int arrayIx;

    /**
     * Stores the values as given; arrayIx is not checked against the size of the dataset list.
     */
    public AMI(double a, double m, int array_ix) {
        this.a = a;  this.m = m;  this.arrayIx = array_ix;
    }

}
