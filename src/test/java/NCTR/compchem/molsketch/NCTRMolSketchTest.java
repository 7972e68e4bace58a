/*
 * Opens the structure editor on the event thread with a benzene SMILES and a listener that records
 * the action command it receives. The test then types a new SMILES into the toolbar text field,
 * closes the window and checks the command the listener received.
 */
package NCTR.compchem.molsketch;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class NCTRMolSketchTest {

    // Editing a query structure: the editor opens with the viewer's SMILES; the structure typed
    // into it is sent back when the window closes.
    @Test
    public void editedStructureIsSentBackOnClose() throws Exception {
        // One-element arrays let the anonymous classes store results that the test thread reads
        // afterwards.
        final String[] sent = new String[1];
        final NCTRMolSketch[] sketch = new NCTRMolSketch[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                sketch[0] = new NCTRMolSketch(null, "c1ccccc1", new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        sent[0] = e.getActionCommand();
                    }
                });
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                assertEquals("c1ccccc1", sketch[0].getSmiles());
                // Every text field in the toolbar gets the text, followed by an action event as if
                // Enter were pressed.
                for (Component comp : sketch[0].jcpPanel.getToolBar().getComponents()) {
                    if (comp instanceof JTextField) {
                        ((JTextField) comp).setText("CCO.CC");
                        ((JTextField) comp).postActionEvent();
                    }
                }
                // dispose() alone would not fire WINDOW_CLOSING, so the closing event is
                // dispatched first; "CCO.CC" comes back as OCC, the ethanol fragment written in
                // another atom order.
                sketch[0].dispatchEvent(new WindowEvent(sketch[0], WindowEvent.WINDOW_CLOSING));
                sketch[0].dispose();
            }
        });
        // only the first fragment is sent
        assertEquals("OCC", sent[0]);
    }
}
