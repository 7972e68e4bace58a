/*
 * Stands in for the Oracle server's stored routines (PL/SQL functions, procedures and packages
 * that the program calls): H2 runs these Java methods under the names the schema script gives
 * them with CREATE ALIAS, on the calling session's connection.
 */
package standin.oracle;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.h2.tools.SimpleResultSet;

public final class Routines {

	private Routines() {}

	private static int update(Connection conn, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			return ps.executeUpdate();
		}
	}

	private static List<String> strings(Connection conn, String sql, Object... args) throws SQLException {
		List<String> out = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					out.add(rs.getString(1));
			}
		}
		return out;
	}

	// ---- Oracle built-ins H2 lacks

	/** TO_NUMBER(text): the number the text spells, NULL for NULL or blank text. */
	public static BigDecimal toNumber(String s) {
		if (s == null || s.trim().isEmpty())
			return null;
		return new BigDecimal(s.trim());
	}

	// ---- HybToxDataPanel's list columns

	/** The data file names of a hybridization's raw data sets, comma separated. */
	public static String catenatedDatafileNames(Connection conn, BigDecimal hybid) throws SQLException {
		if (hybid == null) return null;
		List<String> names = strings(conn, "SELECT a.RAWDATAFILENAME FROM ARRAYTRACKV2.IMAGE i JOIN ARRAYTRACKV2.ARRAYRAWDATA a "
			+ "ON a.IMAGEID = i.IMAGEID WHERE i.HYBID = ? AND a.RAWDATAFILENAME IS NOT NULL ORDER BY a.ARRAYRAWDATAID", hybid);
		return names.isEmpty() ? null : String.join(", ", names);
	}

	/** The doses of an in-vivo treatment, one "compound dose amount schedule route" entry each, separated by "; ". */
	public static String catenatedVivodoses(Connection conn, BigDecimal vivotrtid) throws SQLException {
		if (vivotrtid == null) return null;
		List<String> doses = strings(conn, "SELECT TRIM(COMPOUNDNAME || ' ' || DOSE || ' ' || DOSEAMOUNT || ' ' || SCHEDULE || ' ' || ROUTE) "
			+ "FROM ARRAYTRACKV2.VIVODOSE WHERE VIVOTRTID = ? ORDER BY VIVODOSEID", vivotrtid);
		return doses.isEmpty() ? null : String.join("; ", doses);
	}

	/** The doses of an in-vitro treatment, one "compound concentration exposure time" entry each, separated by "; ". */
	public static String catenatedVitrodoses(Connection conn, BigDecimal vitrotrtid) throws SQLException {
		if (vitrotrtid == null) return null;
		List<String> doses = strings(conn, "SELECT TRIM(COMPOUNDNAME || ' ' || CONCENTRATION || ' ' || EXPOSURETIME) "
			+ "FROM ARRAYTRACKV2.VITRODOSE WHERE VITROTRTID = ? ORDER BY VITRODOSEID", vitrotrtid);
		return doses.isEmpty() ? null : String.join("; ", doses);
	}

	// ---- chip library annotation (updateSpot and the UPDATESPOT package)

	private static void fillSpots(Connection conn, String column, String valueQuery, String arrayType) throws SQLException {
		update(conn, "UPDATE ARRAYTRACKV2.SPOT s SET " + column + " = (" + valueQuery + ") WHERE s.ARRAYTYPENAME = ? AND s."
			+ column + " IS NULL AND EXISTS (" + valueQuery + ")", arrayType);
	}

	public static void locusidByIpi(Connection conn, String arrayType) throws SQLException {
		fillSpots(conn, "LOCUSID", "SELECT MIN(x.LOCUSID) FROM ARRAYTRACKV2.IPI x WHERE x.IPINAME = s.IPINAME AND x.LOCUSID IS NOT NULL", arrayType);
	}

	public static void locusIdLU(Connection conn, String arrayType) throws SQLException {
		fillSpots(conn, "LOCUSID", "SELECT MIN(x.LOCUSID) FROM ARRAYTRACKV2.LOCUSUNIGENE x WHERE x.UNIGENEID = s.UNIGENEID", arrayType);
	}

	public static void locusIdLAA(Connection conn, String arrayType) throws SQLException {
		fillSpots(conn, "LOCUSID", "SELECT MIN(x.LOCUSID) FROM ARRAYTRACKV2.LOCUSALLACC x WHERE x.GENEBANKACC = s.GENEBANKACC", arrayType);
	}

	public static void locusIdLRS(Connection conn, String arrayType) throws SQLException {
		fillSpots(conn, "LOCUSID", "SELECT MIN(x.LOCUSID) FROM ARRAYTRACKV2.LOCUSREFSEQ x WHERE x.REFSEQ = NVL(s.REFSEQ, s.REFSEQ_MFR)", arrayType);
	}

	public static void locusIdLS(Connection conn, String arrayType) throws SQLException {
		fillSpots(conn, "LOCUSID", "SELECT MIN(x.LOCUSID) FROM ARRAYTRACKV2.LOCUS_SWISS x WHERE x.SWISSPROT_ACC_NUMBER = s.SWISSPROT_ACC_NUMBER", arrayType);
	}

	public static void locusIdLA(Connection conn, String arrayType) throws SQLException {
		fillSpots(conn, "LOCUSID", "SELECT MIN(x.LOCUSID) FROM ARRAYTRACKV2.LOCUSALL x WHERE x.LOCUSID = "
			+ "CASE WHEN REGEXP_LIKE(s.LOCUSID_MFR, '^[0-9]+$') THEN CAST(s.LOCUSID_MFR AS NUMBER(12)) END", arrayType);
	}

	public static void genenameLA(Connection conn, String arrayType) throws SQLException {
		fillSpots(conn, "GENENAME", "SELECT MIN(x.GENENAME) FROM ARRAYTRACKV2.LOCUSALL x WHERE x.LOCUSID = s.LOCUSID", arrayType);
		update(conn, "UPDATE ARRAYTRACKV2.SPOT SET GENENAME_UPPER = UPPER(GENENAME) WHERE ARRAYTYPENAME = ?", arrayType);
	}

	public static void swissprotLS(Connection conn, String arrayType) throws SQLException {
		fillSpots(conn, "SWISSPROT_ACC_NUMBER", "SELECT MIN(x.SWISSPROT_ACC_NUMBER) FROM ARRAYTRACKV2.LOCUS_SWISS x WHERE x.LOCUSID = s.LOCUSID", arrayType);
	}

	public static void descriptionLA(Connection conn, String arrayType) throws SQLException {
		fillSpots(conn, "DESCRIPTION", "SELECT MIN(x.DESCRIPTION) FROM ARRAYTRACKV2.LOCUSALL x WHERE x.LOCUSID = s.LOCUSID", arrayType);
	}

	public static void refseqLRSA(Connection conn, String arrayType) throws SQLException {
		fillSpots(conn, "REFSEQ", "SELECT MIN(r.REFSEQ) FROM ARRAYTRACKV2.LOCUSACC a JOIN ARRAYTRACKV2.LOCUSREFSEQ r ON r.LOCUSID = a.LOCUSID "
			+ "WHERE a.GENEBANKACC = s.GENEBANKACC", arrayType);
	}

	/** updateSpot(array type): completes the locus ids and the gene information of an array type's spots. */
	public static void updateSpot(Connection conn, String arrayType) throws SQLException {
		locusidByIpi(conn, arrayType);
		locusIdLU(conn, arrayType);
		locusIdLAA(conn, arrayType);
		locusIdLRS(conn, arrayType);
		locusIdLS(conn, arrayType);
		locusIdLA(conn, arrayType);
		genenameLA(conn, arrayType);
		swissprotLS(conn, arrayType);
		descriptionLA(conn, arrayType);
		refseqLRSA(conn, arrayType);
	}

	// ---- Gene Ontology (GOFFA)

	/** Number of input genes (TMP_LOCUSINPUT) annotated to the GO codes the pattern matches. */
	public static BigDecimal getGeneCountByGocode(Connection conn, String gocodePattern, BigDecimal taxId) throws SQLException {
		List<String> n = strings(conn, "SELECT COUNT(DISTINCT c.GENE_PRODUCT_ID) FROM GENEBANK.GO_COMBINE_ALL_LOCUSALL c "
			+ "JOIN GENEBANK.TMP_LOCUSINPUT t ON t.LOCUSID = c.GENE_PRODUCT_ID WHERE c.GOCODE LIKE ?", gocodePattern);
		return new BigDecimal(n.get(0));
	}

	/** The genes (I = gene id, N = symbol) annotated to a GO term or below it; only input genes when useInput is 1. */
	public static ResultSet returnGenelistByGoid(Connection conn, String goid, BigDecimal useInput) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("I", java.sql.Types.NUMERIC, 12, 0);
		rs.addColumn("N", java.sql.Types.VARCHAR, 255, 0);
		if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection"))
			return rs;
		String sql = "SELECT DISTINCT c.GENE_PRODUCT_ID, c.GENE_PRODUCT_SYMBOL FROM GENEBANK.GO_TERM t "
			+ "JOIN GENEBANK.GO_TERM2GOCODE g ON g.ID = t.ID JOIN GENEBANK.GO_COMBINE_ALL_LOCUSALL c ON c.GOCODE LIKE g.GOCODE || '%' "
			+ (useInput != null && useInput.intValue() == 1 ? "JOIN GENEBANK.TMP_LOCUSINPUT i ON i.LOCUSID = c.GENE_PRODUCT_ID " : "")
			+ "WHERE t.ACC = ? ORDER BY 1";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, goid);
			try (ResultSet r = ps.executeQuery()) {
				while (r.next())
					rs.addRow(r.getBigDecimal(1), r.getString(2));
			}
		}
		return rs;
	}

	/** The scientific names from the root of the taxonomy down to the taxon, separated by "; ". */
	public static String getTreePath(Connection conn, BigDecimal taxId) throws SQLException {
		List<String> path = new ArrayList<>();
		Set<String> seen = new LinkedHashSet<>();
		String id = taxId == null ? null : taxId.toPlainString();
		while (id != null && seen.add(id)) {
			List<String> name = strings(conn, "SELECT NAME_TXT FROM GENEBANK.TAX_NAMES WHERE TAX_ID = ? AND NAMECLASS = 'scientific name'", id);
			if (!name.isEmpty()) path.add(0, name.get(0));
			List<String> parent = strings(conn, "SELECT PARENT_TAX_ID FROM GENEBANK.TAX_NODE WHERE TAX_ID = ?", id);
			id = parent.isEmpty() || parent.get(0) == null || parent.get(0).equals(id) ? null : parent.get(0);
		}
		return path.isEmpty() ? null : String.join("; ", path);
	}

	/** Adds to the parent term's gene list (GENE2GO) every gene of its child terms that it lacks. */
	public static void completeParentGeneList(Connection conn, String parentGoAcc) throws SQLException {
		update(conn, "INSERT INTO GENEBANK.GENE2GO (GOTERM_ID, LOCUSID) SELECT DISTINCT p.ID, g.LOCUSID FROM GENEBANK.GO_TERM p "
			+ "JOIN GENEBANK.GO_TERM2TERM r ON r.TERM1_ID = p.ID JOIN GENEBANK.GENE2GO g ON g.GOTERM_ID = r.TERM2_ID "
			+ "WHERE p.ACC = ? AND NOT EXISTS (SELECT 1 FROM GENEBANK.GENE2GO e WHERE e.GOTERM_ID = p.ID AND e.LOCUSID = g.LOCUSID)", parentGoAcc);
	}

	// ---- KEGG

	/** The KEGG species of the genes in GENEBANK.TMP_ONE_NUMBER, separated by ";", or the text "null" when none has a pathway. */
	public static String getKeggSpeciesByGeneIdList(Connection conn) throws SQLException {
		List<String> sp = strings(conn, "SELECT DISTINCT p.SPECIES FROM GENEBANK.KEGG_PATHWAY p JOIN GENEBANK.TMP_ONE_NUMBER t "
			+ "ON t.KEY = p.LOCUSID WHERE p.SPECIES IS NOT NULL ORDER BY 1");
		return sp.isEmpty() ? "null" : String.join(";", sp);
	}

	/** The taxon name of a KEGG species code. */
	public static String getTaxNameByKeggSpecies(Connection conn, String species) throws SQLException {
		List<String> n = strings(conn, "SELECT a.NAME_TEXT FROM ARRAYTRACKV2.MICROBE_TAXLIST a JOIN ARRAYTRACKV2.KEGG_SPECIES2TAXID b "
			+ "ON a.TAX_ID = b.TAX_ID WHERE b.SPECIES = ?", species);
		return n.isEmpty() ? null : n.get(0);
	}

	// ---- SECUREOPS

	/** Creates an experiment and gives the session user management rights on it. */
	public static void createExpWithMgtPerm(Connection conn, BigDecimal expid, String title, Date expDate, String platform, String type,
		String keyword, String descr, String owner, String experimenter, String institute, String division, String comments,
		String phenotype) throws SQLException {
		BigDecimal id = expid != null ? expid : nextExpId(conn);
		update(conn, "INSERT INTO ARRAYTRACKV2.EXP (EXPID, EXPTITLE, EXPDATE, ARRAYPLATFORM, EXPTYPE, KEYWORD, DESCRIPTION, OWNERID, "
			+ "EXPERIMENTER, INSTITUTE, DIVISION, COMMENTS, PHENOTYPE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", id, title, expDate, platform,
			type, keyword, descr, owner, experimenter, institute, division, comments, phenotype);
		grantManagement(conn, id);
	}

	public static void createExpWithMgtPerm(Connection conn, BigDecimal expid, String title) throws SQLException {
		BigDecimal id = expid != null ? expid : nextExpId(conn);
		update(conn, "INSERT INTO ARRAYTRACKV2.EXP (EXPID, EXPTITLE, OWNERID) VALUES (?,?,?)", id, title, sessionUser(conn));
		grantManagement(conn, id);
	}

	/**
	 * delete_exp(expid, OUT result): deletes an experiment with its samples, hybridizations and their
	 * data, as Experiment.deleteExp does without the procedure, when the session user may manage the
	 * experiment's permissions. The OUT parameter (the second column of the call's one row, which H2
	 * hands to the caller's registered OUT parameter) is the number of experiments deleted.
	 */
	public static ResultSet deleteExp(Connection conn, BigDecimal expid, BigDecimal result) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("EXPID", java.sql.Types.NUMERIC, 12, 0);
		rs.addColumn("RESULT", java.sql.Types.NUMERIC, 12, 0);
		if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection"))
			return rs;
		int deleted = 0;
		if (!strings(conn, "SELECT 1 FROM ARRAYTRACKV2.PERMISSION WHERE EXPID = ? AND USER_NAME = ? AND RIGHTS LIKE '%P%'",
			expid, sessionUser(conn)).isEmpty()) {
			String raw = "SELECT a.ARRAYRAWDATAID FROM ARRAYTRACKV2.ARRAYRAWDATA a JOIN ARRAYTRACKV2.IMAGE i ON i.IMAGEID = a.IMAGEID "
				+ "JOIN ARRAYTRACKV2.HYBRIDIZATION h ON h.HYBID = i.HYBID WHERE h.EXPID = ?";
			String norm = "SELECT NORMID FROM ARRAYTRACKV2.NORMALIZATION WHERE ARRAYRAWDATAID IN (" + raw + ")";
			update(conn, "DELETE FROM ARRAYTRACKV2.INTENSITY WHERE NORMID IN (" + norm + ")", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.NORMALIZATION WHERE ARRAYRAWDATAID IN (" + raw + ")", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.RAWINTENSITY WHERE ARRAYRAWDATAID IN (" + raw + ")", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.ARRAYRAWDATA WHERE ARRAYRAWDATAID IN (" + raw + ")", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.IMAGE WHERE HYBID IN (SELECT HYBID FROM ARRAYTRACKV2.HYBRIDIZATION WHERE EXPID = ?)", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.HYBRIDIZATION WHERE EXPID = ?", expid);
			String samples = "SELECT SAMPLEID FROM ARRAYTRACKV2.SAMPLE WHERE EXPID = ?";
			update(conn, "DELETE FROM ARRAYTRACKV2.HUMANINFO WHERE SAMPLEID IN (" + samples + ")", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.RODENTINFO WHERE SAMPLEID IN (" + samples + ")", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.VIVODOSE WHERE VIVOTRTID IN (SELECT VIVOTRTID FROM ARRAYTRACKV2.VIVOTRT WHERE SAMPLEID IN ("
				+ samples + "))", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.VIVOTRT WHERE SAMPLEID IN (" + samples + ")", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.VITRODOSE WHERE VITROTRTID IN (SELECT VITROTRTID FROM ARRAYTRACKV2.VITROTRT WHERE SAMPLEID IN ("
				+ samples + "))", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.VITROTRT WHERE SAMPLEID IN (" + samples + ")", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.SAMPLE WHERE EXPID = ?", expid);
			update(conn, "DELETE FROM ARRAYTRACKV2.PERMISSION WHERE EXPID = ?", expid);
			deleted = update(conn, "DELETE FROM ARRAYTRACKV2.EXP WHERE EXPID = ?", expid);
		}
		rs.addRow(expid, BigDecimal.valueOf(deleted));
		return rs;
	}

	private static BigDecimal nextExpId(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT ARRAYTRACKV2.S_EXP.NEXTVAL FROM DUAL")) {
			rs.next();
			return rs.getBigDecimal(1);
		}
	}

	private static String sessionUser(Connection conn) throws SQLException {
		return conn.getMetaData().getUserName().toUpperCase();
	}

	private static void grantManagement(Connection conn, BigDecimal expid) throws SQLException {
		update(conn, "INSERT INTO ARRAYTRACKV2.PERMISSION (USER_NAME, EXPID, RIGHTS) VALUES (?,?,'RWP')", sessionUser(conn), expid);
	}
}
