/*
 * A Swing table cell editor for filter criteria: a panel with an operator dropdown button beside a
 * text field for the right operand. getTableCellEditorComponent records the row, column and column
 * class, then loads a FilterCellValue into the controls. stopCellEditing validates through
 * getCellEditorValue(true) before committing, and getCellEditorValue builds the result, splitting
 * lists for IN_LIST and normalizing dates for date columns. The current operator is held in
 * theOperator and shown by the radio menu items and the button label. The popup radios, setValue
 * and the paste listener each update all of these together. A document filter turns pasted
 * newlines and tabs into list separators, and TAB stops editing and moves on to the next column.
 */
package NCTR.database;

import NCTR.util.Pair;
import NCTR.util.StringUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractCellEditor;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

// Cell editor for entering filter criteria on a table column: an operator dropdown button next to a text field
// holding the right operand.

public class FilterCellEditor extends AbstractCellEditor implements TableCellEditor, KeyListener
{
    protected JTextComponent textComp;
    protected JPanel editorComp;
    protected FilterCellValue.Operator theOperator;
    protected JCheckBoxMenuItem caseSensitiveCheck;
    protected ButtonGroup buttonGroup;
    protected JButton opDropdownBtn;
    /**
     * Filled in createPopupMenu with one item for every Operator value, so lookups by any operator
     * find an item.
     */
    protected Map<FilterCellValue.Operator, JRadioButtonMenuItem> radiosByOp;
    protected JPopupMenu optionsPopup;
    protected JMenu fieldRefInsertionMenu;
    protected int clickCountToStart;
    protected boolean selectContentsInitially; // Select everything as table cell editing begins
    protected DateFormats dateFormats; // used to parse entered dates
    protected String dateOutputFormatBase; // dates are re-output in this format, with an optional time portion appended
    protected DateEntryHotKeyListener dateEntryHotKeyListener; // Date-entry hot keys, enabled only for date columns
    protected TableEdit parentTable; // Source of columns for field references; also used for TAB navigation
    /**
     * Editing context, set by setContext. Until the first call, editingColClass is null, which
     * makes null-value defaults fall to EQ.
     */
    protected int editingRix;
    protected int editingVCix;
    protected Class<?> editingColClass;
    protected boolean isNumericStringValuedColumn;
    /**
     * Used for three things: splitting IN_LIST input, joining list operands in setValue and
     * replacing pasted newlines and tabs.
     */
    protected char listItemSepChar;

