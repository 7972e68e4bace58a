package NCTR.graph.SciGraph;

/**
 * A square grid in one coordinate plane of a SciGraph scene, through the origin: plane 0 is
 * the y-z plane (x = 0), 1 the x-z plane (y = 0), 2 the x-y plane (z = 0). It spans the
 * scene's data extent (see SciGraph.autoScaleData).
 */
public class SgGrid {

	final int plane;

	public SgGrid(int plane) {
		if (plane < 0 || plane > 2)
			throw new IllegalArgumentException("grid plane must be 0, 1 or 2: " + plane);
		this.plane = plane;
	}
}
