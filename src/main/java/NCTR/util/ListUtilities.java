package NCTR.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers for lists in a functional style. Except for tailView, the results are new lists.
 */
public class ListUtilities {

    public static <T extends Comparable<? super T>> List<T> toSortedList(Collection<? extends T> c) {
	List<T> l = new ArrayList<T>(c);
	Collections.sort(l);
	return l;
    }

    public static <T> List<T> toSortedList(Collection<? extends T> c, Comparator<? super T> cmp) {
	List<T> l = new ArrayList<T>(c);
	Collections.sort(l, cmp);
	return l;
    }

    /**
     * @return the elements of l that pass the filter, in order.
     */
    public static <T> List<T> filter(List<T> l, Filter<? super T> f) {
	List<T> res = new ArrayList<T>();
	for (T t : l)
	    if (f.passes(t)) res.add(t);
	return res;
    }

    /**
     * @return the elements of l for which f gives true, in order.
     */
    public static <T> List<T> filter(List<T> l, Func<? super T,Boolean> f) {
	List<T> res = new ArrayList<T>();
	for (T t : l)
	    if (f.apply(t)) res.add(t);
	return res;
    }

    /**
     * @return the results of f applied to each element of l.
     */
    public static <A,B> List<B> map(Func<? super A,? extends B> f, List<? extends A> l) {
	List<B> res = new ArrayList<B>(l.size());
	for (A a : l)
	    res.add(f.apply(a));
	return res;
    }

    public static <T> List<T> reverse(List<T> l) {
	List<T> res = new ArrayList<T>(l);
	Collections.reverse(res);
	return res;
    }

    public static <T> List<T> concat(List<? extends T> l1, List<? extends T> l2) {
	List<T> res = new ArrayList<T>(l1.size() + l2.size());
	res.addAll(l1);
	res.addAll(l2);
	return res;
    }

    public static <T> List<T> cons(T head, List<? extends T> tail) {
	List<T> res = new ArrayList<T>(tail.size() + 1);
	res.add(head);
	res.addAll(tail);
	return res;
    }

    public static <T> T head(List<T> l) {
	return l.get(0);
    }

    public static <T> T last(List<T> l) {
	return l.get(l.size() - 1);
    }

    /**
     * @return a view of l without its first element (backed by l).
     */
    public static <T> List<T> tailView(List<T> l) {
	return l.subList(1, l.size());
    }

    /**
     * @return the first n elements of l (all of them when l is shorter).
     */
    public static <T> List<T> take(int n, List<T> l) {
	return new ArrayList<T>(l.subList(0, Math.min(n, l.size())));
    }

    /**
     * @return a comparator ordering lists element by element (lexicographically), a list that is a
     *         prefix of another coming first. Null elements compare as null_value.
     */
    public static <T extends Comparable<? super T>> Comparator<List<T>> listComparator(final T null_value) {
	return new Comparator<List<T>>() {
	    public int compare(List<T> l1, List<T> l2) {
		int n = Math.min(l1.size(), l2.size());
		for (int i = 0; i < n; i++) {
		    T e1 = l1.get(i) != null ? l1.get(i) : null_value;
		    T e2 = l2.get(i) != null ? l2.get(i) : null_value;
		    int c = e1.compareTo(e2);
		    if (c != 0) return c;
		}
		return l1.size() - l2.size();
	    }
	};
    }
}
