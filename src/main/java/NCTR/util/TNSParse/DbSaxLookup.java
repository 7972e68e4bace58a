/*
 * Finds the JDBC connect string for a named database in an XML document read over HTTP, with the
 * class itself acting as the SAX handler. dbLookup stores the wanted name, parses with this
 * object, and returns whatever text the callbacks left in dbString. startElement sets dbFound on a
 * matching Database element and tagFound on a following jdbc-connect-string element, characters
 * copies text while tagFound holds, and endElement clears it. webRead only reads a source through
 * for timing, and main drives both and prints elapsed times.
 */
package NCTR.util.TNSParse;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Uses a simple SAX based XML parsing scheme to get the connection
 * string.
 **/
public class DbSaxLookup extends DefaultHandler {

  boolean tagFound = false;
  /**
   * Set by every Database element that has exactly one attribute, and it stays set after that
   * element closes until another such element resets it.
   */
  boolean dbFound = false;

  String dbName;
  /**
   * Starts empty, so a lookup with no match returns ""; it is never reset, so a later lookup on
   * the same instance can return an earlier match.
   */
  String dbString = "";

      /**
       * Read/open URL.  Timer/timing call usefull for testing.
       **/
    public void webRead(String fname) {
	try {
	    // Only names starting with "http:" are opened as URLs; anything else is opened as a local
	    // file.
	    if ( fname.startsWith("http:") ) {
		URL url = new URL(fname);
		String urlname = "http://"+url.getHost()+":"+url.getPort()+(url.getPath());
		fetchDoc( url.openStream() );
	    } else {
		fetchDoc( new FileInputStream( fname ) );
	    }
	} catch ( Throwable t ) {
	    t.printStackTrace();
	}
    }
 
    private void fetchDoc(InputStream is) {
	int len = 0;
	try {
	    BufferedInputStream bis = new BufferedInputStream(is);
	    // available() counts only the bytes readable without blocking, so the single read and the
	    // printed length cover what is buffered at that moment.
	    len = bis.available();
	    byte[] buf = new byte[len];
	    bis.read(buf,0,len);
	    buf = null; 
	    bis.close();
	} catch (IOException e) { e.printStackTrace(); }
	System.out.print(" ["+len+"] ");
	return;
    }

    public String dbLookup(String dbName, String fname ) {
	this.dbName = dbName;

	DefaultHandler handler = this;
	SAXParserFactory factory = SAXParserFactory.newInstance();

	try {
	    // Keep external entities and DTDs out of the parse.
	    try {
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    } catch ( Exception e ) {
		// Parser without these features; parse with its defaults.
	    }
	    SAXParser saxParser = factory.newSAXParser();

	    // A plain file path is not parsed; the message is printed and the current dbString is
	    // returned.
	    if ( fname.startsWith("http:") ) {
		saxParser.parse( fname, handler );
	    } else { 
		System.out.println("Requires http address for xml file.");
	    }
	} catch ( Throwable t ) {
	    t.printStackTrace();
	}
	return dbString;
    }

    public void startDocument()
    {
    }

    public void endDocument()
    {
    }
    
    public void startElement(String namespaceURI,
			     String lName, // local name
			     String qName, // qualified name
			     Attributes attrs)
    {
      String eName = lName; // element name
      // Without namespace awareness the local name arrives empty, so the qualified name is used.
      if ("".equals(eName)) eName = qName; // namespaceAware = false

      if ( "Database".equals(eName) && (attrs != null) ) {
	int len = attrs.getLength();
	// The first attribute's value is compared whatever that attribute is called.
	if (len == 1) {
	    String value = attrs.getValue(0);
		 dbFound = ( dbName.equals(value) );
	}
      }
      if ( ("jdbc-connect-string".equals(eName)) && dbFound ) {
	  tagFound = true;
      }
    }
  
  public void endElement(String namespaceURI, 
			                   String sName, // simple name
			                   String qName  // qualified name
			                   )
    {
	// Any closing tag clears the flag, including one nested inside the connect-string element.
	tagFound = false;
    }

  public void characters(char buf[], int offset, int len)
    {
      String s = new String(buf, offset, len);
      // Text may arrive over several calls, and each call replaces the value, so only the last
      // piece is kept.
      if (tagFound)
		dbString = s;
    } 

  private void emit(String s)
    throws SAXException
    {
    }

  private void nl()
    throws SAXException
    {
    }

        public static void main(String[] argv) {
	System.err.println("["+argv.length+"] "+(argv.length > 1 ? argv[1] : ""));
	if (argv.length < 2 || argv.length > 4) {
	    System.err.println("Usage: cmd dbName xmlfilename {-r} {-n}");
	    System.err.println("  optional -r  read URL thru first. ");
	    System.err.println("  optional -n  read URL first, dont parse. ");  
	    System.exit(1);
	}

	System.out.print("Loading DbSaxLookup()   ");
	long appStart = System.currentTimeMillis ();

	DbSaxLookup test = new DbSaxLookup();
	long timeSpent = System.currentTimeMillis () - appStart;
	System.out.println("            Lapse time: " + timeSpent );

	// Optional read it thru.
	if (  argv.length >= 3 ) {
	    System.out.print("Reading URL   ");
	    appStart = System.currentTimeMillis ();
	    test.webRead( argv[1] );
	    timeSpent = System.currentTimeMillis () - appStart;
	    System.out.println("              Lapse time: " + timeSpent );
	}

	// Optional skip parsing.
	if (  argv.length != 4 ) {
	    System.out.print("Reading/Scaning XML  ");
	    appStart = System.currentTimeMillis();
	    String dbString = test.dbLookup( argv[0], argv[1] );
	    timeSpent = System.currentTimeMillis () - appStart;
	    System.out.println("               Lapse time: " + timeSpent );
	    System.out.println(argv[0]+": "+dbString );
	}

    }
}
