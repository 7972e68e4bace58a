/*
 * Draws a scrollable, printable Swing chart of activity values, where each assay maps compound
 * names to Vectors of Float values and each compound becomes a bar (value range) or a square
 * (single value), grouped by assay from left to right on a vertical scale from -6 to 4. initChart
 * stores the data and runs parseData, calculateMargin and setItems in that order to build the Item
 * list that paint and drawChart render. chartUpdate rebuilds that list for a chosen subset of
 * compounds. mouseDown finds the item under a point and draws value pop-ups for that compound in
 * every assay, tracked through flag, showItem, msgCount and dirtyRect so repaints keep or erase
 * them. print tiles the panel across as many pages as its size needs.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class VBChartPanel extends JPanel implements Scrollable, Printable {
    public Action printAction;

    public String chartTitle = "";
    public Font titleFont = new Font("Arial", Font.BOLD, 12);
    /**
     * Font metrics are taken once at construction, so every width and height computed later comes
     * from these fixed fonts.
     */
    public FontMetrics titleMetrics = getFontMetrics( titleFont );

    public Font xLabelFont = new Font("Arial", Font.BOLD, 12);
    public FontMetrics xLabelMetrics = getFontMetrics( xLabelFont );

    public Font yLabelFont = new Font("Arial", Font.BOLD, 10);
    public FontMetrics yLabelMetrics = getFontMetrics( yLabelFont );

    public Font dataFont = new Font("Arial", Font.BOLD, 10);
    public FontMetrics dataMetrics = getFontMetrics( dataFont );

    public int marginX = 10;
    /**
     * Depends on xLabelMetrics being initialised on an earlier line; the same margin is kept above
     * the top line and below the zero line for the title and the x labels.
     */
    public int marginY = xLabelMetrics.getHeight() + 10;

    public int widthBar = 8;
    /**
     * Holds the horizontal extent the bars need; together with heightPanel it feeds
     * getPreferredSize and so the scroll range.
     */
    public int widthPanel;
    public int heightPanel;

    public Hashtable assay_hash = new Hashtable();
    /**
     * One compound table per assay, indexed the same way as xLabels, xAssay and xScale.
     */
    public Hashtable[] cmp_hash = null;
    public Hashtable cmp_color_hash = new Hashtable();
    public Hashtable cmp_id_hash;
    public Vector itemsVec = null;

    public int numLabels = 0;
    public String[] xLabels = null;
    public int maxLabelWidth = 5;
    public int zeroLine;
    public float yScale;
    /**
     * xAssay[i] is the right edge of assay group i and xScale[i] is its width, so the group starts
     * at xAssay[i] - xScale[i].
     */
    public int[] xScale;
    public int[] xAssay;

    public int indiv_widthPanel;
    public int[] indiv_xScale;
    public int[] indiv_xAssay;
    
    public boolean replot = false;
    public String[] selected_comps = null;
    /**
     * 1 while value pop-ups are showing, so paint redraws them; 0 hides them on the next paint.
     */
    public int flag;
    
    public Item showItem;
    public Rectangle dirtyRect; // the rect must be redrawn

    public int msgCount = 0; //flag to see how many Items on the pop up
    public boolean InfoOnly = false;

    public VBChartPanel() {
	setSize(400, 250);

	printAction = new AbstractAction("Print") {
		public void actionPerformed(ActionEvent ae) {
		    PrinterJob pj = PrinterJob.getPrinterJob();
		    pj.setPrintable(VBChartPanel.this);
		    try { pj.print(); }
		    catch(Exception e) {
			JOptionPane.showMessageDialog(VBChartPanel.this, 
						      e.getMessage(), 
						      "Printing Error", 
						      JOptionPane.ERROR_MESSAGE);
		    }
		}
	    };
    }

   /**
    * Returns false only when parseData does; empty or null input is not an error and clears the
    * chart state, so paint then draws nothing.
    */
   public boolean initChart(Hashtable data, Hashtable id_hash) {
      setSize(400, 250);
      widthPanel = 400;
      heightPanel = 250;
      setToolTipText("Graphical representation of the experiment table records");
      flag = 0;
      assay_hash = data;
      cmp_id_hash = id_hash;
      setBackground(Color.white);
      if((assay_hash != null) && (assay_hash.size() != 0) &&
         (cmp_id_hash != null) && (cmp_id_hash.size() != 0)) {
         // calculateMargin must run before setItems, because setItems fills the xAssay and xScale
         // arrays it allocates and getItemSize uses its zeroLine and yScale.
         if(parseData()) {
            calculateMargin();
            setItems();
         }else {
            return false;
         }
      }else {
         cmp_hash = null;
         cmp_color_hash = new Hashtable();
         itemsVec = null;
      }

      return true;
   }

    public Dimension getDimension() {
	return new Dimension(widthPanel, this.getSize().height); 
    }

    /**
     * Builds the labels, the per-assay tables and a random colour per compound, then sizes the
     * panel width from the total bar count.
     */
    protected boolean parseData() {
	int i,j;
	Enumeration assay_enum = assay_hash.keys();
	Enumeration cmp_enum;
	numLabels = assay_hash.size();
	xLabels = new String[numLabels];
	int[] numCmpForLabel = new int[numLabels];
	int sumCmpForLabels = 0;
	i = 0;
	Random r = new Random();
	
	cmp_hash = new Hashtable[numLabels];

	while(assay_enum.hasMoreElements()) {
	    String assay_name = (String)assay_enum.nextElement();
	    xLabels[i] = assay_name;
	    // The suffix names the unit shown for the assay, chosen by a substring of its name; it
	    // also widens the label, which setItems uses to widen the group.
	    if(xLabels[i].indexOf("Binding") != -1)
		xLabels[i] += " (logRBA) ";
	    else if(xLabels[i].indexOf("Escreen") != -1)
		xLabels[i] += " (logRPP) ";
	    else
		xLabels[i] += " (logRP) ";
		
	    cmp_hash[i] = (Hashtable)assay_hash.get(assay_name);
	    numCmpForLabel[i] = cmp_hash[i].size();
	    sumCmpForLabels += numCmpForLabel[i];
	    cmp_enum = cmp_hash[i].keys();
	    j = 0;
	    while(cmp_enum.hasMoreElements()) {
		String cmp_name = (String)cmp_enum.nextElement();
		// Random is unseeded, so colours change on every parse; Color(int) keeps the low 24 bits
		// as RGB, and a compound found in several assays keeps the colour it was last given.
		int hc = r.nextInt();
		Color c = new Color(hc);
		cmp_color_hash.put(cmp_name, c);
	    }
	    i++;
	}
	// Each compound takes two bar widths plus a fixed allowance, e.g. 10 compounds give
	// 8*(2*10+1)+350 = 518 pixels.
	widthPanel = widthBar*(2*sumCmpForLabels+1)+350;  
	return true;
    }
    

