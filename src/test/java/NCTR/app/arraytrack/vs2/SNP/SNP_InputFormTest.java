/*
 * Tests the static helpers of SNP_InputForm on in-memory files: readRows parses the bytes into
 * rows, and the format methods turn those rows into PLINK text using the column layout from
 * config(). A blank required column setting is rejected.
 */
package NCTR.app.arraytrack.vs2.SNP;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The PLINK formats SNP_InputForm stores as the 'Formatted' stage of an imported SNP panel,
 * phenotype and genotype file (what "Update export to PLINK" writes as .map, .phe and .ped).
 */
public class SNP_InputFormTest {

	/**
	 * Joins the lines with "\n" and adds a final newline, as a text file would end.
	 */
	private static byte[] file(String... lines) {
		return (String.join("\n", lines) + "\n").getBytes();
	}

	/**
	 * The positions are 1-based and match the header rows of the test files.
	 */
	private static SNP_Config config() {
		SNP_Config cfg = new SNP_Config();
		cfg.setConfigItem(SNP_CONFIG_KEYS.SNP_Panel_Header_Row, "1");
		cfg.setConfigItem(SNP_CONFIG_KEYS.SNP_Panel_SNPIdentifier_Col, "1");
		cfg.setConfigItem(SNP_CONFIG_KEYS.SNP_Panel_SNPChromosome_Col, "2");
		cfg.setConfigItem(SNP_CONFIG_KEYS.SNP_Panel_SNPChromosomePos_Col, "3");
		cfg.setConfigItem(SNP_CONFIG_KEYS.Phenotypes_Header_Row, "1");
		cfg.setConfigItem(SNP_CONFIG_KEYS.Phenotypes_SubjectIdentifier_Col, "1");
		cfg.setConfigItem(SNP_CONFIG_KEYS.Phenotypes_Sex_Col, "2");
		cfg.setConfigItem(SNP_CONFIG_KEYS.Phenotypes_PhenotypeDataStarting_Col, "3");
		cfg.setConfigItem(SNP_CONFIG_KEYS.Genotypes_Header_RowCol, "1");
		cfg.setConfigItem(SNP_CONFIG_KEYS.Genotypes_SubjectIdentifier_ColRow, "1");
		cfg.setConfigItem(SNP_CONFIG_KEYS.Genotypes_GenotypeDataStarting_ColRow, "2");
		return cfg;
	}

	@Test
	public void formatsPanelPhenotypesAndGenotypesForPlink() throws Exception {
		SNP_Config cfg = config();
		// "rs2,10,2000" gives "10\trs2\t0\t2000". Chromosome comes first, followed by id, 0 and
		// position.
		assertEquals("1\trs1\t0\t1000\n10\trs2\t0\t2000\n", SNP_InputForm.formatSNPPanel(
				SNP_InputForm.readRows(file("SNP,Chr,Pos", "rs1,1,1000", "rs2,10,2000")), cfg));

		byte[] pheno = file("ID\tSex\tWeight\tDose", "s1\tM\t310.5\t", "s2\tF\t290\t5");
		// The id fills both FID and IID and the Sex column is dropped. s1's empty Dose becomes -9.
		assertEquals("FID\tIID\tWeight\tDose\ns1\ts1\t310.5\t-9\ns2\ts2\t290\t5\n",
				SNP_InputForm.formatPhenotypes(SNP_InputForm.readRows(pheno), cfg));

		// The genotype forms "AG", "C/C" and a single "T" give "A G", "C C" and "T T", and "--"
		// gives "0 0". Sex M or F becomes 1 or 2, and the first phenotype, Weight, fills the sixth
		// column.
		assertEquals("s1\ts1\t0\t0\t1\t310.5\tA G\t0 0\ns2\ts2\t0\t0\t2\t290\tC C\tT T\n",
				SNP_InputForm.formatGenotypes(SNP_InputForm.readRows(file("ID\trs1\trs2", "s1\tAG\t--", "s2\tC/C\tT")),
						SNP_InputForm.readRows(pheno), cfg));
	}

	@Test
	public void rejectsMissingRequiredColumn() throws Exception {
		SNP_Config cfg = config();
		// A blank chromosome column must raise IllegalArgumentException with a message that names
		// Chromosome.
		cfg.setConfigItem(SNP_CONFIG_KEYS.SNP_Panel_SNPChromosome_Col, "");
		try {
			SNP_InputForm.formatSNPPanel(SNP_InputForm.readRows(file("SNP,Chr,Pos", "rs1,1,1000")), cfg);
			fail("the chromosome column is required");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Chromosome"));
		}
	}
}
