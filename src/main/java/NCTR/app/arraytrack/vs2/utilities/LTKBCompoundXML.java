/*
 * Turns one compound's data into an XML document and renders it to HTML. The root element is the
 * first entry of COMPOUND_DATA_COLS and each later entry becomes a child element. The XML comes
 * either from the selected row of a table model or from a database query that serializes a view
 * row as a CLOB. Both paths strip control characters, then apply an XSLT stylesheet loaded from
 * the class path and write the HTML to a temp file named after the ID. getResultHTMLFile gives the
 * one path that the writer and getResultHTMLStr share, so a constructor must produce the file
 * before getResultHTMLStr can read it.
 */
package NCTR.app.arraytrack.vs2.utilities;

import NCTR.database.TableEdit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LTKBCompoundXML 
{
	/**
	 * Compound data columns; the first one is used as the XML root element.
	 */
	private static final String[] COMPOUND_DATA_COLS = new String[] {
		"COMPOUND",
		"LTKB_ID",
		"COMPOUND_NAME",
		"MESH_ID", 
		"DRUGBANK_ID",
		"UNII_ID",
		"KEGG_ID",
		"ATC_CODE",
		"MOL_FORMULA",
		"MOL_WEIGHT",
		"SMILES",
		"CASN", //Chemical Abstracts Service Number
		"PUBCHEM_CID",
		"DRUGLABEL_SET_ID",
		"LTKBBD_INDEX",
		"LABEL_SECTION",
		"SEVERITY_CLASS",
		"DILI_CONCERN",
		"DILI_DESCRIPTION",
		"GUO_ANNOTATION",
		"XU_ANNOTATION",

		"OBRIEN_ANNOTATION",
		"GREENE_ANNOTATION", 
		"SUZUKI_ANNOTATION",
		"SAKATIS_ANNOTATION",
		"BIOCHEM_PATTERN",

		"HISTOTERMS_PUBMEDID",
		"QSAR_PRED",
		"QSAR_AD",
		"QSAR_STATUS",
		"DAILYDOSE_MG_PRD",
		"ALOGP",
		"LOGP_PRED",
		"LOGP_AD",
		"DILIPS_SCORES",
		"DILIPS_STATUS",
		"CMAPII",
		"TGP_VIVOLIVER",
		"TGP_VITROLIVER",
		"ICONIX_VIVOLIVER",
		"ICONIX_VITROLIVER",
		"TOXCASTII_960",
		"TOX21_ID",
		"CELLUMEN_ALL",
		"HUMANHEPEXP_JIE",
		"VENDOR_ID",
		"ALTER_VENDOR",
		"VER_DISP"
	};

	/**
	 * loadXSLT uses this loader to find the stylesheet among the class path resources.
	 */
	static ClassLoader classLoader = LTKBCompoundXML.class.getClassLoader();
	/**
	 * Joined with a stylesheet file name to form a resource name; it has no leading slash because
	 * ClassLoader resource names are resolved from the class path root.
	 */
	public static final String path_xslt_folder = "NCTR/app/arraytrack/vs2/utilities/";
	
	/**
	 * Only assembles and prints the query text and passes dataSource on; the ID is not bound and
	 * no statement runs here.
	 */
	public LTKBCompoundXML(String ltkbid, 
			DataSource dataSource
			) 
			{
		StringBuffer sqlXml = new StringBuffer();
		sqlXml.append("select XMLSerialize(DOCUMENT xmlroot("); 
		sqlXml.append(" xmlelement (NAME \"Compound\", "); //note escape quotes
		sqlXml.append(" xmlattributes(e.CASN as \"cas\"), ");
		sqlXml.append(" xmlelement(NAME \"Names\", ");
		sqlXml.append(" xmlelement(NAME \"Name\", e.COMPOUND_NAME), ");
		sqlXml.append(" xmlelement(NAME \"SMILES\", e.SMILES))) ");
		sqlXml.append(" , version '1.0', standalone yes) as CLOB) as SQLXMLCOL1 ");
		sqlXml.append("from HepaDB.VW_COMPOUND_LTKB e where e.LTKB_ID = ? ");
		System.out.println("sqlXml=" + sqlXml.toString());
		setDataSource(dataSource);
		System.out.println("---------------------------------------");
		System.out.println("Query result (via getString on XMLType)");
		System.out.println("---------------------------------------");
	}
	
	/**
	 * Builds the XML by hand from the selected row of te's model, emitting the elements in array
	 * order. A column missing from the model, or a null value, still gives an empty element, so
	 * the document always carries one element for every entry after the root. For example, a
	 * COMPOUND_NAME of A<B becomes <COMPOUND_NAME>A&lt;B</COMPOUND_NAME>.
	 */
	public LTKBCompoundXML(String ltkbid, // LTKB ID, VW_COMPOUND_LTKB.LTKB_ID
			TableEdit te
			) {
		System.out.println("selected row:" + te.getSelectedRow());
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("<?xml version=\"1.0\" standalone=\"yes\"?>");
		// The root takes the first column name, which is why the loop below starts at index 1.
		strBuffer.append("<" + LTKBCompoundXML.COMPOUND_DATA_COLS[0] + ">");
		for (int i = 1; i < LTKBCompoundXML.COMPOUND_DATA_COLS.length; i ++) {
			String colName = LTKBCompoundXML.COMPOUND_DATA_COLS[i];
			// get column by name, return column index or -1
			int colIndex = te.getModel().getColumnIndex(colName);
			if (colIndex > -1) {
				// get value at row and index from TableModel
				Object colValue = te.getModel().getValueAt(te.getSelectedRow(), colIndex);
				if (colValue != null) {
					// The & replacement runs first so the entities added after it are not escaped
					// twice, e.g. < becomes &lt; rather than &amp;lt;.
					String colText = colValue.toString();
					// escape special/reserved XML characters in column values
					String colValueStr = colText.replaceAll("&", "&amp;")
							.replaceAll(">", "&gt;")
							.replaceAll("<", "&lt;")
							.replaceAll("'", "&apos;")
							.replaceAll("\"", "&quot;");
					
					// column name as XML element
					strBuffer.append(
						"<" + colName + ">" + 
						 colValueStr + "</" + colName + ">"
					);
				}
				else {
					// for null value, generate a single xml-element
					strBuffer.append("<" + colName + "/>");
				}
			}
			else {
				// A column the model lacks still yields an empty element, so the stylesheet sees
				// the same element set whatever columns the table shows.
				strBuffer.append("<" + colName + "/>");
			}
		}
		strBuffer.append("</" + LTKBCompoundXML.COMPOUND_DATA_COLS[0] + ">");
		// remove non-printable chars to generate clean xml data for transformation
		String resultXml = strBuffer.toString().replaceAll("[\\x00-\\x1f]", "");
		System.out.println("XML =" + resultXml);
		// The return value is not kept; callers get the HTML back by reading the file through
		// getResultHTMLStr.
		this.transformXSLT(resultXml, "ltkb_compound.xslt", getResultHTMLFile(ltkbid));
		

	}
	
	// encapsulate compound data xml as CLOB in oracle
	public LTKBCompoundXML(String ltkbid, 
			Connection dbconn
			) {
		// Generates the SQL from COMPOUND_DATA_COLS, so each element is named after, and filled
		// from, the view column of the same name.
		StringBuffer sqlXml = new StringBuffer();
		sqlXml.append("select XMLSerialize(DOCUMENT xmlroot("); 

		String col = LTKBCompoundXML.COMPOUND_DATA_COLS[0];
		sqlXml.append(" xmlelement (NAME \"" + col + "\", "); //note escape quotes
		int i = 1;
		// Stops one short of the last entry so that entry can be appended below without a trailing
		// comma. With COMPOUND as root, LTKB_ID through ALTER_VENDOR get "), " here and VER_DISP
		// gets ") " at the next step.
		for (; i < LTKBCompoundXML.COMPOUND_DATA_COLS.length - 1; i ++) {
			col = LTKBCompoundXML.COMPOUND_DATA_COLS[i];
			sqlXml.append(" xmlelement(NAME \"" + col + "\", e." + col + "), ");
		}
		col = LTKBCompoundXML.COMPOUND_DATA_COLS[i];
		sqlXml.append(" xmlelement(NAME \"" + col + "\", e." + col + ") ");
		// Closes the root element, wraps it in an XML declaration and serializes the whole
		// document as a CLOB in column 1.
		sqlXml.append(") , version '1.0', standalone yes) as CLOB) as SQLXMLCOL1 ");
		sqlXml.append("from HepaDB.VW_COMPOUND_LTKB e where e.lTKB_ID = ?");
		System.out.println("sqlXml=" + sqlXml.toString());
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			stmt = dbconn.prepareStatement(sqlXml.toString());
			// The ID fills the query's single placeholder.
			stmt.setString(1, ltkbid);
			rset = stmt.executeQuery();
			// Only the first row is used, because the break after the transform leaves the loop.
			while (rset.next()) {
				ResultSetMetaData mdata = rset.getMetaData();
				for (int i2 = 1; i2 <= mdata.getColumnCount(); i2++)
					System.out.println("col " + i2 + " = " + mdata.getColumnName(i2) + ", type=" + mdata.getColumnTypeName(i2));
				// Column 1 is the serialized document aliased SQLXMLCOL1.
				Clob clobObject = rset.getClob(1);
				System.out.println("get col=" + clobObject );
				// The CLOB is read as an ASCII stream and copied into a string so it can be
				// cleaned and handed to the transformer.
				InputStream in = clobObject.getAsciiStream();				
				StringWriter w = new StringWriter();				
				IOUtils.copy(in, w);
				String clobAsString = w.toString();
				// remove non-printable chars to generate clean xml data for transformation
				clobAsString = clobAsString.replaceAll("[\\x00-\\x1f]", "");
				System.out.println("xml=" + clobAsString );
				this.transformXSLT(clobAsString, "ltkb_compound.xslt", getResultHTMLFile(ltkbid));
					break;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (rset != null) rset.close();
				if (stmt != null) stmt.close();
				// The constructor closes the caller's connection too, so it takes ownership of
				// dbconn and the caller must not use it afterwards.
				if (dbconn != null) dbconn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Builds and prints a compound xml query; the query is not executed.
	 * @param dataSource
	 */
	public LTKBCompoundXML(DataSource dataSource
	) {
		StringBuffer sqlXml = new StringBuffer();
		sqlXml.append("select XMLSerialize(DOCUMENT xmlroot("); 
		sqlXml.append(" xmlelement (NAME \"Compound\", "); //note escape quotes
		sqlXml.append(" xmlattributes(e.CHEM_CAS as \"cas\"), ");
		sqlXml.append(" xmlelement(NAME \"Names\", ");
		sqlXml.append(" xmlelement(NAME \"Name\", e.CHEM_NAME), ");
		sqlXml.append(" xmlelement(NAME \"SMILES\", e.SMILES))) ");
		sqlXml.append(" , version '1.0', standalone yes) as CLOB) as SQLXMLCOL1 ");
		// The filter is a literal CAS value, so no parameter needs binding.
		sqlXml.append("from tckb.SSDATA e where e.CHEM_CAS = '536-74-3' ");
		System.out.println("sqlXml=" + sqlXml.toString());
		System.out.println("---------------------------------------");
		System.out.println("Query result (via getString on XMLType)");
		System.out.println("---------------------------------------");
		Connection connection = null;
	}
	
	public void setDataSource(DataSource dataSource) {
	}

	/**
	 * transforms xml into an HTML file
	 * @param xml_str
	 * @param xslt_file_name
	 * @param html_file
	 * @return content of the string writer
	 */
	public String transformXSLT(String xml_str, String xslt_file_name, String html_file)
	{
		// server_url is only ever printed; the stylesheet itself comes from the class path through
		// loadXSLT.
		String server_url = "http://xslt-server.example/arraytracktesting/" + xslt_file_name;
		String local_url = "file:///C:\\Devl\\apps\\NCTR\\app\\arraytrack\\vs2\\webstarttesting\\" + xslt_file_name;
		if ((new File(local_url)).exists()) // for local development/test: use local xslt
			server_url = local_url;

		System.out.println("xslt=" + server_url);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		try 
		{
			new URL(server_url);
			// The stylesheet is read from the class path resource named by xslt_file_name.
			StreamSource xslStream = new StreamSource(loadXSLT(xslt_file_name));
			
			// invokes xslt: xslStream
			Transformer transformer = tFactory.newTransformer(xslStream);
			
			StringReader reader = new StringReader(xml_str);
			StringWriter writer = new StringWriter();
			// transform XML to the HTML file
			transformer.transform(new StreamSource(reader), new StreamResult(new FileOutputStream(html_file)));
			String result = writer.toString();
			System.out.println("html=" + result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The temp directory and the file name are joined with no separator added. With a temp
	 * directory of /tmp/ and ID 123, the result is /tmp/compound_123.html.
	 */
	public String getResultHTMLFile(String ltkbid) {
		String path = System.getProperty("java.io.tmpdir");
		String file = "compound_" + ltkbid + ".html";
		return path + file;
	}
	
	/**
	 * 
	 * @param ltkbid
	 * @return compound description and properties in HTML
	 */
	public String getResultHTMLStr(String ltkbid)
	{
		// Reads the file written by an earlier transform for the same ID; if it is missing or
		// unreadable, the IOException is printed and null is returned.
		File file = new File(this.getResultHTMLFile(ltkbid));
		String content = null;
		try {
			content = FileUtils.readFileToString(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * 
	 * @param file_name
	 * @return InputStream
	 */
	private InputStream loadXSLT(String file_name)
	{
		String path = path_xslt_folder + file_name; // xslt must be added as project resource, resolved as class resource
		System.out.println("path xslt=" + path);
		// ClassLoader.getResourceAsStream returns null when no resource has this name, and the
		// transformer setup then fails inside transformXSLT's catch.
		InputStream is = classLoader.getResourceAsStream(path);
		return is;
	}

}
