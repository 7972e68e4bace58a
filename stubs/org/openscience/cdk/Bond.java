package org.openscience.cdk;

import cdk212.org.openscience.cdk.interfaces.IBond;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * A bond. Of the old flags, index 4 is the aromatic flag; order 4.0 is the MDL aromatic bond type,
 * which MDLWriter then writes as bond type 4.
 */
public class Bond {
	/** Old CDK flag index of an aromatic bond. */
	static final int ISAROMATIC = 4;
	/** Property marking a bond given the MDL aromatic order 4.0. */
	public static final String MDL_AROMATIC = "org.openscience.cdk.Bond.mdlAromatic";

	final IBond bond;

	public Bond(IBond bond) {
		this.bond = bond;
	}

	public boolean getFlag(int flag) {
		return flag == ISAROMATIC && bond.isAromatic();
	}

	public void setOrder(double order) {
		if (order == 4.0) {
			bond.setIsAromatic(true);
			bond.setProperty(MDL_AROMATIC, Boolean.TRUE);
		} else if (order == 1.0) {
			bond.setOrder(IBond.Order.SINGLE);
		} else if (order == 2.0) {
			bond.setOrder(IBond.Order.DOUBLE);
		} else if (order == 3.0) {
			bond.setOrder(IBond.Order.TRIPLE);
		}
	}
}
