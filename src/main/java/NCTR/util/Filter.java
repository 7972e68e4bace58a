package NCTR.util;

/**
 * A test that elements pass or fail.
 */
public interface Filter<T> {
    boolean passes(T t);
}
