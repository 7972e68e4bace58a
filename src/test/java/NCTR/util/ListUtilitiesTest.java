/*
 * Checks the list helpers: filtering with a Filter or a Boolean-returning Func, element-wise
 * ordering of tuples, and the reverse, tail, last and prefix views used on paths.
 */
package NCTR.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ListUtilitiesTest {

    @Test
    public void filterKeepsPassingElementsInOrder() {
	List<Integer> l = Arrays.asList(5, 2, 8, 1);
	assertEquals(Arrays.asList(5, 8), ListUtilities.filter(l, new Filter<Integer>() {
	    public boolean passes(Integer i) { return i > 2; }
	}));
	assertEquals(Arrays.asList(2, 1), ListUtilities.filter(l, new Func<Integer,Boolean>() {
	    public Boolean apply(Integer i) { return i < 3; }
	}));
    }

    // Subject aggregate columns are ordered by their extent value tuples.
    @Test
    public void listComparatorOrdersTuplesElementWise() {
	List<List<String>> tuples = new ArrayList<List<String>>();
	tuples.add(Arrays.asList("b", "1"));
	tuples.add(Arrays.asList("a", "2"));
	tuples.add(Arrays.asList("a", null));
	tuples.add(Arrays.asList("a"));
	// The prefix tuple ["a"] sorts before its longer forms, and a null element sorts before "2"
	// with this comparator. The first element alone decides between the "a" tuples and ["b", "1"].
	Collections.sort(tuples, ListUtilities.<String>listComparator(""));
	assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("a", null), Arrays.asList("a", "2"), Arrays.asList("b", "1")), tuples);
    }

    @Test
    public void pathHelpers() {
	List<String> path = Arrays.asList("DM", "EX", "LB");
	// reverse gives LB, EX, DM and tailView drops its head; take with a count past the size
	// returns the whole list rather than failing.
	assertEquals(Arrays.asList("EX", "DM"), ListUtilities.tailView(ListUtilities.reverse(path)));
	assertEquals("LB", ListUtilities.last(path));
	assertEquals(Arrays.asList("DM", "EX"), ListUtilities.take(2, path));
	assertEquals(path, ListUtilities.take(5, path));
    }
}
