package org.openscience.cdk.smiles;

import org.openscience.cdk.Molecule;
import org.openscience.cdk.exception.InvalidSmilesException;

import cdk212.org.openscience.cdk.aromaticity.Aromaticity;
import cdk212.org.openscience.cdk.aromaticity.ElectronDonation;
import cdk212.org.openscience.cdk.exception.CDKException;
import cdk212.org.openscience.cdk.graph.Cycles;
import cdk212.org.openscience.cdk.interfaces.IAtomContainer;
import cdk212.org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * Aromatic rings are perceived after parsing, so a ring written in Kekule form is aromatic too.
 */
public class SmilesParser {
	static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

	final cdk212.org.openscience.cdk.smiles.SmilesParser parser = new cdk212.org.openscience.cdk.smiles.SmilesParser(
			SilentChemObjectBuilder.getInstance());

	public Molecule parseSmiles(String smiles) throws InvalidSmilesException {
		try {
			IAtomContainer mol = parser.parseSmiles(smiles);
			try {
				AROMATICITY.apply(mol);
			} catch (CDKException e) {
				// too many rings to perceive: the aromaticity written in the SMILES is kept
			}
			return new Molecule(mol);
		} catch (cdk212.org.openscience.cdk.exception.InvalidSmilesException e) {
			throw new InvalidSmilesException(e.getMessage());
		}
	}
}
