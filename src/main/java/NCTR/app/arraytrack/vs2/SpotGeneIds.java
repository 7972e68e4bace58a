/*
 * Holds one microarray spot's identifiers, keyed by integer type codes that map onto field names,
 * and loads spots for an array type from the Spot table. Callers set and read fields either by
 * code or by name. Names resolve through getGeneIdTypeCodeForName, where each code from 0 to 9 is
 * that name's index in GENEID_NAMES. The two long fields use -1 to mean unset and read back as
 * null. fetchArraySpotsOrderedBySpotId selects columns in the order of getSupportedSpotFields and
 * fills each spot by pairing column position with that list's names, optionally keeping only spots
 * that match a gene list.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.util.StringUtilities;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpotGeneIds
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  public static final String SPOTID = "SPOTID";
  public static final String OTHERID = "OTHER";
  /**
   * Position in this array is the type code, so its order must agree with the *_CODE constants
   * below; getSupportedSpotFields also takes its column order from it.
   */
  public static final String[] GENEID_NAMES = new String[] { "GENEBANKACC", "GEN_ID_MFR", "LOCUSID", "UNIGENEID", "GENENAME", "CLONEID", "GEN_DESCR_MFR", "REFSEQ", "COMPOUND_CAS", "COMPOUND_NAME" };
  public static final int SPOTID_CODE = -2;
  public static final int OTHERID_CODE = -1;
  public static final int GENEBANKACC_CODE = 0;
  public static final int GEN_ID_MFR_CODE = 1;
  public static final int LOCUSID_CODE = 2;
  public static final int UNIGENEID_CODE = 3;
  public static final int GENENAME_CODE = 4;
  public static final int CLONEID_CODE = 5;
  public static final int GEN_DESCR_MFR_CODE = 6;
  public static final int REFSEQ_CODE = 7;
  public static final int COMPOUNDCAS_CODE = 8;
  public static final int COMPOUNDNAME_CODE = 9;
  public long spotId = -1L;
  public String genBankAcc;
  public String geneIdMfr;
  public String geneDescrMfr;
  public String refSeq;
  public long locusId = -1L;
  public String unigeneId;
  public String genename;
  public String cloneId;
  public String otherId;
  public String compoundCas;
  public String compoundName;
  
  /**
   * Numeric ids accept any Number, or a string parsed as a long, which throws
   * NumberFormatException if it is not numeric; null stores -1. Every other field casts val to
   * String, so a non-string value throws ClassCastException. Codes outside -2..9 throw
   * IllegalArgumentException.
   */
  public void set(int std_type_ix, Object val)
  {
    switch (std_type_ix)
    {
    case -2: 
      if (val != null) {
        if ((val instanceof Number)) {
          this.spotId = ((Number)val).longValue();
        } else {
          this.spotId = Long.parseLong(val.toString());
        }
      } else {
        this.spotId = -1L;
      }
      break;
    case -1: 
      this.otherId = ((String)val);
      break;
    case 0: 
      this.genBankAcc = ((String)val);
      break;
    case 1: 
      this.geneIdMfr = ((String)val);
      break;
    case 2: 
      if (val != null) {
        if ((val instanceof Number)) {
          this.locusId = ((Number)val).longValue();
        } else {
          this.locusId = Long.parseLong(val.toString());
        }
      } else {
        this.locusId = -1L;
      }
      break;
    case 3: 
      this.unigeneId = ((String)val);
      break;
    case 4: 
      this.genename = ((String)val);
      break;
    case 5: 
      this.cloneId = ((String)val);
      break;
    case 6: 
      this.geneDescrMfr = ((String)val);
      break;
    case 7: 
      this.refSeq = ((String)val);
      break;
    case 8: 
      this.compoundCas = ((String)val);
      break;
    case 9: 
      this.compoundName = ((String)val);
      break;
    default: 
      throw new IllegalArgumentException("Unrecognized standard gene id type code");
    }
  }
  
  /**
   * A null name stores into otherId. A name that resolves to -1 is rejected, so "OTHER" itself
   * cannot be set by name, since getGeneIdTypeCodeForName does not recognize it.
   */
  public void set(String type_name, Object val)
  {
    if (type_name == null) {
      set(-1, val);
    } else {
      int type_code = getGeneIdTypeCodeForName(type_name);
      if (type_code == -1) {
        throw new IllegalArgumentException(new StringBuilder().append("Invalide gene id type: \"").append(type_name).append("\"").toString());
      }
      set(type_code, val);
    }
  }
  
  /**
   * Numeric ids come back boxed, or as null when they hold -1, so a stored -1 reads the same as
   * unset.
   */
  public Object get(int std_type_ix)
  {
    switch (std_type_ix)
    {
    case -2: 
      return this.spotId != -1L ? new Long(this.spotId) : null;
    case -1: 
      return this.otherId;
    case 0: 
      return this.genBankAcc;
    case 1: 
      return this.geneIdMfr;
    case 2: 
      return this.locusId != -1L ? new Long(this.locusId) : null;
    case 3: 
      return this.unigeneId;
    case 4: 
      return this.genename;
    case 5: 
      return this.cloneId;
    case 6: 
      return this.geneDescrMfr;
    case 7: 
      return this.refSeq;
    case 8: 
      return this.compoundCas;
    case 9: 
      return this.compoundName;
    }
    throw new IllegalArgumentException("Unrecognized standard gene id type code");
  }
  
  public String getGenBankAcc()
  {
    return this.genBankAcc;
  }
  
  public String getGeneMfrId()
  {
    return this.geneIdMfr;
  }
  
  public String getGeneMfrDescr()
  {
    return this.geneDescrMfr;
  }
  
  public Long getLocusId()
  {
    return this.locusId != -1L ? new Long(this.locusId) : null;
  }
  
  public String getUnigeneId()
  {
    return this.unigeneId;
  }
  
  public String getGenename()
  {
    return this.genename;
  }
  
  public String getCloneId()
  {
    return this.cloneId;
  }
  
  public String getOtherId()
  {
    return this.otherId;
  }
  
  public Long getSpotId()
  {
    return this.spotId != -1L ? new Long(this.spotId) : null;
  }
  
  public String getRefSeq()
  {
    return this.refSeq;
  }
  
  public String getCompoundCas()
  {
    return this.compoundCas;
  }
  
  public String getCompoundName()
  {
    return this.compoundName;
  }
  
  /**
   * An unrecognized name resolves to -1 and so returns otherId instead of throwing; a null name
   * throws IllegalArgumentException.
   */
  public Object get(String type_name)
  {
    return get(getGeneIdTypeCodeForName(type_name));
  }
  
  public String toString()
  {
    // Numeric ids print as raw longs, so an unset id shows as -1 here rather than null.
    return new StringBuilder().append("(s=").append(this.spotId).append(", gb=").append(this.genBankAcc).append(", mfrid=").append(this.geneIdMfr).append(", mfrdescr=").append(this.geneDescrMfr).append(", l=").append(this.locusId).append(", u=").append(this.unigeneId).append(", gn=").append(this.genename).append(", cl=").append(this.cloneId).append(", rs=").append(this.refSeq).append(", cas=").append(this.compoundCas).append(", compoundName=").append(this.compoundName).append(", o=").append(this.otherId).append(")").toString();
  }
  
  // Wraps these ids as a test result whose id is this object and which carries no test data.
  public ISignificanceTestResult asSignificanceTestResult()
  {
    // Float and double getters return NaN, getBadFlagCount returns -1, hasAttribute returns false,
    // the object getters return null, and every setter ignores its arguments.
    return new ISignificanceTestResult()
    {
      public Object getTestId()
      {
        return SpotGeneIds.this;
      }
      
      public float getPValue()
      {
        return (0.0F / 0.0F);
      }
      
      public double[][] getInputData()
      {
        return (double[][])null;
      }
      
      public int[][] getInputDataFlags()
      {
        return (int[][])null;
      }
      
      public void setInputDataFlags(int[][] data_flags) {}
      
      public double getMeanChannelIntensity(int grp_ix)
      {
        return (0.0D / 0.0D);
      }
      
      public void setMeanChannelIntensity(int grp_ix, double mean_val) {}
      
      public int getBadFlagCount(int grp_ix)
      {
        return -1;
      }
      
      public void setBadFlagCount(int grp_ix, int bad_flag_count) {}
      
      public Object getValue(String attr_name)
      {
        return null;
      }
      
      public boolean hasAttribute(String attr_name)
      {
        return false;
      }
      
      public Float getMinimumInclusionFalseDiscoveryRate()
      {
        return null;
      }
      
      public void setMinimumInclusionFalseDiscoveryRate(Float val) {}
    };
  }
  
  /**
   * SPOTID maps to -2 and each GENEID_NAMES entry to its index. Any other name, including "OTHER",
   * returns -1, so -1 here means not recognized. Matching is exact and case-sensitive.
   */
  public static int getGeneIdTypeCodeForName(String id_type_name)
  {
    if (id_type_name == null) {
      throw new IllegalArgumentException("Expected gene id type name");
    }
    if (id_type_name.equals("SPOTID")) {
      return -2;
    }
    for (int i = GENEID_NAMES.length - 1; i >= 0; i--) {
      if (id_type_name.equals(GENEID_NAMES[i])) {
        return i;
      }
    }
    return -1;
  }
  
  public static String getGeneIdTypeNameForCode(int code)
  {
    // For -1 this gives "OTHER". Any code outside -2..9 throws ArrayIndexOutOfBoundsException from
    // the array lookup.
    return code == -2 ? "SPOTID" : code == -1 ? "OTHER" : GENEID_NAMES[code];
  }
  
  /**
   * Only these two names get display labels; any other name is returned unchanged, and a null
   * argument throws NullPointerException.
   */
  public static String getSpotGeneIdTypeDisplayValue(String spot_geneid_type)
  {
    if (spot_geneid_type.equals("GENEBANKACC")) {
      return "Genbank Acc";
    }
    if (spot_geneid_type.equals("GEN_ID_MFR")) {
      return "Gene Mfr ID";
    }
    return spot_geneid_type;
  }
  
  public static String[] getMatchableSpotFields()
  {
    // LOCUSID_MFR and CURRENT_UNIGENEID have no type code here, so set by name rejects them, and
    // get by name falls back to otherId.
    return new String[] { "REFSEQ", "GENEBANKACC", "LOCUSID", "LOCUSID_MFR", "GENENAME", "GEN_ID_MFR", "GEN_DESCR_MFR", "UNIGENEID", "CURRENT_UNIGENEID", "CLONEID", "COMPOUND_CAS", "COMPOUND_NAME", "SPOTID" };
  }
  
  public static List<String> getSupportedSigGeneListFields()
  {
    // Unlike getSupportedSpotFields, this leaves out GEN_DESCR_MFR. The list from Arrays.asList is
    // fixed-size.
    return Arrays.asList(new String[] { "REFSEQ", "GENEBANKACC", "LOCUSID", "GENENAME", "GEN_ID_MFR", "UNIGENEID", "CLONEID", "COMPOUND_CAS", "COMPOUND_NAME", "SPOTID" });
  }
  
  public static List<String> getSupportedSpotFields()
  {
    // SPOTID comes first, then GENEID_NAMES in order. The fetch query builds its column list from
    // this, and the row loop reads columns at the same positions.
    List<String> spot_fields = new ArrayList();
    spot_fields.add("SPOTID");
    String[] geneid_names;
    int count = (geneid_names = GENEID_NAMES).length;
    for (int i = 0; i < count; i++)
    {
      String geneid_type = geneid_names[i];
      spot_fields.add(geneid_type);
    }
    return spot_fields;
  }
  
  public static boolean isSupportedSpotField(String name)
  {
    // Builds a new list on each call and scans it.
    return getSupportedSpotFields().contains(name);
  }
  
  /**
   * Returns every spot of the array type, ordered by spot id. When genelist is given, only spots
   * are kept whose genelist_match_field value equals one of the gene list's non-null values for
   * that field. The match field is checked against getSupportedSpotFields before any query runs.
   */
  public static List<SpotGeneIds> fetchArraySpotsOrderedBySpotId(String arraytype, SigGeneList genelist, String genelist_match_field, Connection conn)
    throws SQLException, SigGeneList.LoadingException
  {
    if (arraytype == null) {
      throw new IllegalArgumentException("Array type is required.");
    }
    if ((genelist != null) && ((genelist_match_field == null) || (!isSupportedSpotField(genelist_match_field)))) {
      throw new IllegalArgumentException(new StringBuilder().append("Gene list match field ").append(genelist_match_field).append(" is invalid.").toString());
    }
    if (conn == null) {
      throw new IllegalArgumentException("Connection is required.");
    }
    List<SpotGeneIds> spots = new ArrayList();
    List<String> spot_colnames = getSupportedSpotFields();
    PreparedStatement pstmt;
    (pstmt = conn.prepareStatement(new StringBuilder().append("select").append(" /*+ INDEX(s SPOT_ARRAYTYPE_SPOTID_IX)*/").append(StringUtilities.stringFrom(spot_colnames, ",", "s.")).append("\n").append("from Spot s\n").append("where s.arraytypename = ?\n").append("order by s.spotid").toString())).setString(1, arraytype);
    ResultSet rs = pstmt.executeQuery();
    Set<Object> genelist_matchfield_vals = null;
    if (genelist != null)
    {
      // Match values go into a set so each row costs one hash lookup. Nulls are dropped because a
      // spot whose match field is null is never kept. Comparison uses equals, so for LOCUSID it
      // compares Long objects.
      List<SpotGeneIds> genelist_spotgeneids = genelist.fetchSpotGeneIds();
      genelist_matchfield_vals = new HashSet();
      for (SpotGeneIds sgids : genelist_spotgeneids)
      {
        Object matchfield_val = sgids.get(genelist_match_field);
        if (matchfield_val != null) {
          genelist_matchfield_vals.add(matchfield_val);
        }
      }
    }
    while (rs.next())
    {
      SpotGeneIds s = new SpotGeneIds();
      for (int i = 0; i < spot_colnames.size(); i++) {
        // JDBC columns are 1-based while the name list is 0-based. A non-string value in a text
        // column makes set throw ClassCastException.
        s.set(spot_colnames.get(i), rs.getObject(i + 1));
      }
      if (genelist_matchfield_vals == null)
      {
        spots.add(s);
      }
      else
      {
        Object matchfield_val = s.get(genelist_match_field);
        if ((matchfield_val != null) && (genelist_matchfield_vals.contains(matchfield_val))) {
          spots.add(s);
        }
      }
    }
    return spots;
  }
}
