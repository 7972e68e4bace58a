/*
 * Builds SQL/XML queries that make the database serialize a compound's record as an XML document,
 * then turns that document into an HTML page with an XSLT stylesheet and saves it under the JVM
 * temp directory. Only the Connection constructor runs its query: it reads the CLOB result,
 * removes control characters and hands the text to transformXSLT with the path from
 * getResultHTMLFile. The DataSource constructors only build and print their SQL. getResultHTMLStr
 * reads the same path back, so it returns content only after a run for the same id has written the
 * file.
 */
package NCTR.app.arraytrack.vs2.utilities;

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

public class CTPCompoundXML {
    
    /**
     * Column names in output order. Index 0 is used only as the name of the root element and is
     * not read as a column. Every other entry becomes a child element holding the column of the
     * same name, so each must exist in CTPKB.VIEW_COMPOUND_CTPKB.
     */
    private static final String[] COMPOUND_DATA_COLS = {"COMPOUND",   
        "CTPKB_ID",    
        "CHEM_NAME",    
        "CHEM_CAS",    
        "SMILES",    
        "MFORMULA",    
        "MW",    
        "LOG_KOW",    
        "MELTING_POINT",    
        "BOILING_POINT",    
        "CHEMISTRY_REFS",    
        "CONCMPM_TOB_OR_SMOKE",    
        "CONCMPM_METHOD",    
        "CONCMPM_VALUE",    
        "CONCMPM_UNITS",    
        "CONCMPM_CIGFILTERTYPE",    
        "CONCMPM_ANTECH",    
        "CONCMPM_CHEM_COMMENTS",    
        "CONCMPN_TOB_OR_SMOKE",    
        "CONCMPN_METHOD",    
        "CONCMPN_VALUE",    
        "CONCMPN_UNITS",    
        "CONCMPN_CIGFILTERTYPE",    
        "CONCMPN_ANTECH",    
        "CONCMPN_CHEM_COMMENTS",    
        "CONCMPC_TOB_OR_SMOKE",    
        "CONCMPC_METHOD",    
        "CONCMPC_VALUE",    
        "CONCMPC_UNITS",    
        "CONCMPC_CIGFILTERTYPE",    
        "CONCMPC_ANTECH",    
        "CONCMPC_CHEM_COMMENTS",    
        "REFS",    
        "CARC_WOE",    
        "CARC_EV_IN_HUMANS",    
        "CARC_EV_IN_ANIMALS",    
        "CARC_GENOTOXICITY_ASSAYS",    
        "CARC_COMMENTS",    
        "CARC_SRC_INTERP",    
        "CARC_CONFIDENCE",    
        "REPDEV_HUMAN",    
        "REPDEV_ANIMAL",    
        "REPDEV_INVITRO",    
        "REPDEV_COMMENTS",    
        "REPDEV_SRC_INTERP",    
        "REPDEV_CONFIDENCE",    
        "DEV_HUMAN",    
        "DEV_ANIMAL",    
        "DEV_INVITRO",    
        "DEV_COMMENTS",    
        "DEV_SRC_INTERP",    
        "DEV_CONFIDENCE",    
        "RESPULM_HUMAN",    
        "RESPULM_ANIMAL",    
        "RESPULM_INVITRO",    
        "RESPULM_COMMENTS",    
        "RESPULM_SRC_INTERP",    
        "RESPULM_CONFIDENCE",    
        "CARD_HUMAN",    
        "CARD_ANIMAL",    
        "CARD_INVITRO",    
        "CARD_COMMENTS",    
        "CARD_SRC_INTERP",    
        "CARD_CONFIDENCE",    
        "ADDIC_HUMAN",    
        "ADDIC_ANIMAL",    
        "ADDIC_INVITRO",    
        "ADDIC_COMMENTS",    
        "ADDIC_SRC_INTERP",    
        "ADDIC_CONFIDENCE",    
        "OTHER_HUMAN",    
        "OTHER_ANIMAL",    
        "OTHER_INVITRO",    
        "OTHER_COMMENTS",    
        "TOXICITY_REFS"};
    
