/*
 * Builds three JFreeChart line charts from a list of GO tree paths, with one series per path that
 * plots each node's GO level against the base-10 log of its Fisher p-value. The list is split into
 * three equal blocks of list.size()/3 paths, and block k feeds chart k, whose title is the GO term
 * of the last level-1 node met while reading that block. Clicking a point or a legend entry turns
 * the chart and series back into an index into the list, stores it in mouseClick and sends it as
 * the action command to every registered completion listener on the Swing event thread. Moving the
 * mouse over a plot draws a horizontal guide line labelled with the p-value at the cursor height.
 */
package NCTR.compchem.geneontology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 *  Line charts of log10 Fisher p-values by GO level for a list of tree paths.
 */
public class PPlotGraph
{
	JFreeChart[] chartArray;
    ChartPanel[] chartPanel;
    /**
     * Holds TreePath objects whose components are treeNode instances; with list.size() of 10,
     * three blocks of 3 are plotted and the tenth path is not drawn.
     */
    ArrayList list;
    int CHARTSET=3;
    /**
     * Maps each chart title to its chart index as a string, which the mouse listener uses to find
     * which chart an event came from; charts with equal titles share one entry holding the later
     * index.
     */
    HashMap chartTitle=new HashMap ();
    /**
     * One series per path, indexed like list, so series[i] belongs to path i.
     */
    XYSeries[] series;
    protected List completionNotificationList;
    /**
     * Global index into list of the last clicked series, read by fireCompletionNotification.
     */
    int mouseClick=0;

    public PPlotGraph (ArrayList list)
    {
        chartArray=new JFreeChart[CHARTSET];
        chartPanel=new ChartPanel[CHARTSET];
        this.list=list;
        completionNotificationList = new ArrayList ();
        // Charts are created only after series is sized, since createChart fills its slots by list
        // index.
        series=new XYSeries[list.size ()];
        for (int k=0; k<CHARTSET; k++)
        {
             createChart (k);
        }
    }

    void createChart (int count)
    {
        // Chart count covers indices nSeries*count up to nSeries*count+nSeries-1, so with 9 paths
        // chart 1 gets paths 3, 4 and 5.
        int nSeries=list.size ()/CHARTSET;
        String title="";
        Vector toolTip=new Vector ();
        for (int i=nSeries*count; i<nSeries*count+nSeries; i++)
        {
        	// Series keys restart at Top1 in each chart because i%nSeries is the position inside
        	// the block.
        	series[i]=new XYSeries ("Top"+(i%nSeries+1));
        	Vector tmp=new Vector ();
            TreePath path=(TreePath) list.get (i);
            int count1 = path.getPathCount ();
            for (int k = 0; k < count1; k++)
            {
                treeNode node = (treeNode) path.getPathComponent (k);
                // Level 0 is skipped; level 1 supplies the title, so the title comes from the last
                // path in the block that has a level-1 node.
                if (node.getLevel () != 0)
                {
                      if (node.getLevel () == 1)
                      {
                          title=node.getGoTerm ();
                      }
                      // A zero p-value is left out because its log would be negative infinity; the
                      // tooltip vector skips the same nodes, so its items stay aligned with the
                      // series items.
                      if (node.getFisherPValue () != 0)
                      {
                          // Dividing natural logs gives log10, so p = 0.001 plots at -3.
                          series[i].add (node.getLevel (), Math.log (node.getFisherPValue ())/Math.log (10));
                          tmp.addElement (new Double (node.getFisherPValue ()));
                      }
                 }
        	}
            // toolTip holds one vector per series in chart order, so the renderer's series index
            // picks the matching vector.
            toolTip.addElement (tmp);
        }
        XYSeriesCollection dataset = new XYSeriesCollection ();
        for (int i=nSeries*count; i<nSeries*count+nSeries; i++)
      	{
            dataset.addSeries (series[i]);
       	}
        chartArray[count] = ChartFactory.createXYLineChart (title, "Level",
                                                  "log10(p) Value",
                                                  dataset,
                                                  PlotOrientation.VERTICAL,
                                                  true, false, false);
        // Stored after the chart is built so mouse events can map the title text back to count.
        chartTitle.put (title, String.valueOf (count));
		StandardXYItemRenderer renderer = new StandardXYItemRenderer (StandardXYItemRenderer.SHAPES_AND_LINES, new tooltipGenerator (toolTip));
        XYPlot plot = chartArray[count].getXYPlot ();
        // This is the domain (x) axis; integer ticks suit GO levels, which are whole numbers.
        NumberAxis rangeAxis = (NumberAxis) plot.getDomainAxis ();
        rangeAxis.setStandardTickUnits (NumberAxis.createIntegerTickUnits ());
        plot.setRenderer (renderer);
        renderer.setPlotShapes (true);
        renderer.setDefaultShapesFilled (Boolean.TRUE);
        chartPanel[count] = new ChartPanel (chartArray[count]);
        // Every panel gets the same listener class, which tells charts apart only by title through
        // chartTitle.
        chartPanel[count].addChartMouseListener (new ChartMouse ());
        chartPanel[count].setHorizontalZoom (true);
        chartPanel[count].setVerticalZoom (true);
    }

    public ChartPanel[] getChart ()
    {
    	return chartPanel;
    }

    public void addCompletionActionListener (ActionListener al)
    {
        completionNotificationList.add (al);
    }

