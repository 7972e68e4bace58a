package NCTR.database;

import java.awt.event.KeyEvent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
	A text area whose key binding processing can be called from the other classes of
	this package, so a scroll pane holding it can hand its keystrokes on to it.
*/
class KeyBindingTargetTextArea extends JTextArea
{
	protected boolean processKeyBinding( KeyStroke ks, KeyEvent e, int condition, boolean pressed )
	{
		return super.processKeyBinding(ks, e, condition, pressed);
	}
}
