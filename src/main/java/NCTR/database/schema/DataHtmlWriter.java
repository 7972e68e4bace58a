/*
 * Turns exported XML data into nested HTML as a SAX handler: each element's db-entity-type
 * attribute decides whether it becomes a bordered record box, a bulleted record list, a field
 * item, or a row and cells of a flat table. A stack of those types is pushed in startElement and
 * popped in endElement, so each closing tag knows what to close. Inside a flat record list, output
 * goes to a second writer until the list ends; that writer is either the main one or a separate
 * numbered file linked from the main page. Call setOutput, and setOutputDir if links are on,
 * before writeHtmlForData.
 */
package NCTR.database.schema;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DataHtmlWriter extends DefaultHandler {

	Writer outW;
	File outDir;
	Writer flatRcdW;
	
	/**
	 * Counts the linked flat-list files written so far. It is pre-incremented, so the first file
	 * is rcd_list1.html, and it is not reset between runs.
	 */
	int flatRecordListNum = 0;
	
	/**
	 * Index of the next column to fill in the current flat row; each closed field advances it by
	 * one.
	 */
	int numFieldsWrittenThisFlatRcd = 0;
	/**
	 * Non-null exactly while inside a flat record list. It holds the column order and routes
	 * record, field and text output to flatRcdW.
	 */
	List<String> flatRcdListFieldNames;
	
	boolean outputFlatRecordListsAsLinks;
	
	/**
	 * Holds one entry per open element, null when the element has no db-entity-type, so pops in
	 * endElement stay matched with pushes.
	 */
	List<String> enclosingDbEntityTypes;
	/**
	 * Set by a reference element and shown in brackets after the next non-flat record's name, then
	 * cleared.
	 */
	String nextRecordFkName;
	
	public DataHtmlWriter() {
	}

	public void setOutput(Writer w) {
		outW = w;	
	}
	
	public void setOutputDir(File out_dir) {
		outDir = out_dir;
	}
	
	public void setOutputFlatRecordListsAsLinks(boolean link_special_query_output) {
		this.outputFlatRecordListsAsLinks = link_special_query_output;
	}
	
	/**
	 * Resets per-document state and parses the whole reader, with this object receiving every
	 * callback. External entities are turned off so the parser does not load outside content.
	 * Output is flushed but not closed.
	 */
	public void writeHtmlForData(Reader r) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		this.enclosingDbEntityTypes = new ArrayList<String>();		
		numFieldsWrittenThisFlatRcd = 0;
		flatRcdListFieldNames = null;
		nextRecordFkName = null;
		parser.parse(new InputSource(r), this);
		outW.flush();
	}
	

	
	public void startDocument() throws SAXException {
		try {
			outW.write("<html>\n");
			outW.write("<title>Exported Data</title>\n");
			outW.write("<style type=\"text/css\">  body {  margin-left: 5%;  margin-right: 5%; font-family: sans-serif } " +
					"th { font-family: sans-serif; background: rgb(204, 204, 153) } </style>");
			outW.write("<body>\n");
		} catch (IOException ioe) {
			throw new SAXException(ioe);
		}
	}
	
	public void endDocument() throws SAXException {
		try {
			outW.write("</body>\n" +
					"</html>\n");
		} catch (IOException ioe) {
			throw new SAXException(ioe);
		}
	}
	
	public void startElement(String ns_uri, String uq_el_name, String q_el_name, Attributes attributes) throws SAXException {
		try {
			String db_entity_type = attributes.getValue("db-entity-type");
			enclosingDbEntityTypes.add(db_entity_type);
			// Counts every open element, entity or not, so the colour darkens with raw XML depth.
			int nesting_level = enclosingDbEntityTypes.size();
			if (db_entity_type != null && !db_entity_type.equals("field")) {
				if (db_entity_type.equals("record")) {
					if (flatRcdListFieldNames != null) {
						flatRcdW.write("<tr>");
						numFieldsWrittenThisFlatRcd = 0;
					} else {
						String maybe_fk_descr = nextRecordFkName != null? " (" + nextRecordFkName + ")" : "";
						outW.write(
							"<li>" +
								"<b>" + uq_el_name + "</b>" + maybe_fk_descr + "<br>" +
								"<table border=\"1\">" +
								"<td bgcolor=\"" + colorStringForNestingLevel(nesting_level) + "\">" +
								"<ul>" );
						nextRecordFkName = null;
					}
				} else if (db_entity_type.equals("record-list")) {
					boolean is_flat_rcd_list = attributes.getValue("flat") != null;
					boolean is_linked = is_flat_rcd_list && outputFlatRecordListsAsLinks;
					// Only linked flat lists get a file, placed in outDir; the pre-increment makes
					// numbering start at 1.
					File ext_rcd_list_file = is_linked? new File(outDir, "rcd_list" + ++flatRecordListNum + ".html") : null;
					String child_fk = attributes.getValue("foreign-key-name");
					String title_str = uq_el_name + (child_fk != null? " (having this " + child_fk + ")" : "");  
					outW.write("<li>" + 
							(is_linked? "<br><table><td bgcolor=\"pink\"><a href=\"" + ext_rcd_list_file.getName() + "\">" : "") +
							title_str +
							(is_linked? "</a></td></table>" : ""));
					if (is_flat_rcd_list) {
						if (outputFlatRecordListsAsLinks) {
							flatRcdW = new BufferedWriter(new FileWriter(ext_rcd_list_file));
							flatRcdW.write("<html>\n<body>\n");
						} else {
							// Without links the flat table is written inline to the main page, so
							// flatRcdW aliases outW and is not closed at the end of the list.
							flatRcdW = outW;
						}
						flatRcdW.write("<table bgcolor=\"#FFFFD0\" border=\"3\">\n");
						String field_names_str = attributes.getValue("field-list");
						if (field_names_str == null) {
							throw new IllegalArgumentException("field-names attribute not found even though flat attribute is set");
						}
						// field-list is split on spaces, and its order fixes the column order that
						// fields are matched against below.
						StringTokenizer tkr = new StringTokenizer(field_names_str, " ");
						flatRcdListFieldNames = new ArrayList<String>(tkr.countTokens());
						// Write the column labels.
						flatRcdW.write("<tr align=\"center\">\n");
						while (tkr.hasMoreTokens()) {
							String field_name = tkr.nextToken(); 
							flatRcdW.write("<th scope=\"col\">" + field_name + "</th>");
							flatRcdListFieldNames.add(field_name);
						}
						flatRcdW.write("</tr>");
					} else {
						outW.write("<ul>");
					}
				} else if (db_entity_type.equals("reference")) {
					nextRecordFkName = attributes.getValue("foreign-key-name");
				}
			} else {	// field			
				if (flatRcdListFieldNames != null) {	// Flat record list output? If so each field should line up on columns.
					// Write appropriate number of filler columns if necessary.
					while (numFieldsWrittenThisFlatRcd < flatRcdListFieldNames.size() && !flatRcdListFieldNames.get(numFieldsWrittenThisFlatRcd).equals(uq_el_name)) {
						flatRcdW.write("<td>&nbsp;</td>");
						numFieldsWrittenThisFlatRcd++;
					}
					if (numFieldsWrittenThisFlatRcd == flatRcdListFieldNames.size()) {
						throw new IllegalArgumentException("Error: field \"" + uq_el_name + "\" not found in field list.");
					}
					flatRcdW.write("<td>");
				} else {
					outW.write("<li>" + uq_el_name + ": ");
				}
			}

		} catch (IOException ioe) {
			throw new SAXException(ioe);
		}
	}
	
	public void endElement(String ns_uri, String uq_el_name, String q_el_name) throws SAXException {
		try {
			// Pops the type pushed by the matching startElement, so closing follows the same
			// branch as opening.
			String db_entity_type = enclosingDbEntityTypes.remove(enclosingDbEntityTypes.size() - 1);
			if (db_entity_type != null && !db_entity_type.equals("field")) {
				if (db_entity_type.equals("record")) {
					if (flatRcdListFieldNames != null) {
						flatRcdW.write("</tr>");
					} else {
						outW.write(
							"</ul></td>" +
							"</table></li>");
					}
				} else if (db_entity_type.equals("record-list")) {
					if (flatRcdListFieldNames != null) {
						flatRcdW.write("</table>");
						if (outputFlatRecordListsAsLinks) {
							flatRcdW.write("</body></html>");
							// Only the separate file is closed and dropped; in inline mode
							// flatRcdW is outW, which stays open.
							flatRcdW.close();
							flatRcdW = null;
						}
						outW.write("</li>");
						// Clearing this ends flat mode and sends later output back to outW.
						flatRcdListFieldNames = null;
					} else {
						outW.write("</ul></li>");
					}
				} else if (db_entity_type.equals("reference")) {
					outW.write("</li>" +
							"<br>");
				}
			} else {
				if (flatRcdListFieldNames != null) {
					flatRcdW.write("</td>");
					numFieldsWrittenThisFlatRcd++;
				} else {
					outW.write("</li>");
				}
			}
		} catch (IOException ioe) {
			throw new SAXException(ioe);
		}
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			// All text, including whitespace between elements, is escaped and sent to whichever
			// writer is active.
			String escaped_str = DataExporter.escape(new String(ch, start, length));
			if (flatRcdListFieldNames != null) {
				flatRcdW.write(escaped_str);
			} else {
				outW.write(escaped_str);
			}
		} catch (IOException ioe) {
			throw new SAXException(ioe);
		}
	}
	
	/**
	 * Recoverable parse errors are only printed, so parsing goes on.
	 */
	public void error(SAXParseException e) {
		e.printStackTrace();
	}
	
	public void fatalError(SAXParseException e) {
		System.err.println("Fatal parse error while trying to write html for exported xml data: " + e);
	}
	
	/**
	 * Starts at white and subtracts 3 from each channel per level. For example, level 2 goes 255,
	 * 252, 249, giving #F9F9F9.
	 */
	protected String colorStringForNestingLevel(int nesting_level) {
		Color c = Color.WHITE;
		for (int ix = 0; ix < nesting_level; ix++) {
			c = new Color(c.getRed() - 3, c.getGreen() - 3, c.getBlue() - 3);
		}
		return "#" + twoDigitHex(c.getRed()) + twoDigitHex(c.getGreen()) + twoDigitHex(c.getBlue()); 
	}
	
	/**
	 * Pads to two upper-case digits; for example, 10 becomes A and then 0A.
	 */
	static public String twoDigitHex(int i) {
		String hex = Integer.toHexString(i).toUpperCase();
		if (hex.length() == 1) {
			return "0" + hex;
		} else {
			return hex;
		}
	}

	/**
	 * Sample run that writes the main page and the linked flat-list files into one directory.
	 */
	public static void main(String args[]) throws Exception {
		String data_file = "/home/exampleuser/tmpout/export.xml";
		DataHtmlWriter html_w = new DataHtmlWriter();
		Writer out_w = new BufferedWriter(new OutputStreamWriter(System.out));
		html_w.setOutput(new BufferedWriter(new FileWriter("/home/exampleuser/tmpout/export.html")));
		html_w.setOutputDir(new File("/home/exampleuser/tmpout/"));
		html_w.setOutputFlatRecordListsAsLinks(true);
		html_w.writeHtmlForData(new BufferedReader(new FileReader(data_file)));
		out_w.flush();
	}


}
