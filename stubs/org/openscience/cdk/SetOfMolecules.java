package org.openscience.cdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * An ordered set of molecules.
 */
public class SetOfMolecules {
	final List<Molecule> molecules = new ArrayList<Molecule>();

	public void addMolecule(Molecule molecule) {
		molecules.add(molecule);
	}

	public int getMoleculeCount() {
		return molecules.size();
	}

	public Molecule getMolecule(int i) {
		return molecules.get(i);
	}
}
