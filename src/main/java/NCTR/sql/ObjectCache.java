package NCTR.sql;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/********************************************************************************
 * ObjectCache is a class that allows any single reference to a Java
 * Object to be stored and retrived by a String key.
 */

public class ObjectCache {
    // Holds the objects currently in the cache. 
  protected Hashtable hashTable;

  
  /**********************************************************************************
  * The constructor creates the underlying table with the given initial size.
  */
  public ObjectCache (int hash_table_size) {
    // hash_table_size is only the initial capacity; the table grows as needed.
    hashTable= new Hashtable(hash_table_size);
  }

  /************************************************************************
  * This function merely provides a common method to generate unique 
  * key name strings.  Currently the default is to use the name
  * of the objects class a the prefix to key_str.
  */
  public String getUniqueName(String key_str, Object obj) {
    // Only builds a name and stores nothing. A String obj with key "abc" gives
    // "java.lang.String:abc". A null obj throws NullPointerException.
    return obj.getClass().getName()+":"+key_str;
  }

  /************************************************************************
  * This function puts an Object reference into the cache with the 
  * specified key.  If an item already exists with that key
  * then it is overwritten.
  */

  public void put(String key_str, Object obj) {
    // A null key or null obj throws NullPointerException, as Hashtable does.
    hashTable.put(key_str,obj);
  }


  /************************************************************************
  * This function simply returns an object stored in this cache
  * via the put() function with the same key string.
  */

  public Object get(String key_str) {
    return hashTable.get(key_str); 
  }

  /************************************************************************
  * This function removes the specified item from the cache.
  * If an item was stored with key_str, then this function
  * returns true.
  */

  public boolean remove(String key_str) {
    // Null values can never be stored, so a non-null result means the key was present.
    if (hashTable.remove(key_str)!=null)
      return true;
    return false;
  }

  /*********************************************************************
  * putDelimitted() is not implemented and does nothing.
  */

  public void putDelimitted(String key_str, char delimitter, Object obj_to_store) {
  }

  /**********************************************************************
  * getDelimitted() is not implemented and always returns null.
  */

  public Object getDelimitted(String key_str, char delimitter) {
    return null;
  }

  /**********************************************************************
  * removeObjectsWithKeysStarting() scans the underlying hash table and
  * removes any object with a key starting with the specified key_string.
  * Each key in the underlying hash table must be compared to the
  * specified key, so this is an expensive operation.
  */

  public void removeObjectsWithKeysStarting(String start_of_key) {
      // First collect the keys of the objects to remove...
    Enumeration keys_enum= hashTable.keys();
    // Keys are gathered first and removed afterwards, so the table is not changed while it is
    // being enumerated.
    Vector keys_to_remove= new Vector(20);

    while (keys_enum.hasMoreElements()) {
	// Every key must be a String for this cast. put() only accepts String keys.
	String next_key= (String)keys_enum.nextElement();
	// An empty prefix matches every key and empties the cache.
	if (next_key.startsWith(start_of_key))
	  keys_to_remove.add(next_key);
    }

      // Next we remove the objects associated with each key.
    for (int ix= keys_to_remove.size() - 1; ix >= 0; --ix)
      hashTable.remove(keys_to_remove.elementAt(ix));
  }

}
