/*
 * An exception carrying the SMILES string that failed to load together with the underlying
 * exception, which can render both as a read-only HTML message in a 400 by 300 scroll pane for
 * display in a dialog.
 */
package NCTR.compchem.molsketch;

import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class SMILESException extends Exception 
{
    public String SMILES              = "";
    public Exception source_exception;

    public SMILESException( String str_smiles, String message,  Exception ori_ex )
    {
        super( message );
        this.SMILES = str_smiles;
        this.source_exception = ori_ex;
    }

    /**
     * source_exception must be non-null, since its message is read here; the caret and scroll bar
     * are reset to 0 so the message opens at its top.
     */
    public JScrollPane showErrorMessage()
    {
        JEditorPane ed_pane = new JEditorPane( "text/html",
                "<html>" +
                "<body>" +
                "<H2>SMILES Loading Error</H2>" +
                "The SMILES <br>" + SMILES +
                    "<br>" +
                " cannot be loaded correctly.<br><br>" +
                "<hr><H2>Detailed Error Message</H2>" +
                "<br>" + source_exception.getMessage() + "<br>" +
                "</body></html>"
                );
        ed_pane.setEditable( false );
        JScrollPane msg_scroller = new JScrollPane( ed_pane );
        msg_scroller.setPreferredSize( new Dimension(400,300));
        ed_pane.setCaretPosition( 0 );
        msg_scroller.getVerticalScrollBar().setValue( 0 );

        return msg_scroller;
    }


}
