/*
 * Draws a bar chart whose bars are BarButton components, either gene bars or standard deviation
 * bars, and links mouse actions on bars to row selection in the parent frame's raw or normalised
 * result table. setData stores the bars, attaches one shared bar listener and computes the data
 * range. paintComponent then removes all children, draws the axes and labels, and re-adds each
 * bar, placing it with setBounds relative to the zero line. The bar listener uses the mousePressed
 * flag so that dragging across gene bars extends the table selection. The panel's own listener
 * shows the popup menu and restores pink bars.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.analysis.clustering.HighResImage;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/*
 * This class creates a panel which is used to draw the bar chart
 * */

public class GeneBarChartPanel extends JPanel implements MouseListener {	
	/**
	 * Shown on a popup trigger or right click; it can be replaced through setPopupMenu.
	 */
	JPopupMenu popupMenu;
	
	// bar button chart data
	protected double maxData, minData; // maximum value and minimum value in barButtons 			
	/**
	 * Pixel margins: the y axis is drawn marginX from the left, and the plot leaves marginY at top
	 * and bottom.
	 */
	protected int marginX = 40;
	protected int marginY = 40;
	/**
	 * All elements have one concrete type, chosen in setData from the first element of the list.
	 */
	protected BarButton[] buttonBars;
	protected String barType;

	// a reference to the parent geneBarChartInternalFrame
	protected GeneBarChartInternalFrame gbif;

	/**
	 * Set by a press on any bar and cleared on release; mouseEntered reads it to detect a drag.
	 */
	boolean mousePressed;

	public GeneBarChartPanel(GeneBarChartInternalFrame gbif) {
		this.gbif = gbif;

		// create bar buttons
		maxData = Double.MIN_VALUE;
		minData = Double.MAX_VALUE;
		
		setBackground(Color.white);			
		setPopupMenu(createDefaultPopupMenu());
		addMouseListener(this);
		revalidate();
		repaint();
	}

