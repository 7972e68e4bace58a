/*
 * Draws a Venn diagram of two or three sets, shows how many elements fall in each region, and lets
 * the user toggle regions to select their elements. Callers set the sets with setA, setB and
 * optionally setC, then call drawVenn, which computes each region's elements with calculateNumber
 * and requests a repaint. paintComponent rebuilds the circle shapes on every paint, and it
 * rebuilds the seven region shapes with calculateArea only when the drawing square changes.
 * mousePressed hit-tests those region shapes and toggles region numbers in selAreaNumbers, which
 * paintComponent, getSelectedSet and getSelectedFields read. The popup menu's commands arrive at
 * actionPerformed to save an image, choose a fill color, clear the selection or rename labels.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.clustering.HighResImage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/*
 * Panel to display the Venn diagram
 * Draw Venn diagram based on given sets
 * 
 * Capabilities include rename label,save image, clear color, select color
 * 
 */

public class VennDiagramPanel extends JPanel implements ActionListener, MouseListener, ComponentListener {

	/**
	 * Pixel gap between the panel's drawing square and the circles; label and count positions are
	 * also offset from it by margin / 4.
	 */
	int margin = 120;

	//some static variables
	static final Color bgColor = Color.white;
	static final Color numColor = new Color(102, 153, 255);
	static final Color lineColor = new Color(153, 153, 153);
	static final Color abcColor = new Color(153, 153, 0);
	/**
	 * Current selection fill color; it starts as a light green and is replaced by the color
	 * chooser's choice.
	 */
	Color selColor = new Color(204, 255, 153);
	static final Font abcFont = new Font("Arial", Font.BOLD, 14);
	static final Font numFont = new Font("Arial", Font.BOLD, 14);
	static final BasicStroke wideStroke = new BasicStroke(2.0f);

	/**
	 * Created on the first "Color Chooser" command and reused, so it reopens with the last chosen
	 * color.
	 */
	JColorChooser color_chooser;

	//we need three sets
	Set setA, setB, setC;

	//and label names in the drawing
	String setAname, setBname, setCname;

	//combined shape of all three areas
	VennArea combinedArea;

	//area for ellipses A, B and C
	Area areaA, areaB, areaC;

	//when some color is selected in color chooser
	boolean colorButtonOn = false;

	//to record last selected color area
	int lastSelectedNum = 0;

	//numbers for different areas
	// A-B : area1; A*B : area2; B-A : area3
	// A*C-B : area4; A*B*C : area5; B*C-A : area6; C-A-B : area7
	VennArea area1, area2, area3, area4, area5, area6, area7;

	/**
	 * Elements of regions 1 to 7, filled by calculateNumber; set4 to set7 are only assigned when
	 * set C is present.
	 */
	Set set1, set2, set3, set4, set5, set6, set7;
	/**
	 * Element counts drawn in the regions; num5 is not drawn itself because oZoneNumber carries
	 * that count.
	 */
	int num1 = 0, num2 = 0, num3 = 0, num4 = 0, num5 = 0, num6 = 0, num7 = 0;
	/**
	 * Count drawn in the middle: A∩B when there are two sets, A∩B∩C when there are three.
	 */
	int oZoneNumber = 0;

	/**
	 * Region numbers 1 to 7 that are currently selected; a click adds a number if absent and
	 * removes it if present, so each appears at most once.
	 */
	ArrayList<Integer> selAreaNumbers;//which region(s) is selected

	/**
	 * Drawing square used for the last calculateArea; null forces the next paint to rebuild the
	 * region shapes.
	 */
	Rectangle panelRect; //size of current Rectangle, used to calculate pixels when resized

	JPopupMenu popupMenu;

	final static String SAVE_IMAGE_CMD = "saveimage";
	final static String COLOR_CLEAR_CMD = "clearcolor";
	final static String COLOR_SELECT_CMD = "selectcolor";
	final static String LABEL_RENAME_CMD = "renamelabel";

