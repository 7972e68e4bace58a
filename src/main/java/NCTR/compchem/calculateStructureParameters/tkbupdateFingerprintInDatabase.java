/*
 * Command-line batch that reads each compound with a non-null SMILES from a table and parses it
 * into a CDK molecule. For each compound it prints the fingerprint as a 0/1 string, marks aromatic
 * bonds with order 4.0, and converts the molecule to MDL mol text that it passes to
 * substructureparameters.getMolStructure. Output goes to standard output and, when a third
 * argument names a file, to that file as well. Problems are collected in error_messages and
 * printed once after the run, before the file is closed.
 */
package NCTR.compchem.calculateStructureParameters;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.BitSet;

import org.openscience.cdk.Bond;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.io.MDLWriter;
import org.openscience.cdk.smiles.SmilesParser;

public class tkbupdateFingerprintInDatabase {

	private static String conn_Str = null;
	/**
	 * Default table name; the second command-line argument replaces it.
	 */
	private static String COMPOUND_TABLE= "COMPOUND_TOXICANT";

	/**
	 * Null until openBufFile runs; writeToBufFile skips writing while it is null.
	 */
	public static BufferedWriter bufferedWriter = null;

	/**
	 * Per-instance log of problems, one line per failed row, printed by the constructor after doit
	 * finishes.
	 */
	private StringBuffer error_messages= new StringBuffer();

	/**
	 * @param args the command line arguments
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		// args[0] is the JDBC connection string; args[1] (table name) and args[2] (output file)
		// are optional.
		if(args.length<1) {
			throw new IllegalArgumentException("Please input connection string and COMPOUND_TOXICANT table name.");
		}
		if(args.length>1) {
			COMPOUND_TABLE= args[1];
		}
		// The file must be opened before the instance is built, because the constructor runs the
		// whole job and then closes the file.
		if(args.length>2) {
			openBufFile(args[2]);
		}
		conn_Str= args[0];
		new tkbupdateFingerprintInDatabase(args[0]);
	}

	/**
	 * All the work happens in the constructor: it runs doit, prints the collected errors, then
	 * closes the output file.
	 */
	public tkbupdateFingerprintInDatabase(String connStr)  {
		doit(connStr);
		if(error_messages.length()>0) {
			System.out.print(error_messages.toString());
		}
		closeBufFile();
	}

	/**
	 * Returns null instead of throwing when the SMILES cannot be parsed; doit treats that as an
	 * invalid row.
	 */
	Molecule getMolecule(String smiles) {
		Molecule mm= null;
		try {
			SmilesParser sp= new SmilesParser();
			mm= sp.parseSmiles(smiles);
			return mm;
		} catch (InvalidSmilesException ise) {
			return null;
		}
	}

	public void doit(String strConn) {
		Molecule m = null;
		try {
			// Opens a fresh connection from the given string rather than using the shared one, and
			// closes it after the loop.
			Connection conn = DatabaseConnection.getNewConnection(strConn);
			conn.setAutoCommit(false);
			Statement pstate = conn.createStatement();
			String sql= "select/*+first_rows*/ id ,smiles from "+COMPOUND_TABLE+" where smiles is not null";
			ResultSet rs = pstate.executeQuery(sql);
			while (rs.next()) {
				String id_str=rs.getString(1);
				String smiles_str =rs.getString(2);

				System.out.print(id_str+"\t"+smiles_str+"\t");
				writeToBufFile(id_str+"\t"+smiles_str+"\t");

				m= getMolecule(smiles_str);
				// An unparsable SMILES ends the output line at once and skips the rest of the row.
				if(m==null) {
					error_messages.append("Invalid smiles id=\t").append(id_str).append("\t smiles=\t")
							.append(smiles_str).append("\n");
					System.out.print("\n");
					writeToBufFile("\n");
					continue;
				}

				// cdk catches its own errors, so a failed fingerprint is logged and the row still
				// goes on to the mol conversion.
				cdk(m);

				// flag 4 marks aromatic bonds; they get bond order 4.0
				Bond[] bonds= (Bond[])m.getBonds();
				for(int i=0; i< bonds.length; i++) {
					if(bonds[i].getFlag(4)) {
						bonds[i].setOrder(4.0);
					}
				}

				/*calculate structure parameters*/
				StringWriter sw= new StringWriter();
				MDLWriter mdlWriter= new MDLWriter(sw);
				mdlWriter.writeMolecule(m);
				mdlWriter.close();

				String mol2= sw.toString();
				sw.close();
				// Mol text shorter than 10 characters is treated as empty, and the row is skipped.
				if(mol2==null || mol2.length()<10) {
					error_messages.append("Empty mol parsed by the smiles id=\t").append(id_str).append("\t smiles=\t")
							.append(smiles_str).append("\n");
					continue;
				}

				substructureparameters.getMolStructure(mol2);
				System.out.print("\n");
				writeToBufFile("\n");
			}
			pstate.close();
			rs.close();
			conn.close();
		} catch (SQLException sqle) {
			error_messages.append("Database error ").append(sqle.getMessage()).append("\n");
			System.err.println("Database error " + sqle.getMessage());
		} catch (Exception exc) {
			error_messages.append(" error=").append(exc.getMessage()).append("\n");
			System.out.println(" error=" + exc.getMessage());
		}
	}

	/**
	 * Turns the fingerprint BitSet into '0' and '1' characters, one for each index up to the
	 * highest set bit. For example, bits {0,2} give length 3 and the string "101".
	 */
	void cdk(Molecule cdkMol) throws IOException {
		try {
			BitSet fingerprint = Fingerprinter.getFingerprint(cdkMol);
			// length() is 0 when no bit is set, so an all-clear fingerprint counts as invalid; the
			// IOException thrown here is caught below and logged a second time.
			if(fingerprint== null || fingerprint.length()<1) {
				System.out.print("\n");
				writeToBufFile("\n");
				error_messages.append("Invalid fingerprint.").append("\n");
				throw new IOException("Invalid fingerprint.");
			}
			int size= fingerprint.length();

			StringBuffer sb= new StringBuffer(size);
			int i= 0;
			for(i=0; i< size; i++) {
				sb.append('0');
			}
			for(i=0; i< size; i++) {
				if(fingerprint.get(i)== true) {
					sb.setCharAt(i,'1');
				}
			}
			System.out.print(sb.toString()+"\t");
			writeToBufFile(sb.toString()+"\t");
		} catch (Exception nsae) {
			error_messages.append("error11=").append(nsae.getMessage()).append("\n");
			System.out.println("error11="+nsae.getMessage());
		}
	}

	/**
	 * FileWriter without the append flag creates the file or overwrites any existing content.
	 */
	public static void openBufFile(String filename) throws IOException {
		bufferedWriter = new BufferedWriter(new FileWriter(filename));
	}

	public static void writeToBufFile(String str) throws IOException {
		// the output file is optional
		if(bufferedWriter != null) {
			bufferedWriter.write(str);
		}
	}

	public void closeBufFile() {
		try {
			if(bufferedWriter != null) {
				bufferedWriter.flush();
				bufferedWriter.close();
			}
		} catch(IOException ex) {
			ex.printStackTrace();
		}
	}
}
