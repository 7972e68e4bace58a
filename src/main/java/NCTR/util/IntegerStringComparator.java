/*
 * Orders strings by their parsed integer value, so "10" sorts after "9"; a non-numeric string
 * makes compare throw NumberFormatException.
 */
package NCTR.util;

import java.util.Comparator;

class IntegerStringComparator implements Comparator {
    public int compare(Object o1,Object o2) {
	int dset1_ix = Integer.parseInt((String)o1);
	int dset2_ix = Integer.parseInt((String)o2);
	return (dset1_ix < dset2_ix) ? -1 : ((dset1_ix > dset2_ix) ? 1 : 0);
    }
    public boolean equals(Object other) {
	if (this == other) {
	    return true;
	} else {
	    return false;
	}
    }
}
