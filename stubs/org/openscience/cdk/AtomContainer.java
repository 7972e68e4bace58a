package org.openscience.cdk;

import cdk212.org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * A set of atoms and bonds; wraps a CDK 2.12 container, whose atoms it shares.
 */
public class AtomContainer {
	protected final IAtomContainer container;

	public AtomContainer(IAtomContainer container) {
		this.container = container;
	}

	/** The CDK 2.12 container (for the other stand-in classes). */
	public IAtomContainer container() {
		return container;
	}

	public int getAtomCount() {
		return container.getAtomCount();
	}
}
