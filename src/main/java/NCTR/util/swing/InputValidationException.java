/*
 * Checked exception that carries only a message about input that was rejected.
 */
package NCTR.util.swing;

public class InputValidationException extends Exception {

    public InputValidationException(String msg) {
        super(msg);
    }
}
