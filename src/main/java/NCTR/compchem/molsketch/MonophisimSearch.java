/*
 * Runs two kinds of search of a compound table for a structure given as a SMILES string. The
 * substructure search selects rows whose atom count, bond count and topoindex are at least the
 * query's. It loads those rows into parallel arrays and passes them, with the query's molInfo
 * array, to a native routine, then keeps the ids that routine does not mark as unmatched. The
 * similarity search fingerprints the query and scores every stored fingerprint by Tanimoto
 * coefficient, then writes each id with its score to the schema's compound_tanimoto table through
 * batchInsert. The caller supplies the Connection and keeps it, and failures are printed and yield
 * null.
 */
package NCTR.compchem.molsketch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;

import org.openscience.cdk.Molecule;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.smiles.SmilesParser;

public class MonophisimSearch {

	/**
	 * Owned by the caller and left open; each search opens its own statement on it and closes that
	 * statement before returning normally.
	 */
	Connection conn;
	String schema;
	String tableName;
	String smiles;
	
	static {
		// Runs when the class is initialized, so if the native library cannot be found the first
		// use of the class fails with UnsatisfiedLinkError, even for the similarity search, which
		// does not call native code.
		System.loadLibrary("monoSubSearch");
	}
	
	/**
	 * Index k of every array describes the same candidate row; the returned array holds either a
	 * candidate id or "-1" per entry, and the caller reads every entry without checking for null.
	 */
	public native Object [] StructureSearchJNI(
			Object [] numid,
			int [] natom,
			int [] nbond,
			Object [] molInfo,
			Object [] atomlist,
			Object [] bond1,
			Object [] bond2,
			Object [] bondtype
			);
	
	
	public MonophisimSearch( String smiles,Connection conn, String schema, String tableName) {
		this.smiles = smiles;
		this.conn = conn;
		this.schema=schema;
		this.tableName = tableName;
	}
	
