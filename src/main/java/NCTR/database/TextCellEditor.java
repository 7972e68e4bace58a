package NCTR.database;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

/**
* Cell editor that is a JTextField or, if multiple line editing is
* enabled, a JTextArea with a ScrollPane. When multiple line editing
* is enabled, Ctrl-E can be hit while editing with this to make the
* editing area larger.
*/
public class TextCellEditor extends AbstractCellEditor implements TableCellEditor,
	StringToCellValueConverter, KeyListener  {
/////////////////////////////
// Data members
/////////////////////////////
protected JTextComponent textComp;
protected JComponent editorComp; // JTextField or JScrollPane wrapping JTextArea
protected boolean allowMultipleLineEditing;
protected int clickCountToStart;
protected int fieldLength;
protected boolean selectContentsInitially;

// most of this is for keyboard editing navigation
protected JTable parentTable;
protected int editingRix;
protected int editingVCix;

protected Map<String, Integer> caseModeByColumn; // keys are uppercase
protected Integer caseConversionMode;
public static final Integer NO_CASE_CONVERSION = null;
public static final Integer AUTO_UPPERCASE = new Integer(1);
public static final Integer AUTO_LOWERCASE = new Integer(2);

protected static final char BACKSPACE_KEY_CHAR = '\010';

/**
* Constructs a new instance with the specified multiple line editing setting
* and initial contents selection setting.
*
* @param sel_contents_initially select the editor contents when editing starts
*/
public TextCellEditor(boolean allow_multiple_lines, boolean sel_contents_initially) {
	// Multiple line editing wraps the text area in a scroll pane; single line editing uses the
	// text field directly as the editor component.
	allowMultipleLineEditing = allow_multiple_lines;
	if (allow_multiple_lines) {
		KeyBindingTargetTextArea kb_text_area = new KeyBindingTargetTextArea();
		textComp = kb_text_area;
		JScrollPane sp = new JScrollPane(textComp) {
			/**
			* Override so keystrokes in scroller delegated to
			* text component so tab-out of text component works.
			* Keystrokes in the scroller happen when the user has
			* not scrolled or moved the caret to force the text area
			* to scroll.
			*/
			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
				// Key bindings go to the text area so Tab and Ctrl keys act the same whether the
				// scroll pane or the text area holds the keystroke.
				return kb_text_area.processKeyBinding(ks, e, condition, pressed);
			}
			/**
			* Override to transfer focus to text area when
			* scroll pane is gotten.  This is important because
			* the initial focus goes to the scroll pane.  Once
			* the user hits a key it gets delegated to the text
			* area and thus works properly from then on.
			*/
			public void requestFocus() {
				kb_text_area.requestFocus();
			}
		};
		// No scroll bars are shown; the text scrolls with the caret, and Ctrl-E enlarges the
		// visible area.
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		editorComp = sp;
	} else {
		textComp = new JTextField();
		editorComp = textComp;
	}
	// By default a double click starts editing; keystrokes start it at once (see isCellEditable).
	clickCountToStart = 2;
	// This editor listens to its own text component for Tab navigation, Ctrl navigation and case
	// conversion.
	textComp.addKeyListener(this);
	selectContentsInitially = sel_contents_initially;
}

/**
* If true the contents of the editor will be selected (highlighted) when the editor
* first comes up.
*/
public void setSelectContentsInitially(boolean sel) {selectContentsInitially = sel;}

/**
* Returns whether the contents of the editor will be selected (highlighted) when
* the editor first comes up.
*
* @see #setSelectContentsInitially
*/
public boolean getSelectContentsInitially() {return selectContentsInitially;}

