/*
 * Imports one RIS text file into the bibliography schema on its own thread. run loads the
 * structure of the bibliography record and attaches its keyword, notes and odd-data child groups,
 * builds the tag lookup with BuildRisLookup, and passes both to TranslateFile. TranslateFile reads
 * tagged lines and uses the lookup to place each value either in a bibliography column or in a new
 * row of a child group. On each ER or FN tag it saves the gathered record and clears it for the
 * next reference. The one record, the query object dbq and LastSQL are shared across these calls.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.endNotes;

import NCTR.sql.DBQuery;
import NCTR.sql.DBRecGroup;
import NCTR.sql.DBRecord;
import NCTR.sql.DBSession;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

class RISput2Loader extends Thread {
	String RISfile;
	String initials;
 	/**
 	 * Holds the most recent SQL text, so that an SQLException caught in run can print the
 	 * statement that failed.
 	 */
 	String LastSQL = "?? unknown ??";

	static final String ref_ID = "REFERENCE_NUMBER";

	static final String fdb_id_field = "FOREIGN_DB_REF_ID";
	static final String foreign_DB_tag = "Foreign_DB_tag";

	final String schema = "tkb";
	final String bibl = schema+".bibliography";
	final String key = schema+".keywords";
	final String notes = schema+".notes";
	final String odd = schema+".odd_biblio_data";
	/**
	 * Child tables attached to the bibliography record; TranslateFile attaches them again after
	 * each empty().
	 */
	final String[] children = { key, notes, odd };

	RISput2Loader( String fname, String owner) {
		RISfile = fname;
		initials = owner;
		status( "New RISput2loader.\n");
	}

	private void status( String msg) {System.out.print( msg); System.out.flush();}

	/**
	 * Exceptions are printed to standard output rather than thrown, so the thread ends after the
	 * first failure.
	 */
	public void run() {
    try {
			status( "Retrieving Record structures .......................... at "+new Date()+"\n");
			// The structure is loaded once, and the same record is reused for every reference in
			// the file.
			DBRecord bib = new DBRecord( bibl, null, true);
			bib.setChildren( children);
			status( "Done .......................... at "+new Date()+"\n");

			/*** Translate the RIS file ***/
			RisMap[] ris = BuildRisLookup( bibl, key, notes);
			TranslateFile( RISfile, initials, bib, ris);
		} catch( SQLException ex) {
			status( "SQL Error: "+ex.getMessage()+" at "+new Date()+"\n"+LastSQL+"\n");
			ex.printStackTrace( System.out);
		} catch( IOException ex) {
			status( "I/O Error: "+ex.getMessage()+" at "+new Date()+"\n");
		} catch( StringIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		} catch( Exception ex) {
			ex.printStackTrace();
			status( " at "+new Date()+"\n");
		}
	}

	/**
	 * Cuts value into chunks of limit-1 characters and returns them as quoted literals joined by
	 * ", ", padded with '' until nfields entries exist; extra chunks beyond nfields are still
	 * written. Example: "abcde", limit 3, nfields 4 gives 'ab', 'cd', 'e', ''.
	 */
	public String FieldSplit( String value, int limit, int nfields) {
		String result = "";
		int len = value.length();
		int i = 0, j = 0, sublen = 0;
		while( i < len) {
			sublen = len - i;
			if( sublen >= limit) sublen = limit-1;
			result = result + "'" + value.substring( i, i+sublen) + "', ";
			i+=sublen; j++;
		}
		for( i=j; i < nfields; i++) result = result + "'', ";
		// Drops the trailing ", " left by the last entry.
		result = result.substring( 0, result.length()-2);
		return result;
	}

	/**
	 * Requests a garbage collection before reading free memory, so the figure reflects memory
	 * after collection.
	 */
	long availableMemory() {System.gc(); return Runtime.getRuntime().freeMemory();}

	/**
	 * Breaks s into pieces of at most limit characters and ends each piece at the last space in
	 * reach, cutting hard at limit when there is none after the piece start. The work array, sized
	 * 2*(len/limit+1) as an upper bound, is then copied into an array of exact length.
	 */
	String[] wordWrap( String s, int limit) {
		String[] lines = null;
		int len = s.length(), sub, pos = 0, j, i;

		int n = 2*(len/limit + 1);
		String[] parts = new String[n];

		len--; i = 0;
		for( sub = 0; sub < len; sub = pos) {
			pos = sub + limit;
			if( pos > len) pos = len;
			else {
				// Scans back from pos; a space found there becomes the cut, so the next piece
				// starts with that space.
				for( j = pos; j > sub; j--) if( s.charAt( j) == ' ') break;
				if( j != sub) pos = j;
			}
			parts[i++] = s.substring( sub, pos);
		}
		lines = new String[ i];
		for( int z = 0; z < i; z++) lines[z] = parts[z];
		parts = null;
		return lines;
	}

	/**
	 * Splits s on tok, treated as one character wide, into exactly n entries: missing entries are
	 * "" and text after the n-th separator is dropped. Example: "1999//" on "/" with n 4 gives
	 * "1999", "", "", "".
	 */
	String[] split( String s, String tok, int n) {
		String[] parts = new String[ n];
		int i, j = 0;

		while( j < n) {
			if( (i = s.indexOf( tok)) == -1) {
				parts[ j++] = s;
				while( j < n) parts[ j++] = "";
				continue;
			}
			parts[ j++] = s.substring( 0, i);
			s = s.substring( i+1);
		}
		return parts;
	}

	/**
	 * Any string that is not a valid integer, including "", yields 0, which format_date treats as
	 * a missing part.
	 */
	private int atoi( String s) {
		int n =	 0;
		try {n = Integer.valueOf( s).intValue(); }
		catch( NumberFormatException ignore) {}
		return n;
	}

	/**
	 * Turns an RIS date "year/month/day/other" into "month/day/year". A missing month becomes 1,
	 * or 4, 7 or 9 when the fourth part is Spring, Summer or Fall, and a missing day becomes 1.
	 * The result is null unless the year is 1–99 or above 999. Example: "2001///Fall" gives
	 * "9/1/2001", and "1999//" gives "1/1/1999".
	 */
	private String format_date( String s) {
		String[] d = split( s, "/", 4);
		for( int k = 0; k < 4; k++) d[ k] = d[ k].trim();

		int season = 1;
		if( d[3].equalsIgnoreCase( "Spring")) season = 4;
		if( d[3].equalsIgnoreCase( "Summer")) season = 7;
		if( d[3].equalsIgnoreCase( "Fall"))   season = 9;

		int mm = atoi( d[1]); // month
		int dd = atoi( d[2]); // day
		int yy = atoi( d[0]); // year

		if( mm < 1) mm = season;
		if( dd < 1) dd = 1;

		String search_date = null;
		if( yy > 0 && yy < 100 || yy > 999) {
			search_date = mm+"/"+ dd +"/"+yy;
		}
		return search_date;
	}

	/**
	 * Created on first use and shared by anyFound and getNewBibRef, each of which reads one row
	 * and then calls closeQuery.
	 */
	DBQuery dbq = null;

	/**
	 * Matches on the record's current foreign reference ID and OWNER values and returns the first
	 * matching reference number, or -1 when no row matches.
	 */
	private long anyFound( DBRecord bib) throws SQLException {
		long id = -1;
		String sql = "Select "+ ref_ID +" from "+ bibl +" WHERE "+ bib.getFieldCond( fdb_id_field) +" and "+ bib.getFieldCond("OWNER");
		LastSQL = DBSession.LastSQL = sql;
		if( dbq == null) dbq = new DBQuery();
		LastSQL = sql;
		ResultSet rs = dbq.executeQuery( sql);
		if( rs.next()) id = rs.getLong( 1);
		dbq.closeQuery();
		return id;
	}

	/**
	 * Draws the next value from the reference-number sequence; returns 0 if no row comes back.
	 */
	private long getNewBibRef() throws SQLException {
		long id = 0;
		String sql = "select reference_number_generator.nextval from dual";
		LastSQL = DBSession.LastSQL = sql;
		if( dbq == null) dbq = new DBQuery();
		LastSQL = sql;
		ResultSet rs = dbq.executeQuery( sql);
		if( rs.next()) id = rs.getLong( 1);
		dbq.closeQuery();
		return id;
	}

	/**
	 * Reads one line ahead into nextline, skipping blank lines and lines containing "(Item", so
	 * the loop can tell continuation lines from new tags. A tagged line has " -" at index 3; for
	 * example "TY  - JOUR" gives tag "TY" and value "JOUR". Untagged lines that do not follow a KW
	 * tag are skipped.
	 */
	public void TranslateFile( String fname, String Owner, DBRecord bib, RisMap[] ris)
		throws IOException, SQLException {
		BufferedReader dataIn = null;
		status( "Translating "+ fname +" "+ Owner + " ............ at "+new Date()+"\n");
		try {
			 dataIn = new BufferedReader( new FileReader( fname));
		} catch( IOException x) {throw x;}

		String bibl = bib.getTableName();
		String ref=null, typ=null, tag="", val="";
		int NumLines=0, NumTags=0, NumRef=0;
		boolean KeyWordTag = false;
		String line = dataIn.readLine();

		while( line != null) { // one tagged line per pass
			String nextline = dataIn.readLine(); // skip blank lines and "(Item" lines
			while( nextline != null && (nextline.trim().length() < 1 || nextline.indexOf( "(Item") != -1))
				nextline = dataIn.readLine();

			NumLines++;
			int i = line.indexOf( " -");

			// After a KW tag, each untagged line becomes its own keyword value under tag KW rather
			// than being joined to the previous one.
			if( i == 3 || KeyWordTag) {
				if( i==3) {
					tag = line.substring( 0, i-1).trim();
					val = line.substring( i+2).trim();
					KeyWordTag = tag.equals( "KW");
				}
				else val = line.trim();

				// field value
				while( !KeyWordTag && nextline != null && nextline.indexOf( " -") != 3) {
					val += nextline.trim();
					do nextline = dataIn.readLine();
					while( nextline != null && nextline.trim().length() < 1);
					NumLines++;
				} // while

				/*** Dispatch data into the proper table ***/
				if( tag.equals( "ER") || tag.equals( "FN")) {
					NumRef++;
					if( NumRef % 100 == 0) {status( " "+NumRef+" @ "+new Date()+"\n");}
					else if( NumRef % 10 == 0) status( " "+NumRef);
					else status( ".");

					// Colons and backslashes become underscores before the name is stored as
					// FOREIGN_DB_SOURCE.
					fname = fname.replace( ':', '_').replace( '\\', '_');
					//Machine trans ID is the foreign_db_ref_id if none imported
					String foreignID = (String)bib.getField(fdb_id_field);
					// A reference with no imported ID gets its ordinal in the file; the third
					// reference, for example, gets 3, and anyFound matches on that value.
					if( foreignID == null || foreignID.length() == 0) bib.setField(fdb_id_field, new Integer(NumRef));
					bib.setField( "Created_by", "RISput2");
					bib.setField( "OWNER", Owner);
					bib.setField( "Creation_Date", new Date());
					bib.setField( "FOREIGN_DB_SOURCE", fname);

					// A duplicate with the same foreign ID and owner reuses the existing reference
					// number as its key instead of drawing a new one.
					long id = anyFound( bib);
					if( id == -1) id = getNewBibRef();
					else status( "Dup detected: RefNum "+NumRef+" ID ["+bib.getField(fdb_id_field)+"] Owner ["+ bib.getField("OWNER") +"]\n");
					bib.setKey( ref_ID, new Long( id));
					bib.save();
					// Clears the record for the next reference and attaches the child groups
					// again.
					bib.empty(); bib.setChildren( children);
				} // if ER or FN
				else { // data tags
					/*** Translate RIS column id tags ***/
					String table = "tkb.Odd_biblio_data";
					String field = "Long_Text";
					int seq = 0;
					String seqName = "", seq2Name = "Primary_Seq";

					int j;
					for( j=0; j<ris.length; j++) {
						String s = ris[ j].RIStag;
						if( !s.equals( tag)) continue;
						table = ris[ j].table;
						field = ris[ j].field;
						seq = ris[ j].seq;
						seqName = ris[ j].seqName;
						seq2Name = ris[ j].seq2Name;
						break;
					}

					String[] extra_val = null;
					// Values longer than 2000 characters are word-wrapped; bibliography columns
					// keep only the first piece, while child tables get one row per piece.
					if( val.length() > 2000) {
						extra_val = wordWrap( val, 2000);
						val = extra_val[ 0];
					}
					else {
						extra_val = new String[ 1];
						extra_val[ 0] = val;
					}

					if( table.equalsIgnoreCase( bibl)) { /* Column to be stored into the bibliography table */

						/*Special modification of authors before saving ->**/
						if( field.equals("Authors")) {
							// Repeated author tags (A1, AU, A2, ED, A3) are gathered into one
							// field, joined by " ; ".
							String s = (String) bib.getField("Authors");
							if( s != null) val = s + " ; " + val;
						}

						// Publication dates are stored in Search_date after format_date, which can
						// return null.
						if( field.equals( "Publication_date")) {
							field = "Search_date";
							val = format_date( val);
						}

						// A page range "start-end" is split into start and end page
						if( field.equals( "Start_page")) {
							// Example: "12-19" stores Start_page "12" and End_page "19".
							int idx = val.indexOf( "-");
							if( idx != -1) {
								String s = val.substring( 0, idx);
								String e = val.substring( idx+1);
								val = s;
								bib.setField( "End_page", e);
							}
						}

						bib.setField( field, val);
					}
					else {
						// A table that is not a child of the record is reported with its tag, line
						// and lookup index, and the value is not stored.
						DBRecGroup child = bib.getChild( table);
						if( child == null) {
							status( "Error: (tag "+tag+" Line "+NumLines+") table '"+table+"' is not a child to '"+bibl+"'. \n");
							status( ("\n"+ tag +" = "+ val + " --> [" + j + "] "+ table + " " + field
								+ " " + seq + " " + seqName +"\n"));
						}
						else {
							for( int ii=0; ii<extra_val.length; ii++) {
								val = extra_val[ ii];

								/*** Special handling for Keyword splitting ***/
								if( tag.equals("KW") && val.indexOf("/*") != -1) {
									StringTokenizer st = new StringTokenizer( val, "/*");
									while( st.hasMoreTokens()) {
										String s = st.nextToken();
										child.addField( field, s);
									}
								}
								else {
									child.addField( field, val);
									if( table.equalsIgnoreCase( "Odd_biblio_data")) {
										child.setField( "Foreign_DB_tag", tag);
									}
								}

								// seqName gets the entry's fixed seq value (1 for N1 and AB, 2 for
								// N2), while seq2Name gets the child group's current record
								// number.
								if( seqName != null && seqName.length() > 0)
									child.setField( seqName, new Integer( seq));
								if( seq2Name != null && seq2Name.length() > 0) {
									int num = child.getCurRecNum();
									child.setField( seq2Name, new Integer( num));
								}
							}// for
						}
					}
				} // data tags
			} // if
			line = nextline;
			NumTags++;
		} // while

		dataIn.close();
		status( "Done ............................... at "+new Date()+"\n");
		System.out.flush();
	}

	/**
	 * Gathers the distinct table names in the lookup, leaving out exclude; their order follows
	 * Hashtable enumeration and is unspecified.
	 */
	public String[] ChildrenScanRis( RisMap[] ris, String exclude) {
    int i = 0;
    Hashtable<String, String> h = new Hashtable<String, String>();

    for( i=0; i<ris.length; i++) {
    	if( !exclude.equals( ris[ i].table)) h.put( ris[ i].table, "");
   }

    String[] kids = new String[ h.size()];
    Enumeration e = h.keys();
    i = 0;
    while( e.hasMoreElements()) kids[ i++] = (String)e.nextElement();
    return kids;
  }

	/**
	 * Several tags share a column: T1, TI and CT all go to Title, and the five author tags go to
	 * Authors, where TranslateFile joins them. Notes tags carry seq 1 (N1, AB) or 2 (N2).
	 */
	public RisMap[] BuildRisLookup( String bibl, String key, String notes) {
		RisMap[] ris =
		{
			new RisMap
			("TY", bibl, "Reference_type"), // Reference type
			new RisMap
			("ID", bibl, "Foreign_DB_Ref_ID"), // Reference ID
			new RisMap
			("T1", bibl, "Title"), // Title
			new RisMap
			("TI", bibl, "Title"), // Title
			new RisMap
			("CT", bibl, "Title"), // Title
			new RisMap
			("A1", bibl, "Authors"), // Authors
			new RisMap
			("AU", bibl, "Authors"), // Authors
			new RisMap
			("Y1", bibl, "Publication_date"), // Primary date: established for journal references
			new RisMap
			("PY", bibl, "Publication_date"), // Primary date: established for journal references
			new RisMap
			("N1", notes, "Text", 1, "Primary_Seq", "Page_Number"), // Notes: text may include URL for reference
			new RisMap
			("AB", notes, "Text", 1, "Primary_Seq", "Page_Number"), // Abstract
			new RisMap
			("KW", key, "Keyword"), // Descriptor keywords
			new RisMap
			("RP", bibl, "Reprint_status"), // Reprint status
			new RisMap
			("SP", bibl, "Start_page"), // Start page
			new RisMap
			("EP", bibl, "End_page"), // Ending page
			new RisMap
			("JF", bibl, "Periodical_full_name"), // Periodical: full name of periodical
			new RisMap
			("JO", bibl, "Periodical_name_abbr"), // Abbreviated periodical name
			new RisMap
			("JA", bibl, "Periodical_name_abbr"), // Abbreviated periodical name
			new RisMap
			("J1", bibl, "Periodical_user_abbr1"), // Periodical name: user abbreviation 1
			new RisMap
			("J2", bibl, "Periodical_user_abbr2"), // Periodical name: user abbreviation 2
			new RisMap
			("VL", bibl, "Volume_number"), // Volume number
			new RisMap
			("T2", bibl, "Title2"), // Secondary title: book, conference name
			new RisMap
			("BT", bibl, "Title2"), // Secondary title: book, conference name
			new RisMap
			("A2", bibl, "Authors"), // Secondary author: editor, director for secondary title
			new RisMap
			("ED", bibl, "Authors"), // Editor
			new RisMap
			("IS", bibl, "Issue"), // Issue
			new RisMap
			("CP", bibl, "Issue"), // Issue
			new RisMap
			("CY", bibl, "Publication_city"), // Place: city, publication publisher, conference location
			new RisMap
			("PB", bibl, "Publisher"), // Publisher
			new RisMap
			("T3", bibl, "Title3"), // Tertiary title: series
			new RisMap
			("A3", bibl, "Authors"), // Tertiary author: series
			new RisMap
			("N2", notes, "Text", 2, "Primary_Seq", "Page_Number"), // Abstract
			new RisMap
			("SN", bibl, "ISSN_ISBN"), // Publication Number: serial number ISSN/ISBN
			new RisMap
			("AV", bibl, "Availability"), // Availability: electronic address
			new RisMap
			("Y2", bibl, "Publication_date2"), // Secondary date
			// Special data fields
			new RisMap("M1", bibl, "Misc1"), // User defined information
			new RisMap("M2", bibl, "Misc2"), // User defined information
			new RisMap("M3", bibl, "Misc3"), // User defined information
		};
		return ris;
	}
}