	public void setData(ArrayList button_bar_list) {
		// create bar buttons
		maxData = Double.MIN_VALUE;
		// Double.MIN_VALUE is the smallest positive double, so if every value is negative, maxData
		// stays at it. A null or empty list resets the range but returns before buttonBars is
		// touched, so the previous bars are still painted.
		minData = Double.MAX_VALUE; // reset

		if (button_bar_list == null || button_bar_list.size() <= 0) {
			return;
		}

		buttonBars = null;
		// The first element decides the array type, so a later element of the other kind makes the
		// store on the next loop throw ArrayStoreException.
		if (button_bar_list.get(0) instanceof GeneBarButton) {
			barType = "Gene";
			buttonBars = new GeneBarButton[button_bar_list.size()];
		} else {
			barType = "SD";
			buttonBars = new SDBarButton[button_bar_list.size()];
		}

		// One listener instance serves every bar in this data set.
		MouseListener button_ml = getMouseListener();

		for (int i = 0; i < button_bar_list.size(); i++) {
			buttonBars[i] = (BarButton) button_bar_list.get(i);
			((JComponent) buttonBars[i]).addMouseListener(button_ml);
			// E.g. values 3, -1, 5 give maxData 5 and minData -1.
			if (maxData < buttonBars[i].getData())
				maxData = buttonBars[i].getData();

			if (minData > buttonBars[i].getData())
				minData = buttonBars[i].getData();
		}
		revalidate();
		repaint();
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// The bar children are rebuilt from buttonBars on every paint, so bars dropped by setData
		// disappear from the panel.
		removeAll(); // remove all old buttons first

		Rectangle r = getBounds();

		Rectangle rect = new Rectangle(r.x + 10, r.y - 10, r.width,
				r.height - 20);
		if (rect == null) {
			System.out.println("rect is null");
			rect = new Rectangle(0, 0, Integer.MAX_VALUE - 1,
					Integer.MAX_VALUE - 1);
		}
		g.setColor(this.getBackground());
		g.fillRect(rect.x, rect.y, rect.width, rect.height);

		// The plot area is inset marginX+5 and marginY+5 on each side, e.g. a 600x400 rect gives a
		// 510x310 inner area.
		Rectangle inner_rect = new Rectangle(rect.x + marginX + 5, rect.y
				+ marginY + 5, rect.width - 2 * (marginX + 5), rect.height - 2
				* (marginY + 5));

		// draw the x and y axes lines
		int iix = rect.x + marginX + 5; // inner rect's left edge

		int button_width = 50; // default button with
		int num_buttons = 20; // 20 buttons by default
		if (buttonBars != null)
			num_buttons = buttonBars.length;

		// E.g. 510 px for 20 bars gives 25, so the bars narrow to 25 px; with 5 bars the 102 px
		// share exceeds 50, so they stay 50 wide.
		int width = inner_rect.width / num_buttons;
		if (width < button_width)
			button_width = width; // narrow the buttons so that all of them fit

		g.setColor(Color.blue.darker());
		g.drawLine(rect.x + marginX, rect.y + rect.height - marginY, rect.x
				+ marginX, rect.y + marginY); // for y axes line
		Point o_point = null;
		// With no negative data, the zero line is the bottom axis. Otherwise it sits at the
		// fraction maxData/(maxData-minData) of the axis height, e.g. max 6, min -2 and 320 px put
		// it 240 px below the top margin.
		if (minData >= 0) {
			o_point = new Point(rect.x + marginX, rect.y + rect.height
					- marginY);
			g.drawLine(rect.x + marginX, rect.y + rect.height - marginY, rect.x
					+ rect.width - marginX, rect.y + rect.height - marginY); // for
																				// x
																				// axes
																				// line
		} else {// draw negative data bar
			o_point = new Point(rect.x + marginX, (int) (rect.y + marginY
					+ maxData / (maxData - minData) * (rect.height - 2 * marginY)));
			g.drawLine(rect.x + marginX, (int) (rect.y + marginY + maxData
					/ (maxData - minData) * (rect.height - 2 * marginY)), rect.x
					+ rect.width - marginX, (int) (rect.y + marginY + maxData
					/ (maxData - minData) * (rect.height - 2 * marginY)));
		}

		g.drawLine(o_point.x - 1, o_point.y, o_point.x + 1, o_point.y);

		// The max label is cut to one digit after the point by string slicing (5.678 becomes
		// "5.6"). A second tick marks half the height between the top and the zero line.
		if (maxData > Double.MIN_VALUE) {
			String ms = maxData + "";
			if (ms.indexOf(".") != -1) {
				ms = ms.substring(0, ms.indexOf(".") + 2);
			}
			g.drawString(ms, rect.x + marginX - 5, inner_rect.y - 2);
			g
					.drawLine(rect.x + marginX - 1, inner_rect.y, rect.x
							+ marginX + 1, inner_rect.y);

			g.drawLine(rect.x + marginX - 1, inner_rect.y + (o_point.y - inner_rect.y) / 2, rect.x
					+ marginX + 1, inner_rect.y + (o_point.y - inner_rect.y) / 2);
		}

		// True for zero and for every negative minimum; the min label is drawn untruncated at the
		// bottom of the plot.
		if (minData < Double.MIN_VALUE) {
			String ms = minData + "";
			g
					.drawString(ms, rect.x + marginX - 5, inner_rect.y
							+ inner_rect.height + 2);
			g.drawLine(rect.x + marginX - 1, inner_rect.y + inner_rect.height,
					rect.x + marginX + 1, inner_rect.y + inner_rect.height);
		}

		// draw the bars
		if (buttonBars != null) {
			for (int i = 0; i < buttonBars.length; i++) {
				int ix = i;
				add((JComponent) buttonBars[i]);
				// bw is the horizontal slot. SD bars use the odd slots 2i+1 (1, 3, 5 for i = 0, 1,
				// 2), leaving a gap before each bar, while gene bars sit side by side.
				int bw = i;
				if (buttonBars[i] instanceof SDBarButton) {
					bw = 2 * i + 1;
				}
				if (buttonBars[i].getData() > 0) {
					// set button position and size for bar
					int xx = inner_rect.x + bw * button_width;
					int yy = (int) ((o_point.y - inner_rect.y) * (1 - buttonBars[i]
							.getData()
							/ maxData)) + inner_rect.y;
					int ww = button_width;
					int hh = (int) ((o_point.y - inner_rect.y) * (buttonBars[i]
							.getData()
							/ maxData));

					((JComponent) buttonBars[i]).setBounds(xx, yy, ww, hh);

					if (buttonBars[i] instanceof SDBarButton) {
						g.setColor(Color.black);
						// draw stander deviation
						double sd = ((SDBarButton) buttonBars[i]).getSDData();
						// The whisker uses the same pixels-per-unit scale as the bar and rises
						// from the bar's top, capped by a 10 px line.
						int sd_h = (int) ((o_point.y - inner_rect.y) * sd / (maxData));
						int sd_y = yy - sd_h;
						// draw line
						g.drawLine((int) (xx + button_width * 0.5), yy,
								(int) (xx + button_width * 0.5), sd_y);
						g.drawLine((int) (xx + button_width * 0.5 - 5), sd_y,
								(int) (xx + button_width * 0.5 + 5), sd_y);
					}
				} else {
					// set button position and size
					int xx = inner_rect.x + bw * button_width;
					// Zero and negative bars hang down from the zero line with height in
					// proportion to data/minData; two negatives give a positive ratio, and a value
					// of 0 gives height 0.
					int yy = o_point.y;
					int ww = button_width;
					int hh = (int) ((inner_rect.y + inner_rect.height - o_point.y) * (buttonBars[i]
							.getData() / minData));

					((JComponent) buttonBars[i]).setBounds(xx, yy, ww, hh);

					if (buttonBars[i] instanceof SDBarButton) {
						g.setColor(Color.black);
						// draw stander deviation
						double sd = ((SDBarButton) buttonBars[i]).getSDData();
						// Here the whisker extends downward from the bar's bottom edge.
						int sd_h = (int) ((inner_rect.y + inner_rect.height - o_point.y)
								* sd / (minData));

						// draw line
						g.drawLine((int) (xx + button_width * 0.5), yy + hh,
								(int) (xx + button_width * 0.5), yy + hh + sd_h);
						g.drawLine((int) (xx + button_width * 0.5 - 5), yy + hh
								+ sd_h, (int) (xx + button_width * 0.5 + 5), yy
								+ hh + sd_h);
					}
				}
			}
		}

		// rotate the string
		Graphics2D g2 = (Graphics2D) g;
		g.setColor(Color.blue.darker());
		// The graphics are rotated -90 degrees about a point left of the y axis so the label reads
		// vertically, then rotated back so later painting on the same Graphics is upright.
		g2.rotate(-Math.PI / 2, rect.x + marginX / 2, rect.y + rect.height
				- marginY);
		g2.drawString("Ratio or Intensity", rect.x + marginX / 2, rect.y
				+ rect.height - marginY);
		g2.rotate(Math.PI / 2, rect.x + marginX / 2, rect.y + rect.height
				- marginY);
	}

