package NCTR.graph.SciGraph;

import java.awt.Color;

/** A sphere at a point of a SciGraph scene, in a colour that may be translucent. */
public class SgSphere {

	final double x, y, z;
	final Color color;

	public SgSphere(double x, double y, double z, Color color) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.color = color;
	}
}
