package NCTR.sql.swing;

import NCTR.sql.DBRecord;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.SQLException;

import javax.swing.JTextField;

/**
    Superclass for displaying a single field of a DBRecord in Swing.
 */
public abstract class DBText
    extends JTextField
    implements java.util.Observer, NCTR.sql.swing.FixedLength, NCTR.sql.swing.DBField {

    /** the master record */
    protected DBRecord rec = null;

    /** the name of the field within the record */
    protected String fieldName = "";

    /** the value last shown or stored */
    private String lastValue = null;

    /** for interpretation of the data limit */
    private static final int NOT_SET_YET = -1;

    /** The length of the underlying database field.
     */
    protected int dataLimit = NOT_SET_YET;

    KeyListener inputFilter = null;

    /**
     * Listeners shared by every instance and created by the first constructor call. Each finds its
     * target through the event's component.
     */
    private static FocusAdapter focus = null;
    private static KeyAdapter keyLimit = null;

    /**
     * This is the constructor.
     */
    public DBText(String fieldName, DBRecord rec, int cols) {
        this(fieldName, rec);
        setColumns(cols);
    }

    /**
     * Constructor with no display field width specification.
     */
    public DBText(String fieldName, DBRecord rec) {
        this();
        setArgs(rec, fieldName, null, null);
    }

    /**
     *  Install the shared focus and key length listeners.
     */
    public DBText() {
        // these are only created once
        if (focus == null) {
        focus = new FocusAdapter() {
            public void focusLost(FocusEvent fe) {
                Component c = fe.getComponent();
                if (c instanceof DBText) {
                    DBText comp = (DBText)c;
                    comp.endEditing();
                }
            }
        };
        }

        if (keyLimit == null) {
        keyLimit = new KeyAdapter() {
            public void keyTyped(KeyEvent ke) {
                Component c = ke.getComponent();
                if (c instanceof DBText) {
                    DBText comp = (DBText)c;
                    // Consuming the keyTyped event keeps the character out of the text.
                    if (comp.isLimitReached())
                        ke.consume();
                }
            }
        };
        }

        // Every instance registers the same shared listeners, so losing focus stores the edit
        // through endEditing.
        addFocusListener(focus);
        addKeyListener(keyLimit);
    }

    public void setArgs(DBRecord rec, String fieldName,
                        String Arg1, String Arg2) {
        this.rec       = rec;
        this.fieldName = fieldName;
        rec.addObserver(this);
    }

    private boolean isLimitReached() {
        // A limit of NOT_SET_YET means no length check at all.
        if ((dataLimit != NOT_SET_YET) && (getText().length() > dataLimit)) {
            return true;
        }

        return false;
    }

    public void setInputFilter(KeyListener input_filter) {
        // Only one input filter is attached at a time; a new one replaces the previous one.
        if (inputFilter != null) {
            removeKeyListener(inputFilter);
        }

        addKeyListener(input_filter);
        inputFilter = input_filter;
    }

    public void setDataLimit(int len) {
        dataLimit = len;
    }

    public int getDataLimit() {
        return dataLimit;
    }

    protected void finalize() throws Throwable {
        // stop observing the record
        rec.deleteObserver(this);
        rec = null;
	}

    /**
     * Called when another component modifies the record, notifies us
     * of the change use freshen() to handle the event and redraw the
     *  display.
     *  @param o
     *  @param arg
     */
    public void update(java.util.Observable o, Object arg) {
        // The argument must be null or a String field name, or the cast throws. Null means the
        // whole record changed.
        String name = (String)arg;
        if ((name == null) || name.equals(fieldName)) {
            freshen();
        }
    }


    /**
     * Triggered when we get an update event.
     * If the value has changed, set the text to the value.
     */
    public void freshen() {
        if (rec != null) {
            String s = getValues();
            // getValues must not return null. The text is reset only when the value differs from
            // the last one, so a notification with no change keeps the caret and any typing in
            // progress.
            if (! s.equals(lastValue)) {
                setText(s);
                lastValue = s;
            }
        }
    }

    /**
     * Write the current value of the field out to the database.
     */
    public void endEditing() {
        String text = getText();
        // Nothing is written when the text matches the last shown or stored value, so losing focus
        // without an edit leaves the record untouched.
        if (!text.equals(lastValue)) {
            try {
                setValues(text);
            } catch (SQLException e) {
                System.out.println("Unable to store the field's value: " + e);
            }
        }
        // This is set even when the store fails, so the same text is not stored again on the next
        // focus loss unless it changes.
        lastValue = text;
    }

    /**
     * Set the text and scroll the caret to the beginning of the
     * text.  This fixes a minor but annoying problem with using the
     * horizontal scroller automagically placing the caret at the far
     * right side of the text.
     */
    public void setText(String txt) {
        super.setText(txt);
        setCaretPosition(0); //move caret to start
    }

    /**
     * Draw just the value of this field in the component's font in the
     * given Graphics object.  This is used to print fields using
     * graphics instead of selecting a font and printing text.
     */
    public void print(Graphics g) {
        Point loc = getLocation();
        String s  = getText();
        int cols  = getColumns();
        // Clip to the column count: with 10 columns, a 15-character value prints only its first 10
        // characters.
        if (s.length() > cols) {
            s = s.substring(0, cols);
        }

        g.setFont(getFont());
        g.drawString(s, loc.x, loc.y);
    }

    abstract String    getValues();

    abstract void      setValues(String value) throws SQLException;
}
