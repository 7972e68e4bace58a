/*
 * Mutable box holding one value, null when built with no argument.
 */
package NCTR.util;

public class Holder<E> {
    E e;

    public Holder(E e) { 
	this.e = e; 
    }
    public Holder() { 
	this(null); 
    }
    
    public E get() { return e; }
    
    public void set(E e) { this.e = e; }
}
