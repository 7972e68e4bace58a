package org.openscience.cdk;

import cdk212.org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * A molecule: an atom container sharing its atoms and bonds with the container it is made from.
 */
public class Molecule extends AtomContainer {

	public Molecule(AtomContainer container) {
		super(container.container());
	}

	public Molecule(IAtomContainer container) {
		super(container);
	}

	public Bond[] getBonds() {
		Bond[] bonds = new Bond[container.getBondCount()];
		for (int i = 0; i < bonds.length; i++)
			bonds[i] = new Bond(container.getBond(i));
		return bonds;
	}
}