    /**
     * Listeners always run on the Swing event thread: from another thread the call is queued with
     * invokeLater, otherwise it fires at once.
     */
    protected void notifyCompletionListenersOnDispatchThread ()
    {
        if (! SwingUtilities.isEventDispatchThread ())
        {
            SwingUtilities.invokeLater (new Runnable ()
            {
                public void run ()
                {
                        fireCompletionNotification ();
                }
            }
            );
        }
        else
        {
            fireCompletionNotification ();
        }
    }

    protected void fireCompletionNotification ()
    {
        Iterator it = completionNotificationList.iterator ();
        // The command string is the clicked index, for example "5", so listeners can parse it back
        // into a list position.
        String f = String.valueOf (mouseClick);
        ActionEvent ae = new ActionEvent (this, ActionEvent.ACTION_PERFORMED, f);
        while (it.hasNext ())
        {
            ActionListener al = (ActionListener) it.next ();
            al.actionPerformed (ae);
        }
    }
	// ChartMouseListener inner class
	class ChartMouse implements ChartMouseListener
	{
		/**
		 * Resolves a clicked legend entry or data point to its series index within this chart;
		 * clicks on empty space or on other entities return without notifying.
		 */
		public void chartMouseClicked (ChartMouseEvent event)
		{
			ChartEntity entity = event.getEntity ();
			if (entity==null)
				return;
    		JFreeChart mchart=event.getChart ();
  			// The entity kind is chosen by searching its string form for the class name.
  			String stype=entity.toString ();
  			XYItemEntity xy=null;
  			int series=0;
			if (stype.indexOf ("LegendItemEntity")>=0)
			{
		  		LegendItemEntity legend = (LegendItemEntity)entity;
				series=legend.getSeriesIndex ();
			}
			else if (stype.indexOf ("XYItemEntity")>=0)
			{
				xy = (XYItemEntity)entity;
				series=xy.getSeriesIndex ();
			}
			else return;
    		String title=mchart.getTitle ().getText ();
    		int num=Integer.parseInt ((String)chartTitle.get (title));
    		// Converts the chart-local series index to a list index: with 9 paths, series 2 in
    		// chart 1 gives 1*9/3+2 = 5.
    		mouseClick=num*list.size ()/CHARTSET+series;
    		notifyCompletionListenersOnDispatchThread ();
		}
	  	/**
	  	 * Redraws the cursor guide on every move, using chartPanel[num] so the scaled data area
	  	 * matches the panel the event came from.
	  	 */
	  	public void chartMouseMoved (ChartMouseEvent event)
		{
    		JFreeChart mchart=event.getChart ();
    		XYPlot plot=mchart.getXYPlot ();
    		String title=mchart.getTitle ().getText ();
    		int num=Integer.parseInt ((String)chartTitle.get (title));
    		int x = event.getTrigger ().getX ();
    		int y = event.getTrigger ().getY ();

			NumberAxis na = (NumberAxis) ((XYPlot) event.getChart ().getPlot ()).getRangeAxis ();
        	NumberAxis axis=(NumberAxis) ((XYPlot) event.getChart ().getPlot ()).getDomainAxis ();
        	double xUpperBound=axis.getUpperBound ();
        	double xLowerBound=axis.getLowerBound ();

    		Rectangle2D.Double dataArea = (Rectangle2D.Double) (chartPanel[num].getScaledDataArea ());
			// Pixel coordinates become data values through each axis and its edge, so y1 is a
			// log10 p-value.
			double y1 = na.java2DToValue (y, dataArea, ((XYPlot) event.getChart ().getPlot ()).getRangeAxisEdge ());
			double x1 = axis.java2DToValue (x, dataArea, ((XYPlot) event.getChart ().getPlot ()).getDomainAxisEdge ());
			// The guide is drawn only when the cursor maps inside both axis ranges; outside them,
			// the earlier annotations stay as they were.
			boolean insect=x1>=(axis.getLowerBound ())&&x1<=axis.getUpperBound ();
			insect=insect&&y1>=na.getLowerBound ()&&y1<=na.getUpperBound ();

			if (insect==true)
			{
				double unitSize=na.getTickUnit ().getSize ();
				// Clearing first keeps a single guide line and label on the plot.
				plot.clearAnnotations ();
        		BasicStroke stroke = new BasicStroke (0.6f);
        		// Back-transforms the log value to a p-value with three significant digits, so y1
        		// = -2.5 gives about 0.00316.
        		BigDecimal dec=new BigDecimal (Math.pow (10, y1), new MathContext (3));
        		XYLineAnnotation lineanno=new XYLineAnnotation (xLowerBound, y1, xUpperBound, y1, stroke, Color.blue);
        		// The label sits just right of the cursor and half a tick unit above the line.
        		XYTextAnnotation annot=new XYTextAnnotation ("P="+String.valueOf (dec), x1+0.1, y1+unitSize/2);
        		plot.addAnnotation (annot);
        		plot.addAnnotation (lineanno);
			}
	  	}
	}
    class tooltipGenerator implements XYToolTipGenerator
    {
        Vector tooltip;

        public tooltipGenerator (Vector tips)
        {
            tooltip=tips;
        }

        public String generateToolTip (XYDataset xydata, int series, int item)
        {
            // Looks up the raw p-value by series and item index instead of reading the dataset, so
            // the tooltip shows p itself rather than its log.
            Vector tmp=(Vector)tooltip.elementAt (series);
            BigDecimal dec=new BigDecimal (((Double) tmp.elementAt (item)).doubleValue ());
            // Rounds to three significant digits, so 0.0012345 is shown as p=0.00123.
            dec=dec.round (new MathContext (3));
            return "p="+dec.toString ();
        }
    }
}
