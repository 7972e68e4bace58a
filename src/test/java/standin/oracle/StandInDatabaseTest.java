/*
 * Runs the Oracle SQL, PL/SQL calls and JDBC driver features the program relies on against
 * databases opened through the jdbc:standin:oracle URL. Each database must already hold the
 * ARRAYTRACKV2, GENEBANK, SDTM and other schemas. Each test opens a fresh in-memory database with
 * auto-commit off and loads a few rows. It then runs a statement or a program helper and compares
 * rows flattened to "a|b|c" strings. Some tests open further connections to the same database
 * name, and they commit first wherever another connection must see the data.
 */
package standin.oracle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import NCTR.database.Field;
import NCTR.database.schema.RuntimeXMLLoadedSchema;
import oracle.sql.BLOB;

/**
 * The Oracle constructs the program sends, run on a stand-in database made from the shipped
 * schema. The statements are the program's own (copied from the classes named at each).
 */
public class StandInDatabaseTest {

	/**
	 * Bumped in open() so each test gets its own in-memory database name; tests that open more
	 * connections rebuild the URL from the current value.
	 */
	private static int dbCount;
	private Connection conn;
	private Statement st;

	@Before
	public void open() throws SQLException {
		// The database ends with SHUTDOWN in close(), not when conn is closed, so helper
		// connections can attach meanwhile.
		conn = DriverManager.getConnection("jdbc:standin:oracle:mem:ARRAYTRACKV2_T" + (++dbCount) + ";DB_CLOSE_DELAY=-1");
		// With auto-commit off, rows inserted here stay invisible to other connections until
		// commit().
		conn.setAutoCommit(false);
		st = conn.createStatement();
	}

	@After
	public void close() throws SQLException {
		st.execute("SHUTDOWN");
		conn.close();
	}