/**
* Sets case conversion mode for named column.  The mode is AUTO_UPPERCASE,
* AUTO_LOWERCASE or null for no conversion.
*/
public void setCaseConversionMode(String column_name, Integer case_mode) {
	// Modes are compared by identity, so callers must pass these constants themselves; an equal
	// Integer built elsewhere is rejected.
	if (case_mode != AUTO_UPPERCASE && case_mode != AUTO_LOWERCASE
		&& case_mode != null) throw new IllegalArgumentException("Bad case mode: "+case_mode);
	if (caseModeByColumn == null) caseModeByColumn = new HashMap<String, Integer>();
	// Keys are uppercased, so column names match regardless of case.
	caseModeByColumn.put(column_name.toUpperCase(), case_mode);
}

/**
* Returns case conversion setting for named column.
*
* @see #setCaseConversionMode
*/
public Integer getCaseConversionMode(String column_name) {
	// Null, the same value as NO_CASE_CONVERSION, for columns with no setting.
	if (caseModeByColumn == null) return null;
	return caseModeByColumn.get(column_name.toUpperCase());
}

public void keyPressed(KeyEvent ke) {
	int keyCode = ke.getKeyCode();
	// Tab commits the edit and moves one column right, staying put in the last column or when
	// validation fails. It is always consumed so the table's own focus traversal does not also
	// run.
	if (keyCode == ke.VK_TAB) {
		if (stopCellEditing() && parentTable!=null)
		if (editingVCix != parentTable.getColumnCount() - 1)
			parentTable.changeSelection(editingRix, editingVCix + 1, false, false);
		ke.consume();
	}
	// Ctrl-arrow commits and moves one cell in that direction, stopping at the table edges. If the
	// value fails validation the editor stays open.
	if (ke.isControlDown()) {
		if (keyCode==ke.VK_RIGHT||keyCode==ke.VK_LEFT
			||keyCode==ke.VK_UP||keyCode==ke.VK_DOWN) {
			if (stopCellEditing() && parentTable != null) {
				if (keyCode==ke.VK_RIGHT) {
					if (editingVCix != parentTable.getColumnCount() - 1)
						parentTable.changeSelection(editingRix, editingVCix + 1, false, false);
				} else if (keyCode==ke.VK_LEFT) {
					if (editingVCix != 0)
						parentTable.changeSelection(editingRix, editingVCix - 1, false, false);
				} else if (keyCode==ke.VK_UP) {
					if (editingRix != 0)
						parentTable.changeSelection(editingRix - 1, editingVCix, false, false);
				} else if (keyCode==ke.VK_DOWN) {
					if (editingRix != parentTable.getRowCount() - 1)
						parentTable.changeSelection(editingRix + 1, editingVCix, false, false);
				}
			}
			ke.consume();
			return;
		}
		// Each Ctrl-E grows the editor by 50 pixels in both directions, e.g. 100x20 becomes
		// 150x70.
		if (allowMultipleLineEditing && keyCode == KeyEvent.VK_E) {
			Rectangle bounds = editorComp.getBounds();
			bounds.height += 50;
			bounds.width += 50;
			editorComp.setBounds(bounds);
			textComp.revalidate();
			return;
		}
	}
}

/**
* KeyListener interface method.
*/
public void keyTyped(KeyEvent ke) {
	// A typed Tab is consumed so no tab character reaches the text.
	if (ke.getKeyChar() == '\t') {
		ke.consume();
	} else if (caseConversionMode == AUTO_UPPERCASE) {
		if (Character.isLowerCase(ke.getKeyChar()))
			ke.setKeyChar(Character.toUpperCase(ke.getKeyChar()));
	} else if (caseConversionMode == AUTO_LOWERCASE) {
		if (Character.isUpperCase(ke.getKeyChar()))
			ke.setKeyChar(Character.toLowerCase(ke.getKeyChar()));
	}
}

/**
* KeyListener interface method.
*/
public void keyReleased(KeyEvent ke) {
	// Tab release is also consumed so no part of the keystroke reaches the table.
	if (ke.getKeyCode() == KeyEvent.VK_TAB) ke.consume();
}

