package org.openscience.cdk.io;

import java.io.IOException;
import java.io.Writer;

import org.openscience.cdk.Bond;
import org.openscience.cdk.Molecule;

import cdk212.org.openscience.cdk.interfaces.IBond;
import cdk212.org.openscience.cdk.io.MDLV2000Writer;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * Writes MDL molfiles; bonds given order 4.0 are written as aromatic bond type 4.
 */
public class MDLWriter {
	final MDLV2000Writer writer;

	public MDLWriter(Writer out) {
		writer = new MDLV2000Writer(out);
	}

	public void writeMolecule(Molecule molecule) throws Exception {
		boolean aromaticTypes = false;
		for (IBond b : molecule.container().bonds())
			aromaticTypes |= b.getProperty(Bond.MDL_AROMATIC) != null;
		writer.setWriteAromaticBondTypes(aromaticTypes);
		writer.write(molecule.container());
	}

	public void close() throws IOException {
		writer.close();
	}
}
