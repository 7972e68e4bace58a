package org.openscience.cdk.layout;

import javax.vecmath.Vector2d;

import org.openscience.cdk.Molecule;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * Lays out 2-D coordinates of a molecule in place.
 */
public class StructureDiagramGenerator {
	Molecule molecule;
	final cdk212.org.openscience.cdk.layout.StructureDiagramGenerator sdg = new cdk212.org.openscience.cdk.layout.StructureDiagramGenerator();

	public void setMolecule(Molecule molecule) {
		this.molecule = molecule;
	}

	public Molecule getMolecule() {
		return molecule;
	}

	public void generateCoordinates() throws Exception {
		sdg.generateCoordinates(molecule.container());
	}

	/** Lays out with the first bond along the given direction. */
	public void generateCoordinates(Vector2d firstBondVector) throws Exception {
		sdg.setMolecule(molecule.container(), false);
		sdg.generateCoordinates(firstBondVector);
	}
}
