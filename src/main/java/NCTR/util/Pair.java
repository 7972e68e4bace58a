package NCTR.util;

import java.io.Serializable;

/**
 * Immutable pair of two values (either may be null), with value equality so pairs can be map keys.
 */
public class Pair<A,B> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final A a;
    private final B b;

    public Pair(A a, B b) {
	this.a = a;
	this.b = b;
    }

    public static <A,B> Pair<A,B> make(A a, B b) {
	return new Pair<A,B>(a, b);
    }

    public A fst() { return a; }

    public B snd() { return b; }

    @Override
    public boolean equals(Object o) {
	if (this == o) return true;
	if (!(o instanceof Pair)) return false;
	Pair<?,?> p = (Pair<?,?>)o;
	return (a == null ? p.a == null : a.equals(p.a)) && (b == null ? p.b == null : b.equals(p.b));
    }

    @Override
    public int hashCode() {
	return 31 * (a == null ? 0 : a.hashCode()) + (b == null ? 0 : b.hashCode());
    }

    @Override
    public String toString() {
	return "(" + a + "," + b + ")";
    }
}