  /**
   * Builds a query that selects by CAS number through a placeholder. It produces a Compound
   * element with a cas attribute and a Names element holding Name and SMILES. The SQL is printed
   * and the data source passed on, but no statement is run here.
   */
  public CTPCompoundXML(String cas, DataSource ds)
  {
        StringBuffer sqlXml = new StringBuffer();
        sqlXml.append("select XMLSerialize(DOCUMENT xmlroot("); 
        sqlXml.append(" xmlelement (NAME \"Compound\", "); 
        sqlXml.append(" xmlattributes(e.CHEM_CAS as \"cas\"), "); 
        sqlXml.append(" xmlelement(NAME \"Names\", "); 
        sqlXml.append(" xmlelement(NAME \"Name\", e.CHEM_NAME), "); 
        sqlXml.append(" xmlelement(NAME \"SMILES\", e.SMILES))) "); 
        sqlXml.append(" , version '1.0', standalone yes) as CLOB) as SQLXMLCOL1 "); 
        sqlXml.append("from tckb.SSDATA e where e.CHEM_CAS = ? ");
        
        System.out.println("sqlXml=" + sqlXml.toString());
        
        setDataSource(ds);

        System.out.println("---------------------------------------");
        System.out.println("Query result (via getString on XMLType)");
        System.out.println("---------------------------------------");
   }

    /**
     * Selects one compound by CTPKB_ID and renders it to HTML in the temp directory. The finally
     * block closes the given connection, so the caller must not use conn afterwards. Errors are
     * printed rather than thrown, so a failed lookup leaves no file and gives no signal to the
     * caller.
     */
    public CTPCompoundXML(String id, Connection conn)    {
        StringBuffer sqlXml = new StringBuffer();
        sqlXml.append("select XMLSerialize(DOCUMENT xmlroot("); 

        String col = COMPOUND_DATA_COLS[0];
        // The first name opens the root element. The loop below stops one short of the end so the
        // last element can be appended without a trailing comma. Example with {A, B, C}: root A,
        // then "xmlelement(NAME "B", e.B), ", then "xmlelement(NAME "C", e.C) ", then ")" closes
        // A.
        sqlXml.append(" xmlelement (NAME \"" + col + "\", ");
        
        for(int i=1; i<COMPOUND_DATA_COLS.length - 1; i++){
            col = COMPOUND_DATA_COLS[i];
            sqlXml.append(" xmlelement(NAME \"" + col + "\", e." + col + "), ");
        }
        col = COMPOUND_DATA_COLS[COMPOUND_DATA_COLS.length - 1];
        sqlXml.append(" xmlelement(NAME \"" + col + "\", e." + col + ") ");
        // Closes the root xmlelement. The next line closes xmlroot with the XML declaration
        // settings, and XMLSerialize returns the document as a CLOB in column SQLXMLCOL1.
        sqlXml.append(")"); 
        
        sqlXml.append(" , version '1.0', standalone yes) as CLOB) as SQLXMLCOL1 "); 
        sqlXml.append("from CTPKB.VIEW_COMPOUND_CTPKB e where e.CTPKB_ID = ?");
        
        System.out.println("sqlXml=" + sqlXml.toString());
        
        PreparedStatement stmt = null;
        ResultSet rset = null;
        
        try{

            stmt = conn.prepareStatement(sqlXml.toString());
            // The single placeholder is bound to the CTPKB_ID value.
            stmt.setString(1, id);
            rset = stmt.executeQuery();

            // Every returned row is transformed into the same file path. When several rows match,
            // the file holds the output of the last one.
            while (rset.next()) {
                ResultSetMetaData mdata = rset.getMetaData();
                for(int i=1; i<=mdata.getColumnCount(); i++){
                    System.out.println("col " + i + " = " + mdata.getColumnName(i) + ", type=" + mdata.getColumnTypeName(i));
                }
                Clob clobObject = rset.getClob(1);
                System.out.println("get col=" + clobObject);
                // IOUtils.copy(InputStream, Writer) decodes the ASCII stream with the platform
                // default charset.
                InputStream in = clobObject.getAsciiStream();   
                StringWriter w = new StringWriter();
                IOUtils.copy(in, w);
                // strip control characters before the XSLT transform
                String clobAsString = w.toString().replaceAll("[\\x00-\\x1f]", "");
                System.out.println("xml=" + clobAsString);
                
                // The return value is ignored; the HTML is reachable only through the file, for
                // example via getResultHTMLStr(id).
                transformXSLT(clobAsString, "ctp_compound.xslt", this.getResultHTMLFile(id));
            }

        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
       } finally {
            // Closes in reverse order of opening, and each null check covers a failure before that
            // object was created. All three closes share one try, so an exception from rset.close
            // skips the other two.
            try {
                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException sqlEx) {
                sqlEx.printStackTrace();
            }
        }
   }

