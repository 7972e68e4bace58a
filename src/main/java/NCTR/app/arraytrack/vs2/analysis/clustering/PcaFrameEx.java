/*
 * Adds to the PCA result frame a ScatterPanel3D of the first three components as the second tab,
 * giving each 3-D point the colour its 2-D point got from the group colouring.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.util.List;

/**
 * PcaFrame with an added 3-D score plot of the first three components.
 */
public class PcaFrameEx extends PcaFrame
{
	private static final long serialVersionUID = 1L;

	ScatterPanel3D jPanel_3D;

	public PcaFrameEx(AppFrame frame, PCAResults results, List<String>[] grp_col_names)
	{
		super(frame, results, grp_col_names);
		PCAResults.Matrix sc = results.getScoresMatrix();
		int n = sc.getRowDimension(), k = sc.getColumnDimension();
		double[][] xyz = new double[n][3];
		for (int i = 0; i < n; i++)
			for (int c = 0; c < 3; c++)
				xyz[i][c] = sc.get(i, Math.min(c, k - 1));
		jPanel_3D = new ScatterPanel3D(xyz, m_obsNames);
		for (int i = 0; i < n; i++)
			jPanel_3D.colors[i] = jPanel_2D.m_point[i].color;
		tabs.insertTab("3D Scores", null, jPanel_3D, null, 1);
	}
}
