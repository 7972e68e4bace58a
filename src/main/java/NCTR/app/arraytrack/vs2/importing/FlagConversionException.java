/*
 * Checked exception with a message, declared by FlagConverter.flagFromString.
 */
package NCTR.app.arraytrack.vs2.importing;

class FlagConversionException extends Exception {

  public FlagConversionException(String msg) { super(msg); }
  
}
