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

	// ---- GO library update (the GOFFA update tool's PKG_GO_* procedures, each (IN number, OUT code)):
	// they rebuild GENEBANK's derived GO tables from the term tables (GO_TERM, GO_TERM2TERM), the gene
	// annotations (GENE2GO), the genes' organisms (GENE_INFO), the arrays' spots and the IPI proteins.
	// The OUT code is the number of rows written; an error reaches the caller as an SQLException.

	private interface Rebuild {
		int run(Connection conn) throws SQLException;
	}

	/** The one row of a procedure call: its IN value and, second, the OUT code that H2 hands to the registered OUT parameter. */
	private static ResultSet outCode(Connection conn, BigDecimal in, Rebuild work) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("P_IN", java.sql.Types.NUMERIC, 12, 0);
		rs.addColumn("P_CODE", java.sql.Types.NUMERIC, 12, 0);
		if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection"))
			return rs;
		rs.addRow(in, BigDecimal.valueOf(work.run(conn)));
		return rs;
	}

	private static final int[] GO_TAXA = { 0, 9606, 10090, 10116 };
	private static final String[][] GO_ORGANISMS = { { "HUMAN", "9606" }, { "MOUSE", "10090" }, { "RAT", "10116" } };

	/** GO_GENE2GO: the distinct (term, gene) annotations of GENE2GO to current terms. */
	public static ResultSet updGoGene2go(Connection conn, BigDecimal in, BigDecimal code) throws SQLException {
		return outCode(conn, in, c -> {
			update(c, "DELETE FROM GENEBANK.GO_GENE2GO");
			return update(c, "INSERT INTO GENEBANK.GO_GENE2GO (GO_TERM_ID, LOCUSID) SELECT DISTINCT g.GOTERM_ID, g.LOCUSID "
				+ "FROM GENEBANK.GENE2GO g JOIN GENEBANK.GO_TERM t ON t.ID = g.GOTERM_ID WHERE g.LOCUSID IS NOT NULL "
				+ "AND (t.IS_OBSOLETE IS NULL OR t.IS_OBSOLETE IN ('0', 'N'))");
		});
	}

	/** GO_GENE2GO_2: the annotations of GO_GENE2GO with those they imply for every ancestor term (GO_TERM2TERM). */
	public static ResultSet updGoGene2go2(Connection conn, BigDecimal in, BigDecimal code) throws SQLException {
		return outCode(conn, in, c -> {
			update(c, "DELETE FROM GENEBANK.GO_GENE2GO_2");
			int n = update(c, "INSERT INTO GENEBANK.GO_GENE2GO_2 (GO_TERM_ID, LOCUSID) SELECT DISTINCT GO_TERM_ID, LOCUSID FROM GENEBANK.GO_GENE2GO");
			for (int added = n; added > 0; n += added)
				added = update(c, "INSERT INTO GENEBANK.GO_GENE2GO_2 (GO_TERM_ID, LOCUSID) SELECT DISTINCT r.TERM1_ID, g.LOCUSID "
					+ "FROM GENEBANK.GO_GENE2GO_2 g JOIN GENEBANK.GO_TERM2TERM r ON r.TERM2_ID = g.GO_TERM_ID WHERE NOT EXISTS "
					+ "(SELECT 1 FROM GENEBANK.GO_GENE2GO_2 e WHERE e.GO_TERM_ID = r.TERM1_ID AND e.LOCUSID = g.LOCUSID)");
			return n;
		});
	}

	/**
	 * GO_TERM2GOCODE: a code for every path from the top of the term hierarchy, as createGoCodeBinary
	 * writes them: the current top terms (the children of the single root, or the roots when there are
	 * several) are "1|", "2|", ...; the children of a term, by ascending id, append "1|", "2|", ...; the
	 * code number is the code's digits.
	 */
	public static ResultSet updGoTerm2gocode(Connection conn, BigDecimal in, BigDecimal code) throws SQLException {
		return outCode(conn, in, c -> {
			java.util.Map<Long, List<Long>> children = new java.util.HashMap<>();
			Set<Long> isChild = new java.util.HashSet<>();
			try (Statement st = c.createStatement();
				 ResultSet r = st.executeQuery("SELECT TERM1_ID, TERM2_ID FROM GENEBANK.GO_TERM2TERM ORDER BY TERM1_ID, TERM2_ID")) {
				while (r.next()) {
					children.computeIfAbsent(r.getLong(1), k -> new ArrayList<>()).add(r.getLong(2));
					isChild.add(r.getLong(2));
				}
			}
			Set<Long> obsolete = new java.util.HashSet<>();
			for (String id : strings(c, "SELECT ID FROM GENEBANK.GO_TERM WHERE IS_OBSOLETE IN ('1', 'Y')"))
				obsolete.add(Long.valueOf(id));
			List<Long> roots = new ArrayList<>();
			for (Long p : new java.util.TreeSet<>(children.keySet()))
				if (!isChild.contains(p))
					roots.add(p);
			List<Long> top = new ArrayList<>();
			for (Long t : roots.size() == 1 ? children.get(roots.get(0)) : roots)
				if (!obsolete.contains(t))
					top.add(t);
			update(c, "DELETE FROM GENEBANK.GO_TERM2GOCODE");
			int n = 0;
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO GENEBANK.GO_TERM2GOCODE (ID, GOCODE, GOCODENUM) VALUES (?,?,?)")) {
				java.util.Deque<Object[]> todo = new java.util.ArrayDeque<>();
				for (int i = top.size() - 1; i >= 0; i--)
					todo.push(new Object[] { top.get(i), (i + 1) + "|" });
				while (!todo.isEmpty()) {
					Object[] t = todo.pop();
					String gocode = (String)t[1];
					ps.setLong(1, (Long)t[0]);
					ps.setString(2, gocode);
					ps.setBigDecimal(3, new BigDecimal(gocode.replace("|", "")));
					ps.addBatch();
					if (++n % 1000 == 0)
						ps.executeBatch();
					List<Long> kids = children.getOrDefault((Long)t[0], java.util.Collections.emptyList());
					if (gocode.length() > 2000)
						throw new SQLException("GO term hierarchy has a cycle at term " + t[0]);
					for (int i = kids.size() - 1; i >= 0; i--)
						todo.push(new Object[] { kids.get(i), gocode + (i + 1) + "|" });
				}
				ps.executeBatch();
			}
			return n;
		});
	}

	/** GO_COMBINE_ALL_LOCUSALL: every gene with its symbol and organism and each code of each term it is annotated to. */
	public static ResultSet updGoCombineAllLocusall(Connection conn, BigDecimal in, BigDecimal code) throws SQLException {
		return outCode(conn, in, c -> {
			update(c, "DELETE FROM GENEBANK.GO_COMBINE_ALL_LOCUSALL");
			return update(c, "INSERT INTO GENEBANK.GO_COMBINE_ALL_LOCUSALL (GENE_PRODUCT_ID, GENE_PRODUCT_SYMBOL, GOCODE, TERM_ID, "
				+ "GOTERM_NAME, ACC, TAX_ID) SELECT DISTINCT g.LOCUSID, (SELECT MIN(i.GENENAME) FROM GENEBANK.GENE_INFO i WHERE i.LOCUSID = g.LOCUSID), "
				+ "c.GOCODE, t.ID, t.NAME, t.ACC, (SELECT MIN(i.TAX_ID) FROM GENEBANK.GENE_INFO i WHERE i.LOCUSID = g.LOCUSID) "
				+ "FROM GENEBANK.GO_GENE2GO g JOIN GENEBANK.GO_TERM2GOCODE c ON c.ID = g.GO_TERM_ID JOIN GENEBANK.GO_TERM t ON t.ID = g.GO_TERM_ID");
		});
	}

	/** GO_COMBINE_ALL_HUMAN, _MOUSE, _RAT are views of GO_COMBINE_ALL_LOCUSALL: the code is their row count. */
	public static ResultSet updGoCombineAllHumora(Connection conn, BigDecimal in, BigDecimal code) throws SQLException {
		return outCode(conn, in, c -> {
			int n = 0;
			for (String[] o : GO_ORGANISMS)
				n += Integer.parseInt(strings(c, "SELECT COUNT(*) FROM GENEBANK.GO_COMBINE_ALL_" + o[0]).get(0));
			return n;
		});
	}

	/** GO_COMBINE_ALL_IPI_HUMAN, _MOUSE, _RAT: the IPI proteins of the organism's genes with their genes' codes. */
	public static ResultSet updIpiFromArraytrack(Connection conn, BigDecimal in, BigDecimal code) throws SQLException {
		return outCode(conn, in, c -> {
			int n = 0;
			for (String[] o : GO_ORGANISMS) {
				update(c, "DELETE FROM GENEBANK.GO_COMBINE_ALL_IPI_" + o[0]);
				n += update(c, "INSERT INTO GENEBANK.GO_COMBINE_ALL_IPI_" + o[0] + " (GENE_PRODUCT_SYMBOL, GOCODE) "
					+ "SELECT DISTINCT p.IPINAME, g.GOCODE FROM ARRAYTRACKV2.IPI p JOIN GENEBANK.GO_COMBINE_ALL_LOCUSALL g "
					+ "ON g.GENE_PRODUCT_ID = p.LOCUSID WHERE p.TAX_ID = ? AND p.IPINAME IS NOT NULL", new BigDecimal(o[1]));
			}
			return n;
		});
	}

	/**
	 * GO_GENECOUNT: the number of genes annotated to each term or below it (GO_GENE2GO_2), of all organisms
	 * (tax id 0) and of human, mouse and rat; the same counts in GOTERM_GENECOUNT and GOTERM_GENECOUNTBYTAX_ID.
	 */
	public static ResultSet updGoGenecount(Connection conn, BigDecimal in, BigDecimal code) throws SQLException {
		return outCode(conn, in, c -> {
			update(c, "DELETE FROM GENEBANK.GO_GENECOUNT");
			update(c, "DELETE FROM GENEBANK.GOTERM_GENECOUNTBYTAX_ID");
			update(c, "DELETE FROM GENEBANK.GOTERM_GENECOUNT");
			int n = 0;
			for (int tax : GO_TAXA) {
				String genes = tax == 0 ? "" : " WHERE g.LOCUSID IN (SELECT LOCUSID FROM GENEBANK.GENE_INFO WHERE TAX_ID = " + tax + ")";
				n += update(c, "INSERT INTO GENEBANK.GO_GENECOUNT (ID, TAX_ID, GOCODENUM, GENECOUNT) SELECT g.GO_TERM_ID, " + tax
					+ ", (SELECT MIN(c.GOCODENUM) FROM GENEBANK.GO_TERM2GOCODE c WHERE c.ID = g.GO_TERM_ID), COUNT(DISTINCT g.LOCUSID) "
					+ "FROM GENEBANK.GO_GENE2GO_2 g" + genes + " GROUP BY g.GO_TERM_ID");
			}
			update(c, "INSERT INTO GENEBANK.GOTERM_GENECOUNT (GOTERM_ID, GENECOUNT) SELECT ID, GENECOUNT FROM GENEBANK.GO_GENECOUNT WHERE TAX_ID = 0");
			update(c, "INSERT INTO GENEBANK.GOTERM_GENECOUNTBYTAX_ID (GOTERM_ID, TAX_ID, GENECOUNT) SELECT ID, TAX_ID, GENECOUNT "
				+ "FROM GENEBANK.GO_GENECOUNT WHERE TAX_ID <> 0");
			return n;
		});
	}

	/**
	 * GO_GENECOUNT4ARRAY and GO_GENECOUNT_ARRAYTYPE: for every array of GO_ARRAY, the number of its spots'
	 * genes annotated to each term or below it, by term and by code.
	 */
	public static ResultSet updGoGenecount4array(Connection conn, BigDecimal in, BigDecimal code) throws SQLException {
		return outCode(conn, in, c -> {
			update(c, "DELETE FROM GENEBANK.GO_GENECOUNT4ARRAY");
			update(c, "DELETE FROM GENEBANK.GO_GENECOUNT_ARRAYTYPE");
			int n = update(c, "INSERT INTO GENEBANK.GO_GENECOUNT4ARRAY (ID, ARRAYID, GENECOUNT) SELECT g.GO_TERM_ID, a.ARRAYID, "
				+ "COUNT(DISTINCT g.LOCUSID) FROM GENEBANK.GO_ARRAY a JOIN ARRAYTRACKV2.SPOT s ON s.ARRAYTYPENAME = a.ARRAYTYPENAME "
				+ "JOIN GENEBANK.GO_GENE2GO_2 g ON g.LOCUSID = s.LOCUSID GROUP BY g.GO_TERM_ID, a.ARRAYID");
			update(c, "INSERT INTO GENEBANK.GO_GENECOUNT_ARRAYTYPE (ARRAYID, GOCODE, GOCODENUM, GENECOUNT) SELECT a.ARRAYID, c.GOCODE, "
				+ "c.GOCODENUM, a.GENECOUNT FROM GENEBANK.GO_GENECOUNT4ARRAY a JOIN GENEBANK.GO_TERM2GOCODE c ON c.ID = a.ID");
			return n;
		});
	}

	/** GO_GENECOUNT_<organism>_IPI: the number of the organism's IPI proteins under each code. */
	private static int genecountIpi(Connection c, String organism) throws SQLException {
		update(c, "DELETE FROM GENEBANK.GO_GENECOUNT_" + organism + "_IPI");
		return update(c, "INSERT INTO GENEBANK.GO_GENECOUNT_" + organism + "_IPI (GOCODENUM, GOCODE, GENECOUNT) "
			+ "SELECT c.GOCODENUM, c.GOCODE, COUNT(DISTINCT i.GENE_PRODUCT_SYMBOL) FROM GENEBANK.GO_TERM2GOCODE c "
			+ "JOIN GENEBANK.GO_COMBINE_ALL_IPI_" + organism + " i ON i.GOCODE LIKE c.GOCODE || '%' GROUP BY c.GOCODENUM, c.GOCODE");
	}

	public static ResultSet updGoGenecount4ipiHu(Connection conn, BigDecimal in, BigDecimal code) throws SQLException {
		return outCode(conn, in, c -> genecountIpi(c, "HUMAN"));
	}

	public static ResultSet updGoGenecount4ipiMo(Connection conn, BigDecimal in, BigDecimal code) throws SQLException {
		return outCode(conn, in, c -> genecountIpi(c, "MOUSE"));
	}

	public static ResultSet updGoGenecount4ipiRa(Connection conn, BigDecimal in, BigDecimal code) throws SQLException {
		return outCode(conn, in, c -> genecountIpi(c, "RAT"));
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
