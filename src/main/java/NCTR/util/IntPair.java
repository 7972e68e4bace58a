/*
 * Holds two ints with value equality; the fields are public and mutable, so changing a pair kept
 * in a hash set or map key breaks lookups.
 */
package NCTR.util;

/**
 * Pair of ints with public fields and value equality.
 */
public class IntPair {
    public int first;
    public int second;

    public IntPair(int first, int second) {
	this.first = first;
	this.second = second;
    }

    @Override
    public boolean equals(Object o) {
	if (!(o instanceof IntPair)) return false;
	IntPair p = (IntPair)o;
	return first == p.first && second == p.second;
    }

    @Override
    public int hashCode() {
	// Weights the first field so (1,2) hashes to 33 but (2,1) to 63.
	return 31 * first + second;
    }

    @Override
    public String toString() {
	return "(" + first + "," + second + ")";
    }
}
