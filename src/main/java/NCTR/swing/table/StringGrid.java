/*
 * Draws a scrollable, printable grid of strings held in a StringMatrix, where row 0 holds column
 * names and column 0 holds row names, and turns mouse presses into row or column selections that
 * are reported to TableActionListeners. Cell and column setters raise the newData and newColumn
 * flags, and paintComponent uses them to recompute screen column widths before paintComponent2
 * draws the window that starts at anchorRow and anchorColumn. Selection state lives in
 * selectedRowIndexes and selectedCol, and drawCell reads it to pick highlight colours. Printing
 * runs the same paintComponent2 on printingMatrix, either tiled over pages or scaled to the page
 * width, and toTextStream writes the displayed columns as pipe-separated text. Paging, selection
 * scrolling and hit-testing read compDim and the cached screen sizes, so they rely on a paint
 * having happened first.
 */
package NCTR.swing.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Implements Printable so that a PrinterJob can call print once per page; printInNewThread hands
 * the panel itself to the job.
 */
public class StringGrid extends JPanel implements Printable {
    public static final RuntimeException RowNameNotFoundException = 
        new RuntimeException("Row Name not Found");

    public static final RuntimeException ColumnNameNotFoundException = 
        new RuntimeException("Column Name not Found");

    /**
     * Live data shown on screen. It may be null, and many methods then return early or return 0,
     * -1 or null.
     */
    private StringMatrix stringMatrix;
    /**
     * Matrix that print and the printing branch of paintComponent2 read. generatePrintingMatrix
     * sets it, print points it at stringMatrix on page 0 when it is still null, and
     * destroyPrintingMatrix clears it.
     */
    private StringMatrix printingMatrix;

    /**
     * When true, a data change makes paintComponent size columns from their widest text instead of
     * from the character widths stored in each Column.
     */
    private boolean actualWidthFlag = false;

    private Vector tableActionListeners;

    /**
     * Panel size captured by the last paintComponent. It is null until then, so paging and
     * selection scrolling need a prior paint.
     */
    private Dimension compDim;

    private Color PanelColor = Color.gray;
    private Color VertGridLineColor = Color.black;
    private Color HorzGridLineColor = Color.black;
    private Color RowLabelBkgndColor = Color.lightGray;
    private Color ColumnLabelBkgndColor = Color.lightGray;
    private Color CellHilightColor = Color.yellow;
    private Color CellNormColor = Color.white;
    private Color CellFontColor = Color.black;
    private Color CellHiFontColor = Color.black;
    private Color RowLabelFontColor = Color.black;
    private Color ColumnLabelFontColor = Color.black;

    /**
     * First data row and first data column drawn after the labels. Both are kept at 1 or more
     * because row 0 and column 0 are the header row and label column, which are always drawn at
     * the top and left edges.
     */
    private int   anchorRow = 1;
    private int   anchorColumn = 1;

    /**
     * Selected rows as Integer values, in the order they were added; a shift-click uses the last
     * element as the start of its range. selectedCol is -1 when no column is selected.
     */
    private Vector selectedRowIndexes;
    private int selectedCol = -1;

    private FontMetrics fontMetrics;
    private Font printingFont;

    private boolean printScaledColumns = true;

    /**
     * Dirty flags. Data and column setters raise them, and paintComponent clears them after it
     * recomputes screenColumnSizes.
     */
    private boolean newColumn;
    private boolean newData;

    /**
     * Pixel width of each matrix column, plus cached measures of the screen font. screenRowHeight
     * is computed only while it is still 0.
     */
    private int[] screenColumnSizes;
    private int screenRowHeight;
    private int fmAscent;
    private int fmLeading;

    /**
     * Pixel inset of cell text from the left edge of its cell.
     */
    private final int CELLMARGIN = 5;

    /**
     * Created once in the constructor and reused. Their row and column fields are overwritten
     * before each notification, so a listener that keeps an event sees its values change on the
     * next one.
     */
    private TableActionEvent HILITE_ROW_EVENT;
    private TableActionEvent SELECT_ROW_EVENT;
    private TableActionEvent SELECT_COLUMN_EVENT;

