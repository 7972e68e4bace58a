package NCTR.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Convenience class for representing a growable length vector of doubles.
 * 
 * Based on the <a href="http://java.sun.com/j2se/1.5.0/docs/api/java/util/Vector.html">java.util.Vector</a> class, 
 * but designed to efficently hold pure doubles (rather than Object references).
 * <p>Features include:
 * <ol>
 * <li> Efficient double primitive[] array based storage.
 * <li> Automatic growth when <code>add()<code>.
 * <li> Support for the java 5 <code>iterator()<code> method for  simple loops and external iterators.
 * </ol>
 * <p>Caveats:
 * <ol>
 * <li> This implementation is not thread safe. If you need your Vector class
 * to be thread safe please use <a href="http://java.sun.com/j2se/1.5.0/docs/api/java/util/Vector.html">java.util.Vector</a>.  
 * </ol>
 * <p>Example:
 * <pre>
 * <code>  
 * DoubleVector my_values = new DoubleVector();
 * my_values.add( 99.20);     // The vector starts it's life w/an initial capacity of one element
 * my_values.add( 85.45);     // now its growing.
 * my_values.add(125.00);     // now it's growing...
 * my_values.add(120.00);     // and again
 * my_values.add( 75.30);     // and again...
 * for (double counter : my_values) {
 *         System.out.println("value: " + counter);
 * }
 * </code>  
 * </pre>
 * </p>
 */
public final class DoubleVector implements Iterable<Double>, Cloneable{
	private static final boolean DEBUG = false;

	private double[] data;
	private int size;
	private int growthDelta;
	/**
	 * A growthFactor above zero selects proportional growth. Otherwise growthDelta is used.
	 */
	private float growthFactor;
	
  /**
  An inner class implementing java 5 Iterator() behavior for DoubleVector.iterator().
  */
 protected class Iter implements Iterator<Double> {

	int nextIx = 0;
	int lastRetIx = -1; // index of element that was last returned from next()
	
	/*************
 	 * Interface
	 *************/
	
	/** Returns true if the iteration has more elements. (In other words, returns true if next would return an element 
	*   rather than throwing an exception.)
	* @return  true if the iterator has more elements.
	*/
	public boolean hasNext() {
		if (nextIx != size()) return true;
		else return false;
	}

	/**
	 * Returns the next element in the iteration. Calling this method repeatedly until the hasNext() method returns false will
	 * return each element in the underlying collection exactly once. The resulting primitive type is
	 * returned as a corresponding Double object.
	 * @return the next element in the iteration.
	 * @throws    NoSuchElementException  iteration has no more elements.
	 */
	public Double next() {
		// A get() outside the backing array throws, which is reported as NoSuchElementException.
		try {
			double val = get(nextIx);
			lastRetIx = nextIx;
			nextIx++;
			return new Double(val);			
		} catch(IndexOutOfBoundsException e) {
			throw new NoSuchElementException();
		}
	}

