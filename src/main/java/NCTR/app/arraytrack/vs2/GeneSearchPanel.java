package NCTR.app.arraytrack.vs2;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Panel that looks up spot ids for a list of gene identifiers of one array type. It marks each
 * entry as matched or not and then notifies its listeners.
 */
public class GeneSearchPanel 
extends JPanel
implements ActionListener
{

  String arrayType;
  
  // Maps each matched gene id string to a SpotID
  Map geneIdStringToSpotIdMap;
  
  // Registered ActionListeners
  List actionListeners;

  // contains values to label and lookup corresponding DB column name of one or more genename values
  JComboBox geneIdTypeCombo;

  // Where user pastes or types a list of one or more gene names
  JTextPane geneIdsInputArea;

  // Additional options panel displayed above the 'Search' button
  JPanel extraOptionsPanel;

  // Action command of the 'Search' button
  private static String GENE_SEARCH_CMD = "gene id search";

  // This string is passed to any ActionListener that is registered with this panel
  // to notify them that the search is complete.
  public static String GENE_SEARCH_COMPLETION_CMD = "gene id search completed";

  public GeneSearchPanel(String array_type) {

    super(new BorderLayout());

    // used to query specified array type
    arrayType = array_type;

    // not instantiated until doSearch() executes
    geneIdStringToSpotIdMap = null;

    // we typically only fire one of these when the
    // search completes successfully
    actionListeners = new ArrayList(1); 

    // Instantiate gui components
    // Create 'gene id type' chooser combo
    GeneSearchField[] search_fields = {
      new GeneSearchField("Genbank Acc#","GENEBANKACC"),
      new GeneSearchField("Mfr ID","GEN_ID_MFR"),
      new GeneSearchField("Locus ID","LOCUSID",true, false, false),
      new GeneSearchField("Classification","CLASSIFICATION"),
      new GeneSearchField("SwissProt Acc#","SWISSPROT_ACC_NUMBER"),
      new GeneSearchField("UNIGENE ID","UNIGENEID"),
      new GeneSearchField("GENENAME","GENENAME",false,false, true),
      new GeneSearchField("Clone ID","CLONEID")
    };
    // Each combo item carries a database column name that doSearch puts straight into the query
    // text, so only names from this fixed list reach the SQL.
    geneIdTypeCombo = new JComboBox(search_fields);
    add(geneIdTypeCombo, BorderLayout.NORTH);

    // Create scrollable text area where gene ids are
    // input or pasted
    geneIdsInputArea = new JTextPane();
    JScrollPane genes_scroller = new JScrollPane(geneIdsInputArea);
    genes_scroller.setBorder(new TitledBorder("Enter Gene Identifiers")); 
    add(genes_scroller, BorderLayout.CENTER);

    // The south area stacks the extra options panel above the Search button.
    Box south_box = Box.createVerticalBox();
    add(south_box, BorderLayout.SOUTH);

    // Empty panel
    south_box.add(extraOptionsPanel = new JPanel());
    
    // Create buttons panel
    JPanel buttons_panel = new JPanel(new FlowLayout());
    JButton search_button = new JButton("Search");
    search_button.setActionCommand(GENE_SEARCH_CMD);
    search_button.addActionListener(this); 
    buttons_panel.add(search_button);
    south_box.add(buttons_panel);
    
  }

  /**
   * Reads the input and queries matches for the selected field and array type. It then rewrites
   * the input area with a check or X per entry and fires completion. Empty input still runs the
   * query and still fires.
   */
  public void doSearch() throws SQLException {
    GeneSearchField search_field = (GeneSearchField)geneIdTypeCombo.getSelectedItem();
    // Tokens split on line breaks, tabs, spaces and commas, and a run of separators yields no
    // empty token. Duplicates are kept here, so the rewritten display repeats them in input order.
    StringTokenizer tkr = new StringTokenizer(geneIdsInputArea.getText(), "\n\r\t ,");
    ArrayList user_geneid_strings = new ArrayList(tkr.countTokens());
    while (tkr.hasMoreTokens())
      user_geneid_strings.add(tkr.nextToken());
    // initial capacity is 75% of the number of genes entered
    geneIdStringToSpotIdMap = new HashMap((int)(.75 * (double)user_geneid_strings.size()));
    Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();

    // Turn off autocommit before inserting into the scratch table
    conn.setAutoCommit(false);

    // Create a set of the gene id names
    Set unique_geneid_objs = new HashSet(user_geneid_strings.size());

    // The set drops duplicates before the scratch insert. For a numeric field, an entry that
    // BigDecimal rejects is left out of the query but is still shown below with the red X.
    Iterator geneid_str_it = user_geneid_strings.iterator();
    while (geneid_str_it.hasNext()) {
      String geneid_str = null;
      try {
        geneid_str = (String)geneid_str_it.next();
        // Insert non-numeric geneids into char scratch table
        // and compare against geneid column with char datatype
        // otherwise, insert numeric geneid objects into numeric table
        unique_geneid_objs.add((search_field.isNumeric ? (Object)new BigDecimal(geneid_str) : (Object)geneid_str));
      }
      catch (NumberFormatException nfe) {
        System.out.println("Ignoring non-numeric entry: " + geneid_str);
      }
    }

    // Insert all gene ids into temp table so we can do table join to get corresponding 
    // SpotIDs
    String scratch_tbl = (search_field.isNumeric ? "Scratch_Num_Geneids" : "Scratch_Char_Geneids");
    // Insert unique gene identifiers into temp table
    Utils.insertIntoTempTable(scratch_tbl, unique_geneid_objs, conn);

    // Column names can't be bound as parameters, hence the concatenation, while the array type is
    // bound. The scratch table picked above matches the column's type.
    String qry = "SELECT s.spotid, s."+search_field.fieldName +
        " FROM Spot s, " + scratch_tbl + " scratch\n" +
        "WHERE s.arraytypename = ? AND "+
        "s." + search_field.fieldName + " = scratch.geneid";
    PreparedStatement stmt = conn.prepareStatement(qry);
    stmt.setString(1, arrayType);
    ResultSet rs = stmt.executeQuery();
    
    // this pertains to both types of search
    while (rs.next()) {
      long spot_id =  rs.getLong(1);
      String gene_id = rs.getString(2);
      // will overwrite any preexisting mapping
      geneIdStringToSpotIdMap.put(gene_id, new Long(spot_id));

    } // end while
    stmt.close();
    conn.close();
    Document doc = geneIdsInputArea.getDocument();
    // now modify content of user input text area to display result of search
    // by displaying a green check icon next to matching gene names
    // and a red x icon next to non-matching gene names
    try {
      // remove all text first
      doc.remove(0, doc.getLength());

      // Display icons and gene names according to user gene input
      Iterator user_genes_it = user_geneid_strings.iterator();
      while (user_genes_it.hasNext()) {
        String user_gene = (String)user_genes_it.next();
        // Exact, case-sensitive match of the typed text against the column text from getString. An
        // entry the database matched in another form, such as different case or "1.0" against a
        // stored 1, gets the red X.
        if (geneIdStringToSpotIdMap.containsKey(user_gene)) {
          // insertIcon inserts at the caret, so the caret is moved to the end first to append.
          geneIdsInputArea.setCaretPosition(doc.getLength());
          geneIdsInputArea.insertIcon(ImageIcons.getSmallGreenCheckIcon());
          doc.insertString(doc.getLength(), "  ", null);
          doc.insertString(doc.getLength(), user_gene, null);
        }
        else {
          geneIdsInputArea.setCaretPosition(doc.getLength());
          geneIdsInputArea.insertIcon(ImageIcons.getSmallRedXIcon());
          doc.insertString(doc.getLength(), "  ", null);
          doc.insertString(doc.getLength(), user_gene, null);
        }
        doc.insertString(doc.getLength(), "\n", null);
      }
    }
    catch (BadLocationException ble) {
      // this shouldn't happen
      System.err.println(ble);
    }

    // search completed normally, which does not imply that any user geneids
    // matched database geneids
    fireActionPerformed();
  }

  /**
   * Null until the first search, and replaced by a new map on each search. Keys are gene id
   * strings and values are Long spot ids.
   */
  public Map getGeneIdToSpotIdMap() {
    return geneIdStringToSpotIdMap;
  }

  public JPanel getExtraOptionsPanel() { return extraOptionsPanel; }

  public void addActionListener(ActionListener al) {
    actionListeners.add(al);
  }

  public void removeActionListener(ActionListener al) {
    actionListeners.remove(al);
  }

  public void removeAllActionListeners() {
    actionListeners.clear();
  }

  /**
   * Listeners run in registration order on the calling thread. Adding or removing a listener from
   * inside a callback makes the iterator throw ConcurrentModificationException.
   */
  public void fireActionPerformed() {
    ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, GENE_SEARCH_COMPLETION_CMD);
    Iterator als_it = actionListeners.iterator();
    while (als_it.hasNext()) {
      ActionListener al = (ActionListener)als_it.next();
      al.actionPerformed(ae);
    }
  }

  public void actionPerformed(ActionEvent ae) {
    String cmd = ae.getActionCommand();
    // Compared by reference. This matches because the Search button was given this same String
    // object as its command.
    if (cmd == GENE_SEARCH_CMD) {
      try {
        doSearch();
      }
      catch (SQLException se) {
        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "There was an error executing the query:\n" + se.getMessage(),
                                      "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

}
