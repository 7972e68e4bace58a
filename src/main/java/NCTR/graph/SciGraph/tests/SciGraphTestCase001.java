/*
 * Builds a SciGraph display, starts it, and then fills it with three grids and fifteen spheres
 * given by x, y and z coordinates and a color. When everything is added, it rescales the data and
 * repaints.
 */
package NCTR.graph.SciGraph.tests;

import NCTR.graph.SciGraph.SciGraph;
import NCTR.graph.SciGraph.SgGrid;
import NCTR.graph.SciGraph.SgSphere;

import java.awt.Color;

public class SciGraphTestCase001
{
	public static void main(String[] args)
	{
		SciGraph<Integer,String> sg = new SciGraph<Integer,String>();
		// The graph is started before anything is added, so every add below goes to a running
		// graph.
		sg.runApplication();
		sg.add(new SgGrid(0));
		sg.add(new SgGrid(1));
		sg.add(new SgGrid(2));
		// Places one red sphere 10 units along each of the three coordinate axes.
		sg.add(new SgSphere(10,0,0, Color.red));
		sg.add(new SgSphere(0,10,0, Color.red));
		sg.add(new SgSphere(0,0,10, Color.red));

		// Six green spheres with alpha 204 of 255, so they are partly transparent.
		sg.add(new SgSphere(-13.136342700890049, 3.9468352024284954, 3.1342641272798812, new Color(0,153,0,204)));
		sg.add(new SgSphere(-11.548863346543259, 3.596787247893339, -1.688898636111987, new Color(0,153,0,204)));
		sg.add(new SgSphere(-5.539050522123143, -11.67149589308317, -6.40328578513246, new Color(0,153,0,204)));
		sg.add(new SgSphere(-6.7053288688744415, -11.983891296761687, -7.081079924882978, new Color(0,153,0,204)));
		sg.add(new SgSphere(-2.1697143248052684, -9.325866113274865, 13.047447039314944, new Color(0,153,0,204)));
		sg.add(new SgSphere(-2.844569458020206, -5.36778774225382, 11.612318535787274, new Color(0,153,0,204)));

		// Six blue spheres with the same alpha.
		sg.add(new SgSphere(-8.634083257988957, 6.053276672506866, -3.4716008727629677, new Color(0,0,255, 204)));
		sg.add(new SgSphere(-9.965507937728853, 17.655562721909487, -0.7625701895548865, new Color(0,0,255, 204)));
		sg.add(new SgSphere(13.367393288603397, 1.8832930320986292, -10.183200579346463, new Color(0,0,255, 204)));
		sg.add(new SgSphere(11.084794155354219, -2.7923766683641476, -9.510421161625276, new Color(0,0,255, 204)));
		sg.add(new SgSphere(18.64460222490023, 6.0057856552191415, 5.643500708320305, new Color(0,0,255, 204)));
		sg.add(new SgSphere(17.446670748116286, 1.9998771816817478, 5.6635267387146, new Color(0,0,255, 204)));
		// Rescaling comes after the last add, so it covers all fifteen spheres before the repaint.
		sg.autoScaleData();
		sg.repaint();
	}
	
}
