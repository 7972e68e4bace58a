package standin.bingo;

import java.util.BitSet;

import cdk212.org.openscience.cdk.aromaticity.Aromaticity;
import cdk212.org.openscience.cdk.aromaticity.ElectronDonation;
import cdk212.org.openscience.cdk.exception.CDKException;
import cdk212.org.openscience.cdk.fingerprint.Fingerprinter;
import cdk212.org.openscience.cdk.graph.Cycles;
import cdk212.org.openscience.cdk.interfaces.IAtomContainer;
import cdk212.org.openscience.cdk.isomorphism.Pattern;
import cdk212.org.openscience.cdk.silent.SilentChemObjectBuilder;
import cdk212.org.openscience.cdk.smiles.SmilesParser;
import cdk212.org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the SQL functions of the Bingo chemistry cartridge of the Oracle server
 * (BINGO.SIM and BINGO.SUB), for the H2 stand-in database, computed with CDK 2.12 (relocated,
 * cdk212.org.openscience.cdk). Create them with
 * CREATE ALIAS BINGO.SIM FOR "standin.bingo.Bingo.sim"; CREATE ALIAS BINGO.SUB FOR "standin.bingo.Bingo.sub".
 */
public class Bingo {
	static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(),
			Cycles.or(Cycles.all(), Cycles.all(6)));

	/** Tanimoto similarity of the path fingerprints of two SMILES (0..1); null when one is null. */
	public static Double sim(String target, String query) throws CDKException {
		if (target == null || query == null)
			return null;
		BitSet a = fingerprint(parse(target));
		BitSet b = fingerprint(parse(query));
		BitSet common = (BitSet) a.clone();
		common.and(b);
		int union = a.cardinality() + b.cardinality() - common.cardinality();
		return union == 0 ? 0.0 : common.cardinality() / (double) union;
	}

	/** 1 when the query structure is a substructure of the target, else 0; null when one is null. */
	public static Integer sub(String target, String query) throws CDKException {
		if (target == null || query == null)
			return null;
		return Pattern.findSubstructure(parse(query)).matches(parse(target)) ? 1 : 0;
	}

	static IAtomContainer parse(String smiles) throws CDKException {
		IAtomContainer mol = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
		AROMATICITY.apply(mol);
		return mol;
	}

	static BitSet fingerprint(IAtomContainer mol) throws CDKException {
		AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
		return new Fingerprinter().getBitFingerprint(mol).asBitSet();
	}
}
