/*
 * Shows SAM test results in a Swing table whose header cells display the multi-column sort state
 * and whose rows link to per-spot bar chart windows. Data, sort rank and sort direction come from
 * SAMTestResultsTableModel. A header click advances that model's sort for the column and re-sorts.
 * One listener handles clicks from both the table body and its header and tells them apart by
 * event source. Bar chart frames are looked up in barchartMap by spot id, and getBarChartMap
 * exposes that map to other code.
 */
package NCTR.app.arraytrack.vs2.analysis.sam;

import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class SAMTestResultsTable extends JTable 
implements MouseListener {
	
	protected SAMTestResultsTableModel testResultsTableModel;
	protected TableCellRenderer headerRenderer;
	/**
	 * Holds the columns that setVisibleSpotGeneIdColumnNames removed from the view so they can be
	 * restored later; the model's data is left untouched.
	 */
	protected Map<String, TableColumn> hiddenColsByName;
	protected Map<Long, GeneBarChartInternalFrame> barchartMap; 
	
	public SAMTestResultsTable(SAMTestResultsTableModel trtm) {
		super(trtm);
		testResultsTableModel = trtm;		
		hiddenColsByName = new HashMap<String, TableColumn>();		
		barchartMap = new HashMap<Long, GeneBarChartInternalFrame>();		
		headerRenderer = createHeaderRenderer();		
		// Apply the header renderer to all columns:
		TableColumnModel col_mod = getColumnModel();
		for (int cix=getColumnCount()-1; cix>=0; cix--) {
			TableColumn tab_col = col_mod.getColumn(cix);
			tab_col.setHeaderRenderer(headerRenderer);
		}
		// The same listener is added to the table and to its header, and mouseClicked separates
		// the two with getSource.
		addMouseListener(this);
		getTableHeader().addMouseListener(this);
	}
	
	
	protected TableCellRenderer createHeaderRenderer() {
		final Icon up_icon = ImageIcons.getUpArrowIcon();
		final Icon down_icon = ImageIcons.getDownArrowIcon();
		
		// One renderer object draws every header cell, so each call resets foreground, border,
		// icon and text.
		DefaultTableCellRenderer header_renderer = new DefaultTableCellRenderer() {
			Border selectedBorder = new BevelBorder(BevelBorder.RAISED, Color.blue, Color.blue.darker());
			Border regularBorder = UIManager.getBorder("TableHeader.cellBorder");
			@Override
			public Component getTableCellRendererComponent(JTable table, 
					Object value, boolean is_selected, 
					boolean has_focus, int row, int vcix) { 				
				
				String sort_rank_indicator = null;
				// convertColumnIndexToModel and getColumnModel resolve to the enclosing table, so
				// view indexes are mapped through this table's current column order.
				if (convertColumnIndexToModel(vcix) == testResultsTableModel.getPValueColumnIndex()) {
					setForeground(Color.BLUE);
				} else {
					setForeground(Color.BLACK);
				}
				if (getColumnModel().getSelectionModel().isSelectedIndex(vcix)) {
					setBorder(selectedBorder);				
				} else {
					setBorder(regularBorder);				
				}
				int mcix = convertColumnIndexToModel(vcix);
				int sort_rank = testResultsTableModel.getSortRank(mcix);
				// A rank of -1 means the column is unsorted. Otherwise the rank is prefixed, as
				// "(2) " for the second sort key, with the up arrow for a positive direction.
				if (sort_rank != -1) {
					int sort_dir = testResultsTableModel.getSortDirection(mcix);
					Icon header_icon = sort_dir > 0 ? up_icon : down_icon;
					sort_rank_indicator = "(" + sort_rank + ") ";
					// The icon is replaced only when it differs, so repaints of an unchanged
					// header do not reassign it.
					if (getIcon() != header_icon) {
						setIcon(header_icon);
					}
				} else if (getIcon() != null) {
					setIcon(null);
				}
				if (sort_rank_indicator != null) {
					setText(sort_rank_indicator + value.toString());
				} else {
					setText(value.toString());
				}
				return this;
			}
		};
		header_renderer.setFont(getTableHeader().getFont());
		header_renderer.setHorizontalAlignment(SwingConstants.CENTER);
		header_renderer.setDisabledIcon(null);
		return header_renderer;
	}
	
	public Map<Long, GeneBarChartInternalFrame> getBarChartMap(){
		return barchartMap;
	}
	
	public boolean isSortingByPValues() {
		return testResultsTableModel.isSortingByPValues();
	}
	
	
	public void setVisibleSpotGeneIdColumnNames(List spot_geneid_cols_to_show) {
		
		// Hide unselected id columns; restore selected hidden ones at the front
		TableColumnModel col_mod = getColumnModel();
		// Each restored column is moved to view index 0. If types A and then B are both restored,
		// B ends up first and A second.
		for (String col_name : testResultsTableModel.getSpotGeneIdTypes()) {
			
			if (!spot_geneid_cols_to_show.contains(col_name)) {
				// Names that are already hidden are skipped, so the same TableColumn is never
				// removed twice.
				if (hiddenColsByName.get(col_name) == null) {
					try {
						int cix = col_mod.getColumnIndex(col_name);
						TableColumn tab_col = col_mod.getColumn(cix);
						col_mod.removeColumn(tab_col);
						hiddenColsByName.put(col_name, tab_col);
					}
					catch (IllegalArgumentException iae) {
						System.err.println("Error: Didn't find column \"" + col_name + 
						"\"in column model!");
					}
				}
			} 
			else {
				TableColumn hidden_tab_col = hiddenColsByName.get(col_name);
				if (hidden_tab_col != null) {
					col_mod.addColumn(hidden_tab_col);
					col_mod.moveColumn(col_mod.getColumnCount()-1, 0);
					hiddenColsByName.remove(col_name);
				}
			}
		}
		
	}
	
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int rix, int vcix) {
		Component rend_comp = super.prepareRenderer(renderer, rix, vcix);
		// The renderer component is reused across cells, so every column other than the p-value
		// column must be set back to black.
		if (convertColumnIndexToModel(vcix) == testResultsTableModel.getPValueColumnIndex()) {
			rend_comp.setForeground(Color.BLUE);
		} else {
			rend_comp.setForeground(Color.BLACK);
		}
		return rend_comp;
	}
	
	
	@Override
	public void mouseClicked(MouseEvent me) {
		Point click_point = new Point(me.getX(), me.getY());
		// Header clicks arrive in header coordinates. columnAtPoint still works because the header
		// and the table share x positions, and the row index is used only for clicks in the body.
		int vcix = columnAtPoint(click_point);
		int rix = rowAtPoint(click_point);
		if (!SwingUtilities.isRightMouseButton(me)) {	
			if (me.getSource() == getTableHeader()) {
				// Selecting the column makes the header renderer draw its raised blue border.
				if (!getColumnModel().getSelectionModel().isSelectedIndex(vcix)) {
					getColumnModel().getSelectionModel().setSelectionInterval(vcix, vcix);
				}
				int mcix = convertColumnIndexToModel(vcix);
				testResultsTableModel.nextSortingForColumn(mcix);
				testResultsTableModel.sort();
				// Repaints the clicked header cell at once so the new rank and arrow appear
				// immediately.
				getTableHeader().paintImmediately(getTableHeader().getHeaderRect(vcix));
			} else {
				// Bring the bar chart of the clicked spot to the front, if one is open
				ISignificanceTestResult test = testResultsTableModel.getTestResult(rix);
				// The cast requires the test id to be a SpotGeneIds; any other type throws
				// ClassCastException.
				Long spot_id = ((SpotGeneIds)test.getTestId()).getSpotId();
				if(barchartMap != null && barchartMap.size() > 0 && barchartMap.containsKey(spot_id)){
					GeneBarChartInternalFrame gbci = barchartMap.get(spot_id);
					if(gbci != null){
						gbci.show();
						gbci.toFront();
					}
				}
			}
		}
		
	}
	
	
	@Override
	public void mouseEntered(MouseEvent me) {
		
	}
	
	@Override
	public void mouseExited(MouseEvent me) {
		
	}
	
	
	@Override
	public void mousePressed(MouseEvent me) {
		
	}
	
	
	@Override
	public void mouseReleased(MouseEvent me) {
		
	}
	
}
