/*
 * Draws a scrollable bar chart with one group per map key and one bar per field letter in abc,
 * each bar's height scaled to the largest finite -log10 p-value. setData builds SysToxBarButton
 * children with their x positions and tracks min and max. calculateGraph sizes the plot, and each
 * paint re-adds the positive bars, sets their bounds and draws axes, ticks, a red threshold line
 * and rotated labels. Clicking a bar highlights its group here and asks SysToxTablesView to
 * highlight its table. A left drag moves the threshold, and a popup menu saves images, clears
 * highlights or changes which fields are shown.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.clustering.HighResImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class SysToxBarChartPanel extends JPanel implements MouseListener, MouseMotionListener{
	JPopupMenu popupMenu;
	
	protected double maxData;
    protected double minData;
    
    protected DecimalFormat nFmt;
    
    /**
     * Significance threshold, drawn at -log10(pTH) on the axis; 0.01 puts the line at 2.
     */
    protected double pTH = 0.01;
    /**
     * Pixel row of the threshold line, recomputed on each paint; it keeps its last value, or -1,
     * while no axis is drawn.
     */
    protected int pTH_y = -1;
    /**
     * x position for the threshold label, set only by a press landing exactly on the line.
     */
    protected int mouseX = -1;
    
    /**
     * Map key to its list of SysToxBarButton, one per field letter in abc, in abc order.
     */
    protected HashMap sysToxMaps;
    protected ArrayList<String> mapKeys;
    
    boolean dragMode = false;
	
	SysToxTablesView stv;
	SysToxVennDiagram stvd;
	
	protected int marginX = 50;
    protected int marginY = 20;
    protected int gap = 10;
    protected int button_width = 15;
    xLabel[] labels;
    
    protected int x_Label_Length;
    protected Dimension x_Label_Dim;
    
    protected Rectangle g_Rect;
    
    protected int bar_Num;
    protected int bar_Num_Grp;
    
    protected Font m_Font = new Font("Arial", Font.BOLD, 12);
    
    protected Color highlightColor;
    
    protected String highlightKey = null;
    
    protected ArrayList abc;
	
	public SysToxBarChartPanel(SysToxTablesView s){
		super();
		stv = s;
		stvd = stv.getSysToxVennDiagram();
		abc = stv.abc;
		highlightColor = stv.getTableSelectionBackground();
		// Double.MIN_VALUE is the smallest positive double, so the axis is drawn only after some
		// finite bar value exceeds it. setData never resets these, so they keep the extremes seen
		// across calls.
		maxData = Double.MIN_VALUE;
        minData = Double.MAX_VALUE;
        Graphics g = stv.getGraphics();
        
        setData(stv.getMapKeyList(), stv.getSysToxMap(), abc);
        
		setBackground(Color.white);
        setPopupMenu(createDefaultPopupMenu());
        
		addMouseListener(this);
		addMouseMotionListener(this);
				
		nFmt = new DecimalFormat("0.###E0");
		nFmt.setGroupingUsed(false);
		
		revalidate();
        repaint();
	}
	
	/**
	 * Rebuilds every bar. Returns without change if either argument is null, and a null abc_list
	 * keeps the current fields. Every key must be present in all_map, or getTitle throws a
	 * NullPointerException.
	 */
	public void setData(ArrayList<String> map_keys, HashMap all_map, ArrayList abc_list){
		if (map_keys == null || all_map == null) return;
		
		mapKeys = map_keys;
		sysToxMaps = new HashMap(mapKeys.size());
		
		if (abc_list != null)
			abc = abc_list;
		
		// Shared by every bar: a click records the bar's map as highlighted and repaints.
		MouseListener ml = new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if(e.getComponent() instanceof SysToxBarButton){
					SysToxBarButton bar = (SysToxBarButton)e.getComponent();
					stv.highlightTable(bar.getButtonName());
					highlightKey = bar.getButtonName();
					repaint();
				}
			}
		};
		
		SysToxMap map = null;
		labels = new xLabel[mapKeys.size()];
		bar_Num = 0;
		// Example with marginX 50, gap 10, width 15 and two fields: the first group's bars sit at
		// x 60 and 75 and its label at 90, and the second group starts at 100.
		int x = marginX;
		int i = 0;
		for(Iterator it = map_keys.iterator(); it.hasNext();){
			String s = it.next().toString();
			map = (SysToxMap)all_map.get(s);
			String title = map.getTitle();
			labels[i] = new xLabel(title);			
			
			x += gap;
			int g_w = 0;
			ArrayList al = new ArrayList();
			for (String a: (ArrayList<String>)abc){
				SysToxBarButton bar = new SysToxBarButton(map, a);
				bar.addMouseListener(ml);
				al.add(bar);
				
				// Infinite values, from a p-value of 0, are left out of the scale; NaN has already
				// become 0 in the button.
				if (!Double.isInfinite(bar.getData())){
					if (minData > bar.getData())
						minData = bar.getData();
					if (maxData < bar.getData())
						maxData = bar.getData();
				}
				
				bar_Num++;
				bar.x = x;
				x += button_width;
				g_w += button_width;
			}
			labels[i].x = x;
			sysToxMaps.put(s, al);
			i++;
		}
		if (labels != null){
			for (i = 0; i < labels.length; i++)
				labels[i].setLabels(" ", abc.size());
		}
		calculateGraph();
		repaint();
	}
	
	private void calculateGraph(){
		x_Label_Dim = this.getMaxLabelDimension();
    	
        // Example: 3 keys with 2 fields give bar_Num 6, so the width is 6*15 + 4*10 = 130; the
        // height is fixed at 200. The label width is added below the plot because labels are drawn
        // rotated.
        int g_w = bar_Num * button_width + (mapKeys.size()+1)*gap;
        int g_h = 200;
        
        g_Rect = new Rectangle(marginX, marginY, g_w, g_h);
        
		setPreferredSize(new Dimension(2*marginX+g_w, 2*marginY+x_Label_Dim.width+g_h));
	}
	/**
	 * Measures every label line in m_Font using stv's Graphics, which needs stv to be displayable,
	 * since Component.getGraphics returns null otherwise.
	 */
	private Dimension getMaxLabelDimension(){
		double w=0, h=0;
		
		Graphics g = stv.getGraphics();
		Graphics2D g2 = (Graphics2D)g;
		g2.setFont(m_Font);
		FontRenderContext frc = g2.getFontRenderContext();
		
		for (int i = 0; i < labels.length; i++){
			for (int j = 0; j<labels[i].labels.length; j++){
				String s = labels[i].labels[j];
				TextLayout layout = new TextLayout(s, m_Font, frc);
				Rectangle2D rect = layout.getBounds();
		    	if (w < rect.getWidth())
		    		w = rect.getWidth();
		    	if (h < rect.getHeight())
		    		h = rect.getHeight();
			}
		}
		return new Dimension((int)Math.ceil(w), (int)Math.ceil(h));
	}
	
	public void paintComponent(Graphics graphics){
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D)graphics;
		g.setFont(m_Font);
		FontRenderContext frc = g.getFontRenderContext();
		// Children are removed and then re-added below on each paint, so only bars with positive
		// data are present and their bounds follow the current maxData.
		this.removeAll();
		
		Rectangle view = getVisibleRect();
		g.setColor(getBackground());
    	g.fillRect(view.x, view.y, view.width, view.height);
    	
    	g.setColor(Color.black);//base
    	g.drawLine(g_Rect.x, g_Rect.y+g_Rect.height, g_Rect.x+g_Rect.width, g_Rect.y+g_Rect.height);
    	g.setColor(Color.black);//h
    	g.drawLine(g_Rect.x, g_Rect.y-5, g_Rect.x, g_Rect.y+g_Rect.height);
    	
    	if (maxData > Double.MIN_VALUE){
	    	// Truncates rather than rounds to one decimal place: 3.87 is drawn as "3.8".
	    	String ms = maxData+"";
			if (ms.indexOf(".") != -1)
				ms = ms.substring(0, ms.indexOf(".")+2);
			g.drawString(ms, g_Rect.x-10, g_Rect.y-2);
			g.drawLine(g_Rect.x-3, g_Rect.y, g_Rect.x+1, g_Rect.y);
			
			double midData = maxData/2.0;
			ms = midData+"";
			if (ms.indexOf(".") != -1)
				ms = ms.substring(0, ms.indexOf(".")+2);
			g.drawString(ms, g_Rect.x-10, g_Rect.y+g_Rect.height/2-2);
			g.drawLine(g_Rect.x-3, g_Rect.y+g_Rect.height/2, g_Rect.x+1, g_Rect.y+g_Rect.height/2);
			
			// Example: with maxData 4 the ticks read 4, 3, 2 and 1 at 0, 50, 100 and 150 pixels
			// below the top of a 200-pixel plot.
			double u_midData = maxData/4d*3d;
			ms = u_midData+"";
			if (ms.indexOf(".") != -1)
				ms = ms.substring(0, ms.indexOf(".")+2);
			g.drawString(ms, g_Rect.x-10, g_Rect.y+g_Rect.height/4-2);
			g.drawLine(g_Rect.x-3, g_Rect.y+g_Rect.height/4, g_Rect.x+1, g_Rect.y+g_Rect.height/4);
			
			double l_midData = maxData/4d;
			ms = l_midData+"";
			if (ms.indexOf(".") != -1)
				ms = ms.substring(0, ms.indexOf(".")+2);
			g.drawString(ms, g_Rect.x-10, g_Rect.y+g_Rect.height/4*3-2);
			g.drawLine(g_Rect.x-3, g_Rect.y+g_Rect.height/4*3, g_Rect.x+1, g_Rect.y+g_Rect.height/4*3);
			
			g.setColor(Color.gray.brighter());
			g.drawLine(g_Rect.x+1, g_Rect.y, g_Rect.x+g_Rect.width, g_Rect.y);
			g.drawLine(g_Rect.x+1, g_Rect.y+g_Rect.height/2, g_Rect.x+g_Rect.width, g_Rect.y+g_Rect.height/2);
			g.drawLine(g_Rect.x+1, g_Rect.y+g_Rect.height/4, g_Rect.x+g_Rect.width, g_Rect.y+g_Rect.height/4);
			g.drawLine(g_Rect.x+1, g_Rect.y+g_Rect.height/4*3, g_Rect.x+g_Rect.width, g_Rect.y+g_Rect.height/4*3);
			
			g.setColor(Color.black);
			// Same mapping as the bars: pTH 0.01 gives p 2, and with maxData 4 and height 200 the
			// line sits 100 pixels below g_Rect.y. A p above maxData places it above the plot.
			double p = -Math.log10(pTH);
			pTH_y = (int)(g_Rect.height*(1-p/maxData))+g_Rect.y;
			g.setColor(Color.red);
			g.drawLine(g_Rect.x+1, pTH_y, g_Rect.x+g_Rect.width, pTH_y);
			g.setColor(Color.red);
			g.drawString("P=" + nFmt.format(pTH), mouseX > 0 ? mouseX: g_Rect.x + 10, pTH_y);
    	}
		
		if (mapKeys != null && sysToxMaps != null){
			for(Iterator it = mapKeys.iterator(); it.hasNext();){
				String key = it.next().toString();
				ArrayList<SysToxBarButton> al = (ArrayList<SysToxBarButton>)sysToxMaps.get(key);
				if (al == null)
					System.out.println(key + " button list is null ");
				for(SysToxBarButton bar: al){
					// The highlighted group's bars take the table selection colour in place of
					// their field colour on every paint.
					if (highlightKey != null && key.equals(highlightKey))
						bar.setBackground(highlightColor);
					else
						bar.setDefaultColor();
					
					// Bars with a value of 0 or less are not added and stay hidden.
					if (bar.getData() > 0){
						add(bar);
						
						int xx = bar.x;
						// Example: value 3 with maxData 4 and height 200 gives top g_Rect.y+50 and
						// height 150, so every bar's bottom rests on the baseline.
						int yy = (int)(g_Rect.height*(1-bar.getData()/maxData))+g_Rect.y;
						int ww = button_width;
						int hh = (int)(g_Rect.height*(bar.getData()/maxData));
						bar.setBounds(xx, yy, ww, hh);
					}
				}
			}
		}
		
		g.setColor(Color.black);
		
		// Rotating about the anchor point, drawing and rotating back leaves the Graphics unrotated
		// for later drawing.
		g.rotate(-Math.PI/2, marginX/2, g_Rect.y+g_Rect.height);
		g.drawString("-log(Significance)", marginX/2, g_Rect.y+g_Rect.height);
		g.rotate(Math.PI/2, marginX/2, g_Rect.y+g_Rect.height);
		
		g.setColor(Color.black);
		int font_size = m_Font.getSize();
		
		if (labels == null || labels.length <= 0) return;

		for (int i = 0; i < labels.length; i++){
				// Each label's lines step left from labels[i].x by one font size per line and are
				// rotated 90 degrees, so they read downward under the baseline.
				int x = font_size;
			for (int j = 0; j<labels[i].labels.length; j++){
				g.rotate(Math.PI/2, labels[i].x-x, g_Rect.y+g_Rect.height+10); 			//90 deg
				g.drawString(labels[i].labels[j], labels[i].x-x, g_Rect.y+g_Rect.height+10);
				g.rotate(-Math.PI/2, labels[i].x-x, g_Rect.y+g_Rect.height+10);
			x += font_size;	
			}
		}
	}
	/**
	 * Marks key k as highlighted and, if the x of that key's last bar is outside the visible area,
	 * scrolls so that x is centred. The parent must be a JViewport or the cast fails, and an
	 * unknown key leaves x at 0.
	 */
	public void highlightBars(String k){
		highlightKey = k;
		Rectangle rect = ((JViewport)getParent()).getViewRect();
		Point scroll_pos = ((JViewport)getParent()).getViewPosition();
		int x = 0;
		for(Iterator it = mapKeys.iterator(); it.hasNext();){
			String key = it.next().toString();
			if (key.equals(k)){
				ArrayList<SysToxBarButton> al = (ArrayList<SysToxBarButton>)sysToxMaps.get(key);
				for(SysToxBarButton bar: al){
					x = bar.x;
				}
				break;
			}
		}
		
		if (x < rect.x || x > rect.x + rect.width) {
			((JViewport)getParent()).setViewPosition(new Point(x - rect.width/2, scroll_pos.y));
		}
		
		repaint();
	}
	public void setPopupMenu(JPopupMenu popup_menu){
		popupMenu = popup_menu;
	}
	public JPopupMenu getPopupMenu(){
		return popupMenu;
	}
	public JPopupMenu createDefaultPopupMenu(){
		JPopupMenu popup_menu = new JPopupMenu();
		
		JMenuItem save_as_img_mi = new JMenuItem("Save As Image");
		save_as_img_mi.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				Utils.saveComponentAsImage(SysToxBarChartPanel.this);
			}
		});
		popup_menu.add(save_as_img_mi);
		
		JMenuItem save_as_img_high = new JMenuItem("Save As High Resolution Image (tiff)");
		save_as_img_high.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				  BufferedImage img = new BufferedImage(SysToxBarChartPanel.this.getSize().width,
						  SysToxBarChartPanel.this.getSize().height,
			              BufferedImage.TYPE_INT_RGB);
				  SysToxBarChartPanel.this.paint(img.getGraphics());

				  // save to Hi-Res image file
				  HighResImage.SaveHighResImage(SysToxBarChartPanel.this, img);
			}
		});
		// The high-resolution save is offered only when the shared ArrayTrackDesk's developer
		// check returns true.
		if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper())
			popup_menu.add(save_as_img_high);
		
		JMenuItem clear_color_mi = new JMenuItem("Clear Highlight Color");
		clear_color_mi.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				highlightKey = null;
				repaint();
				stv.clearTableSelection();
			}
		});
		popup_menu.add(clear_color_mi);
		
		JMenu display_opt_menu = new JMenu("Display..");
		JMenuItem display_a_mi = new JMenuItem(stvd.getATable().getName());
		JMenuItem display_b_mi = new JMenuItem(stvd.getBTable().getName());
		JMenuItem display_c_mi = new JMenuItem(stvd.getCTable().getName());
		JMenuItem display_all_mi = new JMenuItem("ALL");
		
		// Only fields present in stv.abc get a menu entry; ALL is always added.
		if (stv.abc.contains("A"))
			display_opt_menu.add(display_a_mi);
		if (stv.abc.contains("B"))
			display_opt_menu.add(display_b_mi);
		if (stv.abc.contains("C"))
			display_opt_menu.add(display_c_mi);
		
		display_opt_menu.add(display_all_mi);
		popup_menu.add(display_opt_menu);
		
		ActionListener display_action = new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				// ALL passes stv.abc itself, while a single field passes a new one-element list,
				// so setData rebuilds bars for that field only.
				ArrayList abc = new ArrayList();
				if (ae.getSource() == display_all_mi){
					abc = stv.abc;
					stv.setDisplayMode("ALL");
				}
				else{
					String field = null;
					if (ae.getSource() == display_a_mi)
						field = "A";
					else if (ae.getSource() == display_b_mi)
						field = "B";
					else if (ae.getSource() == display_c_mi)
						field = "C";
					if (field != null){
						abc.add(field);
						stv.setDisplayMode(field);
					}
				}
				displayBarChart(abc);
			}
		};
		display_a_mi.addActionListener(display_action);
		display_b_mi.addActionListener(display_action);
		display_c_mi.addActionListener(display_action);
		display_all_mi.addActionListener(display_action);
		
	return popup_menu;	
	}
	/**
	 * Keeps the current key list and takes the maps fresh from stv.
	 */
	protected void displayBarChart(ArrayList abc_list){
		setData(mapKeys, stv.getSysToxMap(), abc_list);
	}
	//Mouse Listeners
	public void mouseClicked(MouseEvent me){
		// A click on the panel area clears the highlight here and in the table view.
		if (!(me.getComponent() instanceof SysToxBarButton)){
			highlightKey = null;
			repaint();
			stv.clearTableSelection();
		}
	}
	public void mouseEntered(MouseEvent me){}
	public void mouseExited(MouseEvent me){}
	public void mousePressed(MouseEvent me){
		if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me)){
			if (popupMenu != null)
				popupMenu.show(this, me.getX(), me.getY());
		}
		else{
			// Entering drag mode and pinning the label x need an exact pixel match with the
			// threshold row; mouseDragged moves the line without this check.
			if (pTH_y == me.getY()){
				dragMode = true;
				mouseX = me.getX();
				System.out.println("mouse pressed on threshhold");
			}
		}
	}
	public void mouseReleased(MouseEvent me){
		dragMode = false;
	}
	
	//MouseMotionListener
	public void mouseDragged(MouseEvent me){
		if (SwingUtilities.isLeftMouseButton(me)){
			dragMode = true;
			// Inverse of the paint mapping: y at g_Rect.y gives maxData and the baseline gives 0.
			// Example: 100 pixels below the top with height 200 and maxData 4 gives p 2 and pTH
			// 0.01. Dragging below the baseline gives a negative p, so pTH goes above 1.
			double p = (1.0 - (me.getY()-g_Rect.y)*1.0/g_Rect.height)*maxData;
			pTH = Math.pow(10, -p);
			repaint();
		}
	}
	public void mouseMoved(MouseEvent me){}
}