	/**
	 * Constructor for venn diagram panel
	 */
	public VennDiagramPanel() {

		// The same white is used to fill the circle square in paintComponent, so the diagram
		// blends with the panel.
		this.setBackground(bgColor);

		selAreaNumbers = new ArrayList<Integer>();

		this.revalidate();
		this.repaint();

		//add mouse listener to the panel
		this.addMouseListener(this);

		popupMenu = new JPopupMenu();

		JMenuItem save_img_mi = new JMenuItem("Save As Image");
		save_img_mi.setActionCommand(SAVE_IMAGE_CMD);
		save_img_mi.addActionListener(this);
		JMenuItem save_img_high = new JMenuItem("Save As High Resolution Image (tiff)");
		// No action command is set here, so the item reports its own text, which is the string
		// actionPerformed compares for the high-resolution save.
		save_img_high.addActionListener(this);

		JMenuItem color_mi = new JMenuItem("Color Chooser");
		color_mi.setActionCommand(COLOR_SELECT_CMD);
		color_mi.addActionListener(this);

		JMenuItem clear_mi = new JMenuItem("Clear Color");
		clear_mi.setActionCommand(COLOR_CLEAR_CMD);
		clear_mi.addActionListener(this);

		JMenuItem rename_mi = new JMenuItem("Rename Label");
		rename_mi.setActionCommand(LABEL_RENAME_CMD);
		rename_mi.addActionListener(this);

		JMenuItem reset_mi = new JMenuItem("Reset");

		popupMenu.add(save_img_mi);
		// The high-resolution save item is only offered to users the shared desk instance reports
		// as developers.
		if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper())
			popupMenu.add(save_img_high);
		popupMenu.add(color_mi);
		popupMenu.add(clear_mi);
		popupMenu.add(rename_mi);
	}

	/**
	 * Dropping the sets makes paintComponent return before drawing anything.
	 */
	public void clearPanel() {
		setA = null;
		setB = null;
		setC = null;
		this.repaint();
	}
	
	/**
	 * Main method to draw a venn diagram
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		//paint background color
		this.setBackground(this.getBackground());

		this.removeAll();

		// Both A and B are needed to draw; C is optional.
		if (setA == null || setB == null) {
			return;
		}

		Graphics2D g2 = (Graphics2D) g;
		g2.setFont(abcFont);
		g2.setStroke(wideStroke);
		FontMetrics metrics = g2.getFontMetrics();
		int font_height = metrics.getHeight();

		Rectangle rect = this.getBounds();

		// A landscape panel is cut to a square of side height at the origin, so the diagram keeps
		// a circular layout; for example an 800 by 600 panel becomes 600 by 600.
		if (rect.width > rect.height) {
			rect = new Rectangle(rect.height, rect.height);
		}

		//reassign circle_rect, the drawing rectangle for circles
		Rectangle circle_rect = new Rectangle(rect.x + margin, rect.y + margin, rect.width - 2 * margin, rect.width - 2 * margin);

		if (circle_rect == null) {
			circle_rect = new Rectangle(0, 0, Integer.MAX_VALUE - 1, Integer.MAX_VALUE - 1);
		}

		//paint background
		g.setColor(Color.white);
		g.fillRect(circle_rect.x, circle_rect.y, circle_rect.width, circle_rect.height);

		int x = circle_rect.x;
		int y = circle_rect.y;
		int w = circle_rect.width;
		// Each circle has diameter 2r, so A at x and B at x + r overlap by r and together span 3r,
		// about the full width; with w = 360, r = 120.
		int r = w / 3;

		//fill color for those selected areas
		if (selAreaNumbers != null && selAreaNumbers.size() > 0) {
			// Selected regions are filled before the outlines and text are drawn, so lines and
			// numbers stay visible on top of the fill.
			for (Integer sel_num : selAreaNumbers) {
				switch (sel_num) {
				case 1:
					// A region whose stored color is still the white constant (compared by
					// reference) is filled with the current selection color instead.
					g2.setColor(area1.getColor() == Color.white ? selColor : area1.getColor());
					g2.fill(area1);
					break;
				case 2:
					g2.setColor(area2.getColor() == Color.white ? selColor : area2.getColor());
					g2.fill(area2);
					break;
				case 3:
					g2.setColor(area3.getColor() == Color.white ? selColor : area3.getColor());
					g2.fill(area3);
					break;
				case 4:
					g2.setColor(area4.getColor() == Color.white ? selColor : area4.getColor());
					g2.fill(area4);
					break;
				case 5:
					g2.setColor(area5.getColor() == Color.white ? selColor : area5.getColor());
					g2.fill(area5);
					break;
				case 6:
					g2.setColor(area6.getColor() == Color.white ? selColor : area6.getColor());
					g2.fill(area6);
					break;
				case 7:
					g2.setColor(area7.getColor() == Color.white ? selColor : area7.getColor());
					g2.fill(area7);
					break;
				}
			}
		}

		// After a color is chosen in the chooser, the most recently clicked region takes the new
		// color; the flag is cleared so this happens on one paint only.
		if (colorButtonOn && lastSelectedNum != 0) {
			g2.setColor(selColor);
			switch (lastSelectedNum) {
			case 1:
				area1.setColor(selColor);
				g2.fill(area1);
				break;
			case 2:
				area2.setColor(selColor);
				g2.fill(area2);
				break;
			case 3:
				area3.setColor(selColor);
				g2.fill(area3);
				break;
			case 4:
				area4.setColor(selColor);
				g2.fill(area4);
				break;
			case 5:
				area5.setColor(selColor);
				g2.fill(area5);
				break;
			case 6:
				area6.setColor(selColor);
				g2.fill(area6);
				break;
			case 7:
				area7.setColor(selColor);
				g2.fill(area7);
				break;
			}
			colorButtonOn = false;
		}

		//A area
		if (setA != null) {
			// Circle A's label is centered on the square's left edge, 30 pixels above it with the
			// default margin, and A's total size is drawn one text line below.
			Ellipse2D.Float a = new Ellipse2D.Float(x, y, 2 * r, 2 * r);
			areaA = new Area(a);
			g2.setColor(lineColor);
			g2.draw(a);
			int a_w = metrics.stringWidth(setAname);
			g2.setColor(abcColor);
			g2.drawString(setAname, x - a_w / 2, y - margin / 4);
			g2.setColor(numColor);
			g2.drawString(setA.size() + "", x, y - margin / 4 + font_height);
			// combinedArea is rebuilt from A on every paint, then B and C are added, giving the
			// union that mousePressed tests first.
			combinedArea = new VennArea(areaA);
		}

		//B area
		if (setB != null) {
			// Circle B is shifted right by r; its label and size are placed at the square's right
			// edge.
			Ellipse2D.Float b = new Ellipse2D.Float(x + r, y, 2 * r, 2 * r);
			areaB = new Area(b);
			g2.setColor(lineColor);
			g2.draw(b);
			int b_w = metrics.stringWidth(setBname);
			g2.setColor(abcColor);
			g2.drawString(setBname, x + w - b_w / 2, y - margin / 4);
			String b_size_str = setB.size() + "";
			g2.setColor(numColor);
			g2.drawString(b_size_str, x + w, y - margin / 4 + font_height);
			if (combinedArea == null) {
				combinedArea = new VennArea(areaB);
			} else {
				combinedArea.add(areaB);
			}
		}

		//C area
		if (setC != null) {
			// Circle C is centered horizontally (x + r/2 + r = x + w/2) and its bottom touches the
			// square's bottom edge.
			Ellipse2D.Float c = new Ellipse2D.Float(x + r / 2, y + w - 2 * r, 2 * r, 2 * r);
			areaC = new Area(c);
			g2.setColor(lineColor);
			g2.draw(c);
			int c_w = metrics.stringWidth(setCname);
			g2.setColor(abcColor);
			// C's label and size sit centered below the square.
			g2.drawString(setCname, x + w / 2 - c_w / 2, y + w + margin / 4);
			int c_num_w = metrics.stringWidth(setC.size() + "");
			g2.setColor(numColor);
			g2.drawString(setC.size() + "", x + w / 2 - c_num_w / 2, y + w + margin / 4 + font_height);
			if (combinedArea == null) {
				combinedArea = new VennArea(areaC);
			} else {
				combinedArea.add(areaC);
			}
		}

		// Counts for the regions that only exist with three sets; region 2 here is A∩B without C.
		if (setC != null) {
			//area2
			int w_2 = metrics.stringWidth(num2 + "");
			g2.drawString(num2 + "", x + w / 2 - w_2 / 2, y + 3 * r / 5);
			//area4
			int w_4 = metrics.stringWidth(num4 + "");
			g2.drawString(num4 + "", x + r, y + 3 * w / 5);
			//area6
			int w_6 = metrics.stringWidth(num6 + "");
			g2.drawString(num6 + "", x + 2 * r, y + 3 * w / 5);
			//area7
			int w_7 = metrics.stringWidth(num7 + "");
			g2.drawString(num7 + "", x + w / 2 - w_7 / 2, y + 4 * w / 5);
		}

		//size of different area, record last one for calculate pixels
		if (setA != null && setB != null) {
			g2.setColor(numColor);
			//overlap zone
			int o_w = metrics.stringWidth(oZoneNumber + "");
			// The center count moves to the middle of the square when C is present, since the
			// triple overlap lies lower than the two-circle overlap.
			g2.drawString(oZoneNumber + "", x + w / 2 - o_w / 2, (setC == null ? y + r : y + w / 2));
			//area1
			int w_1 = metrics.stringWidth(num1 + "");
			g2.drawString(num1 + "", x + r / 2 - w_1 / 2, y + r);
			//area3
			int w_3 = metrics.stringWidth(num3 + "");
			g2.drawString(num3 + "", x + 5 * w / 6 - w_3 / 2, y + r);

			//calculate area if panel rect changed
			if (panelRect == null) {//first time
				// Region shapes depend on the circle positions, so they are rebuilt on the first
				// paint after drawVenn and whenever the drawing square changes size.
				calculateArea();
			} else if (panelRect != null && !panelRect.equals(rect)) {
				calculateArea();
			}
			panelRect = rect;
		}
	}

	/**
	 * Calculate how many elements in each region
	 *
	 */
	public void calculateNumber() {
		// Example: A={a,b,c}, B={b,c,d}, C={c,d,e} gives set1={a}, set2={b,c}, set3={d}; with C
		// this becomes set5={c}, set2={b}, set4={}, set1={a}, set6={d}, set3={}, set7={e}, and
		// oZoneNumber=1.
		oZoneNumber = 0;
		// The copies keep the caller's sets unchanged while regions are split.
		set1 = new HashSet<String>(setA);
		set1.removeAll(setB);//A only
		set2 = new HashSet<String>(setA);
		set2.retainAll(setB);//overlap for A and B
		set3 = new HashSet<String>(setB);
		set3.removeAll(setA);//B only
		if (setC == null) {
			oZoneNumber = set2.size();
			num1 = set1.size();
			num2 = set2.size();
			num3 = set3.size();
		} else { // present when setC is not null
			// Each C part is taken from a two-set region before that region loses it, so the seven
			// sets stay disjoint and cover A∪B∪C.
			set5 = new HashSet<String>(setC);
			set5.retainAll(set2);
			set2.removeAll(set5);//overlap for A and B, not C
			set4 = new HashSet<String>(setC);
			set4.retainAll(set1);
			set1.removeAll(set4);//A only
			set6 = new HashSet<String>(setC);
			set6.retainAll(set3);
			set3.removeAll(set6);//B only
			set7 = new HashSet<String>(setC);
			set7.removeAll(setA);
			set7.removeAll(setB);

			oZoneNumber = set5.size();
			num1 = set1.size();
			num2 = set2.size();
			num3 = set3.size();
			num4 = set4.size();
			num5 = set5.size();
			num6 = set6.size();
			num7 = set7.size();
		}
	}

	/**
	 * Calculate 7 area
	 *
	 */
	public void calculateArea() {

		// Each region keeps its fill color across rebuilds; a region with no previous shape
		// inherits the color last read, which is white on the first build.
		Color old_color = Color.white;
		if (area1 != null) {
			old_color = area1.getColor();
		}
		// Uses areaA, areaB and areaC as built in the current paintComponent, so this runs only
		// after the circles have been created.
		area1 = new VennArea(areaA);
		area1.setColor(old_color);
		area1.subtract(areaB);//A only
		if (area2 != null) {
			old_color = area2.getColor();
		}
		area2 = new VennArea(areaA);
		area2.setColor(old_color);
		area2.intersect(areaB);//overlap for A and B
		if (area3 != null) {
			old_color = area3.getColor();
		}
		area3 = new VennArea(areaB);
		area3.setColor(old_color);
		// Subtracting A∩B from B leaves the part of B outside A.
		area3.subtract(area2);//B only

		//set carrying on
		if (set1 != null) {
			// Element sets are attached only if calculateNumber has run; a region without a set
			// keeps none.
			area1.setSet(set1);
		}
		if (set2 != null) {
			area2.setSet(set2);
		}
		if (set3 != null) {
			area3.setSet(set3);
		}

		if (setC != null) {
			if (area5 != null) {
				old_color = area5.getColor();
			}
			// Region 5 must be taken from area2 before area2 loses it, and likewise for regions 4
			// and 6 from areas 1 and 3; reversing these steps would leave those regions empty.
			area5 = new VennArea(areaC);
			area5.setColor(old_color);
			area5.intersect(area2);
			area2.subtract(area5);//overlap for A and B, not C
			if (area4 != null) {
				old_color = area4.getColor();
			}
			area4 = new VennArea(areaC);
			area4.setColor(old_color);
			area4.intersect(area1);
			area1.subtract(area4);//A only
			if (area6 != null) {
				old_color = area6.getColor();
			}
			area6 = new VennArea(areaC);
			area6.setColor(old_color);
			area6.intersect(area3);
			area3.subtract(area6);//B only
			if (area7 != null) {
				old_color = area7.getColor();
			}
			// Region 7 is C with both A and B removed.
			area7 = new VennArea(areaC);
			area7.setColor(old_color);
			area7.subtract(areaA);
			area7.subtract(areaB);

			//set carrying on
			if (set4 != null) {
				area4.setSet(set4);
			}

			if (set5 != null) {
				area5.setSet(set5);
			}

			if (set6 != null) {
				area6.setSet(set6);
			}

			if (set7 != null) {
				area7.setSet(set7);
			}
		}
	}

	/**
	 * Set A
	 */
	public void setA(Set set, String name) {
		// Only stores the set and name; drawVenn must be called afterwards to recount the regions
		// and repaint.
		setA = set;
		setAname = name;
	}

	/**
	 * Set B
	 */
	public void setB(Set set, String name) {
		setB = set;
		setBname = name;
	}

	/**
	 * Set C
	 */
	public void setC(Set set, String name) {
		setC = set;
		setCname = name;
	}

	/**
	 * Reset name in label
	 */
	public void resetName(String a_name, String b_name, String c_name) {
		setAname = a_name;
		setBname = b_name;
		setCname = c_name;
		this.repaint();
	}

	/**
	 * Clear the selected areas
	 */
	public void clear() {
		// Selection numbers are dropped but each region's stored color is kept, so reselecting a
		// region fills it with its previous color.
		selAreaNumbers.clear();
		this.repaint();
	}

	/**
	 * Reset
	 */
	public void reset() {
		setA = null;
		setB = null;
		setC = null;

		this.repaint();
	}

	/**
	 * Draw venn diagram after all data set added
	 */
	public void drawVenn() {
		// Forces paintComponent to rebuild the region shapes for the new sets.
		panelRect = null; //set the panel rectangle to null
		if (setA == null || setB == null) {
			JOptionPane.showMessageDialog(this, "Venn Diagram could not be displayed due to the uncomplete data set.");
			return;
		}
		// Counts are recomputed here only, not during painting, so changing a set without calling
		// drawVenn leaves the old counts on screen.
		calculateNumber();
		this.repaint();
	}

	
	public Color getSelectedColor(){
		return selColor;
	}
	
	/**
	 * Returns the union of the elements of every selected region, or null when nothing is
	 * selected; it relies on calculateNumber having filled the region sets.
	 */
	public Set getSelectedSet() {
		Set set = null;
		if (selAreaNumbers != null && selAreaNumbers.size() > 0) {
			set = new HashSet();
			for (Integer sel_num : selAreaNumbers) {
				switch (sel_num) {
				case 1:
					set.addAll(set1);
					break;
				case 2:
					set.addAll(set2);
					break;
				case 3:
					set.addAll(set3);
					break;
				case 4:
					set.addAll(set4);
					break;
				case 5:
					set.addAll(set5);
					break;
				case 6:
					set.addAll(set6);
					break;
				case 7:
					set.addAll(set7);
					break;
				}
			}
		}

		return set;
	}

	/**
	 * Returns the letters of the circles that contain each selected region, for example region 4
	 * gives A and C; null when nothing is selected.
	 */
	public Set<String> getSelectedFields() {
		Set<String> set = null;
		if (selAreaNumbers != null && selAreaNumbers.size() > 0) {
			set = new HashSet<String>();
			for (Integer sel_num : selAreaNumbers) {
				switch (sel_num) {
				case 1:
					set.add("A");
					break;
				case 2:
					set.add("A"); set.add("B");
					break;
				case 3:
					set.add("B");
					break;
				case 4:
					set.add("A"); set.add("C");
					break;
				case 5:
					set.add("A"); set.add("B"); set.add("C");
					break;
				case 6:
					set.add("B"); set.add("C");
					break;
				case 7:
					set.add("C");
					break;
				}
			}
		}
		return set;
	}
	
	
	public Set getSetA() {
		return setA;
	}

	public Set getSetB() {
		return setB;
	}

	public Set getSetC() {
		return setC;
	}

	public JPopupMenu getVennPopupMenu() {
		return popupMenu;
	}

	/**
	 * Mouse button press event
	 * 
	 * @param me
	 *            is the mouse event
	 */
	public void mousePressed(MouseEvent me) {
		// Right clicks open the popup menu and never change the selection.
		if (SwingUtilities.isRightMouseButton(me) || me.isPopupTrigger()) {
			popupMenu.show(this, me.getX(), me.getY());
			return;
		}

		Point2D p = new Point2D.Float(me.getX(), me.getY());
		// combinedArea stays null until the first full paint, so clicks before that are ignored.
		if (combinedArea != null) {
			if (combinedArea.contains(p)) {
				int sel_num = 0;
				// Regions 1 to 3 are tested first; regions 4 to 7 are checked only if their shapes
				// exist, which needs a three-set paint.
				if (area1.contains(p)) {
					sel_num = 1;
					// The clicked region takes the current selection color whether this click
					// selects or deselects it.
					area1.setColor(selColor);
				} else if (area2.contains(p)) {
					sel_num = 2;
					area2.setColor(selColor);
				} else if (area3.contains(p)) {
					sel_num = 3;
					area3.setColor(selColor);
				} else if (area4 != null && area4.contains(p)) {
					sel_num = 4;
					area4.setColor(selColor);
				} else if (area5 != null && area5.contains(p)) {
					sel_num = 5;
					area5.setColor(selColor);
				} else if (area6 != null && area6.contains(p)) {
					sel_num = 6;
					area6.setColor(selColor);
				} else if (area7 != null && area7.contains(p)) {
					sel_num = 7;
					area7.setColor(selColor);
				}
				// Recorded even when the point hits no region (0), which stops a later color
				// choice from recoloring an earlier region.
				lastSelectedNum = sel_num;
				
				if (sel_num != 0) {
					if (selAreaNumbers.contains(sel_num)) {
						// Boxing the number makes this remove the matching element rather than the
						// element at that index.
						selAreaNumbers.remove(new Integer(sel_num));
					} else {
						selAreaNumbers.add(new Integer(sel_num));
					}
				}

				this.repaint();
			}
		}
	}

	/**
	 * Mouse button release event
	 * 
	 * @param me
	 *            is the mouse event
	 */
	public void mouseReleased(MouseEvent me) {
	}

	/**
	 * Mouse button click event
	 * 
	 * @param me
	 *            is the mouse event
	 */
	public void mouseClicked(MouseEvent me) {
	}

	/**
	 * Mouse drag event
	 * 
	 * @param me
	 *            is the mouse event
	 */
	public void mouseDragged(MouseEvent me) {
	}

	/**
	 * Mouse moved event
	 * 
	 * @param me
	 *            is the mouse event
	 */
	public void mouseMoved(MouseEvent me) {
	}

	/**
	 * Mouse entered event
	 * 
	 * @param me
	 *            is the mouse event
	 */
	public void mouseEntered(MouseEvent me) {
	}

	/**
	 * Mouse exited event
	 * 
	 * @param me
	 *            is the mouse event
	 */
	public void mouseExited(MouseEvent me) {
	}

	/**
	 * Component resized event
	 * 
	 * @param ce
	 *            is the component event
	 */
	public void componentResized(ComponentEvent ce) {
		// Repainting lets paintComponent notice the new size and rebuild the region shapes.
		this.repaint();
	}

	/**
	 * Component hidden event
	 * 
	 * @param ce
	 *            is the component event
	 */
	public void componentHidden(ComponentEvent ce) {
	}

	public void componentMoved(ComponentEvent ce) {
	}

	public void componentShown(ComponentEvent ce) {
	}

	/**
	 * Action event
	 * 
	 * @param ae
	 *            is the action event
	 */
	public void actionPerformed(ActionEvent ae) {
		String action = ae.getActionCommand();
		if (action.equals(SAVE_IMAGE_CMD)) {
			Utils.saveComponentAsImage(this);
		} else if (action.equals("Save As High Resolution Image (tiff)")) {
			// Paints the panel into an off-screen RGB image of its current size and passes it to
			// the high-resolution saver.
			BufferedImage img = new BufferedImage(this.getSize().width, this.getSize().height, BufferedImage.TYPE_INT_RGB);
			this.paint(img.getGraphics());
			HighResImage.SaveHighResImage(this, img);

		} else if (action.equals(COLOR_CLEAR_CMD)) {
			// Same effect as clear(): selection numbers go, region colors stay.
			selAreaNumbers.clear();

			this.repaint();
		} else if (action.equals(COLOR_SELECT_CMD)) {
			if (color_chooser == null)
				color_chooser = new JColorChooser(selColor);
			int answer = JOptionPane.showConfirmDialog(this, color_chooser, "Color Chooser", JOptionPane.OK_CANCEL_OPTION);
			if (answer == JOptionPane.OK_OPTION) {
				// colorButtonOn makes the next paint apply this color to the last clicked region.
				selColor = color_chooser.getColor();
				colorButtonOn = true;
				this.repaint();
			}
		} else if (action.equals(LABEL_RENAME_CMD)) {
			// Renaming needs the A and B labels to exist, so the dialog is skipped before data is
			// set.
			if (setA == null || setB == null) {
				return;
			}
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

			JTextField a_tf = new JTextField(20);
			if (setAname != null) {
				a_tf.setText(setAname);
			}
			JPanel a_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			a_pnl.add(new JLabel("A : "));
			a_pnl.add(a_tf);
			p.add(a_pnl);

			JTextField b_tf = new JTextField(20);
			if (setBname != null) {
				b_tf.setText(setBname);
			}
			JPanel b_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			b_pnl.add(new JLabel("B : "));
			b_pnl.add(b_tf);
			p.add(b_pnl);

			// The C field is always created but only shown when set C exists; otherwise its empty
			// text becomes the C name on OK.
			JTextField c_tf = new JTextField(20);
			if (setC != null) {
				if (setCname != null) {
					c_tf.setText(setCname);
				}
				JPanel c_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
				c_pnl.add(new JLabel("C : "));
				c_pnl.add(c_tf);
				p.add(c_pnl);
			}

			int answer = JOptionPane.showConfirmDialog(this, p, "Rename label for data set", JOptionPane.OK_CANCEL_OPTION);
			if (answer == JOptionPane.OK_OPTION) {
				resetName(a_tf.getText(), b_tf.getText(), c_tf.getText());
			}
		}
	}
}
