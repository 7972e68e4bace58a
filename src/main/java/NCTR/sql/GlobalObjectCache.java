package NCTR.sql;

import java.util.Hashtable;

/********************************************************************************
 * GlobalObjectCache is an class that allows any single reference to a Java
 * Object to be stored and retrived by a String key.  It is implemented
 * as a static (i.e. global to the JVM) singleton in order to allow
 * the same cache to be used by a number of classes.
 */

public final class GlobalObjectCache {
    // Holds the objects currently in the cache. 
  private static Hashtable hashTable= new Hashtable(50);


  /************************************************************************
  * This function puts an Object reference into the cache with the 
  * specified key.  If an item already exists with that key
  * then it is overwritten.
  */

  public static void putObject(String key_str, Object obj) {
    // Hashtable rejects a null key or a null object with NullPointerException. The map is shared
    // by every caller in the JVM.
    hashTable.put(key_str,obj);
  }


  /************************************************************************
  * This function simply returns an object stored in this cache
  * via the putObject() function with the same key string.
  */

  public static Object getObject(String key_str) {
    // Returns null for an unknown key; a null key throws.
    return hashTable.get(key_str);
  }

}
