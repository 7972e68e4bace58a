package NCTR.util;

/**
 * A function of one argument.
 */
public interface Func<A,R> {
    R apply(A a);
}