	/**
	 * Parses without generating coordinates; an invalid string prints the parser message and
	 * yields null.
	 */
	Molecule getMolecule(){
		Molecule mm=null;
	      try {
	            SmilesParser sp = new SmilesParser();
	          
	            mm = sp.parseSmiles(smiles);
	            return  mm;
	        } catch (InvalidSmilesException ise) {
	            System.out.println("invalid smiles = "+ise.getMessage());
	        }
	      return null;
	}
	/**
	 * Returns the matched ids in the order the native routine reports them, or null when no rows
	 * pass the SQL filter, when none match, or when a database error occurs.
	 */
	public String [] subStructureSearch () {
		Object [] molInfo = NCTR.compchem.molsketch.GetMolFormat.getMolStructure(smiles);
		Object [] cdkfindid =null;
		// molInfo entries 5, 4 and 6 must be decimal strings; a non-numeric or non-String entry
		// throws out of this method, because only SQLException is caught below.
		int countatom = Integer.parseInt((String)molInfo[5]);
		int countbond = Integer.parseInt((String)molInfo[4]);
		int topoindex = Integer.parseInt((String)molInfo[6]);
		
		
		// find possible compound pair	
         String q = "select /*+first_rows*/  id,natom,nbond,atomlist,bond1_atom,bond2_atom,bond_type from "
			 +this.schema+"."+this.tableName
			 +"  where natom>="  + countatom
			 +" and nbond >="  + countbond
			 +" and  topoindex >="  + topoindex;
         
                 try {
        			// The result set must be scrollable because the rows are read twice: once to
        			// count them and size the arrays, then again after beforeFirst to fill them.
        			java.sql.Statement pstate = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY);
					
                    pstate.setFetchSize(800);
                    ResultSet rs = pstate.executeQuery(q);
                    int count=0;
                    while ( rs.next()) {
                    	count++;
                    }
                    // With no candidates the native routine is never called.
                    if (count == 0) {
                         rs.close();
                         pstate.close();
                         return null;
                    }
            rs.beforeFirst();
            // transform into Array
           
            
            Object [] numid  = new Object [count];
            int [] natom = new int[count];
            int [] nbond = new int[count];
            Object [] atomlist  = new Object [count];
            Object [] bond1  = new Object [count];
            Object [] bond2  = new Object [count];
            Object [] bondtype  = new Object [count];         
            // count is reused as the fill index, and after the loop it again equals the array
            // length.
            count=0;
            rs.beforeFirst();
            while ( rs.next()) {
                numid[count] = rs.getString(1);
                natom[count]= rs.getInt(2);
                nbond[count]=rs.getInt(3);
                atomlist[count]=rs.getString(4);
                bond1[count]=rs.getString(5);
                bond2[count]=rs.getString(6);
                bondtype[count]=rs.getString(7);
                count++;
            }
            
            rs.close();
            pstate.close();
            
            // Diagnostic output only, and it prints every candidate row, so its volume grows with
            // the number of candidates.
            for (int k=0;k<molInfo.length;k++){
            	System.out.println("");
            	System.out.print("mol="+molInfo[k]);
            }
        	
            for ( int count1=0;count1<numid.length;count1++) {
            	System.out.println("");
            	System.out.print("  id="+numid[count1]);
            	System.out.print("  natom[count]="+natom[count1]);
            	System.out.print("  nbond[count]="+nbond[count1]);
            	System.out.print("  atomlist[count]="+atomlist[count1]);
            	System.out.print("  bond1[count]="+bond1[count1]);
            	System.out.print("  bond2[count]="+bond2[count1]);
            	System.out.print("  bondtype[count]="+bondtype[count1]);

            }        

            // call jni
            cdkfindid = StructureSearchJNI(numid,natom,nbond, molInfo,atomlist,bond1,bond2,bondtype);
            // collect matched ids, "-1" marks no match
            boolean exist = true;
            ArrayList findID = new ArrayList();
          // Example: a native result of {"12","-1","40"} yields ids 12 and 40, in that order.
          for (int i=0;i<cdkfindid.length;i++){
        	 if( !cdkfindid[i].equals("-1") )  {
        		 findID.add(cdkfindid[i]);        		 
        	 }
          }
          
           if (findID.size()==0) return null;
           String [] ret = new String [findID.size()];
           for ( count=0;count<ret.length;count++) {
        	   ret[count] = (String)findID.get(count);
           }

  		   System.out.println("sub search finished find = "+ret.length);
            
            return ret;
            
        }
           catch (SQLException sqle) {
                  System.err.println("Database error "+sqle.getMessage() );
                  return null;
        }
		
	}

	/**
	 * Position i is set exactly when character i is '1', and any other character leaves the bit
	 * clear, so "0110" sets bits 1 and 2 and an empty string gives an empty set.
	 */
	private BitSet getBitSet(String t) {

            int len = t.length();
            BitSet bt = new BitSet(len);

            for (int i = 0; i < len; i++) {
                if (t.charAt(i) == '1') {
                    bt.set(i);
                }
            }

            return bt;
        }
	
	/**
	 * Scores every row that has a non-null CDK_FINGERPRINT and returns all of those ids in row
	 * order, not only the close ones. The scores are stored through batchInsert rather than
	 * returned. Returns null if fingerprinting, the query or any insert fails.
	 */
	public String [] doSimilaritySearch() {
		java.sql.Statement  pstate = null;
		String [] ret = null;
		BitSet patternbs = null;
		Molecule tmol = getMolecule();
		
        try {
        	// Any exception from fingerprinting ends the search with null before the database is
        	// queried.
        	patternbs = Fingerprinter.getFingerprint(tmol);
        }
        catch (Exception nsae) {
          	System.out.println("nssae ="+nsae.getMessage());
            return null;
        }
	
        try {
        	pstate = conn.createStatement();
            pstate.setFetchSize(800);         
              String q = "select /*+first_rows*/ id,CDK_FINGERPRINT from  "+this.schema+"." + this.tableName + " where CDK_FINGERPRINT is not null";
            ResultSet rrs = pstate.executeQuery(q);
        	int count =0;
        	// nb is the query's count of set bits and stays fixed for the whole loop; na and nc
        	// are recomputed for each row.
        	int na=0,nc=0,nb=patternbs.cardinality();
			  patternbs.toString();
			  ArrayList retList = new ArrayList();	
			  ArrayList tanimotoList = new ArrayList();	
			  
			  while ( rrs.next()) {
				  
				  // The id and its score are appended in the same iteration, so retList and
				  // tanimotoList stay index-aligned, which batchInsert relies on.
				  retList.add(rrs.getString(1));
				  String sFingerPrint = rrs.getString(2).trim();
				  
				  BitSet targetBS =getBitSet(sFingerPrint);

			        // Tanimoto coefficient: common bits / union bits
			        na=targetBS.cardinality();
			         targetBS.and(patternbs);
			        nc=targetBS.cardinality();
			        // Example: na=10, nb=8, nc=6 gives 6/(10+8-6)=0.5; identical fingerprints give
			        // 1.0, and two fingerprints with no set bits give 0/0.0, which is NaN.
			        tanimotoList.add(new Double(nc/(double)(na+nb-nc)));
			     }
			  rrs.close();
			  pstate.close();
		  ret=new String[retList.size()];
		  for (int i=0;i<retList.size();i++)
			  ret[i] = (String)retList.get(i);
		  
		  batchInsert ( ret,tanimotoList);
  
		   return ret;
		  
        }
   catch (SQLException sqle) {
          System.err.println("Database error "+sqle.getMessage() );
          return null;
        }
        
	}
	/**
	 * Inserts (id, score) pairs in groups of 500 through one prepared statement, so 1203 ids run
	 * as batches of 500, 500 and 203. tani must hold a Double at every index of ret, and index i
	 * of both must describe the same compound. Any SQLException propagates to the caller.
	 */
	void batchInsert(String [] ret,ArrayList tani) throws SQLException {
		 PreparedStatement ins_pstmt = this.conn.prepareStatement("INSERT /*+ append */ INTO "+this.schema+".compound_tanimoto VALUES(?,?)");
		 int stmts_per_batch=500;
		 int stmt_count=0;
		int i=0;
		 while (i<ret.length) {
			 // i carries across batches while stmt_count restarts for each one, so a batch ends at
			 // 500 statements or at the end of ret, whichever comes first.
			 for (stmt_count=0; i<ret.length && stmt_count<stmts_per_batch; stmt_count++,i++) {
				 ins_pstmt.setString(1,ret[i] );
				 ins_pstmt.setDouble(2,((Double)tani.get(i)).doubleValue());
				 ins_pstmt.addBatch();
			}
			 if (stmt_count>0){
				 	ins_pstmt.executeBatch();
				 	
			   } 
			 	ins_pstmt.clearBatch();
			 
		}
		 ins_pstmt.close();
		 
	}
	
}