//#############################
//IN:  Hashtable[] cmp_hash
//OUT: Vector itemsVec
//#############################
    public void chartUpdate(String[] comps) {
	// Setting replot makes setItems show only these compounds once; the flag is cleared after the
	// last assay, so the next plain setItems call shows all compounds again.
	selected_comps = comps;
	replot = true;
	setItems();
	// Resetting flag drops any open pop-ups, since their items no longer exist in the rebuilt
	// list; repaint(10) asks for a repaint within 10 ms.
	flag = 0;
	repaint(10);
    }

    void calculateMargin() {
	// Values from -6 to 4 span the ten units between zeroLine and marginY; with height 250 and
	// marginY 25, zeroLine is 225 and yScale is 20 pixels per unit.
	zeroLine = getSize().height - marginY;
	yScale = (float) (zeroLine - marginY)/10;
	xAssay = new int[numLabels];
        xScale = new int[numLabels];
    }

    public void setItems() {
	itemsVec = new Vector();
	Vector dataVec = new Vector();
	int[] yh;
	// The first bar starts four bar widths to the right of the axis, e.g. 10 + 32 = 42.
	int x = marginX + 4 * widthBar;
	int i,k;
        int id = -10;

	// This sentinel first entry means the selection covers all compounds, so every compound is
	// plotted instead of a subset.
	if(selected_comps != null && selected_comps[0].equals("Show chart for all selected compounds"))
	    replot = false;
	for(i=0; i<numLabels; i++) {
	    if(!replot) {
		Enumeration cmp_enum = cmp_hash[i].keys();
		while(cmp_enum.hasMoreElements()) {
		    String cmp_name = (String)cmp_enum.nextElement();
		    dataVec = (Vector)cmp_hash[i].get(cmp_name);
		    yh = getItemSize(dataVec);
		    itemsVec.addElement(new Item(cmp_name, dataVec, x, yh[0], yh[1]));
		    x += 2 * widthBar;
		    dataVec = new Vector();
		}
	    }
	    else {
		// In selection mode, compounds keep the order of selected_comps, and a compound missing
		// from this assay takes no slot.
		for(k=0; k<selected_comps.length; k++) {
		    dataVec = (Vector)cmp_hash[i].get(selected_comps[k]);
		    if(dataVec != null) {
			yh = getItemSize(dataVec);
			itemsVec.addElement(new Item(selected_comps[k], dataVec, x, yh[0], yh[1]));
			x += 2 * widthBar;
		    }
		    dataVec = new Vector();
		}
		if(i == (numLabels - 1))
		    replot = false;
	    }
	    // After the group, x sits at its right edge, so xScale is the group width; for the first
	    // group this includes the four-bar lead from marginX.
	    xAssay[i] = x;
	    int length = xLabelMetrics.stringWidth(xLabels[i]);// width of the label
	    if(i >= 1) 
		xScale[i] = x - xAssay[i-1];
	    else
		xScale[i] = x - marginX;
	    
	    // Widens a group whose label is wider than its bars: e.g. three bars end at 90 with width
	    // 80, and a 120-pixel label makes the width 130, the edge 140, and the next start 148.
	    if(length > xScale[i]){// string bigger than CmpDist
		length += 10;
		xScale[i] = length;
		if(i >= 1) 
		    xAssay[i] = xAssay[i-1] + length;
		else
		    xAssay[i] = marginX + length;
		x = xAssay[i] + widthBar;
	    } 
	}
    }	


    /**
     * Returns {top pixel, height}: for several values the top is at the maximum and the height
     * spans to the minimum, e.g. values -3 and -1 with yScale 20 and zeroLine 225 give {125, 40};
     * a single value gives its own pixel and a height of one bar width. Expects at least one
     * value, since element 0 is read in both branches.
     */
    public int[] getItemSize(Vector dataVec) {
	int numPts = dataVec.size();
	int yMax;
	int barHeight;
	float minValue;
        float maxValue;
	float yValue;
        int yh[] = new int[2];
	
	if (numPts != 1){
	    minValue = ((Float)dataVec.elementAt(0)).floatValue();
	    maxValue = ((Float)dataVec.elementAt(0)).floatValue();
	    for(int i=0; i<numPts; i++) {
		yValue =((Float)dataVec.elementAt(i)).floatValue();
                minValue= Math.min(minValue, yValue);
                maxValue = Math.max(maxValue, yValue);  
	    }
	    // Only the minimum is clamped, to -5.8, so a bar never reaches below the -6 baseline; the
	    // maximum is used as is.
	    if(minValue < -6)
		minValue =  new Float(-5.8);
            yMax = (int) (zeroLine - yScale * (maxValue + 6));
	    barHeight = (int) (0 + yScale*(maxValue - minValue));
	    yh[0] = yMax;
	    yh[1] = barHeight;
	    return yh;
	}
	else {
	    yValue =((Float)dataVec.elementAt(0)).floatValue();
	    if(yValue < -6) 
		yValue = new Float(-5.8);
	    yh[0] = (int) (zeroLine - yScale * (yValue + 6));
	    yh[1] = widthBar;
	    return yh;
	}
    } 
	
    /**
     * Same computation as getItemSize, but uses the caller's baseline and scale instead of this
     * panel's, for layouts drawn elsewhere.
     */
    public int[] getItemSizeIndiv(Vector dataVec, int xline, float yscale) {
	int numPts = dataVec.size();
	int yMax;
	int barHeight;
	float minValue;
        float maxValue;
	float yValue;
        int yh[] = new int[2];
	
	
	if (numPts != 1){
	    minValue = ((Float)dataVec.elementAt(0)).floatValue();
	    maxValue = ((Float)dataVec.elementAt(0)).floatValue();
	    for(int i=0; i<numPts; i++) {
		yValue =((Float)dataVec.elementAt(i)).floatValue();
                minValue= Math.min(minValue, yValue);
                maxValue = Math.max(maxValue, yValue);  
	    }
	    if(minValue < -6)
		minValue =  new Float(-5.8);
            yMax = (int) (xline - yscale * (maxValue + 6));
	    barHeight = (int) (0 + yscale*(maxValue - minValue));
	    yh[0] = yMax;
	    yh[1] = barHeight;
	    return yh;
	}
	else {
	    yValue =((Float)dataVec.elementAt(0)).floatValue();
	    if(yValue < -6) 
		yValue = new Float(-5.8);
	    yh[0] = (int) (xline - yscale * (yValue + 6));
	    yh[1] = widthBar;
	    return yh;
	}
    } 
	
    
    public void drawChart(Graphics g) {
	g.setColor(Color.red);
	g.drawRect(0, 0, getSize().width-1, getSize().height-1);
	g.setColor(Color.black);
	// draw title
	g.setFont(xLabelFont);
	g.drawString("GRAPHIC ACTIVITY PROFILE", 
		     marginX, xLabelMetrics.getHeight());
	// draw Y-Axis
	// -6 to -2
	g.setColor(Color.gray);
	// The three bands are painted in order so the dark -6 to -5 band lands on top of the gray -6
	// to -2 band; the light band covers -2 to 0.
	g.fillRect(marginX+1, (int) (zeroLine - 4*yScale), getSize().width - marginX - 3, (int) (4*yScale) + 1);
    
	// -2 to 0
	g.setColor(Color.lightGray);
	g.fillRect(marginX+1, (int) (zeroLine - 6*yScale), getSize().width - marginX - 3, (int) (2*yScale));
	
	// -6 to -5
	g.setColor(Color.darkGray);
	g.fillRect(marginX+1, (int) (zeroLine - 1*yScale), getSize().width - marginX - 3, (int) (1*yScale) + 1);

	g.setColor(Color.black);
	g.drawLine(marginX, zeroLine, getSize().width - 5, zeroLine);
	g.drawLine(marginX, marginY, getSize().width - 5, marginY);  
	//add yLabels
	g.setColor(Color.blue);
	g.setFont(yLabelFont);
	g.drawString("  relative potency", marginX, marginY + yLabelMetrics.getHeight() );
	// draw X-Axis
	int i;
	int startX;
	g.setFont(xLabelFont);
	for(i=0; i<numLabels; i++) {
	    startX = xAssay[i] - xScale[i];
	    // A separator is drawn half a bar width left of each group's right edge; the last group
	    // gets none.
	    if(i < numLabels - 1) {
		g.setColor(Color.darkGray);
		g.drawLine(xAssay[i] - widthBar/2, marginY, xAssay[i] - widthBar/2, zeroLine + 1);
	    }
	    drawXLabel(g, startX, i);
	}
	g.setColor(Color.blue);
	g.setFont(yLabelFont);
	g.drawString("  assay (endpoint) ", marginX, zeroLine + xLabelMetrics.getHeight() + yLabelMetrics.getHeight());
	g.setColor(Color.black);
	// draw Y Label
	g.setColor(Color.black);
	g.drawLine(marginX, marginY, marginX, zeroLine);
	g.setColor(Color.blue.darker().darker());
	// Nine ticks, one unit apart: tick i sits i+1 units above the zero line, which is the value
	// i-5, so labels run from -5 to 3.
	for(i=0; i<9; i++) {
	    int yS=(int)(zeroLine-( i+1)*yScale);
	    g.drawLine(marginX-1, yS, marginX+1, yS);
	    g.setFont(yLabelFont);
	    g.drawString(String.valueOf(i-5), marginX + 2, yS);
	}
	// draw Data
	Item item;
	g.setColor(Color.black);
	int x, y, h;
	int id;
	String cmp_name;
	Vector dataVec = new Vector();
	// Only items whose x lies within the clip range plus a 20-pixel slack are drawn, which limits
	// work during scrolling and tiled printing.
	Rectangle r = g.getClipBounds();
	int rx = r.x;
	int rw = r.width;
    
	Enumeration item_enum;
	item_enum = itemsVec.elements();
	while(item_enum.hasMoreElements()) {
	    item = (Item)item_enum.nextElement();
	    cmp_name = item.getCmpName();
	    dataVec = item.getVec();
	    x = item.getX();
	    if(x >= rx-20 && x <= rx + rw+20) {
		y = item.getY();
		h = item.getH();
		Object o = cmp_id_hash.get(cmp_name);
		// Every plotted compound must have an Integer id in cmp_id_hash; a missing one fails here.
		id = ((Integer)o).intValue();
		Color c = (Color)cmp_color_hash.get(cmp_name);
		drawBar(g, c, dataVec, x, y, h, id);
	    }
	}
    }
    

    void drawXLabel(Graphics g, int x, int i) {
	g.setColor(Color.blue.darker());
	g.drawString(xLabels[i], x, zeroLine + xLabelMetrics.getHeight());
    }

    void drawBar(Graphics g, Color c, Vector dataVec, 
		 int x, int y, int h, int id) {
	int numPts = dataVec.size();
	int[] yPts = new int[numPts];
	float yValue;
	g.setFont(dataFont);
	if (numPts != 1){
	    g.setColor(c);
	    // The bar reaches half a bar width past both extremes, so its height is h + widthBar, and
	    // a 3x3 marker is drawn at each individual value.
	    g.fillRect(x, y - widthBar/2, widthBar, h + widthBar);
	    g.setColor(Color.black);
	    g.drawString("#" + id, x, y - widthBar/2 - 5);
	    for(int i=0; i<numPts; i++){
		yValue =((Float)dataVec.elementAt(i)).floatValue();  
		yPts[i] = (int) (zeroLine - yScale * (yValue + 6));
		g.fillRect(x + widthBar/2, yPts[i] - 2, 3, 3);
	    }
	}
	else {
	    g.setColor(Color.black);
	    // A single value is a coloured square with a black outline and one centre marker.
	    g.drawRect(x, y - widthBar/2, widthBar, widthBar);
	    g.drawString("#" + id, x, y - widthBar/2 - 5);
	    g.setColor(c);
	    g.fillRect(x, y - widthBar/2, widthBar, widthBar);
	    g.setColor(Color.black);
	    g.fillRect(x + widthBar/2, y - 2, 3, 3);
	}
    }

    /**
     * Draws a black box to the right of showItem, with the compound name and all its values, sized
     * to the wider of the two lines; showItem must be set.
     */
    public void drawInfo(Graphics g) {
	g.setFont(dataFont);
	String data = "value: ";
	String cmp_name = showItem.getCmpName();
	Vector data_vec = showItem.getVec();
	int numPts = data_vec.size();
	int x = showItem.getX();
	int y = showItem.getY();
	int wn = dataMetrics.stringWidth(cmp_name);
	int mh = dataMetrics.getHeight();
	for(int i=0; i<numPts; i++) 
	    data += ((Float)data_vec.elementAt(i)).floatValue() + "; ";

	int w = wn;
	int wd = dataMetrics.stringWidth(data);
	if(wd > wn)
	    w = wd;
	g.setColor(Color.black);
	g.fillRect(x + widthBar + 1, y, w + 4, mh * 2);
	g.setColor(new Color(214, 240, 254));
	g.drawString(cmp_name, x + widthBar + 2, y + mh - 3);
	g.drawString(data, x + widthBar + 2, y + 2 * mh - 3);
	// The first pop-up of a round starts a new dirtyRect, and later ones are added into it, so one
	// repaint of that union erases them all.
	if(msgCount != 0) {
	    dirtyRect.add(new Rectangle(x + widthBar + 1, y, w + 4, mh * 2));
	}else
	    dirtyRect = new Rectangle(x + widthBar + 1, y, w + 4, mh * 2);
    }

    /**
     * Draws a pop-up for every item with this compound name, one per assay it appears in, and sets
     * flag so paint redraws them.
     */
    public void drawAllInfo(Graphics g, String name) {
	if(itemsVec != null) {
	    msgCount = 0;
	    flag = 1;
	    Enumeration item_enum = itemsVec.elements();
	    while(item_enum.hasMoreElements()) {
		Item item = (Item) item_enum.nextElement();
		if(name.equals(item.getCmpName())) {
		    showItem = item;
		    drawInfo(g);
		    ++msgCount;
		}
	    }
	}
    }

    public void paint(Graphics g) {
	super.paint(g);
	if(itemsVec != null)
	    drawChart(g);
	// Pop-ups are redrawn after the chart, so a repaint of the whole panel keeps them on top.
	if((flag == 1) && (showItem != null)) 
	    drawAllInfo(g, showItem.getCmpName());
    }

    /**
     * Calls paint directly, with no background clear of its own first.
     */
    public void update(Graphics g) {
	paint(g);
    }
    
    public void repaintDirtyRegion() { //repaint the picture under the
                                       //information area and make the dialog
                                       //disappear
	msgCount = 0;
	repaint(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
    }

    public boolean mouseDown(MouseEvent evt, int xm, int ym) {
	// Erases any old pop-ups first; the repaint is queued, and because flag stays 1 the queued
	// paint redraws the new pop-ups drawn below.
	if(showItem != null && dirtyRect != null)
            repaintDirtyRegion();
	if(itemsVec != null) {
	    if(find(xm, ym)) {
		String name = showItem.getCmpName();
		// Draws on the live component graphics at once rather than waiting for paint.
		drawAllInfo(getGraphics(), name);
	    }
	    else {
		flag = 0;
		showItem = null;
		System.err.println("click no where");
		return true;
	    }
	}
	return true;
    }
	
    /**
     * Stops at the first item whose itemFind accepts the point, and stores it in showItem as a
     * side effect.
     */
    public boolean find(int x, int y) {
	Item item;
	Enumeration item_enum = itemsVec.elements();
	while(item_enum.hasMoreElements()) {
	    item = (Item) item_enum.nextElement();
	    if(item.itemFind(x, y)) {
		showItem = item;
		return true;
	    }
	}
	return false;
    }

    /**
     * Lays out one compound across all assays with the caller's baseline, scale, font metrics,
     * margin and bar width, filling indiv_xAssay, indiv_xScale and indiv_widthPanel.
     */
    public Vector getIndivCmpItemsVec(String cmpname, int xline, float yscale, 
    FontMetrics xtrixs, int mx, int wbar) {
    	int x = mx + 4*wbar;
    	Vector v = new Vector(), iv = new Vector();
    	int[] yh;
    	int length;
	
    	indiv_xAssay = new int[numLabels];
    	indiv_xScale = new int[numLabels];
	
    	for(int i=0; i<numLabels; i++) {
            if(cmpname != null)
		v = (Vector)cmp_hash[i].get(cmpname);
            else
		v = null;
            if(v != null) {
		yh = getItemSizeIndiv(v, xline, yscale);
		iv.addElement(new Item(cmpname, v, x, yh[0], yh[1]));
            }
            // Unlike setItems, every assay advances x by one slot even when the compound is
            // absent, so each group keeps the same minimum width.
            x += 2 * wbar;
            v = new Vector();
	    
	    
            indiv_xAssay[i] = x;
            length = xtrixs.stringWidth(xLabels[i]);// width of the label
            if(i >= 1) 
            	indiv_xScale[i] = x - indiv_xAssay[i-1];
            else
            	indiv_xScale[i] = x - mx;
	    
            if(length > indiv_xScale[i]){// string bigger than CmpDist
            	length += 10;
            	indiv_xScale[i] = length;
            	if(i >= 1) 
                    indiv_xAssay[i] = indiv_xAssay[i-1] + length;
            	else
                    indiv_xAssay[i] = mx + length;
            	x = indiv_xAssay[i] + wbar;
            }
    	} 
    	// The returned layout is never narrower than 300 pixels.
    	if(x < 300)
            indiv_widthPanel = 300;
    	else
            indiv_widthPanel = x;
	
    	return iv;
    }

    public Graphics getVBCGraphics() {
      return getGraphics();
    }

    public Dimension getPreferredSize() {
	return new Dimension(widthPanel + 10, heightPanel + 20); 
    }

    public int print(Graphics g, PageFormat pageFormat, int pageIndex) 
	throws PrinterException {
	Graphics2D g2 = (Graphics2D)g;
	g2.setColor(Color.black);
	
	int fontHeight = g2.getFontMetrics().getHeight();
	int fontDescent = g2.getFontMetrics().getDescent();

	int pageHeight = (int) pageFormat.getImageableHeight();
	int pageWidth = (int) pageFormat.getImageableWidth();

	// Pages are counted by ceiling division: a 518-pixel width on 468-pixel pages needs 2 across.
	int hPages = getSize().width / pageWidth;
	if((getSize().width % pageWidth) != 0)
	    hPages += 1;
	int vPages = getSize().height / pageHeight;
	if((getSize().height % pageHeight) != 0)
	    vPages += 1;

	// Pages are numbered row by row: with 2 pages across, index 3 is column 1 of row 1, and any
	// index in a row past the last is rejected.
	int hPageOffset = pageIndex % hPages;
	int vPageOffset = pageIndex / hPages;

	if(vPageOffset >= vPages) 
	    return NO_SUCH_PAGE;
	
	g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

	// draw page number
	g2.drawString("Page: " + hPageOffset + "R, " + vPageOffset  + "D", 
		      pageWidth/2-55,
		      pageHeight + fontHeight - fontDescent);  
	// Shifts the tile's part of the panel to the page origin and clips to it, so paint draws only
	// that tile.
	g2.translate(-hPageOffset * pageWidth, -vPageOffset * pageHeight);
	g2.setClip(hPageOffset * pageWidth, vPageOffset * pageHeight, 
		   pageWidth, pageHeight);
	paint(g2);
	g2.translate(hPageOffset * pageWidth, vPageOffset * pageHeight);
	g2.translate(-hPageOffset * pageWidth, 0);
	g2.setClip(hPageOffset * pageWidth, 0, 
		   pageWidth, 0);
	paint(g2);	
	return PAGE_EXISTS;
    }

    public Dimension getPreferredScrollableViewportSize() {
	return getPreferredSize();
    }
    /**
     * Both orientations scroll 50 pixels per unit.
     */
    public int getScrollableUnitIncrement(Rectangle vis_rect,
					  int orient, int dir) {
	if(orient == SwingConstants.VERTICAL) 
	    return 50;
	return 50;
    }
    /**
     * A block scroll moves by one full visible width or height.
     */
    public int getScrollableBlockIncrement(Rectangle vis_rect,
					   int orient, int dir) {
	if(orient == SwingConstants.VERTICAL) 
	    return vis_rect.height;
	return vis_rect.width;
    }
    /**
     * Returning false keeps the panel at its preferred size, so a smaller viewport shows
     * scrollbars instead of squeezing the chart.
     */
    public boolean getScrollableTracksViewportWidth() {
	return false;
    }
    public boolean getScrollableTracksViewportHeight() {
	return false;
    }

}
