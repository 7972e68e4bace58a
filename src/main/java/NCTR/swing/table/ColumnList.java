/*
 * Keeps the ordered Column entries for a matrix in a Vector. The matrices read an entry by index
 * and add one when a lookup returns null; clones share the Column objects.
 */
package NCTR.swing.table;

import java.util.Vector;

public class ColumnList implements Cloneable {
     Vector vect = new Vector(100);

     ColumnList() { }
     
     public Object clone() { 
       ColumnList new_copy = null;
       try { 
         new_copy = (ColumnList)super.clone(); 
         new_copy.vect = (Vector)vect.clone(); //shallow copy: the Column objects are shared
       } 
       catch (CloneNotSupportedException e) { 
           System.err.println(e); 
       }
       return new_copy;
     }
     
     public void put(int i, Column col) {
          // ensureCapacity only grows storage; add still inserts at i and shifts later entries up.
          // If i is beyond the current size, Vector throws ArrayIndexOutOfBoundsException.
          vect.ensureCapacity(i + 1);
          vect.add (i, col);
     }
  
     public Column get(int i) throws ArrayIndexOutOfBoundsException {
       if (i<0)
       System.out.println("ColumnList.get("+i+") with size()= "+vect.size());
       try {
          // An index past the end gives null rather than an exception, which callers read as "no
          // such column yet".
          if (i > vect.size() - 1)
            return null;
          return (Column) vect.get(i);
       } catch (ArrayIndexOutOfBoundsException e) {
           System.out.println("ColumnList.get("+i+") with size()= "+vect.size());
           e.printStackTrace();
           System.out.println("--------------------------");
           throw e;
       }
     }

     public void clear() { vect.clear(); }
     public int getSize() { return vect.size(); }
}