    /**
     * A single static adapter serves every grid. It takes the grid from the event source and
     * forwards the press to that grid's mousePressed.
     */
    private static MouseAdapter mouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent m_evt) {
            StringGrid grid = (StringGrid)m_evt.getSource();
            grid.mousePressed(m_evt);
        }
    };

    /**
     * Sets the default 12-point Serif font through the overridden setFont, so fontMetrics is ready
     * for the first paint. Both dirty flags start raised so that the first paint computes column
     * widths. The matrix may be null.
     */
    public StringGrid(StringMatrix matrix) {
        stringMatrix = matrix;
        
        tableActionListeners = new Vector(1);

        setFont(new Font("Serif", Font.PLAIN, 12));

        newColumn = true;
        newData = true;

        selectedRowIndexes = new Vector(100);

        addMouseListener(mouseListener);

        HILITE_ROW_EVENT = new TableActionEvent(this, 0, -1, -1);
        SELECT_ROW_EVENT = new TableActionEvent(this, 1, -1, -1);
        SELECT_COLUMN_EVENT = new TableActionEvent(this, 2, -1, -1);
    }

    /**
     * Returns the eleven colours in a fixed order, which setAllColor reads back by index.
     */
    public Color[] getAllColor() {
        Color[] list = {
            PanelColor, VertGridLineColor, HorzGridLineColor, 
            RowLabelBkgndColor, ColumnLabelBkgndColor, 
            CellHilightColor, CellNormColor, CellFontColor, 
            CellHiFontColor, RowLabelFontColor, ColumnLabelFontColor
        };
        
        return list;
    }   

    /**
     * Needs at least eleven entries in getAllColor order. A shorter array throws
     * ArrayIndexOutOfBoundsException after the earlier fields have already been assigned. No
     * repaint is requested.
     */
    public void setAllColor(Color[] list) {
        PanelColor = list[0];
        VertGridLineColor = list[1];
        HorzGridLineColor = list[2];
        RowLabelBkgndColor = list[3];
        ColumnLabelBkgndColor = list[4];
        CellHilightColor = list[5];
        CellNormColor = list[6];
        CellFontColor = list[7];
        CellHiFontColor = list[8];
        RowLabelFontColor = list[9];
        ColumnLabelFontColor = list[10];
    }

    public Color getPanelColor() {
        return (PanelColor);
    }

    public Color getVertGridLineColor() {
        return ( VertGridLineColor );
    }

    public Color getHorzGridLineColor() {
        return ( HorzGridLineColor );
    }

    public Color getRowLabelBkgndColor() {
        return ( RowLabelBkgndColor );
    }

    public Color getColumnLabelBkgndColor() {
        return ( ColumnLabelBkgndColor );
    }

    public Color getCellHilightColor() {
        return ( CellHilightColor );
    }

    public Color getCellNormColor() {
        return ( CellNormColor );
    }

    public Color getCellFontColor() {
        return ( CellFontColor );
    }

    public Color getCellHiFontColor() {
        return ( CellHiFontColor );
    }  

    public Color getRowLabelFontColor() {
        return ( RowLabelFontColor );
    }

    public Color getColumnLabelFontColor() {
        return ( ColumnLabelFontColor );
    }

    public void setPanelColor(Color c){
        // Stores a new Color built from the packed ARGB value, so the argument's alpha is kept. A
        // null argument throws NullPointerException here, while the other setters simply store
        // null.
        PanelColor = new Color(c.getRGB());
    }

    public void setVertGridLineColor(Color c){
        VertGridLineColor = c;
    }

    public void setHorzGridLineColor(Color c){
        HorzGridLineColor = c;
    }

    public void setRowLabelBkgndColor(Color c){
        RowLabelBkgndColor = c;
    }

    public void setColumnLabelBkgndColor(Color c){
        ColumnLabelBkgndColor = c;
    }

    public void setCellHilightColor(Color c){
        CellHilightColor = c;
    }

    public void setCellNormColor(Color c){
        CellNormColor = c;
    }

    public void setCellFontColor(Color c){
        CellFontColor = c;
    }

    public void setCellHiFontColor(Color c){
        CellHiFontColor = c;
    }

    public void setRowLabelFontColor(Color c) {
        RowLabelFontColor = c;
    }

    public void setColumnLabelFontColor(Color c){
        ColumnLabelFontColor = c;
    }

    /**
     * Returns 0 when there is no matrix; the count includes the row-label column 0.
     */
    public int columns() {
        return ( stringMatrix != null ? stringMatrix.columns() : 0 );
    }

    public int visibleColumns() {
        return ( stringMatrix != null ? stringMatrix.visibleColumns() : 0 );
    }
    
    int rows() {
        return ( stringMatrix != null ? stringMatrix.rows() : 0 );
    }
    
    void setActualWidthFlag(boolean val) {
        actualWidthFlag = val;
    }

    /**
     * Writes the name into header row 0 and updates the Column stored at that index, creating and
     * storing a new Column when the list returns null. The raised flags make the next paint resize
     * the columns.
     */
    void setColumn(int col_ix, String col_name, int col_width) {
        if (stringMatrix == null) {
            return;
        }
        stringMatrix.setElement(0, col_ix, col_name);

        Column the_col = (Column)(stringMatrix.getColumnList().get(col_ix));

        if (the_col != null) {
            the_col.setColumnName(col_name);
            the_col.setWidth(col_width);
        }
        else {
            the_col = 
            new Column(col_name, col_width);
            stringMatrix.getColumnList().put(col_ix, the_col);
        }

        newColumn = true;
        newData = true;
    }


    /**
     * Returns the Column metadata stored at the index, or null when there is no matrix.
     */
    public Column getColumn(int col_ix) throws RuntimeException {
        if (stringMatrix == null) {
            return null;
        }
        return( (Column)(stringMatrix.getColumnList().get(col_ix)) );
    }

    
    /**
     * Stores the given Column and copies its name into header row 0. col_info must not be null,
     * because its name is read.
     */
    public void setColumn( int col_ix, Column col_info) throws RuntimeException {
    	 if (stringMatrix == null) {
             return;
         }
        stringMatrix.getColumnList().put( col_ix, col_info);
        stringMatrix.setElement(0, col_ix, col_info.getColumnName());
        newColumn=true;
        newData=true;
    }
    
    /**
     * Looks the column up by its header text. An unknown name gives -1, which is passed straight
     * on to getColumn(int).
     */
    public Column getColumn(String column_name) throws RuntimeException {
        return( getColumn(getColumnNumber(column_name)) );
    }
    
    /**
     * Writes into column 0, the row-label column. Unlike the column setters, it needs a non-null
     * matrix.
     */
    void setRowName(int r, String s) {
        stringMatrix.setElement(r, 0, s);
        newData = true;
    }

    /**
     * An index at or beyond the current column count raises newColumn, so the next paint rebuilds
     * screenColumnSizes for the wider matrix.
     */
    void setElement(int r, int c, String s) {
        if (c >= stringMatrix.columns()) {
            newColumn = true;
        }
        stringMatrix.setElement(r, c, s);
        newData = true;
    }

    /**
     * Resolves both labels by linear scans. A missing name gives -1, which is passed on unchanged.
     */
    void setElement(String rowName, String columnName, String s)
    throws Exception {
        int row = getRowNumber(rowName);
        int column = getColumnNumber(columnName);
        setElement(row, column, s);
    }
    
    /**
     * Replacing the matrix drops the row selection and scrolls back to the first data cell, but
     * selectedCol keeps its value.
     */
    public void setMatrix(StringMatrix new_matrix) {
        stringMatrix = new_matrix;
        newData = true;
        newColumn = true;
        selectedRowIndexes.clear();
        anchorRow = 1;
        anchorColumn = 1;
        repaint();
    }
    
    public StringMatrix getMatrix() { return (stringMatrix); }

    /**
     * Narrows the matrix to the selected rows through limitRows. It then passes the same matrix to
     * setMatrix, which forces a width recalculation, clears the selection and resets the view.
     */
    public void limitRowsToSelection() {
        stringMatrix.limitRows(selectedRowIndexes);
        setMatrix(stringMatrix);        
    }

    /**
     * Builds the complement over data rows 1 to rows()-1. For example, with 5 data rows and {2, 4}
     * selected, the new selection is {1, 3, 5}. Each row is checked by a linear scan of the old
     * selection, and selectedCol is not touched.
     */
    public void invertSelection() {
        int total_rows = stringMatrix.rows() - 1;
        Vector selected_row_ixs_2b = 
                new Vector<Integer>(total_rows - selectedRowIndexes.size());

        for (int ix=1; ix <= total_rows; ix++) {
            boolean ix_currently_selected = false;
            for (int jx = selectedRowIndexes.size()-1; jx >= 0; jx--) {
                if (((Integer)selectedRowIndexes.elementAt(jx)).intValue() == ix) {
                    ix_currently_selected = true;
                    break;
                }
            }
            if (!ix_currently_selected) {
                selected_row_ixs_2b.addElement(new Integer(ix));
            }
        }

        //clear the current selection and 
        //replace it with the selected_row_2b indeces
        selectedRowIndexes = selected_row_ixs_2b;
        repaint();
    }   
    
    /**
     * Scans column 0 from row 1 and returns the first row whose label equals row_name, or -1. It
     * needs a non-null matrix and a non-null row_name; a row with a null label simply does not
     * match.
     */
    int getRowNumber(String row_name) {
        boolean found = false;

        // START with ROW 1, Since 0 is Column Name.
        int row_num = 1;
        int row_count = stringMatrix.rows();

        while (row_num < row_count && !found) {
            String this_row_name = getElement(row_num, 0);
            if (row_name.equals(this_row_name))
                found = true;
            else
                row_num++;
        }

        if (found)
            return row_num;
        else
            return(-1);
    }

    /**
     * Returns the first column from 1 onward whose header in row 0 equals col_name. Column 0 is
     * skipped because it is the row-label column. Returns -1 when the name is absent or there is
     * no matrix.
     */
    int getColumnNumber(String col_name) {
        if (stringMatrix == null) {
            return -1;
        }
        int cols = stringMatrix.columns();
        int cx = 1;
        // The loop has an empty body: cx stops at the first match or at cols.
        for(; (cx < cols) && !col_name.equals(getElement(0,cx)); cx++);
        return( (cx < cols) ? cx : -1 );
    }

    /**
     * Only the upper bound is checked, so negative indexes go straight to getElement.
     */
    String getColumnName(int c) {
        if (stringMatrix == null) {
            return null;
        }
        int cols = stringMatrix.columns();
        return( (c < cols) ? getElement(0,c) : null );
    }

    String getRowName(int r) {
        if (stringMatrix == null) {
            return null;
        }
        int row_count = stringMatrix.rows();
        return( (r < row_count) ? getElement(r,0) : null );
    }

    String getElement(String row_name, String column_name)
    throws Exception {
        return getElement(getRowNumber(row_name), getColumnNumber(column_name));
    }

    String getElement(int r, int c) {
        return stringMatrix.getElement(r, c);
    }

    /**
     * The preferred size is 100x100 whatever the contents, and the same Dimension instance is
     * returned on every call.
     */
    private static final Dimension prefSize = new Dimension(100,100);
    public Dimension getPreferredSize() {
        return(prefSize);
    }

    private static final Dimension minSize = new Dimension(0,0);
    public Dimension getMinimumSize() {
        return(minSize);
    }

    /**
     * Any exception from isColumnHidden makes the column count as hidden, so it is skipped rather
     * than drawn.
     */
    private boolean isDisplayColumn(int c, StringMatrix matrix) {
        boolean display;
        try {
            display = !matrix.isColumnHidden(c);
        }
        catch(Exception e) {
            display = false;
        }
        return(display);
    }

   /**
    * Set a single column selection for the table.  All row selections
    * will be cleared.
    */
    public void selectColumn(int col) {
        selectedRowIndexes.clear();
        selectedCol = col; 
        repaint();

    }

    public int getSelectedColumn() {
        return(selectedCol);
    }


    /**
     * Disable current row and column selections from the table
     */
    public void clearSelections() {
        selectedRowIndexes.clear();
        selectedCol = -1;
        repaint();
    }

    /**
    * Add a range of rows to the existing selection.  If row2 < row1
    * then the range is still selected.  If there is no current anchor row
    * (row1 == -1) then row2 is added to the current selection.
    */
    public void addSelectedRowRange(int row1, int row2) {
        // Example: row1 7 and row2 4 add rows 4, 5, 6 and 7, skipping any already present. With
        // row1 -1 only row2 is added, and with row2 -1 only row1. Rows are not clamped to the
        // matrix size, and any column selection is cleared.
        if (stringMatrix == null) {
            return;
        }
        if (row1 == -1) {
            if (row2 != -1) {
                Integer r2 = new Integer(row2);
                if (!selectedRowIndexes.contains(r2)) {
                    selectedRowIndexes.addElement(r2);
                }
            }
        }
        else {
            if (row2 != -1) {
                int lesser;
                int greater;
                if (row1 <= row2) {
                    lesser = row1;
                    greater = row2;
                }
                else {
                    lesser = row2;
                    greater = row1;
                }
                for(int ix=lesser; ix <= greater; ix++) {
                    Integer iix = new Integer(ix);
                    if (!selectedRowIndexes.contains(iix)) {
                        selectedRowIndexes.addElement(iix);
                    }
                }
            }
            else {
                if (row1 != -1) {
                    Integer r1 = new Integer(row1);
                    if (!selectedRowIndexes.contains(r1)) {
                        selectedRowIndexes.addElement(r1);
                    }
                }
            }
        }
        selectedCol = -1;
        repaint();
    }

    /**
     * Replaces the selection with one clamped row and scrolls it into view. It then notifies
     * listeners with HILITE_ROW_EVENT, which carries the requested row rather than the clamped
     * one.
     */
    public void selectRow(int row) {
        selectRowNoNotify(row, false);
        HILITE_ROW_EVENT.row = row;
        HILITE_ROW_EVENT.column = -1;
        notifyTableActionListeners(HILITE_ROW_EVENT);
    }

    /**
     * Clamps row into 1 to rows()-1; with 10 rows, 0 becomes 1 and 15 becomes 9. Replacing clears
     * the selection first, while adding toggles the row in or out.
     */
    private void selectRowNoNotify(int row, boolean add_to_current_selection) {
        if (stringMatrix == null) {
            return;
        }
        int max = stringMatrix.rows();
        
        if (row >= max) {
            row = max - 1;
        }
        if (row < 1) {
            row = 1;
        }
        Integer irow = new Integer(row);
        if (!add_to_current_selection) {
            selectedRowIndexes.clear();
            selectedRowIndexes.addElement(irow);
        }
        else {
            if (!selectedRowIndexes.contains(irow)) {
                selectedRowIndexes.addElement(irow);
            }
            else {
                selectedRowIndexes.remove(irow);
            }
        }

        selectedCol = -1;
        // Scroll so the selected row is centred when it is off screen
        int dispRows = compDim.height / screenRowHeight;
        if ( (anchorRow + dispRows - 1 < row) || (anchorRow > row) ) {
            anchorRow = row - (dispRows/2);
            if (anchorRow < 1) {
                anchorRow = 1;
            }
        }
        repaint();
    }

    /**
     * Returns -1 both for no selection and for a selection of several rows.
     */
    public int getSelectedRow() {
        if (selectedRowIndexes.size() != 1) {
            return (-1);
        }
        return( ((Integer)selectedRowIndexes.elementAt(0)).intValue() );
    }

    /**
     * Row 0 is the header row, so a hit there selects the column; for data rows col is ignored. No
     * listeners are notified.
     */
    public void selectElement(int row, int col) {
        if (row == 0) {
            selectColumn(col);
        }
        else {
            selectRowNoNotify(row, false);
        }
    }

    public void addSelectElement(int row, int col) {
        if (row == 0) {
            selectColumn(col);
        }
        else {
            selectRowNoNotify(row, true);
        }
    }

    /**
     * Header cells (r 0) get a raised 3D box in RowLabelBkgndColor, and label cells (c 0) get one
     * in ColumnLabelBkgndColor. Data cells get a flat fill, highlighted when their row is selected
     * or their column equals selectedCol. Fills start one pixel in so the grid lines drawn later
     * stay visible. Text is inset by CELLMARGIN and drawn on the baseline at y+ascent+leading.
     */
    public void drawCell(Graphics g, String s, int x, int y, int r, int c,
        int row_height, int ascent, int leading, int column_size) {
        boolean row_is_selected = false;
        if ( r == 0 ) {
            g.setColor(RowLabelBkgndColor);
            g.fill3DRect(x+1,y+1,column_size-2,row_height-2,true);
        }
        else if ( c != 0 ) {
            // Each data cell runs a linear scan of the selection to decide whether its row is
            // highlighted.
            for (int ix = selectedRowIndexes.size() - 1; ix >= 0; ix--) {
                if (((Integer)selectedRowIndexes.elementAt(ix)).intValue() == r) {
                    row_is_selected = true;
                    break;
                }
            }
            if ( !row_is_selected && (c != selectedCol) ) {
                g.setColor( CellNormColor );
            }
            else {
                g.setColor( CellHilightColor );
            }
            // Leave room for Grid Lines;
            g.fillRect(x+1,y+1,column_size-1,row_height-1);
        }
        else {
            g.setColor(ColumnLabelBkgndColor);
            g.fill3DRect(x+1,y+1,column_size-2,row_height-2,true);
        }

        // Null or empty text leaves only the background drawn.
        if (s != null && s.length() != 0) {
            if ( r == 0 ) {
                g.setColor( RowLabelFontColor );
            }
            else if ( c == 0 ) {
                g.setColor( ColumnLabelFontColor );
            }
            else if ( !row_is_selected && (c != selectedCol) ) {
                g.setColor( CellFontColor );
            }
            else {
                g.setColor( CellHiFontColor );
            }
            g.drawString(s,x+CELLMARGIN,y+ascent+leading);
        }
    }

    /**
     * Returns one width per matrix column, hidden ones included, each measured with the given
     * metrics over every row.
     */
    int[] getColumnSizes(FontMetrics fm, StringMatrix matrix) {
        if (matrix == null) {
            return null;
        }

        int[] column_sizes = new int[matrix.columns()];

        int rows = matrix.rows();
        int cols = matrix.columns();
        for (int cx = 0; cx < cols; cx++) {
            column_sizes[cx] = calcColWidth(fm, matrix, cx, rows);
        }

        return(column_sizes);
    }

    /**
     * Content-based sizing for the screen, using the current font metrics.
     */
    void autosize() {
        screenColumnSizes = getColumnSizes(fontMetrics, stringMatrix);
    }

    /**
     * Converts each Column's width in characters to pixels, using the width of 'M' plus two
     * characters of padding. For example, a width of 8 with an 'M' of 10 pixels gives (8+2)*10 =
     * 100 pixels. Every index from 0 to columns()-1 must have a Column in the list.
     */
    void setColWidth() {
        int char_width = fontMetrics.charWidth('M');

        screenColumnSizes = new int[stringMatrix.columns()];

        for (int c = 0; c < stringMatrix.columns(); c ++) {
            // Writes each computed pixel width to standard output before storing it.
            System.out.println("Col width == " + 
                ((stringMatrix.getColumnList().get(c).getWidth() + 2) * char_width));
            screenColumnSizes[c] = (stringMatrix.getColumnList().get(c).getWidth()+2) * char_width;
        }
    }

    /**
     * Takes the widest non-null string in column c over rows 0 to rmax-1, then adds 10 for margins
     * and 3 for grid lines. The maximum starts at 1, so an all-null column still gets a positive
     * width. For example, a widest label of 40 pixels gives 53.
     */
    int calcColWidth(FontMetrics fm, StringMatrix matrix, int c, int rmax) {
        int max_width = 1;
        for (int r = 0; r < rmax; r++) {
            String col_str = matrix.getElement(r,c);
            if (col_str != null) {
                int col_width = fm.stringWidth(col_str);
                if (col_width > max_width)
                    max_width = col_width;
            }
        }

        max_width += 10; // cell margins

        return (max_width + 3); // taking grid lines into account
    }
    
    public void paintComponent(Graphics g){
        // If matrix is null don't attempt paint
        if (stringMatrix == null) {
            // With no matrix, only the default panel background is painted.
            super.paintComponent(g);
            return;
        }

        Font f = getFont();
        g.setFont(f);

        // Row metrics are measured once, while screenRowHeight is still 0. The row height is max
        // ascent plus max descent plus leading above and below.
        if (screenRowHeight == 0) {
            fmLeading = fontMetrics.getLeading();
            fmAscent = fontMetrics.getMaxAscent();
            screenRowHeight = fmAscent + fontMetrics.getMaxDescent() + (2 * fmLeading);
        }

        // Content sizing applies only when actualWidthFlag is set and the data changed; otherwise
        // a column change uses the stored character widths. Both flags are cleared either way, so
        // setting actualWidthFlag alone waits for the next data change.
        if (actualWidthFlag && newData) {
            autosize();
        }
        else if (newColumn) {
            setColWidth();
        }
        newColumn = false;
        newData = false;

        // Stores the size so that paging, scrolling and hit-testing reuse the geometry of this
        // paint.
        compDim = getSize();

        paintComponent2(g, anchorRow, anchorColumn, compDim, false); 
    }

    /**
     * Draws in four passes: the header row from anchor_column, the label column from anchor_row,
     * the body cells, and then filler and grid lines. When printing, metrics come from the
     * Graphics font and widths are measured afresh from printingMatrix; otherwise the cached
     * screen values are used.
     */
    public void paintComponent2(Graphics g, int anchor_row, int anchor_column,
        Dimension comp_dim, boolean is_printing){

        int row_height = -1;
        int[] column_sizes = null;
        int ascent = -1;
        int leading = -1;
        StringMatrix matrix = null;

        if (is_printing) {
            Font f = g.getFont();
            FontMetrics fm = getFontMetrics(f);

            leading = fm.getLeading();
            ascent = fm.getMaxAscent();

            row_height =
            ascent + fm.getMaxDescent() + (2 * leading);

            column_sizes = getColumnSizes(fm, printingMatrix);

            matrix = printingMatrix;
        }
        else {
            row_height = screenRowHeight;
            column_sizes = screenColumnSizes;
            ascent = fmAscent;
            leading = fmLeading;
            matrix = stringMatrix;
        }

        // Pre-fills both label strips so that space not covered by cells still shows a label
        // colour.
        g.setColor(ColumnLabelBkgndColor);
        g.fillRect(0, 0, comp_dim.width, row_height);

        g.setColor(RowLabelBkgndColor);
        g.fillRect(0, 0, column_sizes[0], comp_dim.height);

        g.setColor(CellFontColor);
        int r = 0, c = 0, x = 0, y = 0;
        int cols = matrix.columns();
        int rows = matrix.rows();

        // Hidden columns are skipped without advancing x. The loop stops at the first column that
        // starts past the right edge, so the last drawn column may be cut off.
        for(c = anchor_column, r = 0, x = column_sizes[0]; 
            (c < cols) && (x < comp_dim.width); c++) {
            if (isDisplayColumn(c, matrix)) {
                drawCell(g, matrix.getElement(r, c), x, y, r, c,
                    row_height, ascent, leading, column_sizes[c]);
                x += column_sizes[c];
            }
        }

        // The label column is always drawn at x 0 and ignores anchor_column.
        for(r = anchor_row, y = row_height, c = 0, x = 0;
            (r < rows) && (y < comp_dim.height); r++, y += row_height) {
            drawCell(g, matrix.getElement(r, c), x, y, r, c,
                row_height, ascent, leading, column_sizes[c]);
        }

        // ROWS NOW!!
        for(r = anchor_row, y = row_height;
        (r < rows) && (y < comp_dim.height); r++, y += row_height) {

        for(c = anchor_column, x = column_sizes[0]; 
            (c < cols) && (x < comp_dim.width); c++) {
            if (isDisplayColumn(c, matrix)) {
                drawCell(g, matrix.getElement(r,c), x, y, r, c,
                    row_height, ascent, leading, column_sizes[c]);
                x += column_sizes[c];
            }
        }
        } // End of Rows

        // After the loops, x and y point past the last drawn column and row, and the uncovered
        // areas to the right and below are filled with PanelColor.
        g.setColor(PanelColor);
        if ( y < comp_dim.height ) {
            g.fillRect(column_sizes[0], y+1, comp_dim.width - column_sizes[0] , comp_dim.height - y);
        }
        if ( x < comp_dim.width ){
            g.fillRect(x+1, row_height, comp_dim.width - x, comp_dim.height - row_height);
        }

        g.setColor(VertGridLineColor);
        g.drawLine(0, 0, 0, comp_dim.height);

        // Draws a vertical line at the left edge of each displayed column, using the same walk as
        // the cell passes.
        for(c = anchor_column, x = column_sizes[0];
            (c < cols) && (x < comp_dim.width); c++) {
            if (isDisplayColumn(c, matrix)) {
                g.drawLine(x, 0, x, comp_dim.height);
                x += column_sizes[c];
            }
        }
        g.setColor(HorzGridLineColor);
        g.drawLine(x, 0, x, comp_dim.height);

        // Horizontal lines are drawn every row_height over the whole height, including below the
        // last row.
        for(y = 0; y < comp_dim.height; y += row_height ) {
            g.drawLine(0, y, comp_dim.width, y);
        }
    }

    public void generatePrintingMatrix() {
        // Stores the result of stringMatrix.clone() as the matrix that print reads.
        printingMatrix = (StringMatrix)stringMatrix.clone();
    }

    public void destroyPrintingMatrix() {
        printingMatrix = null;
    }

    /**
     * Registers this grid with the job, prepares printingMatrix, then calls pj.print() on a new
     * thread. A PrinterException is written to standard error, and printingMatrix is cleared once
     * print returns or fails with it. The returned thread can be joined to wait for completion.
     */
    public Thread printInNewThread(final PrinterJob pj, final PageFormat pf) {
        pj.setPrintable(this, pf);
        generatePrintingMatrix();
        Thread printing_thread = new Thread() {
            public void run() {
                try {
                    pj.print();
                }
                catch (PrinterException pe) {
                    System.err.println(pe);
                }
                destroyPrintingMatrix();
            }
        };
        printing_thread.start();
        return( printing_thread );
    }

    /**
     * Chooses between two layouts. When the table is wider than the page but at most twice as
     * wide, and printScaledColumns is set, the whole table is scaled to the page width. Otherwise
     * the table is tiled into unscaled pages, first down the rows and then across the columns.
     */
    public int print(Graphics g, PageFormat pf, int pix) {
        // Without a prior generatePrintingMatrix, page 0 makes print read the live matrix
        // directly.
        if (pix == 0 && printingMatrix == null) {
            printingMatrix = stringMatrix;
        }

        if (printingFont == null) {
            printingFont = new Font("Serif", Font.PLAIN, 8);
        }
        g.setFont(printingFont);
        FontMetrics fm = getFontMetrics(printingFont);
        int row_height = fm.getMaxAscent() + fm.getMaxDescent() + 2 * fm.getLeading();
        double table_width = getTotalColumnWidth(fm, printingMatrix);

        double scale;
        int rows_per_page;
        Graphics2D g2d = (Graphics2D)g;
        g2d.translate(pf.getImageableX(), pf.getImageableY());
        double page_height = pf.getImageableHeight();
        double page_width = pf.getImageableWidth();

        int data_rows = printingMatrix.rows() - 1;

        if ( !(table_width > page_width) ||
             !(table_width <= 2*page_width) ||
             !printScaledColumns ) {

            // Two rows per page are reserved, one of them for the header row. For example, a
            // 700-point page with 14-point rows gives 48 data rows per page. With 100 data rows,
            // sections_down is 3, so page 4 is anchored at row (4 % 3) * 48 + 1 = 49 in horizontal
            // section 1.
            rows_per_page = (int)(page_height / row_height) - 2;
            int sections_down = (int)Math.ceil((double)data_rows/rows_per_page);
            int anchor_row = ((pix % sections_down) * rows_per_page) + 1;
            int  target_screens_over = pix / sections_down;
            int cols = printingMatrix.columns();
            int rows = printingMatrix.rows();

            int col_ix = 1;

            // For each earlier horizontal section, walks one page width of columns after the
            // row-label width. col_ix-- steps back to the column that overflowed, so that column
            // starts the next section. Reaching the last column while everything fits, or before
            // the target section, means the page does not exist.
            for(int curr_screens_over = 0; curr_screens_over != target_screens_over; curr_screens_over++) {
                int x = calcColWidth(fm, printingMatrix, 0, rows); // Calc Row label width
                for (; (x <= page_width) && (col_ix < cols); col_ix++) {
                    if (isDisplayColumn(col_ix, printingMatrix)) {
                        x += calcColWidth(fm, printingMatrix, col_ix, rows);
                    }
                }

                col_ix--;

                if ((col_ix == cols - 1) &&
                    ((x <= page_width) || (curr_screens_over != (target_screens_over - 1)))) {
                    return(Printable.NO_SUCH_PAGE);
                }
            }

            int anchor_column = col_ix;
            Dimension table_dim =
            new Dimension((int)page_width, (rows_per_page+2)*(row_height));
            // The last page of a section holds the remainder, for example 100 % 48 = 4 rows; an
            // exact multiple keeps a full page.
            int rows_this_page = rows_per_page; // Gets modified if it's the last page
            if( (pix % sections_down) == (sections_down - 1) ) { // last page of this column
                rows_this_page = data_rows % rows_per_page;
                if (rows_this_page == 0) {
                    rows_this_page = rows_per_page;
                }
            }
            // The clip leaves room for the header row plus this page's rows, hiding any rows
            // painted beyond them.
            g.clipRect(0, 0, (int)page_width, (rows_this_page + 1) * row_height);
            paintComponent2(g2d,anchor_row, anchor_column, table_dim, true);
            return(Printable.PAGE_EXISTS);
        }

        // Scaled layout example: an 800-point table on a 500-point page gives a scale of 0.625, so
        // 14-point rows become 8.75. A 700-point page then holds 700 / 8.75 - 2 = 78 data rows.
        scale = page_width / table_width;
        double shrunken_row_height = row_height * scale;

        rows_per_page = (int)(page_height / shrunken_row_height) - 2;
        int total_pages = (int)Math.ceil((double)data_rows/rows_per_page);

        if( pix >= total_pages ) {
            return(Printable.NO_SUCH_PAGE);
        }

        // Scaling is applied before clipping and painting, so the clip and the table size are
        // given in unscaled units.
        g2d.scale(scale,scale);
        int rows_this_page;
        if(pix == total_pages - 1 ) {
            rows_this_page = data_rows % rows_per_page;
            if( rows_this_page == 0 ){
                rows_this_page = rows_per_page;
            }
        }
        else {
            rows_this_page = rows_per_page;
        }

        // Clip to the whole table width in unscaled coordinates
        g.clipRect(0,0, (int)table_width, (rows_this_page+1)
        * (row_height));

        Dimension unscaled_table_page_dim =
        new Dimension((int)table_width, (rows_per_page+2)*(row_height));

        // Page pix starts at data row rows_per_page*pix + 1 and at column 1, so every column
        // appears on every page.
        int anchor_row = rows_per_page*pix+1;
        paintComponent2(g2d, anchor_row, 1, unscaled_table_page_dim, true );
        return(Printable.PAGE_EXISTS);
    }

    public void setPrintScaledColumns(boolean scale_cols) {
        printScaledColumns = scale_cols;
    }

    /**
     * Clamps to 1 to rows()-1 without repainting. With only the header row, the upper bound 0 sets
     * anchorRow to 0.
     */
    public void setAnchorRow(int r) {
        if (stringMatrix == null) {
            return;
        }
        if (r < 1) {
            anchorRow = 1;
        }
        else if (r > (stringMatrix.rows() - 1)) {
            anchorRow = stringMatrix.rows() - 1;
        }
        else {
            anchorRow = r;
        }
    }

    /**
     * Advances the top row by as many rows as fit on screen minus one. For example, with anchorRow
     * 1, a height of 100 and rows of 20, the loop ends at r 5, so the anchor becomes 4. The row
     * that was last visible becomes the top row.
     */
    public int pageDown() {
        if (stringMatrix == null) {
            return (-1);
        }
        int r = anchorRow;
        int y = screenRowHeight;
        while( (r < stringMatrix.rows()) && (y < compDim.height) ){
            r++;
            y += screenRowHeight;
        }
        setAnchorRow(r-1);
        repaint();
        return (anchorRow);
    }

    /**
     * Walks back as many rows as fit. For example, with anchorRow 10, a height of 100 and rows of
     * 20, the loop stops at r 6, so the anchor becomes 7.
     */
    public int pageUp() {
        if (stringMatrix == null) {
            return (-1);
        }
        int r = anchorRow;
        int y = compDim.height;
        while( (r > 0) && (y > screenRowHeight) ) {
            r--;
            y -= screenRowHeight;
        }
        setAnchorRow(r+1);
        repaint();
        return (anchorRow);
    }

    /**
     * Adds the widths of displayed columns from anchorColumn until x reaches the panel width. The
     * loop leaves c one past the last counted column, so --c makes that last, partly visible
     * column the new anchor, which setAnchorColumn then clamps.
     */
    public int pageRight() {
        if (stringMatrix == null) {
            return (-1);
        }
        int cols = stringMatrix.columns();
        int c = anchorColumn;
        int x = screenColumnSizes[0];
        for (; (c < cols) && (x < compDim.width); c++) {
            if (isDisplayColumn(c, stringMatrix)) {
                x += screenColumnSizes[c];
            }
        }
        if (--c < 1) {
            c = 1;
        }

        setAnchorColumn(c);
        repaint();
        return (anchorColumn);
    }

    /**
     * Walks left from anchorColumn, subtracting the widths of displayed columns until the space
     * right of the label column is used up. It then anchors one column to the right of where the
     * walk stopped.
     */
    public int pageLeft() {
        if (stringMatrix == null) {
            return (-1);
        }
        int c = anchorColumn;
        int x = compDim.width;
        for (; (c > 0) && (x > screenColumnSizes[0]); c--) {
            if (isDisplayColumn(c, stringMatrix)) {
                x -= screenColumnSizes[c];
            }
        }
        setAnchorColumn(c+1);
        repaint();
        return (anchorColumn);
    }

    /**
     * Clamps to 1 to columns()-1. A hidden column inside that range leaves the anchor unchanged
     * rather than moving it to a neighbour.
     */
    void setAnchorColumn(int c) {
        if (c < 1) {
            anchorColumn = 1;
        }
        else if (c > stringMatrix.columns() - 1) {
            anchorColumn = stringMatrix.columns() - 1;
        }
        else if (isDisplayColumn(c, stringMatrix)) { // Ensure not setting to a hidden column
            anchorColumn = c;
        }
    }

    public int getAnchorColumn() {
        return( anchorColumn );
    }

    public int getAnchorRow() {
        return (anchorRow);
    }

    /**
     * Sums the measured widths of displayed columns, including label column 0. print compares this
     * total with the page width to choose a layout.
     */
    public int getTotalColumnWidth(FontMetrics fm, StringMatrix matrix) {
        int tot = 0;

        int rows = matrix.rows();
        int cols = matrix.columns();
        for (int cx = 0; cx < cols; cx++) {
            if (isDisplayColumn(cx, matrix)) {
                tot += calcColWidth(fm, matrix, cx, rows);
            }
        }

        return tot;
    }


    /**
     * Add a table action listener to the list of listeners.
     *
     * @param	TableActionListener tal
     */
    public void addTableActionListener(TableActionListener tal) {
        tableActionListeners.addElement(tal);
    }


    /**
     * Remove a table action listener from the list of listeners.
     *
     * @param	TableActionListener tal
     */
    public void removeTableActionListener(TableActionListener tal) {
        tableActionListeners.removeElement(tal);
    }


    /**
     * Notify all registered Table Action listeners that an action has been taken.
     * The listeners are notified in a last registered --> first notified order.
     *
     * @param	TableActionEvent tab_evt
     */
    void notifyTableActionListeners(TableActionEvent tab_evt) {
        for(int ix = tableActionListeners.size() - 1; ix >= 0; ix--) {
            TableActionListener tab_listener =
			((TableActionListener)tableActionListeners.elementAt(ix));
            tab_listener.tableActionPerformed(tab_evt);
        }
    }


    /**
     * This method is bound to the mouse pressed event.  So if the client
     * desires mouse pressed notification then they should register a
     * TableActionListener with this StringGrid object.
     */
    public void mousePressed(MouseEvent m_evt) {
        // Hit-testing uses the geometry of the last paint: screenRowHeight, screenColumnSizes and
        // the anchors.
        if (stringMatrix == null) {
            return;
        }

        // Process a mouse press based on the position of the mouse pointer
        // within the StringGrid object.

        int mouse_x = m_evt.getX();
        int mouse_y = m_evt.getY();

        int clicks = m_evt.getClickCount();

        int max_row = stringMatrix.rows();
        
        // A matrix with only the header row has no data rows to select.
        if (max_row == 1) { // Exclude empty table
            return;
        }

        // Counts row heights down to the pointer. For example, with rows of 20 and mouse_y 45, r
        // ends at 2, and with anchorRow 5 the clicked row is 2 + 5 - 1 = 6. r 0 means the header
        // row.
        int r = 0;
        int y = screenRowHeight;
        while( (mouse_y > y) && (r < max_row) ){
            r++;
            y += screenRowHeight;
        }
        int mouse_row =  ( r == 0 ? 0 : (r + anchorRow - 1) );

        int max_col = stringMatrix.columns();
        int c = 0;
        // Column 0 is hit when x lies within its width. Otherwise the walk starts at anchorColumn
        // and adds the widths of displayed columns until it passes mouse_x, so c can reach max_col
        // when the click is right of the last column.
        int x = screenColumnSizes[c];
        if( mouse_x > x ){ // Not on 0 column
            c = anchorColumn;
            if (isDisplayColumn(anchorColumn, stringMatrix)) {
                x += screenColumnSizes[c];
            }
            while ((mouse_x > x) && (c < max_col)) {
                if (++c < max_col && isDisplayColumn(c, stringMatrix)) {
                    x += screenColumnSizes[c];
                }
            }
        }

        int mouse_column = c;

        // The top-left corner cell, and hits beyond the last row or column, are ignored.
        if ( (mouse_column != 0) || (mouse_row != 0) ) {
            if ((mouse_column >= max_col) || (mouse_row >= max_row)){
                return;
            }
        } else {
            return;
        }

        TableActionEvent tab_act_evt = null;

        // Shift extends the selection from the most recently added row to the clicked one. Without
        // Ctrl the old selection is dropped first; with Ctrl the range is added to it.
        // Shift-clicks notify no listeners.
        if (m_evt.isShiftDown()){
            // Do a range select from the mouse_row to the most recently selected
            // row (last object in the selectedRowIndexes Vector)

            // If no other row has been selected, only the mouse row is selected.
            int last_selected_row = -1;

            if (selectedRowIndexes.size() > 0) {
                last_selected_row = ((Integer)selectedRowIndexes.lastElement()).intValue();
            }

            if (!m_evt.isControlDown()) {
                selectedRowIndexes.clear();
            }

            addSelectedRowRange(mouse_row, last_selected_row);
        }
        else {
            if (!m_evt.isControlDown()) {
                selectElement(mouse_row, mouse_column);
            }
            else {
                addSelectElement(mouse_row, mouse_column);
            }

            // A label-column click sends SELECT_ROW_EVENT and a header click sends
            // SELECT_COLUMN_EVENT. A double-click on a data cell sends SELECT_ROW_EVENT, and a
            // single click sends HILITE_ROW_EVENT. The event is sent even when a Ctrl-click has
            // just toggled the row out.
            if (mouse_column == 0) {
                tab_act_evt = SELECT_ROW_EVENT;
                SELECT_ROW_EVENT.row = mouse_row;
                SELECT_ROW_EVENT.column = mouse_column;
            }
            else if (mouse_row == 0) {
                tab_act_evt = SELECT_COLUMN_EVENT;
                SELECT_COLUMN_EVENT.row = mouse_row;
                SELECT_COLUMN_EVENT.column = mouse_column;
            }
            else {
                if (clicks == 2) {
                    tab_act_evt = SELECT_ROW_EVENT;
                    SELECT_ROW_EVENT.row = mouse_row;
                    SELECT_ROW_EVENT.column = mouse_column;
                }
                else {
                    tab_act_evt = HILITE_ROW_EVENT;
                    HILITE_ROW_EVENT.row = mouse_row;
                    HILITE_ROW_EVENT.column = mouse_column;
                }
            }

            if (tab_act_evt != null) {
                notifyTableActionListeners(tab_act_evt);
            }
        }
    }

    /**
     * Refreshes fontMetrics whenever the font changes. screenRowHeight, fmAscent and fmLeading
     * stay cached from the first paint.
     */
    public void setFont(Font f) {
        super.setFont(f);
        fontMetrics = getFontMetrics(f);
    }

    /**
     * Writes the header row and then each data row, leaving out column 0 and hidden columns and
     * joining cells with '|'; headers A and B give "A|B". A null cell makes write throw
     * NullPointerException.
     */
    public void toTextStream( PrintWriter text_os ) throws IOException {
        int cols = stringMatrix.columns();
        boolean first_col = true;

        for( int c = 1; c < cols; ++c ) {
            if( isDisplayColumn( c, stringMatrix ) ) {
                if( !first_col ) {
                    text_os.write('|');
                }
                else {
                    first_col = false;
                }
                text_os.write( stringMatrix.getElement( 0, c ) );
            }
        }

        // The header line is ended with the platform line separator, as is each data row below.
        text_os.println(); // Terminate column names with a newline.

        int rows = stringMatrix.rows();

        for( int r = 1; r < rows; ++r ) {  // Start with 1 to skip the column labels...
            first_col = true;
            for( int c = 1; c < cols; ++c ) {
                if( isDisplayColumn( c, stringMatrix ) ) {
                    if( !first_col ) {
                        text_os.write('|');
                    }
                    else {
                        first_col = false;
                    }
                    String val = stringMatrix.getElement( r, c );

                    text_os.write( val );
                }
            }
            text_os.println(); // Terminate each row with a newline
        }
    }
}
