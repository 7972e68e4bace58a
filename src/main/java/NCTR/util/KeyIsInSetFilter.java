/*
 * Key listener that consumes any typed character absent from the given string, so only listed
 * characters reach the component.
 */
package NCTR.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class KeyIsInSetFilter extends KeyAdapter {
    String theSet;

    public KeyIsInSetFilter(String the_set) {
	super();
	theSet = the_set;
    }

    public void keyTyped(KeyEvent ke)  {
        if (theSet.indexOf(ke.getKeyChar()) != -1) {
            return;
        }
        ke.consume();
    }
}
