/*
 * A scroll pane that shows HTML in a JEditorPane viewport. A constructor either builds the pane
 * directly or goes through setContent. The CSS variant of setContent installs a new HTMLEditorKit,
 * adds each rule to its style sheet, then sets the text, showing html_empty when the html is null.
 */
package NCTR.app.arraytrack.vs2.utilities;

import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class ResultViewerWeb extends JScrollPane
{
	/**
	 * setContent creates this pane when it is null, so a constructor can call setContent before
	 * handing the pane to the viewport.
	 */
	JEditorPane content = null;
	HTMLEditorKit kit = null;
	
	public static final String html_empty = "<html><body></body></html>";
	
	/**
	 * This loads an already assembled html string
	 * @param type content type, e.g. text/html
	 * @param html_str
	 */
	public ResultViewerWeb(String type, String html_str)
	{
		super();
    this.content = new JEditorPane(type, html_str);
    setViewportView(content);
    setAutoscrolls(true);
    this.repaint();
    setVisible(true);
	}
	
	/**
	 * 
	 * @param type
	 * @param html_str
	 * @param cssList
	 */
	public ResultViewerWeb(String type, String html_str, List<String> cssList)
	{
		super();
		// Must run before setViewportView, because content is still null until setContent creates
		// it.
		setContent(type, html_str, cssList);
    setViewportView(content);
    setAutoscrolls(true);
    this.repaint();
    setVisible(true);
	}

	/**
	 * not meaningful yet: shows placeholder html, the arguments are ignored
	 * @param sql
	 * @param conn_str
	 * @param columns
	 * @param hidden_columns
	 * @param key_columns
	 * @param exclusion_fields
	 */
	public ResultViewerWeb(String sql, String conn_str, Map<String, TableColumn> columns, Map<String, TableColumn> hidden_columns, List<String> key_columns, String[][] exclusion_fields)
	{
		this("text/html", 
				"<html><body>" + 
				"<h2>Path</h2>" +
				"toto/tutu/tata/TestN" +
				"<h2>Prerequisites</h2>" + 
				"blah blah blah blah" +
				"<br/><b>blah blah</b> blah blah\n" +
				"blah blah <u>blah</u> blahblah blah blah" + 
				"<h2>Description</h2>" +
				"blah blah blah blah" +
				"<br/><b>blah blah</b> blah blah\n" +
				"blah blah <u>blah</u> blahblah blah blah blah\n" +
				"blah blah blah <br/>lah blah blah " +
				"<br/>lah blah blah blah blah blah blah blah FIN</body></html>");
	}
	
	
	/**
	 * 
	 * @param type
	 * @param html
	 */
	public void setContent(String type, String html)
	{
	  // When the pane is created here, type and html go to the constructor unchanged; the null
	  // defaults apply only to an existing pane.
	  if(content == null)
	    content = new JEditorPane(type, html);
	  else
	  {
	  	content.setContentType(type == null? "text/html" : type);
	  	content.setText(html == null? html_empty : html);
	  }
	}

	public void setContent(String type, String html, List<String> cssList)
	{
	  if(content == null)
			content = new JEditorPane();
	  HTMLEditorKit kit = new HTMLEditorKit();
	  content.setEditable(false);
	  content.setEditorKit(kit);
	  StyleSheet styleSheet = kit.getStyleSheet();
	  if(cssList != null)
		  for(String rule : cssList)
			  styleSheet.addRule(rule);
	 
	  // The rules are added before createDefaultDocument, which builds the document's style sheet
	  // from the kit's; setText then parses the html into this document.
	  Document doc = kit.createDefaultDocument();
	  content.setDocument(doc);
	  content.setText(html == null? html_empty : html);
	}
	
}
