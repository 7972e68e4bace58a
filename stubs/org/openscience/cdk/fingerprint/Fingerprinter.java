package org.openscience.cdk.fingerprint;

import java.util.BitSet;

import org.openscience.cdk.Molecule;

import cdk212.org.openscience.cdk.interfaces.IAtomContainer;
import cdk212.org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * The path-based 1024-bit CDK fingerprint.
 */
public class Fingerprinter {

	public static BitSet getFingerprint(Molecule molecule) throws Exception {
		IAtomContainer copy = molecule.container().clone();
		AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(copy);
		return new cdk212.org.openscience.cdk.fingerprint.Fingerprinter().getBitFingerprint(copy).asBitSet();
	}
}
