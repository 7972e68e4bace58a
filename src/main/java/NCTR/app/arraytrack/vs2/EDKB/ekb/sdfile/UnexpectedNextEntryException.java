package NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile;

/********************************************************************************
 * This exception object will be thrown when an SDEntry object encounters a line
 * with the sequence '$$$$' in a location other than the end of an entry.
 ********************************************************************************/
public class UnexpectedNextEntryException extends Exception
   {
   /**
    * The constructor is package-private, so only classes in this package can create this
    * exception.
    */
   UnexpectedNextEntryException(String text)
      {
      super(text);
      }
   }
