package org.openscience.cdk.smiles;

import org.openscience.cdk.Molecule;

import cdk212.org.openscience.cdk.exception.CDKException;
import cdk212.org.openscience.cdk.interfaces.IChemObjectBuilder;
import cdk212.org.openscience.cdk.smiles.SmiFlavor;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * Writes canonical SMILES with aromatic atoms in lower case.
 */
public class SmilesGenerator {
	final cdk212.org.openscience.cdk.smiles.SmilesGenerator generator = new cdk212.org.openscience.cdk.smiles.SmilesGenerator(
			SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols);

	public SmilesGenerator(IChemObjectBuilder builder) {
	}

	public String createSMILES(Molecule molecule) {
		try {
			return generator.create(molecule.container());
		} catch (CDKException e) {
			throw new IllegalArgumentException("No SMILES for this structure: " + e.getMessage(), e);
		}
	}
}