    // Parent table is needed for field-referencing in a filter. May be null.
    public FilterCellEditor(TableEdit parent_table, boolean sel_contents_initially, DateFormats date_formats)
    {
        this.parentTable = parent_table;
        this.selectContentsInitially = sel_contents_initially;
        this.listItemSepChar = ',';
        this.textComp = new JTextField();

        // The listener installed here uses radiosByOp and caseSensitiveCheck, which are created
        // later in createPopupMenu. This works because the listener runs only on later document
        // inserts.
        customizeForItemListPasting(this.textComp.getDocument());

        this.dateFormats = date_formats;
        this.dateOutputFormatBase = "yyyy-MM-dd";
        this.dateEntryHotKeyListener = new DateEntryHotKeyListener(this.dateFormats);
        this.textComp.addKeyListener(this.dateEntryHotKeyListener);

        // Create radio buttons / popup menu
        this.radiosByOp = new HashMap<>();
        // Must run after textComp exists, because it becomes the popup invoker. It also needs
        // parentTable set, since that decides whether the field-reference submenu is created.
        this.optionsPopup = createPopupMenu();

        // Overriding requestFocus makes focus requests on the editor panel put the caret in the
        // text field rather than on the button.
        this.editorComp = new JPanel() {
            // Delegate focus requests to the text field.
            public void requestFocus() { textComp.requestFocus(); }
        };
        this.editorComp.setLayout(new BoxLayout(this.editorComp, BoxLayout.X_AXIS));
        this.opDropdownBtn = new JButton(TableEdit.loadIcon("down_arrow.gif"));
        this.opDropdownBtn.setForeground(Color.BLUE);
        this.opDropdownBtn.setHorizontalAlignment(SwingConstants.LEFT);
        this.opDropdownBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { showPopup(); }
        });
        this.opDropdownBtn.setMargin(new Insets(0, 0, 0, 0));
        this.editorComp.add(this.opDropdownBtn);
        this.editorComp.add(this.textComp);

        this.clickCountToStart = 1;

        // To handle TAB, we need to handle keys from all sub-components.
        this.textComp.addKeyListener(this);
        this.opDropdownBtn.addKeyListener(this);
        this.editorComp.addKeyListener(this);
    }

    protected void customizeForItemListPasting(Document doc)
    {
        // Change operator to IN_LIST and case sensitivity to true if pasted text contains newlines or tabs; the
        // document filter below replaces those with the list item separator.
        doc.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { }
            public void insertUpdate(DocumentEvent e)
            {
                if (e.getLength() > 1) // rough way of determining the value just got pasted from the clipboard
                {
                    try
                    {
                        String txt = doc.getText(0, doc.getLength());
                        if (txt.indexOf('\n') != -1  ||  txt.indexOf('\t') != -1)
                        {
                            // All four settings are changed together so the operator, its radio
                            // item, the case check and the button label stay consistent.
                            theOperator = FilterCellValue.Operator.IN_LIST;
                            radiosByOp.get(theOperator).setSelected(true);
                            caseSensitiveCheck.setSelected(true);
                            opDropdownBtn.setText(theOperator.getAbbreviation());
                        }
                    }
                    catch (BadLocationException ble) { System.err.println(ble); }
                }
            }
            public void removeUpdate(DocumentEvent e) { }
        });

        // JTextField documents normally replace newlines with spaces. Turning that off lets
        // newlines reach the document filter below.
        doc.putProperty("filterNewlines", Boolean.FALSE);
        if (doc instanceof AbstractDocument)
        {
            ((AbstractDocument)doc).setDocumentFilter(new DocumentFilter() {

                // Newlines and tabs become list item separators.

                public void insertString(DocumentFilter.FilterBypass fb, int offs, String s, AttributeSet attrs) throws BadLocationException
                {
                    String sep = String.valueOf(listItemSepChar);
                    // Every newline and tab in inserted text becomes the separator: "a\nb\tc" is
                    // stored as "a,b,c".
                    super.insertString(
                        fb, offs, (s.indexOf('\n') == -1  &&  s.indexOf('\t') == -1) ? s : s.replaceAll("\n|\t", sep), attrs);
                }

                public void replace(DocumentFilter.FilterBypass fb, int offs, int len, String s, AttributeSet attrs) throws BadLocationException
                {
                    String sep = String.valueOf(listItemSepChar);
                    // Only strings longer than one character are converted, so a single newline or
                    // tab passed to replace is kept as it is.
                    super.replace(
                        fb, offs, len, (s.length() > 1  &&  (s.indexOf('\n') != -1  ||  s.indexOf('\t') != -1)) ? s.replaceAll("\n|\t", sep) : s, attrs);
                }

            });
        }
    }

    /**
     * The radios follow Operator.values() order and share a ButtonGroup, so at most one is
     * selected. The field-reference submenu is left empty here and filled by showPopup.
     */
    protected JPopupMenu createPopupMenu()
    {
        JPopupMenu popup = new JPopupMenu();
        popup.setInvoker(this.textComp);
        this.buttonGroup = new ButtonGroup();
        for (final FilterCellValue.Operator op : FilterCellValue.Operator.values())
        {
            JRadioButtonMenuItem op_rbmi = new JRadioButtonMenuItem(op.toString());
            this.radiosByOp.put(op, op_rbmi);
            op_rbmi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    // op is a per-iteration final copy, so each radio sets its own operator.
                    theOperator = op;
                    opDropdownBtn.setText(theOperator.getAbbreviation());
                }
            });
            this.buttonGroup.add(op_rbmi);
            popup.add(op_rbmi);
        }

        popup.addSeparator();
        this.caseSensitiveCheck = new JCheckBoxMenuItem("case sensitive");
        popup.add(this.caseSensitiveCheck);

        popup.addSeparator();
        if (this.parentTable != null) // field references need a parent table
        {
            this.fieldRefInsertionMenu = new JMenu("Insert reference to another field");
            popup.add(this.fieldRefInsertionMenu);
        }

        return popup;
    }

    /**
     * The submenu is rebuilt each time so it lists the parent table's current columns.
     */
    protected void showPopup()
    {
        // Rebuild field-insertion menu contents
        rebuildFieldRefInsertionMenu();
        
        Point text_loc = this.editorComp.getLocationOnScreen();
        // Uses screen coordinates to place the popup just under the editor panel, so it needs the
        // panel to be showing on screen.
        this.optionsPopup.setLocation(text_loc.x, text_loc.y + this.editorComp.getHeight());
        this.optionsPopup.setVisible(true);
    }

    protected void rebuildFieldRefInsertionMenu()
    {
        if (this.fieldRefInsertionMenu == null) // no parent table
            return;
        this.fieldRefInsertionMenu.removeAll();
        // Dress up the text to be inserted so it stands out from other text as a field reference only.
        final SimpleAttributeSet fielref_text_attrs = new SimpleAttributeSet();
        StyleConstants.setBold(fielref_text_attrs, true);
        StyleConstants.setForeground(fielref_text_attrs, Color.BLUE);

        // One menu item for each column with a non-null name. The reference string is computed now
        // and captured by that item's listener.
        for (int vcix = 0; vcix < this.parentTable.getColumnCount(); vcix++)
        {
            if (this.parentTable.getColumnName(vcix) != null)
            {
                JMenuItem fieldref_mi = new JMenuItem(this.parentTable.getColumnName(vcix));
                this.fieldRefInsertionMenu.add(fieldref_mi);
                final String fieldref_str = FilterCellValue.fieldRefForColumn(vcix, this.parentTable);
                fieldref_mi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae)
                    {
                        try
                        {
                            // Inserts at the caret through the document, so the text passes
                            // through the document filter and listener like typed or pasted text.
                            textComp.getDocument().insertString(textComp.getCaretPosition(), fieldref_str, fielref_text_attrs);
                        }
                        catch (BadLocationException ble) { System.err.println("Couldn't insert fieldref: " + ble); }
                    }
                });
            }
        }
    }

    public JTextComponent getTextComponent() { return this.textComp; }

    /**
     * The column class comes from the table passed in, but the numeric-string flag comes from
     * parentTable. A mismatch between the two tables is only logged.
     */
    public void setContext(JTable table, int rix, int view_col_ix)
    {
        if (table != this.parentTable)
            System.err.println("Huh? parentTable doesn't match table passed to setContext()");

        this.editingRix = rix;
        this.editingVCix = view_col_ix;
        this.editingColClass = table.getColumnClass(view_col_ix);
        this.isNumericStringValuedColumn = this.parentTable.isNumericStringValued(view_col_ix);
    }

    // The broken out method so we can use this interface outside of a table.
    public void setValue(FilterCellValue cell_value)
    {
        // With no value, a plain String column defaults to CONTAINS without case sensitivity, and
        // any other column defaults to EQ with case sensitivity.
        if (cell_value == null) // select defaults based on the current column class
        {
            Pair<FilterCellValue.Operator, Boolean> defs_pair = getDefaultOperatorAndCaseSensitivity(null, this.editingColClass, this.isNumericStringValuedColumn);
            this.theOperator = defs_pair.fst();
            this.radiosByOp.get(this.theOperator).setSelected(true);
            this.caseSensitiveCheck.setSelected(defs_pair.snd().booleanValue());
            this.textComp.setText("");
        }
        else
        {
            this.theOperator = cell_value.getOperator();
            this.caseSensitiveCheck.setSelected(cell_value.isCaseSensitive());
            this.radiosByOp.get(this.theOperator).setSelected(true);
            Collection<String> right_operand = cell_value.getRightOperand();
            // List operands are joined with the separator, so ["a","b"] is shown as "a,b".
            String right_operand_string = (right_operand != null) ? StringUtilities.stringFrom(right_operand, String.valueOf(this.listItemSepChar)) : "";
            this.textComp.setText(right_operand_string);
        }
        // Done after both branches so the button label always matches the operator chosen.
        this.opDropdownBtn.setText(this.theOperator.getAbbreviation());
    }

    public Object getCellEditorValue()
    {
        try
        {
            // stopCellEditing should have rejected invalid input already. If an invalid edit still
            // gets here, it is logged and null is returned.
            return getCellEditorValue(false);
        }
        catch (InvalidEditException iee)
        {
            System.err.println("getCellEditorValue(): Invalid edit made it past stopCellEditing(): " + iee.getMessage());
            return null;
        }
    }

    /**
     * With test_validity_only, an IN_LIST value is checked but its list is not built, and the
     * result then carries a null operand. The result is only fit for validation.
     */
    public FilterCellValue getCellEditorValue(boolean test_validity_only)
        throws InvalidEditException
    {
        String str_val = this.textComp.getText().trim();
        if (str_val.length() == 0)
            str_val = null;
        boolean case_sensitive = this.caseSensitiveCheck.isSelected();

        // An empty value yields a filter only for operators that need no right operand.
        if (str_val == null)
        {
            // Blank input gives null, meaning no filter, when the operator needs an operand.
            // Otherwise it gives a filter with a null operand.
            if (this.theOperator.requiresRightOperand())
                return null;
            else
                return new FilterCellValue(this.theOperator, null, case_sensitive);
        }

        List<String> right_operand;
        if (this.theOperator == FilterCellValue.Operator.IN_LIST)
        {
            if (this.editingColClass == Date.class)
                throw new InvalidEditException("List operator currently cannot be applied on a date column");

            if (!test_validity_only)
            {
                // StringTokenizer skips empty tokens between adjacent separators and trimming
                // removes padding, so "x,,y" and "x, y" both give [x, y].
                StringTokenizer tkr = new StringTokenizer(str_val, String.valueOf(this.listItemSepChar));
                right_operand = new ArrayList<>(tkr.countTokens());
                while (tkr.hasMoreTokens())
                    right_operand.add(tkr.nextToken().trim()); // drop stray whitespace around list items
            }
            else
                right_operand = null;
        }
        else if (this.editingColClass == Date.class)
        {
            try
            {
                // Dates are stored in the normalized text form, and unparseable input fails
                // validation and keeps the editor open.
                str_val = standardizeDateFormat(str_val);
                right_operand = Collections.singletonList(str_val);
            }
            catch (ParseException pe) // Could not parse? Reject!
            {
                throw new InvalidEditException("Could not parse date");
            }
        }
        else
            right_operand = Collections.singletonList(str_val);

        return new FilterCellValue(this.theOperator, right_operand, case_sensitive);
    }

    public boolean isCellEditable(EventObject anEvent)
    {
        if (anEvent instanceof MouseEvent)
        {
            // Mouse clicks start editing only after clickCountToStart clicks (1 by default).
            // Keyboard and other events always start it.
            if (((MouseEvent)anEvent).getClickCount() >= this.clickCountToStart)
                return true;
            else
                return false;
        }
        else
            return true;
    }

    public boolean stopCellEditing()
    {
        try
        {
            // Only validate the entry here, without building the list value.
            getCellEditorValue(true);
            // Returning false keeps the editor open, so the user must correct the entry first.
            return super.stopCellEditing();
        }
        catch (InvalidEditException iee)
        {
            System.out.println("stopCellEditing(): InvalidEditException: " + iee.getMessage());
            return false;
        }
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rix, int cix)
    {
        // Must come before setValue, whose defaults for a null value depend on the column class
        // set here.
        setContext(table, rix, cix);
        // Date hot keys are enabled only while a Date column is being edited.
        this.dateEntryHotKeyListener.setEnabled(this.editingColClass == Date.class);

        // The column's values must be FilterCellValue or null, or this cast throws.
        setValue((FilterCellValue)value);
        if (this.selectContentsInitially)
            this.textComp.selectAll();
        return this.editorComp;
    }

    public String standardizeDateFormat(String input_date_str)
        throws ParseException
    {
        // The pattern that matched is returned together with the date so the time parts can be
        // carried over.
        Pair<Date, String> date_and_fmt = this.dateFormats.parseRetrieveFormat(input_date_str);
        Date date = date_and_fmt.fst();
        String fmt = date_and_fmt.snd();

        // If the initially recognized format contains a time component, include that in the updated date format.
        StringBuilder model_pattern = new StringBuilder(this.dateOutputFormatBase);
        // Only positions after the first character are checked. Seconds are added only if minutes
        // are present. For example, "M/d/yyyy h:mm a" becomes "yyyy-MM-dd H:mm", so 12-hour input
        // is written back in 24-hour form.
        if (fmt.indexOf("H") > 0  ||  fmt.indexOf("h") > 0)
        {
            model_pattern.append(" H");
            if (fmt.indexOf("mm") > 0)
            {
                model_pattern.append(":mm");
                if (fmt.indexOf("ss") > 0)
                    model_pattern.append(":ss");
            }
        }

        // Formats in the default locale and time zone.
        SimpleDateFormat dfmt = new SimpleDateFormat();
        dfmt.applyPattern(model_pattern.toString());
        return dfmt.format(date);
    }

    protected Pair<FilterCellValue.Operator, Boolean> getDefaultOperatorAndCaseSensitivity(String str_val, Class<?> col_class, boolean is_num_str_col)
    {
        FilterCellValue.Operator op;
        boolean case_sensitive;

        // The choice is made from the editingColClass field and the is_num_str_col argument.
        if (this.editingColClass == String.class  &&  !is_num_str_col)
        {
            op = FilterCellValue.Operator.CONTAINS;
            case_sensitive = false;
        }
        else
        {
            op = FilterCellValue.Operator.EQ;
            case_sensitive = true;
        }

        return Pair.make(op, new Boolean(case_sensitive));
    }

    public void setSelectContentsInitially(boolean sel) { this.selectContentsInitially = sel; }

    public boolean getSelectContentsInitially() { return this.selectContentsInitially; }

    // TAB stops editing and moves the selection to the next column.
    public void keyPressed(KeyEvent ke)
    {
        // TAB commits only valid input, and then moves the selection one column right in the same
        // row unless the last column is being edited. The key is consumed either way.
        if (ke.getKeyCode() == KeyEvent.VK_TAB)
        {
            if (stopCellEditing())
            {
                if (this.parentTable != null)
                {
                    if (this.editingVCix != this.parentTable.getColumnCount() - 1)
                        this.parentTable.changeSelection(this.editingRix, this.editingVCix + 1, false, false);
                }
            }
            ke.consume();
        }
    }

    public void keyTyped(KeyEvent ke)
    {
        // TAB is consumed in every key phase so other key listeners on these components don't act
        // on it.
        if (ke.getKeyChar() == '\t')
            ke.consume();
    }

    public void keyReleased(KeyEvent ke)
    {
        if (ke.getKeyCode() == KeyEvent.VK_TAB)
            ke.consume();
    }

    /**
     * Read by isCellEditable. A value of 2 makes single clicks only select the cell, and a double
     * click starts editing.
     */
    public void setClickCountToStart(int count) { this.clickCountToStart = count; }

    public int getClickCountToStart() { return this.clickCountToStart; }

}  // End class FilterCellEditor
