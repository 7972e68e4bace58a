package NCTR.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** This class fetches the tnsnames.xml file from one of several servers.
 * It uses that file to determine the Net8/TNS connect string for a
 * specified service (e.g., database) name.
 */
public class ConnectStringFinderImpl {

    /**
     * The servers are tried in array order, and the first one that yields a parsable document is
     * used.
     */
    public static String[] urls = {"http://config1.example/appconf/tnsnames.xml",
                                   "http://config2.example/appconf/tnsnames.xml",
                                   "http://config3.example/appconf/tnsnames.xml",
                                   "http://config4.example/app/tmp/tnsnames.xml"}; 
    
    Document databasesListDoc;

    public ConnectStringFinderImpl() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(false);
        dbf.setValidating(false);
        dbf.setIgnoringComments(true);
        dbf.setIgnoringElementContentWhitespace(true);
        dbf.setExpandEntityReferences(false);
        // Do not resolve external entities or DTDs from the fetched document
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        DocumentBuilder doc_builder = dbf.newDocumentBuilder();

        // Try the servers in order:
        for(int url_ix = 0; url_ix < urls.length; url_ix++) {
            // Get the URL, and the document (XML file)
            try {
                URL url = new URL(urls[url_ix]);
                URLConnection http_conn = url.openConnection();
                InputStream is = http_conn.getInputStream();
        
                databasesListDoc = doc_builder.parse(is);
                break;  // success
            } catch(IOException ioe) {
                // Each failure is logged and the next server is tried. Only a failure on the last
                // server throws.
                ioe.printStackTrace();
                System.err.println("When trying " + urls[url_ix] + ": " + ioe);
                if(url_ix == urls.length - 1) {  // last url, so crap out
                    throw new RuntimeException("Couldn't retrieve tnsnames.xml "
                        + "from any of the " + urls.length + " servers.");
                }
            } catch(SAXException se) {
                // A malformed document is treated like an unreachable server.
                System.err.println("When trying " + urls[url_ix] + ": " + se);
                if(url_ix == urls.length - 1) {  // last url, so crap out
                    throw new RuntimeException("Couldn't retrieve tnsnames.xml "
                        + "from any of the " + urls.length + " servers.");
                }
            }
        }   // end of for()
    }   // end of ConnectStringFinderImpl()

    /**
     * The constructor either parsed a document or threw, so the document is set here whenever urls
     * is non-empty.
     */
    public String findConnectStringFor(String database_id) {
        // Names match case-insensitively. The last matching Database element in document order is
        // examined first.
        NodeList databases = databasesListDoc.getElementsByTagName("Database");

        // Check each database element in the doc
        for(int ix = databases.getLength() - 1; ix >= 0; ix--) {
            // Get the database element
            Element db_element = (Element) databases.item(ix);

            // Get its name (string value) and compare to the
            // database_id specified
            String db_name = db_element.getAttribute("name");

            if(db_name == null) {
                System.err.println("Huh?  Database element found without name "
                        + "attribute!?");
            } else if(db_name != null && db_name.equalsIgnoreCase(database_id)) {
                // This is the database element we wanted!

                // Find the jdbc-connect-string child of this db element
                NodeList child_nodes = db_element.getChildNodes();

                // If several jdbc-connect-string children exist, the last one wins.
                for(int cnix = child_nodes.getLength() - 1; cnix >= 0; cnix--) {
                    Node child_node = child_nodes.item(cnix);
                    String node_name = child_node.getNodeName();

                    if(node_name != null && node_name.equals("jdbc-connect-string")) {
                        // This is the child we wanted.
                        Node text_node = child_node.getFirstChild();

                        // This returns the first child's value, which is the text when the element
                        // holds plain text. An empty element has no child and throws
                        // NullPointerException here.
                        return text_node.getNodeValue();
                    }
                }   // end of for()
            }
        }   // end of for()

        // Null when no element matches, or when the match has no jdbc-connect-string child.
        return null;
    }   // end of findConnectStringFor()

    public static void main(String[] args) throws Exception {
        long start_millis = System.currentTimeMillis();

        ConnectStringFinderImpl db_lookup = new ConnectStringFinderImpl();
        String connect_str = db_lookup.findConnectStringFor("PROD.WORLD");

        long end_millis = System.currentTimeMillis();
        System.out.println("Got connect string : " + connect_str + " in " 
                + (end_millis - start_millis) + " ms");
    }   // end of main()

}
