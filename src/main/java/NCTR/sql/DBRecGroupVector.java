/*
 * Wraps a raw Vector as a list of record groups, casting on get, with positions following Vector
 * indexing.
 */
package NCTR.sql;

import java.util.Vector;

public class DBRecGroupVector 
{Vector vect = new Vector();

 public void set(DBRecGroup item, int pos)
  {
    vect.setElementAt(item,pos);
  }

 public void append(DBRecGroup item)
  {
    vect.addElement(item);
  }

 public DBRecGroup get(int pos)
  { 
  return ((DBRecGroup)vect.elementAt(pos));
  }
  public void removeAllElements()
  {vect.removeAllElements();
  }
  public int size()
  {
   return vect.size();
  }
}
