/*
 * Converts a flag string to an int, or throws FlagConversionException.
 */
package NCTR.app.arraytrack.vs2.importing;

interface FlagConverter {
  
  public int flagFromString(String str_flag) throws FlagConversionException;
}
