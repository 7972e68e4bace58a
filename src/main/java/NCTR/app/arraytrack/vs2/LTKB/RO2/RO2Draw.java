/*
 * Draws a scatter plot of the loaded points, with daily dose on a log10 x axis (0.001 to 45000)
 * and AlogP on a linear y axis (-10 to 10), and colours each point by its type. Two dashed
 * threshold lines start at dose 100 and AlogP 3 and bound a grey region to their upper right. The
 * user moves either line by pressing within 4 pixels of it and releasing inside the plot. Hovering
 * near a point shows its name and values. The mouse handlers only set the int state fields and
 * deltas and call repaint; paintComponent reads that state, draws, and then advances it.
 */
package NCTR.app.arraytrack.vs2.LTKB.RO2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RO2Draw extends JPanel{
	/**
	 * Points to plot; the frame appends user-entered points here before repainting.
	 */
	public ArrayList<RO2ReadPoint.Point> data;
	/**
	 * Maps "x_y" pixel keys built in paintComponent to the point drawn there, so mouseMoved can
	 * find a point by lookup; keys are only ever added.
	 */
	Map <String, RO2ReadPoint.Point> coorName = new HashMap<String, RO2ReadPoint.Point>();
	/**
	 * 1 means the next paint draws the hover label, after which paint resets it to 0; point keys
	 * are registered only while it is 0.
	 */
	int showinfo=0;
	/**
	 * Vertical line state: 0 follows the dose-100 position, -1 means the next paint applies
	 * xdelta, and 100 means the line stays at xcurrent.
	 */
	int lineinfo=0;
	/**
	 * The same three states for the horizontal line, using ycurrent and ydelta.
	 */
	int lineinfoy=0;
	/**
	 * 0 shades from the default lines, 1 shades from the lines plus the pending deltas for one
	 * paint, and any other value shades from xcurrent and ycurrent.
	 */
	int showgrey=0;
	/**
	 * Screen x of the vertical line here and screen y of the horizontal line below, as of the last
	 * paint; mousePressed measures distances to these.
	 */
	int xcurrent;
	int ycurrent;
	int xold;
	int yold;
	/**
	 * Pixel offsets from a drag release, added to the line positions on the next paint.
	 */
	int xdelta=0;
	int ydelta=0;
	/**
	 * Set to 1 by mousePressed when the press grabbed the vertical (xhit) or horizontal (yhit)
	 * line; cleared by a release inside the plot or by a hover hit.
	 */
	int xhit=0;
	int yhit=0;
	/**
	 * Plot bounds in screen pixels, refreshed on every paint; yminpoint is the bottom edge and so
	 * the larger value.
	 */
	int xminpoint;
	int xmaxpoint;
	int yminpoint;
	int ymaxpoint;
	/**
	 * Position and text of the hover label.
	 */
	int infoX;
	int infoY;
	JLabel infoLabel=new JLabel();
	String infoDrug;
	
	public RO2Draw(){
		
		RO2ReadPoint read=new RO2ReadPoint();   
		data=read.getdata();
		
		setSize(550,550);		
	}


	public void paintComponent(Graphics g){
		super.paintComponent(g);
		addMouseMotionListener(new MouseHandler());
		addMouseListener(new DeltaMouseAdapter());
		int width, height;
		int indent;
		int i;
		double xlabel[]=new double[9];
		int ylabel[]=new int[11];
		int xlabels[]=new int[9];
		int ylabels[]=new int[11];


		// The margin is one fifteenth of the width; for a 550 by 550 panel indent is 36, and width
		// and height below both become 514.
		indent=getWidth()/15;
		// Y ticks run from -10 to 10 in steps of 2; x ticks are powers of ten from 0.001 to 10000,
		// and only the first eight entries are used.
		ylabel[0]=-10;
		xlabel[0]=0.001;

		for(i=1; i<11; i++)
			ylabel[i]=ylabel[i-1]+2;
		for(i=1; i<8; i++)
			xlabel[i]=xlabel[i-1]*10;

		width=getWidth()-indent;
		height=getHeight()-indent;

		int rectwidth=7;
		int newrectwidth=10;
		int xcord = 0; //place of vertical line
		int ycord = 0; //value on y axis where horizontal line will intersect (for AlogP often its 0)
		int ymark = 3; //the above isn't always true, so manually input the y you want horizontal line to intersect on y axis
		super.paintComponent(g);
		double tut=0;

		setBackground(Color.WHITE);
		double logmin=-10;
		double logmax=10;
		// Dose range of the log axis: log10 runs from -3 up to about 4.65.
		double ddmin=Math.log10(0.001);
		double ddmax=Math.log10(45000);
		for(i=0;i<8; i++){
	
			// Maps log10(dose) linearly onto indent..width; for dose 100 at width 514,
			// (2+3)/7.65*478+36 gives 348, which becomes xcord, the default vertical line.
			xlabels[i]=(int) (((Math.log10(xlabel[i])-ddmin)/(ddmax-ddmin))*(width-indent)+indent);
			if(xlabel[i]==100)
				xcord=xlabels[i];
		}
		xminpoint=xlabels[0];
		// The right edge of the plot is width+20, and the border, axes and grey fill all use it.
		xmaxpoint=width+20;
	
		for(i=0;i<11; i++){
			// ylabels are heights above the bottom; drawing flips them with height-ylabels+indent,
			// so value -10 (36) lands on row 514 and value 10 (514) on row 36.
			ylabels[i]=(int) (((ylabel[i]-logmin)/(logmax-logmin))*(height-indent)+indent);
			if(ylabel[i]==0)
				ycord=ylabels[i];
		
			
		}
		// For AlogP 3: 13/20*478+36 = 346, which is screen row 204 in the 514 example.
		int ymarks=(int) (((ymark-logmin)/(logmax-logmin))*(height-indent)+indent);// where we want horizontal line to intersect on y axis
		yminpoint=height-ylabels[0]+indent;
		ymaxpoint=height-ylabels[ylabels.length-1]+indent;
		// The grey region spans from the vertical line to the right border and from the top border
		// down to the horizontal line. It is painted before the line blocks below fold the deltas
		// into xcurrent and ycurrent, so on the first paint after a drag it adds the deltas
		// itself.
		if(showgrey==0){
			g.setColor(new Color(211,211,211));
			g.fillRect(xcord, height-ylabels[ylabels.length-1]+indent, width+20-xcord-1, Math.abs(ylabels[ylabels.length-1]-ymarks));
		}
		else if(showgrey==1){
			g.setColor(new Color(211,211,211));
			g.fillRect(xcurrent+xdelta, height-ylabels[ylabels.length-1]+indent, width+20-xcurrent-xdelta, Math.abs(indent-ycurrent-ydelta));
			showgrey=100;
		}
		else {
			g.setColor(new Color(211,211,211));
			g.fillRect(xcurrent, height-ylabels[ylabels.length-1]+indent, width+20-xcurrent, Math.abs(indent-ycurrent));
		}		

		// Each point is placed with the same axis formulas used for the ticks.
		for(i=0; i<data.size();i++){

			double temp=Math.log10(data.get(i).dd);
			int ddv=(int) (((temp-ddmin)/(ddmax-ddmin))*(width-indent)+indent);
			int logv=(int) (((data.get(i).logp-logmin)/(logmax-logmin))*(height-indent)+indent);
			// Types other than these three are not drawn, but they are still registered for hover.
			if(data.get(i).type.equals("No-DILI-Concern")==true){
				g.setColor(new Color(88,123,60));
				g.fillOval(ddv-rectwidth/2, height-logv+indent-rectwidth/2, rectwidth, rectwidth);
			}
			else if(data.get(i).type.equals("Most-DILI-Concern")==true){
				g.setColor(new Color(193,59,43));
				g.fillOval(ddv-rectwidth/2, height-logv+indent-rectwidth/2, rectwidth, rectwidth);
			}
			else if(data.get(i).type.equals("unknown")==true){
				g.setColor(new Color(0,0,128));
				// An upward triangle, 20 pixels wide and 20 pixels tall, centred on the point.
				int xPoints[] = { ddv, ddv + newrectwidth, ddv - newrectwidth };
				int yPoints[] = { height-logv+indent-newrectwidth, height-logv+indent+newrectwidth, height-logv+indent+newrectwidth };
				int nPoints = 3;
				g.fillPolygon(xPoints, yPoints, nPoints);

				g.drawPolygon(xPoints, yPoints, nPoints);


			}
			// The key is the circle's left x (centre minus 3) and, because rectwidth/20 is 0 in
			// integer division, its centre y; keys are not added on the pass that shows the label.
			if (showinfo == 0){

				String X_string = Integer.toString(ddv-rectwidth/2);
				String Y_string =  Integer.toString(height-logv+indent-rectwidth/20);
				coorName.put(X_string + "_" + Y_string, data.get(i));
			}			
		}	

		// The label is drawn once; resetting showinfo means the next repaint clears it.
		if (showinfo == 1){
			g.setColor(new Color(0, 0, 0)); 
			g.setFont(new Font("TimesRoman", Font.BOLD, 14)); 
			g.drawString(infoDrug, infoX, infoY);
			g.setFont(new Font("TimesRoman", Font.PLAIN, 12));

			showinfo=0;

		}
		/////axis

		g.setColor(Color.BLACK);
        //x
		g.drawLine(xlabels[0], height-ylabels[0]+indent, width+20, height-ylabels[0]+indent);
		// Tick marks are 6 pixels long, and their labels sit 20 pixels below the axis.
		for(i=0;i<8; i++){
			g.drawLine(xlabels[i], height-ylabels[0]+indent+3, xlabels[i], height-ylabels[0]+indent-3);
			g.drawString(Double.toString(xlabel[i]), xlabels[i], height-ylabels[0]+indent+20);
		}

                //Y axis
		g.drawLine(xlabels[0], height-ylabels[ylabels.length-1]+indent, xlabels[0], height-ylabels[0]+indent);
		for(i=0;i<11; i++){
			g.drawLine(xlabels[0]-3, height-ylabels[i]+indent, xlabels[0]+3, height-ylabels[i]+indent);
			g.drawString(Integer.toString(ylabel[i]), xlabels[0]-25, height-ylabels[i]+indent);
		}
		//top borderline
		g.drawLine(xlabels[0], height-ylabels[ylabels.length-1]+indent, width+20, height-ylabels[ylabels.length-1]+indent);
		//right borderline
		g.drawLine(width+20, height-ylabels[0]+indent, width+20, height-ylabels[ylabels.length-1]+indent);
		//xname
		g.setFont(new Font("TimesRoman", Font.BOLD, 14));
		g.drawString("Daily Dose (mg)", width/2, height-ylabels[0]+indent+50);	

		g.setColor(Color.BLACK);

		// While lineinfo is 0, the line is recomputed from xcord on every paint, so it follows
		// resizes; after a hover or a drag it stays at xcurrent.
		if(lineinfo==0){
			DrawDashV(g, xcord+xdelta, height-ylabels[ylabels.length-1]+indent, xcord+xdelta, height-ylabels[0]+indent);
			xcurrent=xcord;	
		}
		// Applies a pending drag once and commits it into xcurrent; setting 100 lets the next
		// block redraw the line in this pass and keeps it there afterwards.
		if(lineinfo==-1){
			DrawDashV(g, xcurrent+xdelta, height-ylabels[ylabels.length-1]+indent, xcurrent+xdelta, height-ylabels[0]+indent);
			xcurrent=xcurrent+xdelta;
			lineinfo=100;
		}

		if(lineinfo==100){
			DrawDashV(g, xcurrent, height-ylabels[ylabels.length-1]+indent, xcurrent, height-ylabels[0]+indent);
		}

		///hor line
		if(lineinfoy==0){
			// The default horizontal line at AlogP 3, recomputed on every paint while lineinfoy is
			// 0.
			DrawDashH(g, xlabels[0], height-ymarks+indent, width+20, height-ymarks+indent);// 3 is the logp that we want it to start at

			ycurrent=height-ymarks+indent;
		}
		// The same commit step as for the vertical line, applied to ycurrent.
		if(lineinfoy==-1){
			DrawDashH(g, xlabels[0], ycurrent+ydelta, width+20, ycurrent+ydelta);
			ycurrent=ycurrent+ydelta;
			lineinfoy=100;
		}

		if(lineinfoy==100){
			DrawDashH(g, xlabels[0], ycurrent, width+20, ycurrent);
		}

		// rotate to draw the y axis title vertically
		Graphics2D g2 = (Graphics2D)g;
		AffineTransform at = new AffineTransform(); 

		// Rotates -90 degrees about (indent/2, height/2) so the title reads bottom to top in the
		// left margin; restoring prev keeps later drawing unrotated.
		at.setToRotation(Math.toRadians(-90), indent/2, height/2);  
		AffineTransform prev= g2.getTransform();
		g2.setTransform(at);
		g2.setFont(new Font("TimesRoman", Font.BOLD, 14));
		g2.drawString("Lipophilicity (AlogP)", indent/2, height/2);
		g2.setTransform(prev); 
	}

	/**
	 * ddx is the span divided by 100, and at least 1; a 498-pixel span gives 4-pixel dashes every
	 * 8 pixels. Nothing is drawn unless x1 < x2.
	 */
	public void DrawDashH(Graphics g, int x1, int y1, int x2, int y2){
		int dotSize = 100;
		int difx=Math.abs(x1-x2);
		int ddx=Math.max(1, difx/dotSize);

		for (int total = x1; total < x2; total+=2*ddx){
			g.drawLine(total, y1, total+ddx, y2);
		}
	}

	/**
	 * The vertical counterpart of DrawDashH; it needs y1 < y2, so callers pass the top row first.
	 */
	public void DrawDashV(Graphics g, int x1, int y1, int x2, int y2) {
		//draw dash-line
		int dotSize = 100;
		int dify=Math.abs(y1-y2);
		int ddy=Math.max(1, dify/dotSize);

		for (int total = y1; total < y2; total+=2*ddy){
			g.drawLine(x1, total, x2, total+ddy);
		}

	} 
	/**
	 * On each move, checks coorName for keys in the pixel box from (x-3, y-3) to (x+2, y+2),
	 * because the upper bounds are exclusive.
	 */
	private class MouseHandler extends MouseAdapter implements MouseMotionListener  {
		public void mouseMoved(MouseEvent e){
			int xcoord = e.getX();
			int ycoord = e.getY();
			
			//only search a small box around the cursor to keep the loop fast
			int i, deltaxy = 3;
			for (i=xcoord-deltaxy;i<xcoord+deltaxy; i++){ 
				for (int j=ycoord-deltaxy; j<ycoord+deltaxy; j++){ 
					
					// On a hit, stores the label and its position, freezes both lines and the grey
					// region at state 100, and clears any grabbed line; later hits in the same box
					// overwrite the label.
					if (coorName.containsKey(i + "_" + j)){ 
						infoX = i;
						infoY = j;
						infoDrug = coorName.get(i+"_"+j).name + " (DD="+coorName.get(i+"_"+j).dd+", logP="+coorName.get(i+"_"+j).logp+")";
						showinfo=1;
						lineinfoy=100;
						lineinfo=100;
						showgrey=100;
						xhit=0;
						yhit=0;
						repaint();
					}
				}	
			}

		}
	}
	/**
	 * mousePressed decides which line was grabbed, and mouseReleased turns the release position
	 * into a delta for the next paint.
	 */
	private class DeltaMouseAdapter extends MouseAdapter
	{
		public void mousePressed(MouseEvent e){

			int xstart = e.getX();
			int ystart = e.getY();
			int xdist = Math.abs(xstart-xcurrent);
			int ydist = Math.abs(ystart-ycurrent);

			// When the press is within 4 pixels of both lines, the closer line is grabbed and a
			// tie grabs neither; for example, xdist 2 and ydist 4 grabs the vertical line. A press
			// far from both lines leaves the flags unchanged.
			if ((xdist<=4)&&(ydist<=4)) { 
				
				if(xdist<ydist)
					xhit = 1;
				else if (ydist<xdist)
					yhit = 1;
				else{
					xhit=0;
					yhit=0;
				}
			}
			else if((ydist<=4)&&(xdist>4)){
				yhit=1;	
			}
			else if((xdist<=4)&&(ydist>4)){
				xhit=1;
			}
		}

		public void mouseReleased(MouseEvent e){
			int xend = e.getX();
			int yend = e.getY();
			// yend is in screen rows, so it must lie between ymaxpoint at the top and yminpoint at
			// the bottom.
			if (xend>=xminpoint && xend<=xmaxpoint && yend<=yminpoint && yend>=ymaxpoint){//no mouse out of the plot area
				// xhit is checked first and clears yhit, so at most one line moves per release;
				// ydelta is zeroed so the grey pass does not reuse an old offset.
				if(xhit==1){
					xdelta = xend - xcurrent;
					xhit=0;
					yhit=0;
					lineinfo=-1;
					ydelta=0;
					showgrey=1;
				}

				if(yhit==1 ){
					ydelta = yend - ycurrent;
					System.out.println("ydelta in Release= " + ydelta);
					xhit=0;
					yhit=0;
					lineinfoy=-1;
					xdelta=0;
					showgrey=1;
				}			


				repaint();
			}

		}
	}


}
