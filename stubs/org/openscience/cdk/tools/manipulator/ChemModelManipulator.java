package org.openscience.cdk.tools.manipulator;

import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.ChemModel;
import org.openscience.cdk.SetOfMolecules;

import cdk212.org.openscience.cdk.interfaces.IAtomContainer;
import cdk212.org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 */
public class ChemModelManipulator {

	/**
	 * One container with the atoms and bonds of every molecule of the model; the atoms are shared,
	 * so moving them moves the model's molecules.
	 */
	public static AtomContainer getAllInOneContainer(ChemModel model) {
		SetOfMolecules set = model.getSetOfMolecules();
		if (set != null && set.getMoleculeCount() == 1)
			return set.getMolecule(0);
		IAtomContainer all = SilentChemObjectBuilder.getInstance().newAtomContainer();
		if (set != null) {
			for (int i = 0; i < set.getMoleculeCount(); i++)
				all.add(set.getMolecule(i).container());
		}
		return new AtomContainer(all);
	}
}
