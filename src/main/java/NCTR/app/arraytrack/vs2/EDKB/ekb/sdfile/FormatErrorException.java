package NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile;

/**
 * Exception to represent errors in the details of the SD file format and 
 * extensions to the SD file format.
 * It is not used to represent I/O errors (see java.io.IOException).
 */
public class FormatErrorException extends Exception {
    /**
     * The message should name the format rule that was broken.
     */
    public FormatErrorException (String text) { 
      super (text); 
    }
}