/**
* Sets the number of mouse clicks to take before the cell starts editing so
* that the editor can be placed into editing mode.
*/
public void setClickCountToStart (int count) {clickCountToStart = count;}
/**
* Returns the number of mouse clicks to take before the cell starts editing so
* that the editor can be placed into editing mode.
*/
public int getClickCountToStart() {return clickCountToStart;}

/**
* Implements StringToCellValueConverter interface.  This setting will allow
* a cell editor to know more about it's context so it can pre-validate string
* input as you go along.
*/
public void setConversionContext(JTable table, int rix, int cix) {
	parentTable = table;
	editingRix = rix;
	editingVCix = cix;
	// Length and case rules come only from a TableEdit; any other table gets no limit and no
	// conversion.
	if (table instanceof TableEdit) {
		TableEdit te = (TableEdit)table;
		fieldLength = te.getFieldLength(cix);
		caseConversionMode = getCaseConversionMode(te.getColumnName(cix));
	} else {
		// -1 means no length limit.
		fieldLength = -1;
		caseConversionMode = null;
	}
}

public Object cellValueFromString(String str_val) throws IllegalArgumentException {
	if (str_val == null) return null;
	// Surrounding whitespace is dropped and blank text becomes null before any check.
	str_val = str_val.trim();
	if (str_val.length() == 0) return null;

	// Case conversion runs before the length check; length counts trimmed characters, so with
	// fieldLength 3, " abc " passes.
	if (caseConversionMode == AUTO_UPPERCASE) str_val = str_val.toUpperCase();
	else if (caseConversionMode == AUTO_LOWERCASE) str_val = str_val.toLowerCase();
	if (fieldLength != -1 && str_val.length() > fieldLength)
		throw new IllegalArgumentException("Field value \""+str_val+"\"\nis too long, maximum is "+fieldLength);
	return str_val;
}

/**
* Returns the value contained in the editor.
*/
public Object getCellEditorValue() {
	try {
		// Text that fails validation reads as null, the same as blank text.
		return cellValueFromString(textComp.getText());
	} catch(IllegalArgumentException iae) {return null;}
}

/**
* Equivalent to DefaultCellEditor.setValue.
* Sets the value of the editor.
*/
public void setValue(Object value) {
	// Null shows as an empty field.
	String val_str = (value != null) ? value.toString() : "";
	textComp.setText(val_str);
}

/**
* Implementation of the CellEditor interface.
*/
public boolean isCellEditable(EventObject anEvent) {
	// Only mouse events must reach the click count.
	if (anEvent instanceof MouseEvent) {
		if (((MouseEvent)anEvent).getClickCount() >= clickCountToStart) return true;
		else return false;
	} else return true;
}

/**
* Implementation of the CellEditor interface.
* Does data validation and sets the cell value.
*/
public boolean stopCellEditing() {
	try {
		String str_val = textComp.getText().trim();
		cellValueFromString(str_val);
		// The value is validated before the superclass is told editing stopped.
		return super.stopCellEditing();
	} catch(IllegalArgumentException iae) {
		// Beep and return false keep the editor open with the bad text.
		Toolkit.getDefaultToolkit().beep();
		return false;
	}
}

/**
* Implementation of the CellEditor interface.
*/
public void cancelCellEditing() {
	super.cancelCellEditing();
	if (allowMultipleLineEditing) {
		// Repaints the area the editor covered, which Ctrl-E may have grown past the cell.
		JComponent parent = (JComponent)textComp.getParent();
		if (parent != null) {
			Rectangle bounds = editorComp.getBounds();
			parent.repaint(bounds);
		}
	}
}

/**
* Implementation of TableCellEditor interface.
*/
public Component getTableCellEditorComponent(JTable table, Object value,
		boolean isSelected, int rix, int cix) {
	// The text is set before selectAll so the selection covers the new value.
	setValue(value);
	setConversionContext(table, rix, cix);
	if (selectContentsInitially) textComp.selectAll();
	textComp.repaint();
	return editorComp;
}
}
