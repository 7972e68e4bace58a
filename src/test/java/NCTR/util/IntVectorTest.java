/*
 * Checks the int list and pair classes the program relies on. Removing by value drops every copy
 * of the value, and clone() gives a list that later changes leave alone. setSize trims or pads the
 * list, and pairs compare and hash by their components, so they work as map keys.
 */
package NCTR.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IntVectorTest {

    // Selected row indexes are kept in IntVectors: removed by value, copied with clone().
    @Test
    public void removeByValueAndIndexCloneIsIndependent() {
	IntVector iv = new IntVector();
	for (int i : new int[] { 4, 7, 4, 9 }) iv.add(i);
	// The clone is taken before the removals, so it must still hold all four values, duplicates
	// included, at the end.
	IntVector copy = (IntVector)iv.clone();
	iv.remove(4);
	assertArrayEquals(new int[] { 7, 9 }, iv.toArray());
	iv.removeAt(0);
	assertArrayEquals(new int[] { 9 }, iv.toArray());
	assertArrayEquals(new int[] { 4, 7, 4, 9 }, copy.toArray());
	assertEquals(1, copy.indexOf(7));
	assertFalse(copy.contains(5));

	// Shrinking to 2 drops the trailing 4 and 9; growing back to 3 pads with 0, not with the
	// dropped value.
	copy.setSize(2);
	copy.setSize(3);
	List<Integer> seen = new ArrayList<Integer>();
	for (int i : copy) seen.add(i);
	assertEquals(Arrays.asList(4, 7, 0), seen);
    }

    @Test
    public void pairsAreValueKeys() {
	Map<Pair<String,Integer>,String> m = new HashMap<Pair<String,Integer>,String>();
	m.put(Pair.make("hyb", 1), "ch1");
	assertEquals("ch1", m.get(Pair.make("hyb", 1)));
	assertNull(m.get(Pair.make("hyb", 2)));
	assertEquals(Pair.make(null, null), new Pair<Object,Object>(null, null));
	assertEquals(new IntPair(3, 4), new IntPair(3, 4));
	assertEquals(new IntPair(3, 4).hashCode(), new IntPair(3, 4).hashCode());
    }
}