	protected MouseListener getMouseListener() {
		// A click selects the matching row after clearing the selection. A press also colours a
		// gene bar with the frame's highlight colour. Entering a gene bar while the button is held
		// adds its row without clearing, giving drag selection. SD bars select rows by their hyb
		// names.
		MouseListener ml = new MouseListener() {
			public void mouseClicked(MouseEvent me) {
				if (me.getComponent() instanceof GeneBarButton) { // gene button
					GeneBarButton gbb = (GeneBarButton) me.getComponent();// sender
					// send notification to selected spot in the table
					highlightTable(gbb.getSpotId(), gbb.getDataId(), true);
				}
			}

			public void mouseEntered(MouseEvent me) {
				if (mousePressed) {
					if (me.getComponent() instanceof GeneBarButton) { // gene
																			// button
						GeneBarButton gbb = (GeneBarButton) me.getComponent();// sender

						if (gbif.getHighLiteColor() != null)
							gbb.setBackground(gbif.getHighLiteColor()); // change
																			// color
						// send notification to selected spot in the table
						highlightTable(gbb.getSpotId(), gbb.getDataId(), false);
					} else if (me.getComponent() instanceof SDBarButton) {
						SDBarButton sdb = (SDBarButton) me.getComponent();
						highlightTable(sdb.getHybNameList(), true);
					}
				}
			}

			public void mouseExited(MouseEvent me) {
			}

			public void mousePressed(MouseEvent me) {
				mousePressed = true;

				if (me.getComponent() instanceof GeneBarButton) { // gene button
					GeneBarButton gbb = (GeneBarButton) me.getComponent();// sender

					if (gbif.getHighLiteColor() != null
							&& (!gbb.getBackground()
									.equals(gbif.getHighLiteColor())))
						gbb.setBackground(gbif.getHighLiteColor()); // change
																		// color
					// send notification to selected spot in the table
					highlightTable(gbb.getSpotId(), gbb.getDataId(), true);
				} else if (me.getComponent() instanceof SDBarButton) {
					SDBarButton sdb = (SDBarButton) me.getComponent();
					highlightTable(sdb.getHybNameList(), true);
				}
			}

			public void mouseReleased(MouseEvent me) {
				mousePressed = false;
			}
		};

		return ml;
	}

