package NCTR.app.arraytrack.vs2.LTKB.QSAR;

import java.util.Arrays;

import NCTR.util.MultiFileFilter;

/**
 * File chooser filter for SD and MOL files (and folders).
 */
public class MolFileFilter extends MultiFileFilter {
	public MolFileFilter() {
		super(Arrays.asList("sdf", "sd", "mol"), "SD/MOL files (*.sdf, *.sd, *.mol)");
	}
}