	/**
	 * The later elements shift down one slot, so nextIx steps back to stay on the same next
	 * element. Resetting lastRetIx makes a second remove() without next() throw.
	 */
	public void remove() {
	    if (lastRetIx == -1)
	        throw new IllegalStateException();
	    removeAt( lastRetIx);
	    if (lastRetIx<nextIx) nextIx--;
	    lastRetIx = -1;
	}
}

/**
 * Starts with room for one element.
 */
public DoubleVector() {
	this( 1);
}
public DoubleVector( double[] ds) {
	// Uses a factor of 0.2 here, unlike the 0.5 of DoubleVector(int).
	this( ds.length, 0, 0.2f);
	addAll( ds);
}
public DoubleVector( DoubleVector other) {
	this( other.size(), 0, 0.2f);
	addAll( other);
}
public DoubleVector( int initial_capacity) {
	this( initial_capacity, 0, 0.5f);
}
public DoubleVector( int initial_capacity, int delta_growth, float growth_factor) {
	data = new double[initial_capacity];
	size = 0;
	growthDelta = delta_growth;
	growthFactor = growth_factor;
}

public void setGrowthDelta( int delta_growth) {
	growthDelta = delta_growth;
}
public void setGrowthFactor( float growth_factor) {
	this.growthFactor = growth_factor;
}
/*************
 * Interface
 *************/

/**
 * Allocates a DoubleVector containing only one double value. The length of the vector is one.
 * @param element the input double value.
 */ 
public static DoubleVector singleton( double element) {
	DoubleVector dv = new DoubleVector( 1);
	dv.add( element);
	return dv;
}

public double get( int ix) {
	return data[ix];
}

public void set( int ix, double val) {
	data[ix] = val;
}

public void add( double val) {
		// Example: size 4 with factor 0.5 grows to 6. Size 1 grows to 2, since int(0.5) is 0 and
		// the step is at least 1. With factor 0, growthDelta must be positive or the store below
		// overruns the array.
		if ( size >= data.length) {
			if ( growthFactor > 0)
				ensureCapacity( size+Math.max( (int)(size*growthFactor), 1));
			else ensureCapacity( size+growthDelta);
		}
		data[size++] = val;
}

public void addAll( DoubleVector other) {
	if (other.size() > 0) {
		ensureCapacity( size + other.size()); // Make sure there is enough room for ALL items
		System.arraycopy( other.data, 0, data, size, other.size);
		size += other.size;
	}
}

public void addAll( double[] other) {
	if (other.length > 0) {
		ensureCapacity( size + other.length); // Make sure there is enough room for ALL items
		System.arraycopy( other, 0, data, size, other.length);
		size += other.length;
	}
}

public void addBeforeIxVal( int ix, double val) {
    // Always allocates a new array. Capacity is kept when free room exists, otherwise it becomes
    // size+1. ix must lie in 0..size. Example: [a,b,c] with ix 1 gives [a,v,b,c].
    double[] new_data = new double[ (data.length > size ? data.length : size+1) ];
    if ( ix != 0) System.arraycopy( data, 0, new_data, 0, ix); // Copy data before ix[]
    new_data[ix] = val; // new val
    if ( ix != size) System.arraycopy( data, ix, new_data, ix+1, size-ix); // Copy data after ix[]
    data = new_data;
    size++;
}

/**
 * ix must be below size, and the backing array is not shrunk. Example: with size 5 and ix 1, the
 * three elements after it move down.
 */
public void removeAt( int ix) {
	if ( ix<size-1) // don't do copy if mucking around with last index
	    System.arraycopy( data, ix+1, data, ix, (size-1)-ix); // Shift data after ix[] down by one
	size--;
}

public void remove( double val) {
    // Scanning backwards keeps the unvisited indices valid while removeAt shifts later elements.
    // Comparison uses ==, so NaN never matches and 0.0 matches -0.0.
    for (int ix = size-1; ix >= 0; ix--) // removes every occurrence of val
       if ( data[ix] == val)
          removeAt( ix);
}

public boolean contains( double val) {
	if ( indexOf(val) != -1) return true;
	else return false;
}

/**
 * Scans from the end, so the highest matching index is returned.
 */
public int indexOf( double val) {
    for (int ix = size-1; ix >= 0; ix--)
       if ( data[ix] == val) return ix;
    return -1;
}

public int lastIndexOf( int val) {
    for (int ix = size-1; ix >= 0; ix--)
       if ( data[ix] == val) return ix;
    return -1;
}
    
/** Clear the contents of a Vector. The internal array continues to hold its current storage allocation.
 */
public void clear() { 
	size = 0;
}

/**Clear AND free the contents of a Vector. The internal array holds no storage allocation.
 */
public void clearAndDispose() { 
	// The next add() reallocates. With a growthFactor above zero, it grows to one slot.
	size = 0;
	data = new double[0];
}

/**
 * Allocate (and copy) double value data[] so that it is big enough to hold new_capacity items without having 
 * to reallocate (and copy) the vector. Used for performance improvement.
 * @param new_capacity the number of element to resize a vector's data[] array to
 */
public void ensureCapacity( int new_capacity) {
    if (data.length < new_capacity) { 
    	double[] new_data = new double[new_capacity];
    	// Only the first size elements are copied.
    	System.arraycopy( data, 0, new_data, 0, size);
    	data = new_data;
    }
}

/**
 * Set the size of the vector.
 * @param new_size the number of element to resize a vector's data[] array to
 */
public void setSize( int new_size) {
	 // Growing exposes slots holding zeros from a new array, or values left behind by earlier
	 // removals or clear().
	 ensureCapacity( new_size);
	 size = new_size;
}

/** @return The size of a vector.
 */
public int getSize() { 
	return size;
}

/** @return The size of a vector.
 */
public int size() { 
	return size;
}

/** Converts a DoubleVector to a primitive[] array.
 */
public double [] toArray() {
	double[] ret_val = new double[size];
	System.arraycopy( data, 0, ret_val, 0, size);
	return ret_val;
}

/**
 * Make a complete clone of this object. Implements Cloneable abstract or
 * <code>Object.clone()</code>.
 * @return deep clone of this object.
 */
public Object clone() {
	try {
		// Perform Primitive (or shallow) Copy
		Object ret_val = super.clone();
		// Perform  Deep Copy
		((DoubleVector)ret_val).data = (double[]) data.clone();
		return ret_val;
	} catch (CloneNotSupportedException e) {
		// should never happen since this class is Cloneable
		System.err.println( e);
		return null;
	}
}

public DoubleVector duplicate() {
	return duplicate( 0);
}
public DoubleVector duplicate( int additional_capacity) {
	// The copy gets the growth settings of DoubleVector(int), factor 0.5 and delta 0, not this
	// vector's settings.
	DoubleVector new_copy = new DoubleVector( size+additional_capacity);
	new_copy.size =  size;
	System.arraycopy( data, 0, new_copy.data, 0, size);
	return new_copy;
}

/** Implements toString() abstract of <code>Object.toString()</code>.
 * @return string representation of this Vector.
 */
public String toString() {
	StringBuilder buf = new StringBuilder();
	buf.append( "(");
	boolean past_first = false;
	// Example: 1.5 then 2 gives "(1.5,2.0)", and an empty vector gives "()".
	for (double val : this) {
		if (past_first) buf.append( ",");
		else past_first = true;
		buf.append( val);
	}
	buf.append( ")");
	return buf.toString();
} 

/** Implements Java 5's Iterable interface.  
 * 
 * This behavior is required to use this class in iterative "for" loops. The elements are returned
 * in index order. If the vector is modified while an iteration is in progress (except through the
 * iterator's own remove() operation), the results of the iteration are undefined.
 * @return Iter(), a new iterator (object) when a call is made to <code>iterator( )</code>
 */
public Iterator<Double> iterator() {
	return new Iter();
}

}
