package org.openscience.cdk;

import cdk212.org.openscience.cdk.interfaces.IChemObjectBuilder;
import cdk212.org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * A chemical model holding one set of molecules.
 */
public class ChemModel {
	SetOfMolecules setOfMolecules;

	public void setSetOfMolecules(SetOfMolecules set) {
		setOfMolecules = set;
	}

	public SetOfMolecules getSetOfMolecules() {
		return setOfMolecules;
	}

	public IChemObjectBuilder getBuilder() {
		return SilentChemObjectBuilder.getInstance();
	}
}
