/*
 * Restricts keyboard entry to digits, '-', 'e', 'E' and '.': keyTyped consumes any other
 * character, and keyPressed beeps for any other non-control character.
 */
package NCTR.util;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class NumberInputFilter extends KeyAdapter
{
	public void keyPressed (KeyEvent ke)
	{
		char key_char = ke.getKeyChar();
		if ((!Character.isDigit (key_char))
			&& (key_char != '-')
			&& (key_char != 'e')
			&& (key_char != 'E')
			&& (key_char != '.'))
			{
				if (!Character.isISOControl (key_char))
					((Component) ke.getSource()).getToolkit().beep();
				return;
			}
	}
	
	public void keyTyped (KeyEvent ke)
	{
		char key_char = ke.getKeyChar();
		if ((!Character.isDigit (key_char))
			&& (key_char != '-')
			&& (key_char != 'e')
			&& (key_char != 'E')
			&& (key_char != '.'))
			{
				// Consuming stops the component from inserting the character; each key is checked
				// alone, so text such as "--e." still gets through.
				ke.consume();
				return;
			}
	}
}
