/*
 * Holds per-spot data for one array type as parallel arrays, each of length numSpots, where index
 * i in each array describes the same spot. Any array may be null, meaning that kind of data is
 * absent. Each kind has a has-check plus two accessors: one takes 1-based row and column, the
 * other a 0-based flat index. Absent data reads as -1 for spot ids and null for strings. Two
 * static helpers look up an array type's platform type and category in the ARRAYTYPE table through
 * the shared desk connection, falling back to a default value.
 */
package NCTR.app.arraytrack.vs2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JOptionPane;

public class ArrayTypeData {

  /**
   * The only field equals compares.
   */
  private final String arrayTypeName;
  private final int numSpots;
  private final int numRows;
  private final int numCols;
  private final long[] spotIds;
  private final String[] spotMfrCoords;
  private final String[] geneIds;
  private final String geneIdsType;
  private final String[] geneDescriptions;

  public ArrayTypeData( String array_type_name, int num_spots, int num_rows, int num_cols, long[] spot_ids,
                        String[] spot_mfr_coords, String[] gene_ids, String gene_ids_type,  String[] gene_descrs ) {
    arrayTypeName = array_type_name;
    numSpots = num_spots;
    // The checks run in order: numSpots must be positive, then each non-null array must have
    // exactly numSpots entries. Rows and columns are not checked against numSpots.
    if (numSpots <= 0) throw new IllegalArgumentException( "Number of spots must be > 0" );
    if (spot_ids != null && spot_ids.length !=  numSpots) throw new IllegalArgumentException( "Spot ids array size doesn't match number of spots passed" );
    if (spot_mfr_coords != null && spot_mfr_coords.length !=  numSpots) throw new IllegalArgumentException( "Spot mfr coords array size doesn't match number of spots passed (" + spot_mfr_coords.length + " != " + numSpots + ")");
    if (gene_ids != null && gene_ids.length != numSpots) throw new IllegalArgumentException( "Gene ids array size doesn't match number of spots passed" );
    if (gene_descrs != null && gene_descrs.length != numSpots) throw new IllegalArgumentException( "Gene descriptions array size doesn't match number of spots passed" );
    numRows = num_rows;
    numCols = num_cols;
    spotIds = spot_ids;
    spotMfrCoords = spot_mfr_coords;
    geneIds = gene_ids;
    geneIdsType = gene_ids_type;
    geneDescriptions = gene_descrs;
  }

  /**
   * Equality depends on the array type name alone. A null name in this object throws
   * NullPointerException, which is caught and reported as not equal.
   */
  public boolean equals( Object other ) {
    try {
      if (!(other instanceof ArrayTypeData) || !arrayTypeName.equals( ((ArrayTypeData)other).arrayTypeName() ))
        return false;
      else
        return true;
    } catch (Throwable e) {
      // e.g. a null array type name: treat as not equal
      return false;
    }
  }

  public String arrayTypeName() { return arrayTypeName; }

  public int numSpots() { return numSpots; }

  public int numRows() { return numRows; }
  public int numCols() { return numCols; }

  public boolean hasSpotIds() {
    if (spotIds != null) return true;
    else return false;
  }
  /**
   * Row and column are 1-based in row-major order. With numCols 10, r=2 and c=3 read index
   * (1)*10+2 = 12. Only the flattened index is bounds-checked, so r=1, c=11 reads index 10, the
   * first spot of row 2.
   */
  public long spotId( int r, int c ) {
    try {
      return spotIds[ (r-1)*numCols + (c-1)];
    } catch (IndexOutOfBoundsException ioobe) {
      throw new RuntimeException( "ArrayData: row, col based access not supported since number of rows and columns are unknown." );
    } catch (NullPointerException npe) {
      return -1L; // no spot ids: -1 serves as numeric null
    }
  }
  /**
   * The index is 0-based, and an index out of range propagates as ArrayIndexOutOfBoundsException.
   */
  public long spotId( int ix ) {
    try {
      return spotIds[ ix ];
    } catch (NullPointerException npe) {
      return -1L; // no spot ids: -1 serves as numeric null
    }
  }

  public boolean hasSpotMfrCoords() {
    if (spotMfrCoords != null) return true;
    else return false;
  }
  /**
   * Uses the same row-major, 1-based mapping as spotId(r, c), but returns null instead of -1 when
   * there are no coordinates.
   */
  public String spotMfrCoords( int r, int c ) {
    try {
      return spotMfrCoords[ (r-1)*numCols + (c-1)];
    } catch (IndexOutOfBoundsException ioobe) {
      throw new RuntimeException( "ArrayData: row, col based access not supported since number of rows and columns are unknown." );
    } catch (NullPointerException npe) {
      return null; // no mfr coords for this array type
    }
  }
  public String spotMfrCoords( int ix ) {
    try {
      return spotMfrCoords[ ix ];
    } catch (NullPointerException npe) {
      return null; // no mfr coords for this array type
    }
  }

