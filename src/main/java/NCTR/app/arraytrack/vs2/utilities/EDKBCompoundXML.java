/*
 * Builds one SQL/XML query that has the database assemble a compound's descriptive fields and all
 * its activity records into a single XML document, renders it to HTML with an XSLT stylesheet and
 * stores the page under the JVM temp directory. A shared instance is managed through static
 * createInstance, getInstance and dispose. load_data runs the query for an id and calls
 * transformXSLT, and getResultHTMLStr reads the resulting page back. Both the stylesheet and the
 * output page are located in the temp directory.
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

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class EDKBCompoundXML {
    /**
     * Shared instance. It is null until createInstance is called and null again after dispose, so
     * getInstance callers must handle null.
     */
    private static EDKBCompoundXML inst = null;
    
    /**
     * Compound-level columns placed inside COMPOUND_INFO. Every entry here, including the first,
     * is read from the view.
     */
    private static final String[] COMPOUND_DATA_COLS = {"COMPOUND_CODE",   
        "COMPOUND_NAME",  
        "SMILES",    
        "FMLA",    
        "MOLECULAR_WEIGHT",   
        "KOWLOGP"};
    
    /**
     * Per-activity columns. Each matching view row becomes one ACTIVITY element holding these
     * values in this order.
     */
    private static final String[] ACTIVITY_DATA_COLS = {"ENDPOINT_NAME",   
        "ENDPOINT_VALUE",    
        "ENDPOINT_UNIT",    
        "ASSAY_CLASS_NAME",    
        "ASSAY_NAME",    
        "PROTEIN_SUBTYPE",    
        "PROTEIN_DOMAIN",    
        "SPECIES_STRAIN",    
        "JOURNAL",    
        "PUBLICATION_DATE",    
        "VOLUME_NUMBER",    
        "START_PAGE",    
        "EDKB_ID"};
    
    /**
     * Stylesheet file name used by getXSLTFile. It is public and not final, so assigning it
     * changes which file every later transform reads.
     */
    public static String EDKB_COMPOUND_XSLT = "edkb_compound.xslt";

    /**
     * Replaces any existing shared instance with a new one and returns it. It has no
     * synchronization.
     */
    public static EDKBCompoundXML createInstance() {
        inst = new EDKBCompoundXML();
        
        return inst;
    }

    public static EDKBCompoundXML getInstance () {
        return inst;
    }

    public static void dispose() {
        inst = null;
        
    }

    /**
     * Builds and runs the query for one compound_code and writes the HTML to
     * getResultHTMLFile(id). The finally block closes conn, so the connection is used up by this
     * call. Errors are printed, not thrown.
     */
    public void load_data(String id,  Connection conn)    {
        StringBuffer sqlXml = new StringBuffer();
        sqlXml.append("select XMLSerialize(DOCUMENT xmlroot("); 

        String col = "COMPOUND_ACT";
        sqlXml.append(" xmlelement (NAME \"" + col + "\", ");

        col = "COMPOUND_INFO";
        sqlXml.append(" xmlelement (NAME \"" + col + "\", ");
        
        // All but the last column get a trailing comma. The last is followed by ") ), ", which
        // closes COMPOUND_INFO and separates it from the ACTIVITIES subquery.
        for(int i=0; i<COMPOUND_DATA_COLS.length - 1; i++){
            col = COMPOUND_DATA_COLS[i];
            sqlXml.append(" xmlelement(NAME \"" + col + "\", e." + col + "), ");
        }
        col = COMPOUND_DATA_COLS[COMPOUND_DATA_COLS.length - 1];
        sqlXml.append(" xmlelement(NAME \"" + col + "\", e." + col + ") ), ");

        // aggregated activity rows for the same compound
        col = "ACTIVITIES";
        // A scalar subquery builds ACTIVITIES, with XMLAgg gathering one ACTIVITY per matching
        // row. Its alias e shadows the outer e, so these columns come from the subquery's own
        // rows.
        sqlXml.append("(select xmlelement (NAME \"" + col + "\", XMLAgg(XMLElement(\"ACTIVITY\", ");
        
        for(int i=0; i<ACTIVITY_DATA_COLS.length - 1; i++){
            col = ACTIVITY_DATA_COLS[i];
            sqlXml.append(" xmlelement(NAME \"" + col + "\", e." + col + "), ");
        }
        col = ACTIVITY_DATA_COLS[ACTIVITY_DATA_COLS.length - 1];
        // The three closing parentheses end ACTIVITY, XMLAgg and ACTIVITIES, in that order.
        sqlXml.append(" xmlelement(NAME \"" + col + "\", e." + col + ") ) ) ) ");
                             
        sqlXml.append("from tkb.ekb_view_new e where e.compound_code = ?) ");
                                  
        // The leading ")" closes COMPOUND_ACT; xmlroot and XMLSerialize then finish as in the
        // compound query above.
        sqlXml.append(") , version '1.0', standalone yes) as CLOB) as SQLXMLCOL1 ");
        sqlXml.append("from tkb.ekb_view_new e where e.compound_code = ?");
        
        System.out.println("sqlXml=" + sqlXml.toString());
        
        PreparedStatement stmt = null;
        ResultSet rset = null;
        
        try{

            stmt = conn.prepareStatement(sqlXml.toString());
            // Placeholder 1 sits in the subquery and placeholder 2 in the outer WHERE. Both get
            // the same id, so the activities belong to the compound row.
            stmt.setString(1, id);
            stmt.setString(2, id);
            rset = stmt.executeQuery();

            // The outer query yields a row for each matching view row. Only the first row is read
            // and transformed.
            if (rset.next()) {
                ResultSetMetaData mdata = rset.getMetaData();
                for(int i=1; i<=mdata.getColumnCount(); i++){
                    System.out.println("col " + i + " = " + mdata.getColumnName(i) + ", type=" + mdata.getColumnTypeName(i));
                }
                Clob clobObject = rset.getClob(1);
                System.out.println("get col=" + clobObject);
                InputStream in = clobObject.getAsciiStream();   
                StringWriter w = new StringWriter();
                // The ASCII stream is decoded with the platform default charset.
                IOUtils.copy(in, w);
                // strip control characters before the XSLT transform
                String clobAsString = w.toString().replaceAll("[\\x00-\\x1f]", "");
                System.out.println("xml=" + clobAsString);
                
                transformXSLT(clobAsString, "edkb_compound.xslt", this.getResultHTMLFile(id));
            }

        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
       } finally {
            try {
                if (rset != null) rset.close();
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException sqlEx) {
                sqlEx.printStackTrace();
            }
        }
   }
    public String transformXSLT(String xml_str, String xslt_path, String result_file)
    {
        String server_url = "http://app-server.example/testing/" + xslt_path;
        String local_url = "file:///C:\\LTKB_Demo\\" + xslt_path;

        if((new File(local_url)).exists())
            server_url = local_url;
        
        server_url = "file:///" + getXSLTFile();        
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
     * Joins the temp directory and "compound_<id>.html" as they are. With "/tmp/" and id "42" the
     * result is "/tmp/compound_42.html".
     */
    public String getResultHTMLFile(String id)
    {
        String path = System.getProperty("java.io.tmpdir");
        String file = "compound_" + id + ".html";
        
        return (path + file);
    }

    public String getXSLTFile()
    {
        String path = System.getProperty("java.io.tmpdir");
        return (path + EDKB_COMPOUND_XSLT);
    }

    /**
     * Reads back the page for id with the platform default charset. Returns null if the file is
     * missing or unreadable.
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
