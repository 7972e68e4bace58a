/*
 * Draws a two-slice pie as a Piccolo node, with data[0] in red and data[1] in light gray, and
 * works out the slice angles once in whole degrees. While the mouse is held down on the node, the
 * plain blue ellipse path is painted instead of the slices.
 */
package NCTR.compchem.geneontology;

import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Color;
import java.awt.Graphics2D;

public class PieDrawerGraph extends PPath
{
	PieValue[] slices;
	double[] pos;
	int R;
	float xx;
	float yy;
	int[] arcAngle;
	int[] startAngle;
	boolean fIsPressed=false;

	/**
	 * Angles are truncated to ints and the last slice takes whatever is left of 360, so data {1,
	 * 6} gives slice 0 an arc of 51 and slice 1 a start of 51 and an arc of 309. If both values
	 * are zero the division yields NaN, which casts to 0, so slice 1 covers the full circle.
	 */
	void calculate ()
	{
		double total=0;
		for (int i=0; i<slices.length; i++)
		{
			total=total+slices[i].value;
		}
		double curValue=0;
		// Sized for two slices, matching the two PieValue entries the constructor creates.
		startAngle=new int[2];
		arcAngle=new int[2];

		for (int i=0; i<slices.length; i++)
		{
			startAngle[i]=(int)(curValue*360.0/total);
			arcAngle[i]=(int)(slices[i].value*360.0/total);

			//apply some adjustments, since we got to a whole number
			//make sure we are complete and don't overlap, due to round off error
			if (i==(slices.length-1))
				arcAngle[i]=360-startAngle[i];

			// move to the next start position
			curValue=curValue+slices[i].value;
		}
	}

	public PieDrawerGraph (double[] data, int radius, float x, float y)
	{
		setPathToEllipse (x, y, radius+1, radius+1);
		xx=x;
		yy=y;
        setPaint (Color.blue);
		this.R=radius;
		slices=new PieValue[2];
        slices[0] = new PieValue (data[0], Color.red);
        slices[1] = new PieValue (data[1], Color.lightGray);
        calculate ();
        addInputEventListener (new PBasicInputEventHandler ()
        {
            public void mousePressed (PInputEvent aEvent)
            {
	        	super.mousePressed (aEvent);
    	    	fIsPressed=true;
        	    repaint ();
        	}
        	public void mouseReleased (PInputEvent aEvent)
        	{
            	super.mouseReleased (aEvent);
            	fIsPressed=false;
            	repaint ();
       		}
        });
	}
	class PieValue
	{
		double value;
		Color color;
		public PieValue (double value, Color color)
		{
			this.value=value;
			this.color=color;
		}
	}

	protected void paint (PPaintContext aPaintContext)
	{
		if (fIsPressed==false)
		{
			Graphics2D g = aPaintContext.getGraphics ();
			for (int i = 0; i < slices.length; i++)
			{
				g.setColor (slices[i].color);
				g.fillArc ((int)xx, (int)yy, R, R, startAngle[i], arcAngle[i]);
			}
		}
		else super.paint (aPaintContext);
	}
}
