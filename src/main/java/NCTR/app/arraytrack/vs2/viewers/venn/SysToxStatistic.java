/*
 * Looks up precomputed per-array-type statistics from the database: item counts per pathway or GO
 * term, and total item counts per array type. Each of the four lookups builds a parameterised
 * query and adds an organism filter only when the array type is DB_LOCUS. It reads rows over the
 * connection held by ArrayTrackDesk's shared instance and shows SQL errors in a dialog instead of
 * throwing. Results are memoised in two static maps shared by every instance, keyed by the plain
 * concatenation arraytype+view_cmd+org.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class SysToxStatistic {

    /**
     * Cache of per-term count maps, shared by getSPMapByArrayType and getSGMapByArrayType under
     * the same key form, e.g. "DATABASE_LOCUSID"+"view data by kegg"+"Homo sapiens".
     */
    protected static HashMap statMap = new HashMap();
    /**
     * Cache of total counts as Integer, filled only when a count query returns a row.
     */
    protected static HashMap statNumMap = new HashMap();

    protected static HashMap locusSKMap, compoundSKMap;
    protected static HashMap locusSPMap, compoundSPMap;
    protected static HashMap locusSGMap;

    protected static int locusSKNum = -1, compoundSKNum = -1;
    protected static int locusSPNum = -1, compoundSPNum = -1;
    protected static int locusSGNum = -1;
    //for DATABASE_LOCUSID
    public static final String LOCUS_STAT_KEGG_PATHWAY_SQL =
            "select maptitle, count(distinct locusid), source from pathwayall where source='KEGG' group by maptitle, source";
    public static final String LOCUS_STAT_PATHART_PATHWAY_SQL =
            "select maptitle, count(distinct locusid), source from pathwayall where source='PATHART' group by maptitle, source";
    //for DATABASE_COMPOUND_CAS
    public static final String COMPOUND_STAT_KEGG_PATHWAY_SQL =
            "select maptitle, count(distinct compound_cas), source from pathway_compound where compound_cas is not null and source='KEGG' group by maptitle, source";
    public static final String COMPOUND_STAT_PATHART_PATHWAY_SQL =
            "select maptitle, count(distinct compound_cas), source from pathway_compound where compound_cas is not null and source='PATHART' group by maptitle, source";
    /**
     * These totals count distinct ids per source directly from the pathway tables, while the
     * lookup methods below read the statistic_ tables instead.
     */
    public static final String LOCUS_NUM_KEGG_PATHWAY_SQL =
            "select count(distinct locusid) from pathwayall where source='KEGG' ";
    public static final String LOCUS_NUM_PATHART_PATHWAY_SQL =
            "select count(distinct locusid) from pathwayall where source='PATHART' ";
    public static final String COMPOUND_NUM_KEGG_PATHWAY_SQL =
            "select count(distinct compound_cas) from pathway_compound where source='KEGG'";
    public static final String COMPOUND_NUM_PATHART_PATHWAY_SQL =
            "select count(distinct compound_cas) from pathway_compound where source='PATHART'";
    /**
     * GO counterparts of the pathway queries, based on the locusgo table.
     */
    public static final String LOCUS_STAT_GO_SQL = "select goid, count(distinct locusid) from locusgo group by goid";
    public static final String LOCUS_NUM_GO_SQL = "select count(distinct locusid) from locusgo ";
    /**
     * Array type value that makes every lookup below also filter on organism; any other array type
     * is matched on arraytypename alone.
     */
    public static final String DB_CAS = "DATABASE_COMPOUND_CAS";
    public static final String DB_LOCUS = "DATABASE_LOCUSID";
    /**
     * Values of the tablename column in statistic_gene_totalcount; getSPNumByArrayType picks the
     * KEGG or PATHART value from view_cmd, and getSGNumByArrayType uses the literal "LOCUSGO",
     * equal to GENE_COUNT_LOCUSGO.
     */
    public static final String GENE_COUNT_KEGG = "PATHWAYALL_KEGG";
    public static final String GENE_COUNT_PATHART = "PATHWAYALL_PATHART";
    public static final String GENE_COUNT_LOCUSGO = "LOCUSGO";
    
    /**
     * Organism labels; the lookups bind org verbatim, so it must match the organism column text
     * exactly.
     */
    public static final String ORG_H = "Homo sapiens";
    public static final String ORG_M = "Mus musculus";
    public static final String ORG_R = "Rattus norvegicus";
    public static final String ORG_O = "OTHERS";

    //Arraydesign.ArrayType as key, statistic map as return value
    public HashMap getSPMapByArrayType(String arraytype, String view_cmd, String org){
        // A cache hit returns the stored map itself, so changes a caller makes to it are seen by
        // later callers.
        if(statMap.containsKey(arraytype+view_cmd+org))
            return (HashMap) statMap.get(arraytype+view_cmd+org);
    	HashMap s_map=new HashMap();
        String title=null, count=null, source=null;
    	String sql="select maptitle, count_id, source from statistic_arraytype_pathway "
				+" where arraytypename = ? and source = ? ";
        String ORG = org;  
        // Only the exact string "view data by kegg" selects KEGG; any other view_cmd, including a
        // different letter case, queries PATHART.
        String sc = view_cmd.equals("view data by kegg")?"KEGG":"PATHART";

        // The organism clause adds a third placeholder; the same DB_LOCUS test below binds it, so
        // both checks must change together to keep the parameter count matching the SQL.
        if(arraytype.equals(DB_LOCUS))
        	sql += " and organism = ? ";

        System.out.println(sql + "; arraytype="+ arraytype + "; source="+sc +"; organism="+ORG);
    	try{
	    	// The connection belongs to ArrayTrackDesk and is not closed here; only the statement
	    	// and result set are.
	    	Connection conn=ArrayTrackDesk.getSharedInstance().getConnection();
	    	PreparedStatement pstmt=conn.prepareStatement(sql);
            pstmt.setString(1, arraytype);
            pstmt.setString(2, sc);
            if(arraytype.equals(DB_LOCUS))
            	pstmt.setString(3, ORG);

	    	ResultSet rs = pstmt.executeQuery();
	    	while(rs.next()){
                title = rs.getString(1);
                count = rs.getString(2);
                source = rs.getString(3);
                // Keys combine title and source, e.g. maptitle "Glycolysis" with source "KEGG"
                // gives "Glycolysis(KEGG)"; a repeated key keeps the last row's count.
                String key = title+"("+source+")";
                // The count column is read as text and parsed; a null or non-numeric value throws
                // NumberFormatException, which the SQLException handler does not catch.
                s_map.put(key, new Integer(count));
	    	}
	    	rs.close();
	    	pstmt.close();
    	}catch(SQLException sqle){
	    	JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "Statistic map "+sqle.getMessage(),
                "SQL Error",
                JOptionPane.ERROR_MESSAGE);
    	}
        // Stored even after an SQLException, so later calls with the same key get this possibly
        // partial or empty map without querying again.
        statMap.put(arraytype+view_cmd+org, s_map);
    	return s_map;
    }

    /**
     * Same flow as getSPMapByArrayType but keyed by GO id; view_cmd takes no part in the query and
     * only forms part of the statMap key.
     */
    public HashMap getSGMapByArrayType(String arraytype, String view_cmd, String org) {
        if(statMap.containsKey(arraytype+view_cmd+org))
            return (HashMap) statMap.get(arraytype+view_cmd+org);

    	HashMap s_map=new HashMap();
        String id, count, sql;
        sql = "select goid, count_locusid from statistic_arraytype_locusgo "
                +" where arraytypename = ? ";
        String ORG = org;
        
        if(arraytype.equals(DB_LOCUS))
        	sql += " and organism = ? ";
        System.out.println(sql + "; arrayname="+arraytype +" org="+org);
    	try{
	    	Connection conn=ArrayTrackDesk.getSharedInstance().getConnection();
	    	PreparedStatement pstmt=conn.prepareStatement(sql);
        	pstmt.setString(1, arraytype);
            if(arraytype.equals(DB_LOCUS))
            	pstmt.setString(2, ORG);

	    	ResultSet rs = pstmt.executeQuery();
	    	while(rs.next()){
	    		id = rs.getString(1);
	    		count = rs.getString(2);
	    		s_map.put(id, new Integer(count));
	    	}
	    	rs.close();
	    	pstmt.close();
    	}catch(SQLException sqle){
	    	JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "Statistic map "+sqle.getMessage(),
                "SQL Error",
                JOptionPane.ERROR_MESSAGE);
    	}
        statMap.put(arraytype+view_cmd+org, s_map);
    	return s_map;
    }

    /**
     * Returns the total item count for the array type's KEGG or PATHART table, or -1 when the
     * query yields no row or fails.
     */
    public int getSPNumByArrayType(String arraytype, String view_cmd, String org) {
        if(statNumMap.containsKey(arraytype+view_cmd+org))
            return ((Integer)statNumMap.get(arraytype+view_cmd+org)).intValue();

    	int count=-1;
        HashMap s_map=new HashMap();
        String sql = "";
        sql = "select count_id from statistic_gene_totalcount "
                +" where arraytypename = ? and tablename = ? ";
        String ORG = org;
        if (arraytype.equals(DB_LOCUS)) {
            sql += " and organism = ? ";
        }
        String table_name = view_cmd.equals("view data by kegg")?GENE_COUNT_KEGG:GENE_COUNT_PATHART;

        try{
	    	Connection conn=ArrayTrackDesk.getSharedInstance().getConnection();
	    	PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, arraytype);
            pstmt.setString(2, table_name);
            if(arraytype.equals(DB_LOCUS))
            	pstmt.setString(3, ORG);

	    	ResultSet rs = pstmt.executeQuery();
	    	if(rs.next()){
	    		count = rs.getInt(1);
                // Only a found count is cached, so a missing row or an error leads to a fresh
                // query on the next call.
                statNumMap.put(arraytype+view_cmd+org, new Integer(count));
	    	}
	    	
			rs.close();
			pstmt.close();
    	}catch (SQLException sqle){
	    	JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "Statistic map "+sqle.getMessage(),
                "SQL Error",
                JOptionPane.ERROR_MESSAGE);
    	}
    	System.out.println(sql+"; arraytypename="+arraytype+"; tablename="+table_name +"; count="+ count );

    	return count;
    }

    /**
     * Like getSPNumByArrayType but always reads the LOCUSGO total, so view_cmd only affects the
     * cache key.
     */
    public int getSGNumByArrayType(String arraytype, String view_cmd, String org) {
        if(statNumMap.containsKey(arraytype+view_cmd+org))
            return ((Integer)statNumMap.get(arraytype+view_cmd+org)).intValue();

    	int count=-1;
        HashMap s_map=new HashMap();
        String sql = "";
        sql = "select count_id from statistic_gene_totalcount "
                +" where arraytypename = ? and tablename = ? ";

        String table_name = "LOCUSGO";
        String ORG = org;

        if (arraytype.equals(DB_LOCUS)) {
            sql += " and organism = ? ";
        }
        try{
	    	Connection conn=ArrayTrackDesk.getSharedInstance().getConnection();
	    	PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, arraytype);
            pstmt.setString(2, table_name);
            if(arraytype.equals(DB_LOCUS))
            	pstmt.setString(3, ORG);

	    	ResultSet rs = pstmt.executeQuery();
	    	if(rs.next()){
	    		count = rs.getInt(1);
                statNumMap.put(arraytype+view_cmd+org, new Integer(count));
	    	}
			rs.close();
			pstmt.close();
    	}catch (SQLException sqle){
	    	JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "Statistic map "+sqle.getMessage(),
                "SQL Error",
                JOptionPane.ERROR_MESSAGE);
    	}
    	System.out.println(sql+"; arraytype="+arraytype+"; tablename="+table_name +"; count="+ count );
    	return count;
    }
}
