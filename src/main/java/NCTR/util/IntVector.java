package NCTR.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Convenience class for representing a growable length vector of ints.
 *
 * The int-valued twin of {@link DoubleVector}: efficient int primitive[] array based storage,
 * automatic growth on <code>add()</code> and support for java 5 <code>for</code> loops.
 * This implementation is not thread safe.
 */
public final class IntVector implements Iterable<Integer>, Cloneable {

	private int[] data;
	private int size;

	/**
	 * An inner class implementing java 5 Iterator() behavior for IntVector.iterator().
	 */
	protected class Iter implements Iterator<Integer> {

		int nextIx = 0;
		int lastRetIx = -1; // index of element that was last returned from next()

		public boolean hasNext() {
			return nextIx != size();
		}

		public Integer next() {
			if (nextIx >= size) throw new NoSuchElementException();
			int val = data[nextIx];
			lastRetIx = nextIx;
			nextIx++;
			return Integer.valueOf(val);
		}

		public void remove() {
			if (lastRetIx == -1)
				throw new IllegalStateException();
			removeAt(lastRetIx);
			if (lastRetIx < nextIx) nextIx--;
			lastRetIx = -1;
		}
	}

	/**
	 * Starts with room for one element.
	 */
	public IntVector() {
		this(1);
	}

	public IntVector(int initial_capacity) {
		data = new int[initial_capacity];
		size = 0;
	}

	/**
	 * Allocates an IntVector containing only one int value.
	 */
	public static IntVector singleton(int element) {
		IntVector iv = new IntVector(1);
		iv.add(element);
		return iv;
	}

	public int get(int ix) {
		return data[ix];
	}

	public void set(int ix, int val) {
		data[ix] = val;
	}

	public void add(int val) {
		if (size >= data.length)
			ensureCapacity(size + Math.max(size / 2, 1)); // grows by half, at least one slot
		data[size++] = val;
	}

	public void addAll(IntVector other) {
		if (other.size() > 0) {
			ensureCapacity(size + other.size());
			System.arraycopy(other.data, 0, data, size, other.size);
			size += other.size;
		}
	}

	/**
	 * ix must be below size; the later elements move down one slot.
	 */
	public void removeAt(int ix) {
		if (ix < size - 1)
			System.arraycopy(data, ix + 1, data, ix, (size - 1) - ix);
		size--;
	}

	/**
	 * Removes every occurrence of val.
	 */
	public void remove(int val) {
		for (int ix = size - 1; ix >= 0; ix--)
			if (data[ix] == val)
				removeAt(ix);
	}

	public boolean contains(int val) {
		return indexOf(val) != -1;
	}

	/**
	 * @return the index of the first occurrence of val, or -1.
	 */
	public int indexOf(int val) {
		for (int ix = 0; ix < size; ix++)
			if (data[ix] == val) return ix;
		return -1;
	}

	/** Clear the contents. The internal array keeps its current storage allocation.
	 */
	public void clear() {
		size = 0;
	}

	/**
	 * Make the backing array big enough to hold new_capacity items without reallocating.
	 */
	public void ensureCapacity(int new_capacity) {
		if (data.length < new_capacity) {
			int[] new_data = new int[new_capacity];
			System.arraycopy(data, 0, new_data, 0, size);
			data = new_data;
		}
	}

	/**
	 * Set the size of the vector: truncates, or extends with zeros.
	 */
	public void setSize(int new_size) {
		ensureCapacity(new_size);
		if (new_size > size)
			java.util.Arrays.fill(data, size, new_size, 0);
		size = new_size;
	}

	public int getSize() {
		return size;
	}

	public int size() {
		return size;
	}

	/** Converts the vector to a primitive[] array.
	 */
	public int[] toArray() {
		int[] ret_val = new int[size];
		System.arraycopy(data, 0, ret_val, 0, size);
		return ret_val;
	}

	/**
	 * @return a deep copy of this vector.
	 */
	public Object clone() {
		try {
			IntVector ret_val = (IntVector)super.clone();
			ret_val.data = (int[])data.clone();
			return ret_val;
		} catch (CloneNotSupportedException e) {
			// never happens: this class is Cloneable
			throw new InternalError(e);
		}
	}

	/**
	 * @return the elements in index order, e.g. "(1,2)".
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder("(");
		for (int ix = 0; ix < size; ix++) {
			if (ix > 0) buf.append(",");
			buf.append(data[ix]);
		}
		buf.append(")");
		return buf.toString();
	}

	public Iterator<Integer> iterator() {
		return new Iter();
	}
}
