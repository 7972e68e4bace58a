/*
 * Lays out label/entry pairs in a grid-bag grid that fills columns of at most rowMax rows and then
 * starts a new label/entry column pair to the right, with an optional title at row 0. Every pair
 * goes through add(Component, Component), which derives the slot from how many components are
 * already present, so components must be added as pairs for the count to stay correct. As a
 * Scrollable it keeps its preferred size and scrolls by fixed or first-component-based steps.
 */
package NCTR.sql.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class DBPanel extends JPanel implements Scrollable {
    /** max number of rows displayed per vertical column */
    protected int rowMax = 7;

    /**
     * Set by the titled constructor so that add(Component, Component) counts the title as taking
     * the first row slot.
     */
    boolean hasTitle = false;

    public DBPanel() {
	GridBagLayout gridBagLayout = new GridBagLayout();
	setLayout(gridBagLayout);
    }

    public DBPanel(int num_rows, String title) {
	this(num_rows);

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.NONE;
	gbc.gridwidth  = 1;
	gbc.gridheight = 1;
	gbc.anchor = GridBagConstraints.WEST;
	// The title sits in row 0 above the first entry column, since pair slots start at 1 when a
	// title exists.
	gbc.gridx   = 1;
	gbc.gridy   = 0;

	int decorations = SwingConstants.LEFT;
	JLabel title_label = new JLabel(title, decorations);

	title_label .setFont(new Font("Serif", 17, 0));
	title_label.setForeground(Color.black);

	((GridBagLayout)getLayout()).setConstraints(title_label, gbc);

	add(title_label);
	hasTitle = true;
    }

    public DBPanel(int numRows) {
	this();
	setRowMax(numRows);
    }

    /**
    *           Ends editing of every DBText within the given component
    */
    public void lastValidate(Component c){
	if (c instanceof Container) {
	    Component[] list = ((Container)c).getComponents();
	    for (int i=0; i<list.length; i++) lastValidate(list[i]);
	    return;
	}
	if (c instanceof DBText) {
	    ((DBText)c).endEditing();
	}
    }

    public void setRowMax(int rows){
	rowMax = rows;
    }

    /**
     * Returns silently if the layout was replaced by anything other than GridBagLayout or if the
     * component is null.
     */
    public void add(Position gbc, Component c, int anchor){

	LayoutManager layout = this.getLayout();
	if (!(layout instanceof GridBagLayout)) {
	    System.out.println("Need GridBagLayout. ");
	    return;
	}
	if (c==null) return;
	GridBagLayout gridBagLayout = (GridBagLayout) layout;
	// Insets and anchor are written into the passed constraints, replacing any the caller set.
	gbc.insets = new Insets(1,3,1,5);
	gbc.anchor = anchor;

	gridBagLayout.setConstraints(c,gbc);
	add(c);
    }

    public void add(Position gbc, Component c) {
	if (c!= null) {
	    int anchor = GridBagConstraints.WEST;
	    // Labels are anchored east so they sit right against their entry, which is anchored west.
	    if (c instanceof JLabel) {
		anchor = GridBagConstraints.EAST;
	    }
	    add(gbc, c, anchor);
	}
    }

    public void blank() {
	add(new JLabel(""), new JLabel(""));
    }

    public void addit(String label, Component entry) {
	add( new JLabel(label), entry);
    }

    public void add(Component label, Component entry) {
        Component[] components = getComponents();
        // With a title the component count is odd, so halving drops the title. For example, rowMax
        // 7, a title and 7 pairs gives 15 components, item 7+1=8, r=1, c=2.
        int item = components.length/2;
        if (hasTitle) item ++;//title row is at 0...

        int r = item % rowMax;
        int c = 2* (item / rowMax);

        add ( new Position(c,   r, 1.0, 1.0), label);
        add ( new Position(c+1, r, 2.0, 2.0), entry);
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect,
    int orientation, int direction) {
        // Horizontal scrolling always moves 150 pixels. Vertical scrolling moves five times the
        // first component's current height, for example 100 for a height of 20.
        if (orientation == SwingConstants.HORIZONTAL) return 150;

        Component first_component = this.getComponents()[0];
        if (first_component != null) {
            Dimension first_size = first_component.getSize();
            return 5 * first_size.height;
        }
        return 30;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect,
    int orientation, int direction) {
        if (orientation == SwingConstants.HORIZONTAL) return 150;

        Component first_component = this.getComponents()[0];
        if (first_component != null) {
            Dimension first_size = first_component.getSize();
            return 5 * first_size.height;
        }
        return 30;
    }

    /**
     * Returning false keeps the preferred width, so the scroll pane scrolls instead of squeezing
     * columns.
     */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