	/**
	 * Flattens each row into one string with "|" between columns. A SQL NULL prints as "null"
	 * because StringBuilder.append of a null String writes that text. The result set is closed
	 * before returning.
	 */
	private List<String> rows(ResultSet rs) throws SQLException {
		List<String> out = new ArrayList<>();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= n; i++)
				sb.append(i > 1 ? "|" : "").append(rs.getString(i));
			out.add(sb.toString());
		}
		rs.close();
		return out;
	}

	/** One experiment: hyb 10 has a sample on channel 1 only, hyb 11 none. */
	private void experiment() throws SQLException {
		// Hyb 10 leads to image 20 and raw data 30, hyb 11 to image 21 and raw data 31, and both
		// hybs use array type AT1.
		st.executeUpdate("INSERT INTO EXP (EXPID, EXPTITLE) VALUES (1, 'E1')");
		st.executeUpdate("INSERT INTO ARRAYTYPE (ARRAYTYPENAME, CHANNELS) VALUES ('AT1', 1)");
		st.executeUpdate("INSERT INTO SAMPLE (SAMPLEID, EXPID, SAMPLENAME) VALUES (5, 1, 'liver')");
		st.executeUpdate("INSERT INTO HYBRIDIZATION (HYBID, EXPID, HYBNAME, ARRAYTYPENAME, SAMPLEID1) VALUES (10, 1, 'H10', 'AT1', 5)");
		st.executeUpdate("INSERT INTO HYBRIDIZATION (HYBID, EXPID, HYBNAME, ARRAYTYPENAME) VALUES (11, 1, 'H11', 'AT1')");
		st.executeUpdate("INSERT INTO IMAGE (IMAGEID, HYBID) VALUES (20, 10)");
		st.executeUpdate("INSERT INTO IMAGE (IMAGEID, HYBID) VALUES (21, 11)");
		st.executeUpdate("INSERT INTO ARRAYRAWDATA (ARRAYRAWDATAID, IMAGEID, DESCRIPTION) VALUES (30, 20, 'raw 30')");
		st.executeUpdate("INSERT INTO ARRAYRAWDATA (ARRAYRAWDATAID, IMAGEID, DESCRIPTION) VALUES (31, 21, 'raw 31')");
	}

	@Test
	public void schemaHoldsEveryObjectTheCodeUses() throws SQLException {
		// WHERE 1=0 returns no rows, so each query only proves the table or view exists; a missing
		// one throws SQLException and fails the test.
		for (String name : OBJECTS.trim().split("\\s+"))
			st.executeQuery("SELECT * FROM " + name + " WHERE 1=0").close();
		for (String name : SEQUENCES.trim().split("\\s+"))
			assertEquals(name, 1, rows(st.executeQuery("SELECT " + name + ".NEXTVAL FROM DUAL")).size());
		assertEquals("17.4", rows(st.executeQuery("SELECT MAX(vnum) FROM ARRAYTRACKV2.SCHEMA_VERSION")).get(0));
		// CrossDomainFilterGenerator: a long list of observation ids as one scratch value set in schema SDTM
		NCTR.database.ConnectAbility ca = new NCTR.database.ConnectAbility(conn, "jdbc:standin:oracle:mem:ARRAYTRACKV2_T" + dbCount);
		// Places scratch table names in schema SDTM; the same function is passed for writing and
		// reading, so both sides use the same tables.
		NCTR.util.Func<String, String> sdtm = name -> "SDTM." + name;
		// The TreeSet {3, 1, 2} is stored as one value set, and the returned id selects those
		// values back, sorted to [1, 2, 3].
		long set = NCTR.database.ScratchItems.insertItemSet(new java.util.TreeSet<>(java.util.Arrays.asList(3L, 1L, 2L)), true, ca, sdtm);
		assertEquals("[1, 2, 3]", rows(st.executeQuery(NCTR.database.ScratchItems.getValuesQuery(set, sdtm) + " ORDER BY 1")).toString());
		// NormMethodDescr.getApplicableDescrsFromDatabase: the one-channel methods, by classes of normalization/methods
		assertEquals("[ChannelScalingNormalizer, QuantileNormalizer, ReferenceAverageComparisonNormalizer]", rows(st.executeQuery(
			"SELECT javaClassname FROM Normmethod WHERE applicableOnOneChannelData = 'Y' AND needsBackground = 'N' ORDER BY displayorder")).toString());
	}

	@Test
	public void shippedSchemaDescriptionLoadsAndMatchesTheDatabase() throws Exception {
		// ArrayTrackDesk.loadSchema reads this resource; the editor takes keys and sequences from it
		RuntimeXMLLoadedSchema schema = new RuntimeXMLLoadedSchema(getClass().getResource("/NCTR/database/schema/arraytrackv2.xml"));
		// Table and view names from JDBC metadata, prefixed with the schema so they compare as
		// sets, ignoring order, with the description's qualified names.
		List<String> tables = new ArrayList<>();
		ResultSet rs = conn.getMetaData().getTables(null, "ARRAYTRACKV2", null, new String[] { "TABLE", "VIEW" });
		while (rs.next())
			tables.add("ARRAYTRACKV2." + rs.getString("TABLE_NAME"));
		assertEquals(new java.util.TreeSet<>(tables), new java.util.TreeSet<>(schema.getTableNames()));
		Field[] fields = schema.getFieldsForTable("ARRAYTRACKV2.SAMPLE");
		// A false predicate yields column metadata without rows. The description must give one
		// Field per SAMPLE column, and each key field's generating sequence must exist.
		assertEquals(st.executeQuery("SELECT * FROM SAMPLE WHERE 6=9").getMetaData().getColumnCount(), fields.length);
		for (Field f : fields)
			if (f.isKey())
				assertEquals(1, rows(st.executeQuery("SELECT " + f.generatingSequence() + ".nextval FROM dual")).size());
	}

	@Test
	public void oracleOuterJoinsKeepRowsWithoutPartner() throws SQLException {
		experiment();
		// DbDataSetDescr: a hyb without a sample on a channel still comes back, with NULL sample columns
		List<String> r = rows(st.executeQuery("SELECT ard.arrayrawdataid, ard.description, e.expid, e.exptitle, "
			+ "h.hybid, h.hybname,h.labelname1, h.labelname2, s1.samplename, s2.samplename,"
			+ "h.arraytypename, at.channels, ard.hasBackground," +
			"s1.sdtmStudyID, s1.sdtmSubjectIDVar, s1.subjectID, " +
			"s2.sdtmStudyID, s2.sdtmSubjectIDVar, s2.subjectID " +
			"FROM Hybridization h, Exp e, ArrayType at, Sample s1, Sample s2, Image img, ArrayRawData ard\n"
			+ "WHERE (ard.arrayrawdataid IN (30, 31)) AND\n"
			+ "img.hybid = h.hybid AND ard.imageid = img.imageid AND\n"
			+ "h.sampleid1 = s1.sampleid(+) AND h.sampleid2 = s2.sampleid(+) AND\n"
			+ "h.arraytypename = at.arraytypename AND\n"
			+ "h.expid = e.expid ORDER BY 1"));
		// The (+) marks the sample side as optional: hyb 11 has no sample, yet raw data 31 comes
		// back with null sample columns instead of being dropped.
		assertEquals(2, r.size());
		assertTrue(r.get(0), r.get(0).startsWith("30|raw 30|1|E1|10|H10|null|null|liver|null|AT1|1|"));
		assertTrue(r.get(1), r.get(1).startsWith("31|raw 31|1|E1|11|H11|null|null|null|null|AT1|1|"));
		// WideDataSQLFactory: every predicate on the optional table carries (+), including "flag(+) >= 0"
		st.executeUpdate("INSERT INTO SPOT (SPOTID, ARRAYTYPENAME) VALUES (1, 'AT1')");
		st.executeUpdate("INSERT INTO SPOT (SPOTID, ARRAYTYPENAME) VALUES (2, 'AT1')");
		st.executeUpdate("INSERT INTO RAWINTENSITY (ARRAYRAWDATAID, SPOTID, INTENSITY1, FLAG) VALUES (30, 1, 7.5, -1)");
		st.executeUpdate("INSERT INTO RAWINTENSITY (ARRAYRAWDATAID, SPOTID, INTENSITY1, FLAG) VALUES (30, 2, 8, 0)");
		// Spot 1's intensity has flag -1, failing flag(+) >= 0. Because that predicate carries
		// (+), spot 1 still appears, with a null intensity, while spot 2 with flag 0 keeps 8.
		assertEquals("[1|null, 2|8]", rows(st.executeQuery("SELECT s.spotid, i0.intensity1 FROM Spot s, RawIntensity i0 "
			+ "WHERE s.arraytypename = 'AT1' AND i0.arrayrawdataid(+) = 30 AND i0.spotid(+) = s.spotid AND i0.flag(+) >= 0 ORDER BY 1")).toString());
		// ... and the wide-data export puts the joins in parentheses
		assertEquals("[1|7.5, 2|8]", rows(st.executeQuery("SELECT s.spotid, i0.intensity1 FROM Spot s, RawIntensity i0 "
			+ "WHERE (  s.arraytypename = 'AT1'\nAND (i0.arrayrawdataid(+) = 30 AND i0.spotid(+) = s.spotid) ) ORDER BY 1")).toString());
	}

	@Test
	public void selectUniqueReadsAsDistinct() throws SQLException {
		experiment();
		// Both hybs of experiment 1 use AT1, so UNIQUE collapses them to one row, and
		// COUNT(UNIQUE) counts one value.
		assertEquals("[AT1]", rows(st.executeQuery("SELECT UNIQUE arraytypename FROM Hybridization WHERE expid = 1")).toString());
		assertEquals("[AT1]", rows(st.executeQuery("select unique(h.arraytypename) from hybridization h")).toString());
		assertEquals("[1]", rows(st.executeQuery("SELECT COUNT(UNIQUE arraytypename) FROM hybridization")).toString());
		// PathArtPathwayGetData: a hint between SELECT and UNIQUE
		assertEquals("[AT1]", rows(st.executeQuery("select  /*+first_rows ordered*/ unique arraytypename from (select arraytypename from hybridization)")).toString());
		// A string literal spelling SELECT UNIQUE must come back unchanged.
		assertEquals("[SELECT UNIQUE]", rows(st.executeQuery("SELECT 'SELECT UNIQUE' FROM dual")).toString());
	}

	@Test
	public void connectByWalksTheTree() throws SQLException {
		// taxonomy 1 > 2 > (3, 4); GO terms 1 > 2 > 3 with two genes on 3
		for (int[] t : new int[][] { { 1, 1 }, { 2, 1 }, { 3, 2 }, { 4, 2 } }) {
			// Node 1 is its own parent; below node 2 hang nodes 3 and 4, each with a scientific
			// name T plus its id.
			st.executeUpdate("INSERT INTO tax_node (tax_id, parent_tax_id) VALUES (" + t[0] + "," + t[1] + ")");
			st.executeUpdate("INSERT INTO tax_names (tax_id, name_txt, nameclass) VALUES (" + t[0] + ",'T" + t[0] + "','scientific name')");
		}
		st.executeUpdate("INSERT INTO go_term2term (term1_id, term2_id) VALUES (1, 2)");
		st.executeUpdate("INSERT INTO go_term2term (term1_id, term2_id) VALUES (2, 3)");
		st.executeUpdate("INSERT INTO gene2go (goterm_id, locusid) VALUES (3, 100)");
		st.executeUpdate("INSERT INTO gene2go (goterm_id, locusid) VALUES (3, 101)");
		// DataAccess.getSubTaxTreeByOrder
		PreparedStatement ps = conn.prepareStatement(" select a.tax_id,a.parent_tax_id, b.name_txt,level, upper(b.name_txt) upNameTxt " +
			" from tax_node a join  (select tax_id,name_txt from tax_names where nameclass='scientific name') " +
			" b on a.tax_id = b.tax_id " +
			" start with a.tax_id = ? connect by nocycle prior a.tax_id =a.parent_tax_id order by level asc,upNameTxt asc");
		// Starting at 2 gives 2 at LEVEL 1 and its children 3 and 4 at LEVEL 2, ordered by level
		// and then by upper-cased name.
		ps.setInt(1, 2);
		ResultSet rs = ps.executeQuery();
		// The level pseudo-column must come back labelled LEVEL in upper case.
		assertEquals("LEVEL", rs.getMetaData().getColumnLabel(4));
		assertEquals("[2|1|T2|1|T2, 3|2|T3|2|T3, 4|2|T4|2|T4]", rows(rs).toString());
		// DataAccess.getGeneListByGOTermID: CONNECT BY inside a derived table, with a bind variable
		ps = conn.prepareStatement("select distinct locusid  from gene2go a join " +
			" (select distinct term2_id from go_term2term start with term1_id = ? connect by prior term2_id = term1_id) b " +
			" on a.goterm_id = b.term2_id");
		// From term 1 the walk reaches terms 2 and 3; genes 100 and 101 both sit on term 3, so two
		// distinct locus ids come back.
		ps.setInt(1, 1);
		assertEquals(2, rows(ps.executeQuery()).size());
		// DataAccess.getWholeTree: CONNECT BY before START WITH
		st.executeUpdate("INSERT INTO go_term (id, acc, is_obsolete) VALUES (2, 'GO:2', 0)");
		st.executeUpdate("INSERT INTO go_term (id, acc, is_obsolete) VALUES (3, 'GO:3', 0)");
		// Both edges pass the join because terms 2 and 3 are not obsolete. Edge (1, 2) lands at
		// level 1 and (2, 3) at level 2, although START WITH follows CONNECT BY.
		assertEquals("[1|2|1, 2|3|2]", rows(st.executeQuery(" select a.term1_id,a.term2_id, level " +
			" from go_term2term a join   " +
			" (select id from go_term where is_obsolete = 0) b on a.term2_id = b.id " +
			"connect by prior term2_id = term1_id " +
			"start with term1_id = 1")).toString());
	}

	@Test
	public void tableFunctionAndStoredRoutines() throws SQLException {
		// GO term 7 carries code 01.02; gene 100 is filed under 01.02.03 and gene 101 under 01.03,
		// and only gene 100 has an input fold, 2.5. So the gene list join and the count for the
		// pattern 01.02% each find that one gene.
		st.executeUpdate("INSERT INTO GENEBANK.GO_TERM (ID, ACC, NAME) VALUES (7, 'GO:0007', 'growth')");
		st.executeUpdate("INSERT INTO GENEBANK.GO_TERM2GOCODE (ID, GOCODE, GOCODENUM) VALUES (7, '01.02', 1)");
		st.executeUpdate("INSERT INTO GENEBANK.GO_COMBINE_ALL_LOCUSALL (GOCODE, GENE_PRODUCT_ID, GENE_PRODUCT_SYMBOL) VALUES ('01.02.03', 100, 'Abc1')");
		st.executeUpdate("INSERT INTO GENEBANK.GO_COMBINE_ALL_LOCUSALL (GOCODE, GENE_PRODUCT_ID, GENE_PRODUCT_SYMBOL) VALUES ('01.03', 101, 'Xyz2')");
		st.executeUpdate("INSERT INTO GENEBANK.TMP_LOCUSINPUT (LOCUSID, FOLD) VALUES (100, 2.5)");
		// GeneTableView: the gene list of a GO term, joined with the input genes' fold changes
		assertEquals("[2.5|100|Abc1]", rows(st.executeQuery("select b.fold as FOLD, a.i as EntrezGeneID,a.n as Symbol  " + "from table("
			+ "GENEBANK.RETURN_GENELIST_BY_GOID" + "('" + "GO:0007" + "'," + 1 + ")) a " + "join "
			+ "GENEBANK.TMP_LOCUSINPUT" + " b on a.i = b.locusid ")).toString());
		// searchGeneOntologyData: gene count of a GO code in a SELECT list
		assertEquals("[1]", rows(st.executeQuery("select GENEBANK.GETGENECOUNTBYGOCODE('01.02'||'%', 9606) from dual")).toString());
		// DataAccess.getTaxLineageByTaxID
		st.executeUpdate("INSERT INTO tax_node (tax_id, parent_tax_id) VALUES (1, 1)");
		// Node 9606 hangs under node 1, which is its own parent.
		st.executeUpdate("INSERT INTO tax_node (tax_id, parent_tax_id) VALUES (9606, 1)");
		st.executeUpdate("INSERT INTO tax_names (tax_id, name_txt, nameclass) VALUES (1, 'root', 'scientific name')");
		st.executeUpdate("INSERT INTO tax_names (tax_id, name_txt, nameclass) VALUES (9606, 'Homo sapiens', 'scientific name')");
		// The function returns the names from the root down to the given node joined by "; ", and
		// the self-parented root appears once.
		CallableStatement cs = conn.prepareCall("{? = call GETTREEPATH(?)}");
		cs.registerOutParameter(1, Types.VARCHAR);
		cs.setInt(2, 9606);
		cs.execute();
		assertEquals("root; Homo sapiens", cs.getString(1));
		// ArrayTypeImport: a 3-part package procedure fills the spots' locus ids
		st.executeUpdate("INSERT INTO ARRAYTYPE (ARRAYTYPENAME) VALUES ('AT1')");
		st.executeUpdate("INSERT INTO SPOT (SPOTID, ARRAYTYPENAME, UNIGENEID) VALUES (1, 'AT1', 'Hs.1')");
		st.executeUpdate("INSERT INTO LOCUSUNIGENE (LOCUSID, UNIGENEID) VALUES (100, 'Hs.1')");
		// The procedure takes the array type name and copies each spot's locus id from
		// LOCUSUNIGENE by unigene id, so spot 1 with Hs.1 gets 100.
		cs = conn.prepareCall("{ call ARRAYTRACKV2.UPDATESPOT.LocusId_LU(?) }");
		cs.setString(1, "AT1");
		cs.execute();
		assertEquals("[100]", rows(st.executeQuery("SELECT locusid FROM spot")).toString());
		// GoffaLibDataValidator and createGeneOntologyInterface: Oracle dictionary views
		assertEquals("[0]", rows(st.executeQuery("SELECT COUNT(DISTINCT i.INDEX_NAME) FROM USER_INDEXES i JOIN USER_IND_COLUMNS ic "
			+ " on  I.INDEX_NAME = IC.INDEX_NAME WHERE i.TABLE_NAME = UPPER('UPD_GO_GENECOUNT')")).toString());
		// The session parameters must list NLS_NUMERIC_CHARACTERS as ".,", and TO_NUMBER reads
		// '12.5' with its dot as the decimal separator.
		assertTrue(rows(st.executeQuery("Select parameter,value From Nls_Session_Parameters")).contains("NLS_NUMERIC_CHARACTERS|.,"));
		assertEquals("[12.5]", rows(st.executeQuery("SELECT TO_NUMBER('12.5') FROM dual")).toString());
	}

	@Test
	public void procedureWithOutParameterDeletesTheExperiment() throws SQLException {
		experiment();
		// With rights RW the call returns 0 and deletes nothing. Once RIGHTS becomes RWP, the same
		// call returns 1 and removes the experiment with its samples, hybs, images and raw data.
		st.executeUpdate("INSERT INTO PERMISSION (USER_NAME, EXPID, RIGHTS) VALUES ('SA', 1, 'RW')");
		// Experiment.deleteExp: the procedure's result comes back in the numeric OUT parameter
		CallableStatement cs = conn.prepareCall("{call secureops.delete_exp(?,?)}");
		cs.setLong(1, 1);
		cs.registerOutParameter(2, Types.NUMERIC);
		// executeUpdate runs the call; the procedure's result is read from OUT parameter 2, not
		// from an update count.
		cs.executeUpdate();
		assertEquals("without the right to manage it nothing is deleted", 0, cs.getInt(2));
		st.executeUpdate("UPDATE PERMISSION SET RIGHTS = 'RWP'");
		// Runs the same call again with the parameters already bound.
		cs.executeUpdate();
		assertEquals(1, cs.getInt(2));
		assertEquals("[0|0|0|0|0]", rows(st.executeQuery("SELECT (SELECT COUNT(*) FROM EXP), (SELECT COUNT(*) FROM SAMPLE), "
			+ "(SELECT COUNT(*) FROM HYBRIDIZATION), (SELECT COUNT(*) FROM IMAGE), (SELECT COUNT(*) FROM ARRAYRAWDATA) FROM DUAL")).toString());
	}

	@Test
	public void goLibraryUpdateProceduresRebuildTheDerivedTables() throws SQLException {
		// terms: 1 the root, 2 and 3 its children, 4 under 3, 5 under 4; gene 100 (human) on term 5, gene 200 (mouse) on 4
		for (int t = 1; t <= 5; t++)
			st.executeUpdate("INSERT INTO GENEBANK.GO_TERM (ID, ACC, NAME, IS_OBSOLETE) VALUES (" + t + ", 'GO:" + t + "', 'T" + t + "', '0')");
		for (String r : new String[] { "1,2", "1,3", "3,4", "4,5" })
			st.executeUpdate("INSERT INTO GENEBANK.GO_TERM2TERM (TERM1_ID, TERM2_ID) VALUES (" + r + ")");
		st.executeUpdate("INSERT INTO GENEBANK.GENE2GO (GOTERM_ID, LOCUSID) VALUES (5, 100)");
		st.executeUpdate("INSERT INTO GENEBANK.GENE2GO (GOTERM_ID, LOCUSID) VALUES (4, 200)");
		st.executeUpdate("INSERT INTO GENEBANK.GENE_INFO (LOCUSID, GENENAME, TAX_ID) VALUES (100, 'G1', 9606)");
		st.executeUpdate("INSERT INTO GENEBANK.GENE_INFO (LOCUSID, GENENAME, TAX_ID) VALUES (200, 'G2', 10090)");
		// ProceduresManager is handed only the URL and works through its own connection, so these
		// rows must be committed first to be visible there.
		conn.commit();
		// GoffaLibDataUpd's tasks, in their order, through ProceduresManager (IN 0, OUT the row count)
		String url = "jdbc:standin:oracle:mem:ARRAYTRACKV2_T" + dbCount;
		String[] calls = { "PKG_GO_GENE2GO.UPD_SP_GO_GENE2GO", "PKG_GO_GENE2GO_2.UPD_SP_GO_GENE2GO_2", "PKG_GO_TERM2GOCODE.UPD_SP_GO_TERM2GOCODE",
			"PKG_MV_GO_COMBINE_ALL_LOCUSALL.UPD_SP_GO_COMBINE_ALL_LOCUSALL", "PKG_GO_GENECOUNT.UPD_SP_GO_GENECOUNT" };
		List<Integer> codes = new ArrayList<>();
		// Each call passes IN 0, and the returned OUT value is collected in call order.
		for (String proc : calls)
			codes.add(NCTR.compchem.geneontology.update.ProceduresManager.callOracleStoredProc_INOUT_Parameter("GENEBANK", url, "{call " + proc + "(?,?)}", 0));
		assertEquals("[2, 7, 4, 2, 11]", codes.toString());
		// Terms 4 and 5, the ones carrying genes, get codes 2|1| and 2|1|1| under term 3's code
		// 2|; each stored code ends in "|". In the gene count query below, human gene 100 on term
		// 5 counts for terms 5, 4 and 3, and mouse gene 200 is excluded by tax_id 9606. Each row
		// therefore shows 1, and the double bar in 2||T3 is code 2| followed by the row separator.
		assertEquals("[2|1|, 2|1|1|]", rows(st.executeQuery("SELECT GOCODE FROM GENEBANK.GO_COMBINE_ALL_LOCUSALL ORDER BY 1")).toString());
		// searchGeneOntologyData.getAllDataLocus: codes with the terms' gene counts of an organism
		assertEquals("[2||T3|1, 2|1||T4|1, 2|1|1||T5|1]", rows(st.executeQuery("select b.gocode, a.name, c.genecount from GENEBANK.GO_TERM a join "
			+ "GENEBANK.GO_TERM2GOCODE b on a.id = b.id, GENEBANK.GO_GENECOUNT c where c.id = a.id and c.tax_id = 9606 order by b.gocode")).toString());
	}

	@Test
	public void rankCorrelationAggregates() throws SQLException {
		st.executeUpdate("CREATE TABLE PAIRS (G NUMBER, X NUMBER, Y NUMBER)");
		double[][] xy = { { 1, 2 }, { 2, 1 }, { 3, 4 }, { 4, 3 }, { 5, 6 }, { 6, 5 }, { 7, 9 } };
		for (double[] r : xy)
			st.executeUpdate("INSERT INTO PAIRS VALUES (1, " + r[0] + ", " + r[1] + ")");
		// This row's NULL key cannot join the other side, so each method still counts 7 pairs.
		st.executeUpdate("INSERT INTO PAIRS VALUES (1, NULL, 3)");
		// GEToxCorrelation's menu: SQLUtils.makeCorrelationQuery with each method
		List<String> r = new ArrayList<>();
		// Each method yields one row for G = 1: the rounded coefficient, a p-value for the two
		// rank methods, and the pair count. For Spearman, the Y ranks 2,1,4,3,6,5,7 against X
		// ranks 1 to 7 differ by 1 in six places, so the squared differences sum to 6.
		for (NCTR.database.SQLUtils.CorrelationMethod m : NCTR.database.SQLUtils.CorrelationMethod.getCommmonMethods())
			r.addAll(rows(st.executeQuery(NCTR.database.SQLUtils.makeCorrelationQuery("SELECT G, X AS V, X AS K FROM PAIRS",
				java.util.Arrays.asList("G"), "A_", "V", "SELECT G, Y AS V, X AS K FROM PAIRS", null, "B_", "V",
				java.util.Arrays.asList(NCTR.util.Pair.make("K", "K")), m))));
		// Spearman: rho = 1 - 6*6/(7*48), two-sided t test; Kendall: tau-b = (18-3)/21, normal approximation
		assertEquals("[1|0.889|7, 1|0.893|0.00681|7, 1|0.714|0.02427|7]", r.toString());
	}

	@Test
	public void sqlXmlBuildsTheCompoundDocument() throws SQLException {
		// The name holds an ampersand, which the XML functions must escape as &amp; in both
		// documents.
		st.executeUpdate("INSERT INTO tckb.SSDATA (CHEM_CAS, CHEM_NAME, SMILES) VALUES ('50-00-0', 'A & B', 'C=O')");
		// CTPCompoundXML(String cas, DataSource ds)
		StringBuffer sqlXml = new StringBuffer();
		sqlXml.append("select XMLSerialize(DOCUMENT xmlroot(");
		sqlXml.append(" xmlelement (NAME \"Compound\", ");
		sqlXml.append(" xmlattributes(e.CHEM_CAS as \"cas\"), ");
		sqlXml.append(" xmlelement(NAME \"Names\", ");
		sqlXml.append(" xmlelement(NAME \"Name\", e.CHEM_NAME), ");
		sqlXml.append(" xmlelement(NAME \"SMILES\", e.SMILES))) ");
		sqlXml.append(" , version '1.0', standalone yes) as CLOB) as SQLXMLCOL1 ");
		sqlXml.append("from tckb.SSDATA e where e.CHEM_CAS = ? ");
		// xmlroot adds the declaration with version and standalone, and XMLSerialize returns the
		// whole document as one CLOB read here as text.
		PreparedStatement ps = conn.prepareStatement(sqlXml.toString());
		ps.setString(1, "50-00-0");
		assertEquals("[<?xml version=\"1.0\" standalone=\"yes\"?><Compound cas=\"50-00-0\"><Names><Name>A &amp; B</Name>"
			+ "<SMILES>C=O</SMILES></Names></Compound>]", rows(ps.executeQuery()).toString());
		// EDKBCompoundXML: XMLAgg of elements in a scalar subquery
		assertEquals("[<A><R><N>A &amp; B</N></R></A>]", rows(st.executeQuery("select (select xmlelement (NAME \"A\", XMLAgg(XMLElement(\"R\", "
			+ " xmlelement(NAME \"N\", e.CHEM_NAME) ) ) ) from tckb.SSDATA e where e.CHEM_CAS = '50-00-0') from dual")).toString());
	}

	@Test
	public void blobsSelectedForUpdateWriteBackIntoTheRow() throws Exception {
		// DatabaseContentsTree tree-state save: EMPTY_BLOB(), FOR UPDATE, oracle.sql.BLOB's output stream
		st.executeUpdate("INSERT INTO User_prefs (userid, tree_state) VALUES('U1', EMPTY_BLOB())");
		// FOR UPDATE returns a locator to the row's empty BLOB, so bytes written through its
		// stream land in the row, and commit makes them permanent.
		ResultSet rs = st.executeQuery("SELECT tree_state FROM User_Prefs WHERE userid = 'U1' FOR UPDATE");
		rs.next();
		Blob blob = rs.getBlob(1);
		OutputStream blob_os = ((BLOB) blob).getBinaryOutputStream();
		ZipOutputStream zip_os = new ZipOutputStream(blob_os);
		zip_os.putNextEntry(new ZipEntry("serialized_TreeState"));
		ObjectOutputStream oos = new ObjectOutputStream(zip_os);
		oos.writeObject("expanded:E1");
		// Closing the object stream also closes the zip stream, which finishes the entry and the
		// archive, so the bytes read back form a complete zip.
		oos.close();
		blob_os.close();
		conn.commit();
		rs = st.executeQuery("SELECT tree_state FROM User_Prefs WHERE userid = 'U1'");
		rs.next();
		ZipInputStream zin = new ZipInputStream(rs.getBlob(1).getBinaryStream());
		// Reading starts only once getNextEntry positions the stream at the single entry.
		zin.getNextEntry();
		assertEquals("expanded:E1", new ObjectInputStream(zin).readObject());
		// ArrayTypeImport: a prepared FOR UPDATE with a bind variable, written through the JDBC Blob
		st.executeUpdate("INSERT INTO ARRAYTYPE (ARRAYTYPENAME, ARRAYTYPEFILE) VALUES ('AT1', EMPTY_BLOB())");
		st.executeUpdate("INSERT INTO ARRAYTYPE (ARRAYTYPENAME, ARRAYTYPEFILE) VALUES ('AT2', EMPTY_BLOB())");
		PreparedStatement select_blob_pstmt = conn.prepareStatement ("SELECT"
			+" ARRAYTYPEFILE "
			+" FROM ARRAYTYPE "
			+" WHERE ARRAYTYPENAME = ? for update");
		select_blob_pstmt.setString(1, "AT2");
		rs = select_blob_pstmt.executeQuery();
		rs.next();
		// BLOB positions start at 1, so writing from position 1 fills the empty value from its
		// first byte.
		try (OutputStream os = rs.getBlob(1).setBinaryStream(1)) {
			os.write(new byte[] { 1, 2, 3 });
		}
		conn.commit();
		// AT1's EMPTY_BLOB() keeps length 0; only AT2, the row bound to the placeholder and
		// locked, received the three bytes.
		assertEquals("[AT1|0, AT2|3]", rows(st.executeQuery("SELECT arraytypename, LENGTH(arraytypefile) FROM arraytype ORDER BY 1")).toString());
		rs = st.executeQuery("SELECT arraytypefile FROM arraytype WHERE arraytypename = 'AT2'");
		rs.next();
		assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(1));
		// LocalAppInstaller: the stored program zip read chunk by chunk from getBLOB
		rs = st.executeQuery("SELECT arraytypefile FROM arraytype WHERE arraytypename = 'AT2'");
		rs.next();
		// getBLOB by column name needs the result set cast to OracleResultSet.
		BLOB image = ((oracle.jdbc.OracleResultSet)rs).getBLOB("arraytypefile");
		byte[] buf = new byte[2];
		// getBytes(position, length, buffer) returns the count read. It reads two bytes from
		// position 1, then only one from position 3 because the value holds three, and that byte,
		// 3, lands in buf[0].
		assertEquals(2, image.getBytes(1, 2, buf));
		assertEquals(1, image.getBytes(3, 2, buf));
		assertEquals(3, buf[0]);
	}

	@Test
	public void globalTemporaryTablesKeepRowsPerSessionUntilCommit() throws Exception {
		// A file database is used so the test can reopen it after a close; the first connection
		// only creates it.
		java.io.File dir = java.nio.file.Files.createTempDirectory("standin").toFile();
		String url = "jdbc:standin:oracle:" + dir + "/ARRAYTRACKV2";
		DriverManager.getConnection(url).close();
		// a file database opened again: Utils.insertIntoTempTable and the Venn diagram's query
		try (Connection c = DriverManager.getConnection(url); Connection other = DriverManager.getConnection(url)) {
			c.setAutoCommit(false);
			// The rows go into a global temporary table: c sees 7 and 9, the other session sees
			// none, and commit empties the table for c as well.
			NCTR.app.arraytrack.vs2.Utils.insertIntoTempTable("SCRATCH_NUM_GENEIDS", new java.util.HashSet<>(java.util.Arrays.asList(7L, 9L)), c);
			assertEquals("[7, 9]", rows(c.createStatement().executeQuery("SELECT geneid FROM SCRATCH_NUM_GENEIDS ORDER BY 1")).toString());
			assertEquals("[0]", rows(other.createStatement().executeQuery("SELECT COUNT(*) FROM ARRAYTRACKV2.SCRATCH_NUM_GENEIDS")).toString());
			c.commit();
			assertEquals("[0]", rows(c.createStatement().executeQuery("SELECT COUNT(*) FROM SCRATCH_NUM_GENEIDS")).toString());
		} finally {
			// The temporary directory and its files are removed even when an assertion fails.
			for (java.io.File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
	}

	@Test
	public void oracleDriverAndServerBehaviours() throws SQLException {
		// ATSubjectAggregatesViewer: AVG over the text values of a numeric SDTM variable
		st.executeUpdate("INSERT INTO SDTM.OBSERVATION_VARIABLE (VARVALUE) VALUES ('1.5')");
		st.executeUpdate("INSERT INTO SDTM.OBSERVATION_VARIABLE (VARVALUE) VALUES ('2')");
		// The text values '1.5' and '2' are averaged as numbers: (1.5 + 2) / 2 = 1.75.
		assertEquals("[1.75]", rows(conn.prepareStatement("SELECT AVG(VARVALUE) FROM SDTM.OBSERVATION_VARIABLE").executeQuery()).toString());
		// Committed so the second connection below can see and update these rows.
		conn.commit();
		// DatabaseContentsTree.updateName: a new connection (auto-commit off) updates and is closed without a commit
		String url = "jdbc:standin:oracle:mem:ARRAYTRACKV2_T" + dbCount;
		try (Connection c = DriverManager.getConnection(url)) {
			c.setAutoCommit(false);
			c.createStatement().executeUpdate("UPDATE SDTM.OBSERVATION_VARIABLE SET VARVALUE = '3' WHERE VARVALUE = '2'");
		}
		// The other connection's update survives without a commit call: (1.5 + 3) / 2 = 2.25, so
		// closing that connection kept its change.
		assertEquals("[2.25]", rows(st.executeQuery("SELECT AVG(VARVALUE) FROM SDTM.OBSERVATION_VARIABLE")).toString());
		// searchGeneOntologyData.loadGeneListIntoTmpTable runs its INSERT ... SELECT with executeQuery
		st.executeUpdate("INSERT INTO GENEBANK.GO_COMBINE_ALL_LOCUSALL (GENE_PRODUCT_ID, GENE_PRODUCT_SYMBOL, GOCODE) VALUES (7157, 'TP53', '2|1|')");
		st.executeUpdate("INSERT INTO GENEBANK.TMP_LOCUSINPUT VALUES (7157, -1)");
		// executeQuery on the INSERT ... SELECT returns an empty result set yet still inserts the
		// joined row; its code 2|1| followed by the separator shows as 2|1||.
		assertEquals(false, conn.prepareStatement(" insert into GENEBANK.TMP_GENECOUNT select gocode, gene_product_id, gene_product_symbol "
			+ " from GENEBANK.TMP_LOCUSINPUT a JOIN GENEBANK.GO_COMBINE_ALL_LOCUSALL b ON a.locusid = b.gene_product_id").executeQuery().next());
		assertEquals("[2|1||7157|TP53]", rows(st.executeQuery("SELECT * FROM GENEBANK.TMP_GENECOUNT")).toString());
		// PreCalculateSimilarity: a prepared statement runs the SQL handed to its executeQuery
		PreparedStatement ps = conn.prepareStatement("select id2, value from TKB.COMPOUND_TANIMOTO_DEAC where id = 1");
		// Only a result set is checked here; neither id has similarity rows, so the list is empty.
		assertEquals("[]", rows(ps.executeQuery("select id2, value from TKB.COMPOUND_TANIMOTO_DEAC where id = 2")).toString());
		// NarrowQueryExpressionDataProducer: the desk's connections are Oracle connections
		((oracle.jdbc.OracleConnection)conn).setDefaultRowPrefetch(20000);
		assertEquals(20000, conn.createStatement().getFetchSize());
		// Analytics' correlations without grouping variables: a NULL column is a VARCHAR column (DefaultDatabaseTableModel)
		assertEquals(Types.VARCHAR, st.executeQuery("SELECT NULL AS GROUPING_VAL_2 FROM dual").getMetaData().getColumnType(1));
	}

	@Test
	public void sessionSettingsAndPasswordChange() throws SQLException {
		// ToxPredLibTableAction / TableAction4NCTRlcd: the PL/SQL block of ALTER SESSION settings
		assertEquals(0, st.executeUpdate("begin execute immediate 'ALTER SESSION SET NLS_NUMERIC_CHARACTERS = ''.,'''; execute immediate 'ALTER SESSION SET \"_gby_hash_aggregation_enabled\" = FALSE'; end;"));
		// UserManager.changeUserPassword: the old password must be right
		st.execute("CREATE USER ALICE PASSWORD 'old1'");
		// Committed before another connection logs in as the user just created.
		conn.commit();
		String url = "jdbc:standin:oracle:mem:ARRAYTRACKV2_T" + dbCount + ";USER=ALICE;PASSWORD=old1";
		// This connection logs in with old1 from the URL; REPLACE must name the current password
		// for the change to go through.
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			try {
				s.executeUpdate("ALTER USER " + "ALICE" + " IDENTIFIED BY \"" + "new2" + "\" REPLACE \"" + "wrong" + "\"");
				fail("wrong old password accepted");
			} catch (SQLException e) {
				// A wrong REPLACE password must fail with error code 28008; the later change with
				// old1 succeeding shows the password was left as it was.
				assertEquals(28008, e.getErrorCode());
			}
			s.executeUpdate("ALTER USER " + "ALICE" + " IDENTIFIED BY \"" + "new2" + "\" REPLACE \"" + "old1" + "\"");
		}
		// Logging in with new2 shows the change took effect, and connecting raises no warning.
		try (Connection c = DriverManager.getConnection(url.replace("old1", "new2"))) {
			assertNull(c.getWarnings());
		}
	}

	/**
	 * Whitespace-separated qualified names of each table and view the test requires; the trailing
	 * space is harmless because the list is trimmed before splitting.
	 */
	private static final String OBJECTS =
		"ARRAYTRACKV2.ARRAYRAWDATA ARRAYTRACKV2.COMBOITEMS ARRAYTRACKV2.DDTM_SCRATCH_INTS " +
		"ARRAYTRACKV2.DDTM_SCRATCH_STRINGS ARRAYTRACKV2.EXP ARRAYTRACKV2.EXP_PREFS " +
		"ARRAYTRACKV2.EXTERNAL_ANALYSIS ARRAYTRACKV2.HUMANINFO ARRAYTRACKV2.HYBRIDIZATION ARRAYTRACKV2.IMAGE " +
		"ARRAYTRACKV2.INTENSITY ARRAYTRACKV2.MS ARRAYTRACKV2.MSAMPLE ARRAYTRACKV2.MSDATA ARRAYTRACKV2.NMR " +
		"ARRAYTRACKV2.NMRDATA ARRAYTRACKV2.NORMALIZATION ARRAYTRACKV2.NORMMETHOD ARRAYTRACKV2.PROTOCOLS " +
		"ARRAYTRACKV2.RAWINTENSITY ARRAYTRACKV2.REFLAG ARRAYTRACKV2.RODENTINFO ARRAYTRACKV2.SAMPLE " +
		"ARRAYTRACKV2.SCHEMA_VERSION ARRAYTRACKV2.SCRATCH_CHAR_GENEIDS ARRAYTRACKV2.SCRATCH_NUM_GENEIDS " +
		"ARRAYTRACKV2.SCRATCH_SPOTIDS ARRAYTRACKV2.SIGNIFICANT_GENELIST " +
		"ARRAYTRACKV2.SIGNIFICANT_GENELIST_FILE ARRAYTRACKV2.USER_COLUMN_CHOICES ARRAYTRACKV2.VITRODOSE " +
		"ARRAYTRACKV2.VITROTRT ARRAYTRACKV2.VIVODOSE ARRAYTRACKV2.VIVOTRT ARRAYTRACKV2.ARRAYTYPE " +
		"ARRAYTRACKV2.MICROBE_GENE_INFO_V ARRAYTRACKV2.MICROBE_TAXLIST ARRAYTRACKV2.SPOT " +
		"ARRAYTRACKV2.SPOT_MFR ARRAYTRACKV2.SPOT_REFSEQ ARRAYTRACKV2.STATISTIC_ARRAYTYPE_LOCUSGO " +
		"ARRAYTRACKV2.STATISTIC_ARRAYTYPE_PATHWAY ARRAYTRACKV2.STATISTIC_GENE_TOTALCOUNT " +
		"ARRAYTRACKV2.CLONELIB ARRAYTRACKV2.GENE2ENSEMBL_V GENEBANK.NCBI_GENE_POSITION GENEBANK.QTLS " +
		"ARRAYTRACKV2.GENEBANK_MULTI_LOCUS ARRAYTRACKV2.GENE_INFO ARRAYTRACKV2.GOLEVEL " +
		"ARRAYTRACKV2.HOMOLOGENE_COMMENTARY ARRAYTRACKV2.HOMOLOGENE_GENE ARRAYTRACKV2.HOMOLOGENE_HMR " +
		"ARRAYTRACKV2.HOMOLOGENE_HMR_ACC ARRAYTRACKV2.HOMOLOGENE_UNIGENE ARRAYTRACKV2.IPI ARRAYTRACKV2.IPIACC " +
		"ARRAYTRACKV2.LOCUS ARRAYTRACKV2.LOCUSACC ARRAYTRACKV2.LOCUSALIAS ARRAYTRACKV2.LOCUSALL " +
		"ARRAYTRACKV2.LOCUSALLACC ARRAYTRACKV2.LOCUSGENESYMBOL ARRAYTRACKV2.LOCUSGENESYMBOL_UCASE " +
		"ARRAYTRACKV2.LOCUSGO ARRAYTRACKV2.LOCUSKEGGLINK ARRAYTRACKV2.LOCUSOMIM ARRAYTRACKV2.LOCUSREF " +
		"ARRAYTRACKV2.LOCUSREFSEQ ARRAYTRACKV2.LOCUSUNIGENE ARRAYTRACKV2.LOCUSUPDATES " +
		"ARRAYTRACKV2.LOCUSUPDATESALL ARRAYTRACKV2.LOCUS_CLONE ARRAYTRACKV2.LOCUS_GN_SWISS_AC " +
		"ARRAYTRACKV2.LOCUS_SWISS ARRAYTRACKV2.PROTEINLIB ARRAYTRACKV2.PROTEINLIBACC ARRAYTRACKV2.SNP " +
		"ARRAYTRACKV2.SNP_GENE ARRAYTRACKV2.SWISSPROT_AC ARRAYTRACKV2.SWISSPROT_DBREF " +
		"ARRAYTRACKV2.SWISSPROT_DE ARRAYTRACKV2.SWISSPROT_GN ARRAYTRACKV2.SWISSPROT_SEQ GENEBANK.GENE2GO " +
		"GENEBANK.GENE_INFO GENEBANK.GO_ARRAY GENEBANK.GO_COMBINE_ALL_IPI_HUMAN " +
		"GENEBANK.GO_COMBINE_ALL_IPI_MOUSE GENEBANK.GO_COMBINE_ALL_IPI_RAT GENEBANK.GO_COMBINE_ALL_LOCUSALL " +
		"GENEBANK.GO_GENE2GO GENEBANK.GO_GENE2GO_2 GENEBANK.GO_GENE2GO_ALL GENEBANK.GO_GENECOUNT " +
		"GENEBANK.GO_GENECOUNT4ARRAY GENEBANK.GO_GENECOUNT_ARRAYTYPE GENEBANK.GO_GENECOUNT_ARRAYTYPE_TMP " +
		"GENEBANK.GO_TERM GENEBANK.GO_TERM2GOCODE GENEBANK.GO_TERM_ALL GENEBANK.GO_TERM_GOCODE " +
		"GENEBANK.TMP_ARRAY GENEBANK.TMP_GENECOUNT GENEBANK.TMP_LOCUSINPUT GENEBANK.TMP_ONE_NUMBER " +
		"GENEBANK.TMP_ONE_STRING GENEBANK.UPD_GO_GENECOUNT GENEBANK.GOTERM_GENECOUNT " +
		"GENEBANK.GOTERM_GENECOUNTBYTAX_ID GENEBANK.GO_TERM2TERM GENEBANK.TAX_NAMES GENEBANK.TAX_NODE " +
		"GENEBANK.UPD_GO_TERM GENEBANK.UPD_GO_TERM2TERM GENEBANK.KEGG_COMPOUND_CAS " +
		"GENEBANK.KEGG_COMPOUND_PATHWAY GENEBANK.KEGG_PATHWAY GENEBANK.KEGG_PATHWAY_COUNTGENES " +
		"GENEBANK.KEGG_PATHWAY_MAPTITLE GENEBANK.PATHWAY_PATHART GENEBANK.PATHWAY_PATHART_LOCUS " +
		"GENEBANK.TMP_3_STRING ARRAYTRACKV2.KEGG_SEARCHRESULT_VIEW ARRAYTRACKV2.KEGG_SPECIES2TAXID " +
		"ARRAYTRACKV2.PATHWAYALL ARRAYTRACKV2.PATHWAYALLACC ARRAYTRACKV2.PATHWAY_COMPOUND TKB.ASSAY_CLASS " +
		"TKB.ASSAY_TYPE TKB.COMPOUND_CHENOMX TKB.COMPOUND_FINGER_NEW TKB.COMPOUND_TANIMOTO " +
		"TKB.COMPOUND_TOXICANT TKB.COMPOUND_TOXICANT_FINGER_NEW CTPKB.VIEW_COMPOUND_CTPKB HEPADB.DRUGID " +
		"TKB.EKB_VIEW_NEW TKB.ENDPOINT_TYPE TKB.ENDPT_VALUES_NEW_VIEW HEPADB.APPS HEPADB.VW_COMPOUND_LTKB " +
		"TKB.ISISDB_MOLTABLE TKB.PREDICTION_COMPOUND TKB.SCRATCH_CHAR_GENEIDS_TKB " +
		"TKB.SCRATCH_NUM_COMPOUND_IDS TKB.SCRATCH_NUM_COMPOUND_IDS_TKB TKB.SPECIES_STRAIN TCKB.SSDATA " +
		"TKB.BIBLIOGRAPHY TKB.COMPOUND TKB.COMPOUND_NEW TKB.EKB_VIEW TKB.TMP_CAS_NUMBER TKB.TREATMENT " +
		"TKB.TREATMENT_ENDPOINT SNPTRACK.SNPEXP SNPTRACK.SNPEXP_DATA SNPTRACK.SNPTRACK_PERMISSION " +
		"SNPTRACK.SNP_LIST SNPTRACK.SNP_LIST_SUMMARY SDTM.CLASS SDTM.CLASS_VARIABLE SDTM.DOMAIN " +
		"SDTM.DOMAIN_RELATING_VARIABLES SDTM.DOMAIN_VARIABLE SDTM.OBSERVATION SDTM.OBSERVATION_VARIABLE " +
		"SDTM.ORIGIN SDTM.STUDY SDTM.VARIABLE SDTM.VARTYPE ARRAYTRACKV2.PERMISSION ARRAYTRACKV2.STUDYACCESS " +
		"ARRAYTRACKV2.USERDIR ARRAYTRACKV2.USER_PREFS ARRAYTRACKV2.USER_PREFS_GROUP_HYB " +
		"ARRAYTRACKV2.LOG_TTEST ARRAYTRACKV2.LOG_TTEST_GENELISTINFO ARRAYTRACKV2.LOG_TTEST_SAMPLEINFO " +
		"ARRAYTRACKV2.STANDALONE_USER_HISTORY ARRAYTRACKV2.COMPOUND ARRAYTRACKV2.DDNS ARRAYTRACKV2.DOSE_GROUP " +
		"ARRAYTRACKV2.EXCLUDE ARRAYTRACKV2.PANELSUB ARRAYTRACKV2.PANELTST ARRAYTRACKV2.SCHEDULE " +
		"ARRAYTRACKV2.SUBJECT ARRAYTRACKV2.TESTPARM ARRAYTRACKV2.VALID_OTB GENEBANK.TMP_GOTERM " +
		"TKB.COMPOUND_TOXICANT_FINGER TKB.PREDICTION_COMPOUND_FPRINT HEPADB.COMPOUND_TOXICANT_FINGER_NEW " +
		"CTPKB.COMPOUND_FINGERPRINT GENEBANK.PATHWAY_PATHART_HSA GENEBANK.PATHWAY_PATHART_HSA_LOCUS " +
		"GENEBANK.PATHWAY_PATHART_MMU GENEBANK.PATHWAY_PATHART_MMU_LOCUS GENEBANK.PATHWAY_PATHART_RNO " +
		"GENEBANK.PATHWAY_PATHART_RNO_LOCUS ARRAYTRACKV2.HYBIMGRAWNORM GENEBANK.GOTERMVIEW " +
		"HEPADB.VW_COMPOUND_LTKB_NONFDA ARRAYTRACKV2.USER_INDEXES ARRAYTRACKV2.USER_IND_COLUMNS " +
		"ARRAYTRACKV2.NLS_SESSION_PARAMETERS ";

	/**
	 * Whitespace-separated sequence names, each read once with NEXTVAL, which must return exactly
	 * one row.
	 */
	private static final String SEQUENCES =
		"ARRAYTRACKV2.S_ARRAYRAWDATA ARRAYTRACKV2.DDTM_SCRATCH_ID_GENERATOR ARRAYTRACKV2.S_DDTM_SCRATCH_INTS " +
		"ARRAYTRACKV2.S_DDTM_SCRATCH_STRINGS ARRAYTRACKV2.S_EXP ARRAYTRACKV2.HUMANINFOID_GENERATOR " +
		"ARRAYTRACKV2.S_HUMANINFO ARRAYTRACKV2.S_HYBRIDIZATION ARRAYTRACKV2.S_IMAGE " +
		"ARRAYTRACKV2.S_NORMALIZATION ARRAYTRACKV2.S_PROTOCOLS ARRAYTRACKV2.RODENTINFOID_GENERATOR " +
		"ARRAYTRACKV2.S_RODENTINFO ARRAYTRACKV2.SAMPLEID_GENERATOR ARRAYTRACKV2.S_SAMPLE " +
		"ARRAYTRACKV2.VITRODOSEID_GENERATOR ARRAYTRACKV2.S_VITRODOSE ARRAYTRACKV2.VITROTRTID_GENERATOR " +
		"ARRAYTRACKV2.S_VITROTRT ARRAYTRACKV2.VIVODOSEID_GENERATOR ARRAYTRACKV2.S_VIVODOSE " +
		"ARRAYTRACKV2.VIVOTRTID_GENERATOR ARRAYTRACKV2.S_VIVOTRT ARRAYTRACKV2.S_SPOT GENEBANK.S_GO_ARRAY " +
		"GENEBANK.S_GO_TERM SNPTRACK.S_SNPEXP SNPTRACK.SNP_LIST_ID_GEN SNPTRACK.S_SNP_LIST_SUMMARY " +
		"SDTM.S_OBSERVATION SDTM.S_STUDY ARRAYTRACKV2.SIGNIFICANT_GENELIST_GENERATOR ARRAYTRACKV2.S_LOG_TTEST " +
		"TKB.REFERENCE_NUMBER_GENERATOR TKB.SPECIES_STRAIN_ID_GENERATOR TKB.TREATMENT_ID_GENERATOR " +
		"TKB.ENDPOINT_CODE_GENERATOR TKB.ASSAY_CLASS_GENERATOR TKB.ASSAY_ID_GENERATOR " +
		"TKB.ENDPOINT_VALUE_ID_GENERATOR ";
}
