/*
 * Checked exception that carries a message and, when built with the three-argument constructor,
 * also a numeric code and a type string.
 */
package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

public class ExpException extends Exception {
    int ErrorCode;
    String ErrorType;
    String ErrorMessage;

    public ExpException(String msg) {
        super(msg);
        ErrorMessage = msg;
    }

    public ExpException(int Code, String Type, String Msg) {
        super(Msg);
        ErrorMessage = Msg;
        ErrorCode = Code;
        ErrorType = Type;
    }
}
