package NCTR.util;

/**
 * A function of two arguments.
 */
public interface Func2<A,B,R> {
    R apply(A a, B b);
}