    /**
     * Builds the same Compound/Names query as the CAS constructor, but with the CAS value written
     * into the SQL text instead of bound to a placeholder. It only prints the SQL.
     */
    public CTPCompoundXML(DataSource ds)
    {
        StringBuffer sqlXml = new StringBuffer();
        sqlXml.append("select XMLSerialize(DOCUMENT xmlroot("); 
        sqlXml.append(" xmlelement (NAME \"Compound\", "); 
        sqlXml.append(" xmlattributes(e.CHEM_CAS as \"cas\"), "); 
        sqlXml.append(" xmlelement(NAME \"Names\", "); 
        sqlXml.append(" xmlelement(NAME \"Name\", e.CHEM_NAME), "); 
        sqlXml.append(" xmlelement(NAME \"SMILES\", e.SMILES))) "); 
        sqlXml.append(" , version '1.0', standalone yes) as CLOB) as SQLXMLCOL1 "); 
        sqlXml.append("from tckb.SSDATA e where e.CHEM_CAS = '536-74-3' ");
        
        System.out.println("sqlXml=" + sqlXml.toString());

        System.out.println("---------------------------------------");
        System.out.println("Query result (via getString on XMLType)");
        System.out.println("---------------------------------------");
        Connection connection = null;
    }

    public void setDataSource(DataSource ds)
    {
    
    }
    /**
     * Fetches the stylesheet named by xslt_path from a fixed HTTP base, compiles it and writes the
     * transform of xml_str to result_file, replacing any existing file. Any exception, whether
     * network, compile, transform or file, is printed, and null is returned.
     */
    public String transformXSLT(String xml_str, String xslt_path, String result_file)
    {
        String server_url = "http://app-server.example/testing/" + xslt_path;
        System.out.println("xslt=" + server_url);
        
        TransformerFactory tFactory = TransformerFactory.newInstance();

        try {

            URL url = new URL(server_url); 
            StreamSource xslStream = new StreamSource(url.openStream());
            Transformer transformer =
                    tFactory.newTransformer(xslStream);
            
            StringReader reader = new StringReader(xml_str);
            StringWriter writer = new StringWriter();

            transformer.transform(new StreamSource(reader),
                                  new StreamResult(new FileOutputStream(result_file)));
            
            String result = writer.toString();
            System.out.println("html=" + result);

            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Joins the temp directory and "compound_<id>.html" as they are. With java.io.tmpdir "/tmp/"
     * and id "42" the result is "/tmp/compound_42.html". The id goes into the file name unchanged.
     */
    public String getResultHTMLFile(String id)
    {
        String path = System.getProperty("java.io.tmpdir");
        String file = "compound_" + id + ".html";
        
        return (path + file);
    }
    /**
     * Reads back the file written for id using the platform default charset. Returns null if the
     * file is missing or unreadable.
     */
    public String getResultHTMLStr(String id)
    {
        File file = new File(getResultHTMLFile(id));
        String content = null;
        try {
            content = FileUtils.readFileToString(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (content);

    }
}