  public boolean hasGeneIds() {
    if (geneIds != null) return true;
    else return false;
  }
  /**
   * Returned exactly as passed to the constructor, so it may be null.
   */
  public String geneIdsType() { return geneIdsType; }
  public String geneId( int r, int c ) {
    try {
      return geneIds[ (r-1)*numCols + (c-1)];
    } catch (IndexOutOfBoundsException ioobe) {
      throw new RuntimeException( "ArrayData: row, col based access not supported since number of rows and columns are unknown." );
    } catch (NullPointerException npe) {
      return null; // no gene ids for this array type
    }
  }
  public String geneId( int ix ) {
    try {
      return geneIds[ ix ];
    } catch (NullPointerException npe) {
      return null; // no gene ids for this array type
    }
  }

  public boolean hasGeneDescriptions() {
    if (geneDescriptions != null) return true;
    else return false;
  }
  /**
   * Same mapping as the other row and column accessors. An index outside the array becomes a
   * RuntimeException with an explanatory message.
   */
  public String geneDescription( int r, int c ) {
    try {
      return geneDescriptions[ (r-1)*numCols + (c-1)];
    } catch (IndexOutOfBoundsException ioobe) {
      throw new RuntimeException( "ArrayData: row, col based access not supported since number of rows and columns are unknown." );
    } catch (NullPointerException npe) {
      return null; // no gene descriptions for this array type
    }
  }
  public String geneDescription( int ix ) {
    try {
      return geneDescriptions[ ix ];
    } catch (NullPointerException npe) {
      return null; // no gene descriptions for this array type
    }
  }

  /**
   * Returns a copy, so callers cannot alter the stored array. Call it only when hasGeneIds() is
   * true, because a null array makes the clone call throw NullPointerException.
   */
  public String[] geneIdsArray() { return (String[])geneIds.clone(); }
  public long[] spotIdsArray() { return (long[])spotIds.clone(); }

  /**
   * Returns "MicroArray" when the name is null, no row matches, the column is null, or the query
   * fails after showing its dialog. The statement is prepared before the null check, and the
   * finally block closes it even on that early return.
   */
  public static String getPlatformType(String arraytype_name)
  {

  	String platform = "MicroArray";
  	String sql = "select platformtype from ARRAYTYPE where arraytypename = ?";
  	PreparedStatement stmt = null;
	ResultSet rs = null;

	try
	{
		stmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(sql);
		if(arraytype_name == null)
			return platform;
	  	stmt.setString(1, arraytype_name);
	  	rs = stmt.executeQuery();
	  	if(rs != null)
	  	{
	  		if(rs.next())
	  		  	platform = rs.getString(1) == null ? "MicroArray" : rs.getString(1);
	  	}

	}catch(SQLException ex)
	{
		JOptionPane.showMessageDialog(null, ex.getMessage());
	}finally
	{
		try{
			if(rs != null)
			  rs.close();
			if(stmt != null)
			  stmt.close();
		}catch(SQLException ex)
		{}
	}
  	// Each lookup result is printed to standard output.
  	System.out.println("Get platform=" + platform + " for arraytypename=" +  arraytype_name);
  	return platform;
  }

  /**
   * Works like getPlatformType but reads the category column and defaults to "OTHERS" in the same
   * cases.
   */
  public static String getCategory(String arraytype_name)
  {
  	String category = "OTHERS";
  	String sql = "select category from ARRAYTYPE where arraytypename = ?";
  	PreparedStatement stmt = null;
	ResultSet rs = null;

	try
	{
		stmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(sql);
		if(arraytype_name == null)
			return category;
	  	stmt.setString(1, arraytype_name);
	  	rs = stmt.executeQuery();
	  	if(rs != null)
	  	{
	  		if(rs.next())
	  		  	category = rs.getString(1) == null ? "OTHERS" : rs.getString(1);
	  	}

	}catch(SQLException ex)
	{
		JOptionPane.showMessageDialog(null, ex.getMessage());
	}finally
	{
		try{
			if(rs != null)
			  rs.close();
			if(stmt != null)
			  stmt.close();
		}catch(SQLException ex)
		{}
	}
  	System.out.println("Get category=" + category + " for arraytypename=" +  arraytype_name);
  	return category;
  }
}