	public void mousePressed(MouseEvent me) {
		// The popup opens at the click point for a platform popup trigger or a right press.
		if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me)) {
			if (popupMenu != null) {
				popupMenu.show(this, me.getX(), me.getY());
			}
		}
	}

	public void mouseReleased(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void mouseClicked(MouseEvent me) {

		// restore other bar button's background in sd mode
		if (this.buttonBars == null || this.buttonBars.length < 1)
			return;

		// A click on the panel itself returns every pink bar to its saved colour; unlike
		// setBarBackground, this check uses equals.
		for (int i = 0; i < buttonBars.length; i++) { // restore the
																// previous
																// color
			if (((JComponent) buttonBars[i]).getBackground().equals(Color.pink))
				buttonBars[i].setPreviousBackground();
		}
	}

	void highlightTable(ArrayList data_names, boolean clear) {
		// Any data type other than "raw" uses the normalised table and scroller.
		String type = gbif.getDataType();
		TableEdit te = type.equals("raw") ? gbif.rawResultSpd
				: gbif.normResultSpd;
		TableEditScroller scroller = type.equals("raw") ? gbif.rawTableScroller
				: gbif.normTableScroller;

		if (te == null)
			return;

		// The column's model index is needed because values are read from te.getModel(), not
		// through the view.
		int name_col_ix = type.equals("raw") ? ((TableColumn) gbif
				.getRawColMap().get("HYBNAME")).getModelIndex()
				: ((TableColumn) gbif.getNormColMap().get("HYBNAME"))
						.getModelIndex();

		int rows_num = te.getRowCount();

		DefaultListSelectionModel dls = (DefaultListSelectionModel) te
				.getSelectionModel();
		if (clear)
			dls.clearSelection();

		// Every row whose HYBNAME matches a name is selected. Each match scrolls the table to
		// leave two rows above it, e.g. row 10 with 16 px rows sets the bar to 128, so the last
		// match decides the final scroll.
		for (int x = 0; x < data_names.size(); x++) {
			String hyb_name = (String) data_names.get(x);
			for (int i = 0; i < rows_num; i++) {
				Object o = te.getModel().getValueAt(i, name_col_ix);
				if (o != null && o.toString().equals(hyb_name)) {
					dls.addSelectionInterval(i, i);
					int row_h = te.getRowHeight();
					JScrollBar bar = scroller.getScrollPane()
							.getVerticalScrollBar();
					if (i > 2) {
						bar.setValue((i - 2) * row_h);
					}
				}
			}
		}
	}

	/*
	 * highlightTable process slightly differently for spotid and data_id's in
	 * the raw table and norm table
	 */
	void highlightTable(String spot_id, String data_id, boolean clear) {
		// Unlike the name-based overload, a row matches only when both SPOTID and the data-id
		// column agree; the data-id column is ARRAYRAWDATAID for raw data and NORMID otherwise.
		String type = gbif.getDataType();
		TableEdit te = type.equals("raw") ? gbif.rawResultSpd
				: gbif.normResultSpd;
		TableEditScroller scroller = type.equals("raw") ? gbif.rawTableScroller
				: gbif.normTableScroller;

		if (te == null)
			return;

		int spotid_col_ix = type.equals("raw") ? ((TableColumn) gbif
				.getRawColMap().get("SPOTID")).getModelIndex()
				: ((TableColumn) gbif.getNormColMap().get("SPOTID"))
						.getModelIndex();

		int dataid_col_ix = type.equals("raw") ? ((TableColumn) gbif
				.getRawColMap().get("ARRAYRAWDATAID")).getModelIndex()
				: ((TableColumn) gbif.getNormColMap().get("NORMID"))
						.getModelIndex();

		int rows_num = te.getRowCount();

		DefaultListSelectionModel dls = (DefaultListSelectionModel) te
				.getSelectionModel();
		if (clear)
			dls.clearSelection();

		for (int i = 0; i < rows_num; i++) {
			Object o = te.getModel().getValueAt(i, spotid_col_ix);
			// Both ids arrive as decimal strings, so cells are compared by their toString form.
			if (o != null && o.toString().equals(spot_id)) {
				o = te.getModel().getValueAt(i, dataid_col_ix);
				if (o != null && o.toString().equals(data_id)) {
					dls.addSelectionInterval(i, i);
					int row_h = te.getRowHeight();
					JScrollBar bar = scroller.getScrollPane()
							.getVerticalScrollBar();
					if (i > 2) {
						bar.setValue((i - 2) * row_h);
					}
				}
			}
		}
	}
	
	public BarButton[] getButtonBars(){
		return buttonBars;
	}
	
	public void setPopupMenu(JPopupMenu popup_menu) {
		popupMenu = popup_menu;		
	}
	
	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	public JPopupMenu createDefaultPopupMenu() {
		JPopupMenu popup_menu = new JPopupMenu();				
		
		// "Save as image" is always present; the high-resolution item is added only when the
		// shared desk instance reports a developer user.
		JMenuItem save_as_img_mi = new JMenuItem("Save as image...");
		save_as_img_mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Utils.saveComponentAsImage(GeneBarChartPanel.this);
			}
		}
		);		
		popup_menu.add(save_as_img_mi);

		JMenuItem save_as_img_high = new JMenuItem("Save As High Resolution Image (tiff)");
		save_as_img_high.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The panel is painted into an RGB image of its current size, and that image is
				// then handed to HighResImage.
				BufferedImage img = new BufferedImage(GeneBarChartPanel.this.getSize().width, GeneBarChartPanel.this.getSize().height, BufferedImage.TYPE_INT_RGB);  
				GeneBarChartPanel.this.paint(img.getGraphics());
				HighResImage.SaveHighResImage(GeneBarChartPanel.this, img);
			}
		}
		);		

		if(ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {
			popup_menu.add(save_as_img_high);			
		}
		return popup_menu;
	}

}
