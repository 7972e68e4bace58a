/*
 * Converts a list of gene or protein identifiers from one id type to another and shows the matches
 * as database tables inside the window. The user picks an input type, types or loads ids into the
 * text area, picks an output type and presses Convert. actionPerformed then parses the text with
 * getSearchSet, and buildTableSql loads the ids into a scratch table and returns a query for that
 * pair of types. buildTable runs the query in a TableEdit placed in a new internal frame. The
 * connection set by buildTableSql in the conn field is the one buildTable queries, so the two
 * calls must run in that order. Later toolbar actions read the EntrezGeneID column, or single
 * rows, from whichever result frame is selected, and pass them to library searches, pathway and
 * ontology viewers, detail dialogs or web links.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.compchem.genego.genegoConnection;
import NCTR.compchem.geneontology.createGeneOntologyInterface;
import NCTR.compchem.ingenuity.ingenuityConnection;
import NCTR.compchem.kegg.newconnectpathway.ConnectPathwayMap;
import NCTR.compchem.keymolnet.KeyMolNetAdaptor;
import NCTR.compchem.pathart.pathway.PathArtMap;
import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Acts as the ActionListener for most of the buttons, menu items and combos it creates. Each
 * source sets an action command, and actionPerformed chooses a branch by that string, so a new
 * control needs both a command and a matching branch.
 */
public class IdConverter implements ActionListener {
	/**
	 * Top-level window; it also parents every dialog and shows the wait cursor while a result
	 * query runs.
	 */
	JFrame inframe;
	/**
	 * Holds one internal frame per conversion; the frame the user last selected is the data source
	 * for every follow-up action in actionPerformed.
	 */
	JDesktopPane desktopPane;
	//left search_panel
	JPanel searchPanel;

	JComboBox idCombo;
	/**
	 * Input id types for step 1. The first entry is a placeholder that the Convert handler
	 * rejects, and choosing GENENAME reveals the species and official-name options. The chosen
	 * string becomes _inputId in buildTableSql, where each value has its own branch.
	 */
	String[] idComboItems = {"--Select--", "GENEBANKACC", "GENENAME","EntrezGeneID", 
							"SWISSPROT_ENTRY_NAME","SWISSPROT_ACC_NUMBER","UNIGENEID", 
							"AffyID","IPI","ENSEMBL"};
	
	String[] idComboTables = {"LOCUSALLACC","LOCUSGENESYMBOL","","LOCUS_GN_SWISS_AC",
					"LOCUS_GN_SWISS_AC", "LOCUSUNIGENE", "SPOT","CLONELIB", "IPINAME"};

	/**
	 * Output id types for step 3. In many queries the chosen string is pasted in as a column name
	 * (for example "l." + id), so an entry must exist as a column in the table joined by that
	 * branch, unless the branch aliases it explicitly.
	 */
	String[] outputIdsItems = {"EntrezGeneID", "GENENAME", "UNIGENEID",
			"SWISSPROT_ENTRY_NAME", "SWISSPROT_ACC_NUMBER", "IPINAME", "ECNUM", "REFSEQ", "PROTEIN_REFSEQ", "AffyID", "ENSEMBL"};
												
	String[] geneItems = {"EntrezGeneID", "GENENAME", "DESCRIPTION", "PRODUCT", "CHROMLOCATION", "UNIGENEID",
											 "OMIM", "ONTOLOGY", "SUMMARY", "REFSEQ", "ORGANISM"};

	String[] proteinItems = {"SWISSPROT_ENTRY_NAME", "SWISSPROT_ACC_NUMBER", "IPINAME", "ECNUM", "DESCRIPTION",
											 "MOLECULAR_LENGTH", "MOLECULAR_WEIGHT", "CHECKSUM", "FUNCTIONS", "SUBCELLULAR_LOCATION", "SIMILARITY",
											  "TISSUE_SPECIFICITY", "INDUCTION", "DEVELOPMENTAL_STAGE", "PROTEIN_REFSEQ"};

	String[] pathwayItems = {"MAPTITLE", "SUBCATEGORY", "CATEGORY", "PATHWAY"};
	String[] pathart_pathwayItems = {"MAPTITLE", "SUBCATEGORY", "CATEGORY", "PATHWAY"};
	
	String[] ontologyItems = {"BIOLOGICAL_PROCESS", "CELLULAR_COMPONENT", "MOLECULAR_FUNCTION"};
	
	/**
	 * Read-only plain-text pane that the Example button fills from a classpath resource and shows
	 * inside a dialog.
	 */
	JEditorPane textPane ;
	
	/**
	 * Species and official-name filters. buildTableSql reads them only when the input type is
	 * GENENAME, and the idCombo listener enables them only for that type.
	 */
	JCheckBox offiCk, hsCk,mmCk,rnCk;
	/**
	 * Wraps the official-name and species rows; it is visible only while GENENAME is the selected
	 * input type.
	 */
	JPanel sp_offi_panel;
	ButtonGroup idGroup;
	/**
	 * Step 3 selector; its current item is passed to buildTableSql as the output id type.
	 */
	JComboBox outputCombo;
	public String[] getIdComboItems() {
		return idComboItems;
	}
	
	public String[] getOutputIdsItems() {
		return outputIdsItems;
	}
	
	/**
	 * Single source of ids for a conversion. Loading a file appends its lines here, and
	 * getSearchSet tokenizes this text.
	 */
	JTextArea postArea;
	JTextField inputFileField, outputFileField;
	JCheckBox openCheck;
	
	/**
	 * inputId and inputSet are refreshed on each Convert, from the input combo and from the parsed
	 * text.
	 */
	String inputId, inputIdLTable;
	Set inputSet;
	
	/**
	 * Set from the file chooser dialogs; the input file's lines are copied into postArea when it
	 * is chosen.
	 */
	File inputFile, outputFile;
	
	/**
	 * bbb is the left-aligned row of library and pathway buttons; ppp is the row holding the More
	 * Info, Link To and Help controls.
	 */
	JPanel bbb, ppp;
  JPanel selectPanel;

  /**
   * moreCombo and linkCombo fire MORE_GO and LINK_GO as soon as their selection changes, so no
   * separate Go button is needed.
   */
  JComboBox moreCombo, linkCombo, exportCombo;
	/**
	 * Read from connHandler in the constructor; connStr is passed together with conn into the
	 * ConnectAbility of each result table.
	 */
	String connStr,userNameUpper;
	/**
	 * Static, so every IdConverter shares these values and each constructor call overwrites them.
	 * The library actions receive them when they are created.
	 */
	static boolean isStandAlone;
	static ConnectionHandler connHandler;
	/**
	 * Connection from the most recent buildTableSql call. It holds that call's scratch rows, and
	 * buildTable runs the result query on it.
	 */
	Connection conn;
	
	static String AFFYMETRIX = "AFFYMETRIX", AGILENT= "AGILENT";

    /**
     * connHandler must be non-null, because its user name and connection string are read before
     * any panel is built. The window becomes visible at the end of the constructor.
     */
    public IdConverter(boolean stand_alone, ConnectionHandler connHandler) {
		inframe = new JFrame();
		inframe.setIconImage(ImageIcons.getIdConverterIcon().getImage());
		inframe.setTitle( "Id Converter");
		
        // Assigns the static connHandler through this, so the value is visible to all instances.
        this.connHandler = connHandler;
        isStandAlone = stand_alone;
        
        	this.userNameUpper = connHandler.getUserNameUpper();
        	this.connStr = connHandler.getConnStr();
            // Both panels have to be built before the split pane is made, because the split pane
            // and rightPanel take searchPanel and selectPanel as they are at that moment.
            buildSearchPanel();
            buildSelectPanel();
    		
            // The right side stacks the action toolbar above the desktop in which result frames
            // open.
            JPanel rightPanel = new JPanel(new BorderLayout());
            //desktop panel
            JSplitPane splitPane =new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                      searchPanel, rightPanel);
            desktopPane = new JDesktopPane();
            rightPanel.add(selectPanel, BorderLayout.NORTH);
            rightPanel.add(desktopPane, BorderLayout.CENTER);
            // One-touch expansion lets the user collapse the search side and widen the result
            // area.
            splitPane.setOneTouchExpandable(true);
            
            inframe.getContentPane().setLayout(new BorderLayout());
            inframe.getContentPane().add(splitPane,BorderLayout.CENTER);
    		
            inframe.setLocation(100,100);
            inframe.setSize(new Dimension(800,500));
            // DISPOSE_ON_CLOSE closes only this window and leaves the rest of the application
            // running.
            inframe.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            inframe.setVisible(true);
 
     }

	/**
	 * Builds the four-step form on the left. All rows are added to step_panel in order: input
	 * type, id text and file, output type, then the Convert and Clear buttons. The step1, step2
	 * and step3 panels are created here, but no rows are added to them.
	 */
	protected void buildSearchPanel() {
		JPanel step_panel = new JPanel();
		step_panel.setLayout(new BoxLayout(step_panel, BoxLayout.Y_AXIS));
		
		JPanel step1_panel = new JPanel();
		 
		step1_panel.setLayout(new BoxLayout(step1_panel, BoxLayout.Y_AXIS));
		

		JPanel l1_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		l1_panel.add(new JLabel("Step1: Specify input ID type : ", ImageIcons.getCircle1Icon(),SwingConstants.LEFT));
		
		
		JPanel spe_panel = new JPanel();
		// Hs starts checked, so a GENENAME search filters by the first species unless the user
		// changes it. All three boxes start disabled until GENENAME is chosen.
		hsCk =  new JCheckBox("Hs", true);
		mmCk =  new JCheckBox("Mm");
		rnCk =  new JCheckBox("Rn");
		
		hsCk.setEnabled(false);
		mmCk.setEnabled(false);
		rnCk.setEnabled(false);
		spe_panel.add(hsCk);
		spe_panel.add(mmCk);
		spe_panel.add(rnCk);
		
		JPanel offi_panel = new JPanel();
		offiCk =  new JCheckBox(" official name only ", false);
		offiCk.setEnabled(false);
		offi_panel.add(new JLabel("("));
		offi_panel.add(offiCk);
		offi_panel.add(new JLabel(")"));
		sp_offi_panel = new JPanel(); 
		sp_offi_panel.setLayout(new GridLayout(2,1));
		sp_offi_panel.add(offi_panel);
		sp_offi_panel.add(spe_panel);
		
		// The combo opens on the placeholder, so the check below hides the species panel at
		// startup.
		idCombo = new JComboBox(idComboItems);
		if (!idCombo.getSelectedItem().toString().equals("GENENAME"))
			sp_offi_panel.setVisible(false);
		
		// Keeps the options in step with the input type. Any type other than GENENAME disables and
		// hides them, but the boxes keep their checked state for the next time GENENAME is picked.
		idCombo.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent ae) {
		    	if(idCombo.getSelectedItem().toString().equals("GENENAME")) {
		    		hsCk.setEnabled(true);
		    		mmCk.setEnabled(true);
		    		rnCk.setEnabled(true);
		    		offiCk.setEnabled(true);
		    		sp_offi_panel.setVisible(true);
		    	}else {
		    		hsCk.setEnabled(false);
		    		mmCk.setEnabled(false);
		    		rnCk.setEnabled(false);
		    		offiCk.setEnabled(false);
		    		sp_offi_panel.setVisible(false);
		    	}
		    }
		});
		
		step_panel.add(l1_panel);
		step_panel.add(idCombo);
		step_panel.add(sp_offi_panel);

		JPanel step2_panel = new JPanel();
		step2_panel.setLayout(new BoxLayout(step2_panel, BoxLayout.Y_AXIS));
		JPanel l2_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		l2_panel.add(new JLabel("Step2: Enter your data", ImageIcons.getCircle2Icon(),SwingConstants.LEFT));
		
		// Wraps at word boundaries so long id lists stay readable in the 200x100 scroll pane.
		postArea = new JTextArea();
		postArea.setLineWrap(true);
		postArea.setWrapStyleWord(true);
		JScrollPane postScrollPane = new JScrollPane(postArea);
		postScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		postScrollPane.setPreferredSize(new Dimension(200, 100));
		JPanel ps_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ps_panel.add(postScrollPane);
		
		// Shows only the chosen file's name; the ids themselves are copied into postArea by the
		// INPUT_BROWSE branch.
		inputFileField = new JTextField(15);
		
		JButton input_button = new JButton("Browse");
		input_button.setActionCommand("INPUT_BROWSE");
		input_button.addActionListener(this);
		JButton example = new JButton("Example");
		textPane = new JEditorPane(); 
		textPane.setContentType("text/plain"); 
		textPane.setEditable(false);
		textPane.setPreferredSize(new Dimension(200, 100));
		// Loads the example list from the classpath and shows it in an OK/Cancel dialog. Any
		// failure in loading or showing it is caught and only printed to standard error.
		example.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent ae) {
		    	try { 
					URL testURL = getClass().getClassLoader().getResource("NCTR/app/arraytrack/vs2/helpdocs/testlist.txt"); 
					textPane.setPage(testURL); 
					JScrollPane scrollPane = new JScrollPane(textPane); 
					JOptionPane.showConfirmDialog(inframe, scrollPane,"test list notes", JOptionPane.OK_CANCEL_OPTION);
					
				} catch (Exception e) { 
					System.err.println("Couldn't create help URL: " + e); 
				}		
		    }
		});
		
		JPanel input_file_panel = new JPanel();
		input_file_panel.setLayout(new BoxLayout(input_file_panel, BoxLayout.Y_AXIS));
		
		JPanel ilp = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ilp.add(new JLabel(" or specify input file (txt file) : "));
	
		
		JPanel ifp = new JPanel();
		ifp.add(inputFileField);
		
		JPanel ie_panel = new JPanel();
		ie_panel.add(input_button);
		ie_panel.add(example);
		
		// Lists the same separators that getSearchSet gives to its StringTokenizer: space, colon,
		// semicolon, tab and newline.
		String notes = "<html><font color=blue>ids need to be separated with space or ; or : or tab or newline . </font></html>";
		JLabel notes_label = new JLabel(notes);
		JPanel notes_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		notes_panel.add(notes_label);
		
		step_panel.add(l2_panel);
		step_panel.add(ps_panel);
		step_panel.add(ilp);
		step_panel.add(ifp);
		step_panel.add(ie_panel);
		
		JPanel step3_panel = new JPanel();
		step3_panel.setLayout(new BoxLayout(step3_panel, BoxLayout.Y_AXIS));
		JPanel l3_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		l3_panel.add(new JLabel("Select output ID types ", ImageIcons.getCircle3Icon(),SwingConstants.LEFT));
		
		JPanel ids_panel = new JPanel();
		// Step 3 offers single-choice output, so each Convert produces a table for one
		// input/output pair.
		outputCombo = new JComboBox(outputIdsItems);
		ids_panel.add(outputCombo);
		
		step_panel.add(l3_panel);
		step_panel.add(ids_panel);
		
 
		// Step 4: Convert sends RESULT and Clear sends CLEAR, both to this object's
		// actionPerformed.
		JPanel ok_cancel_panel = new JPanel(new FlowLayout());
		JButton clearButton = new JButton("Clear");
		JButton okButton = new JButton("Convert");
		ok_cancel_panel.add(new JLabel("", ImageIcons.getCircle4Icon(),SwingConstants.LEFT));
		ok_cancel_panel.add(okButton);
		ok_cancel_panel.add(clearButton);
		
		clearButton.setActionCommand("CLEAR");
		clearButton.addActionListener(this);
		okButton.setActionCommand("RESULT");
		okButton.addActionListener(this);
		
		step_panel.add(ok_cancel_panel);
		// searchPanel is the left component of the split pane; step_panel fills its centre.
		searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout());
		searchPanel.add(step_panel, BorderLayout.CENTER);
	
	}
	



  /**
   * Builds the toolbar above the result desktop. Every control here acts on the currently selected
   * result frame, and each one's action command selects a branch in actionPerformed.
   */
  protected void buildSelectPanel()
  {
    selectPanel = new JPanel();
    selectPanel.setLayout(new BoxLayout(selectPanel,BoxLayout.Y_AXIS));
    JLabel moreLabel = new JLabel("More Info ...");
    moreCombo = new JComboBox();

    // Index 0 is a prompt. The combo fires MORE_GO on any selection change, including a change
    // back to the prompt, and that string is then passed to displayMoreInfo.
    moreCombo.addItem("Select one --");
    // The item strings come from LibraryUtils; the chosen string is later passed unchanged to
    // LibraryUtils.displayMoreInfo.
    String[] moreComboItems = LibraryUtils.getMoreItems();
    for (int i=0;i<moreComboItems.length;i++){
      moreCombo.addItem(moreComboItems[i]);
    }

    moreCombo.setActionCommand("MORE_GO");
    moreCombo.addActionListener(this);
    moreCombo.setPreferredSize(new Dimension(110, 25));
    JPanel morePanel=new JPanel();
    morePanel.add(moreLabel);
    morePanel.add(moreCombo);
    
    JLabel linkLabel = new JLabel("Link To  ...");
    linkCombo = new JComboBox();
    linkCombo.addItem("Select one --");
    // Link items also come from LibraryUtils; the chosen string goes to LibraryUtils.openWebLink
    // together with the ids gathered from the selected row.
    String[] linkComboItems = LibraryUtils.getLinkItems();
    for (int i=0;i<linkComboItems.length;i++){
      linkCombo.addItem(linkComboItems[i]);
    }
    linkCombo.setActionCommand("LINK_GO");
    linkCombo.addActionListener(this);

    morePanel.add(linkLabel);
    morePanel.add(linkCombo);
		JLabel exportLabel = new JLabel("Export for ...");
    exportCombo = new JComboBox();
    exportCombo.addItem("Select one --");
    exportCombo.addItem("All");
    exportCombo.addItem("Selected Rows");
    
    JButton customTableButton = new JButton("Customize Table");
    customTableButton.setActionCommand("CustomizeTable");
    customTableButton.addActionListener(this);

    
    JButton exportGoButton = new JButton("Export");
    exportGoButton.setActionCommand("ExportTable");
    exportGoButton.addActionListener(this);

		JButton helpButton = new JButton("Help",ImageIcons.getHelpIcon());
    // Help is handled by a HelpAction, not by this class's actionPerformed.
    HelpAction help=new HelpAction("About Library");
    helpButton.setActionCommand("library");
    helpButton.addActionListener(help);

    ppp = new JPanel();
    ppp.setLayout(new BoxLayout(ppp,BoxLayout.X_AXIS));
    bbb = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JButton geneLibButton = new JButton("Genes",ImageIcons.getGeneIcon());
    geneLibButton.setActionCommand("Gene_Library");
    geneLibButton.addActionListener(this);
    bbb.add(geneLibButton);
    JButton proteinLibButton = new JButton("Proteins",ImageIcons.getProteinIcon());
    proteinLibButton.setActionCommand("Protein_Library");
    proteinLibButton.addActionListener(this);
    bbb.add(proteinLibButton);

    JButton pathwayLibButton = new JButton("Pathways",ImageIcons.getPathwayIcon());
    
    // Narrow arrow button with a fixed 15x28 size, so it sits beside Pathways as a drop-down
    // toggle.
    JButton da_button = new JButton(ImageIcons.getDownArrowIcon());
    da_button.setPreferredSize(new Dimension(15,28));
    da_button.setMaximumSize(new Dimension(15,28));
    da_button.setMinimumSize(new Dimension(15,28));
    da_button.revalidate();
    // Empty label with a fixed 10-pixel width, used as a spacer after the arrow button.
    JLabel sep = new JLabel("");
    sep.setPreferredSize(new Dimension(10,28));
    sep.setMaximumSize(new Dimension(10,28));
    sep.setMinimumSize(new Dimension(10,28));
    sep.revalidate();

    // Declared final so the anonymous listener below can reach it.
    final JPopupMenu pathway_popup = new JPopupMenu("Pathway");
    
    // Shared by the Pathways button and the arrow button. A click shows the popup under the
    // horizontal middle of the Pathways button, or hides it if it is already showing.
    ActionListener popaction=new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (!pathway_popup.isVisible()) {
          pathway_popup.show(pathwayLibButton, (int)(pathwayLibButton.getWidth() / 2), pathwayLibButton.getHeight());
        }
        else {
          pathway_popup.setVisible(false);
        }
      }
    };
    da_button.addActionListener(popaction);
    pathwayLibButton.addActionListener(popaction);
    
    bbb.add(pathwayLibButton);
    bbb.add(da_button);
    bbb.add(sep);

    // Menu item commands differ from their labels: this item sends TableToPathway, and the GeneGo
    // item sends Genego. actionPerformed matches on the command strings.
    JMenuItem keggButton = new JMenuItem("KEGG", ImageIcons.getKeggIcon());
    keggButton.setActionCommand("TableToPathway");
    keggButton.addActionListener(this);
    pathway_popup.add(keggButton);
    
    JMenuItem pathartButton = new JMenuItem("PathArt",ImageIcons.getPathartIcon());
    pathartButton.setActionCommand("PathArt");
    pathartButton.addActionListener(this);
    pathway_popup.add(pathartButton);

    JMenuItem ingenuityButton = new JMenuItem("Ingenuity",ImageIcons.getIngenuityIcon());
    ingenuityButton.setActionCommand("Ingenuity");
    ingenuityButton.addActionListener(this);
    pathway_popup.add(ingenuityButton);

    JMenuItem genegoButton = new JMenuItem("GeneGo MetaCore",ImageIcons.getGeneGoIcon());
    genegoButton.setActionCommand("Genego");
    genegoButton.addActionListener(this);
    pathway_popup.add(genegoButton);

    JMenuItem kmButton = new JMenuItem("Keymolnet",ImageIcons.getKeymolnetIcon());
    kmButton.setActionCommand("Keymolnet");
    kmButton.addActionListener(this);


		// Commands ending in _Library all go to the library branch of actionPerformed, which
		// searches by the selected rows' EntrezGeneID values.
		JButton ipiLibButton = new JButton("IPI",ImageIcons.getIpiIcon());
    ipiLibButton.setActionCommand("IPI_Library");
    ipiLibButton.addActionListener(this);
    bbb.add(ipiLibButton);
    JButton homoLibButton = new JButton("Orthologene",ImageIcons.getHomoIcon());
    homoLibButton.setActionCommand("Orthologene_Library");
    homoLibButton.addActionListener(this);
    bbb.add(homoLibButton);
    
    // Goffa is handled by the pathway and ontology branch and ends in the gene ontology interface.
    JButton goffaButton = new JButton("GOFFA",ImageIcons.getGOFFAIcon());
    goffaButton.setActionCommand("Goffa");
    goffaButton.addActionListener(this);
    bbb.add(goffaButton);
    
    // Chip_Library also ends in _Library, so it takes the library branch and is then sent to
    // ChipLibraryTableAction instead of LibraryTableAction.
    JButton chipButton = new JButton("Chip Lib",ImageIcons.getChipCompIcon());
    chipButton.setActionCommand("Chip_Library");
    chipButton.addActionListener(this);
    bbb.add(chipButton);

    JButton barchartButton = new JButton("BarChart",ImageIcons.getBarChartIcon());
    barchartButton.setActionCommand("BarChart");
    barchartButton.addActionListener(this);
    
  	 ppp.add(morePanel);
  	 ppp.add(helpButton);
  	 selectPanel.add(bbb);
  	selectPanel.add(ppp);
  }
	
	
	
  public String buildTableSql(Set inputSet, String id, String _inputId) throws SQLException{
		// EntrezGeneID and IMAGEID ids go to the numeric scratch table. getSearchSet has already
		// dropped any token of those types that is not an integer, so "7157 abc" arrives here as
		// {7157}.
		String temp_table = "SCRATCH_CHAR_GENEIDS";
		if (_inputId.equals("EntrezGeneID") || _inputId.equals("IMAGEID") ){
			temp_table = "SCRATCH_NUM_GENEIDS";
		}
		// Autocommit is turned off so the scratch rows inserted below are not committed on their
		// own. The result query later runs on this same connection, kept in conn.
		conn = connHandler.getConnection();
		conn.setAutoCommit(false);
		conn.commit();
	
	  // The scratch table is filled before any SQL is built; each query reads the input ids from
	  // it as alias g.
	  Utils.insertIntoTempTable(temp_table,inputSet,conn);
	  String sql="";
	  String mfr_id_filter="";
    
	  // Adds a manufacturer condition on l.array_mfr_name when either side is a probe id type. The
	  // input side is checked first, so AffyID input with AgilentID output gets the AffyID
	  // manufacturer filter. The condition has no (+), so input ids with no matching probe row
	  // drop out.
	  if (_inputId.equals("AffyID") || id.equals("AffyID")){
	  	mfr_id_filter = " and l.array_mfr_name = 'AFFYMETRIX' " ;
	  }else if(_inputId.equals("AgilentID") || id.equals("AgilentID")){
	  	mfr_id_filter = " and l.array_mfr_name = 'AGILENT' " ;
	  }
	  
		// versioned ids (with a '.') are matched on the part before the dot
		String v_temp_table = " ( select geneid, geneid inputID from SCRATCH_CHAR_GENEIDS where instr(geneid,'.') = 0  union " +
				  					" select substr(geneid, 1,instr(geneid,'.') -1  ), geneid inputID from SCRATCH_CHAR_GENEIDS " +
				  					" where instr(geneid,'.') > 0 ) ";
		
	  // GenBank accessions are read through v_temp_table. An input of NM_000546.5 therefore
	  // matches on NM_000546, while the output column still shows NM_000546.5 from inputID.
	  if (_inputId.equals("GENEBANKACC")){
	  	if (id.equals("AffyID") || id.equals("AgilentID")){
	  		// Probe output reads SPOT_MFR directly and renames gen_id_mfr to the output type name.
	  		sql = "select /*+ ORDERED USE_NL (l) */ g.inputID as \"" + _inputId + "\"" + 
	  					", l.gen_id_mfr as\"" +  id + "\"" + ", l.LOCUSID, l.GENENAME from " + 
	  					v_temp_table + "  g, SPOT_MFR l where g.geneid = l." + _inputId + " (+) " + mfr_id_filter;
	  	}else{
	  	// For EntrezGeneID output, the locus id appears both as the renamed output column and as
	  	// LOCUSID. That gives 4 columns, so buildTable hides LOCUSID and GENENAME.
	  	if (id.equals("EntrezGeneID"))
	  		sql = " select /*+ FIRST_ROWS ORDERED */ g.inputID as \"" + _inputId + "\"," +
	            " l.locusid as \"" +  id + "\", l.LOCUSID, l.GENENAME " +
	            "from " + v_temp_table + "  g, LOCUSALLACC l " +
	            "where g.geneid = l." + _inputId + " (+) ";
	  	else if (id.equals("ENSEMBL")) {
	    		// The join to gene2ensembl_v has no (+), so only accessions whose locus has an
	    		// Ensembl entry appear in the result.
	    		sql = " select /*+ FIRST_ROWS ORDERED */ g.inputID as \"" + _inputId + "\"," +
		            " p.ensembl as \"" +  id + "\", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " +
		            "from " + v_temp_table + "  g, LOCUSALLACC l, gene2ensembl_v p " +
		            "where g.geneid = l." + _inputId + " (+)  and l.locusid = p.locusid";
		    	
	  	}else{
	    		sql = " select /*+ FIRST_ROWS ORDERED */ g.inputID as \"" + _inputId + "\"," +
	            " l." + id +", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " +
	            "from " + v_temp_table + "  g, LOCUSALLACC l " +
	            "where g.geneid = l." + _inputId + " (+) ";
	  	}
	  	}
	  	
	  }else if(_inputId.equals("ENSEMBL")){
	    // Default for Ensembl input, which reads column id from LOCUSALL through gene2ensembl_v.
	    // The three tests below replace it for EntrezGeneID, probe and ENSEMBL output.
	    sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId +"\", l." + id + ", " +
	    		" l.GENENAME, l.locusid as \"EntrezGeneID\" from " + temp_table + " g, LOCUSALL l ,gene2ensembl_v p " +
	    		" where p.locusid = l.LOCUSID and g.geneid = p.ensembl(+) " ;
	    
	    // Ensembl to Entrez needs only the mapping view; the outer join keeps Ensembl ids that
	    // have no locus.
	    if (id.equals("EntrezGeneID")){
	    sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId +"\",l.locusid as \"EntrezGeneID\" " +
	        " from " + temp_table + " g, gene2ensembl_v l " +
	        " where g.geneid = l.ensembl(+) " ;
		}else if(id.equals("AffyID") || id.equals("AgilentID")){
	    sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId +"\", l.locusid as \"EntrezGeneID\", "
	    		+ " s.gen_id_mfr as\"" +  id + "\"" + 
	    		 " from " + temp_table + " g, gene2ensembl_v l, SPOT_MFR s " +
	        " where g.geneid = l.ensembl(+) and l.locusid = s.LOCUSID " ;
	    
		}else if(id.equals("ENSEMBL")){
	    sql = "select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId + "\"" 
				+ ", p.Ensembl as\"" +  id + "\", l.locusid as \"EntrezGeneID\" " + 
	    	" from " + temp_table + " g, gene2ensembl_v l , gene2ensembl_v p " +
	    	" where g.geneid = l.ensembl(+) and l.locusid = p.locusid" ;
			}
        
	  }else if(_inputId.equals("EntrezGeneID")){
	  	// Default for Entrez input: column id is read straight from LOCUSALL by locus id. Because
	  	// the input column is aliased EntrezGeneID, follow-up actions work on this result.
	  	sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId +"\"," +
	    		" l." + id + ", l.GENENAME " +
	    		"from " + temp_table + " g, LOCUSALL l " +
	    		"where g.geneid = l.LOCUSID(+) " ;
	    // Entrez to Entrez maps old ids to current ones through LOCUSUPDATESALL, in a column named
	    // Current_EntrezGeneID.
	    if (id.equals("EntrezGeneID"))
	  		sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId +"\"," +
	    		" l.current_locusid as \"Current_EntrezGeneID\", l.GENENAME " +
	    		"from " + temp_table + " g, LOCUSUPDATESALL l " +
	    		"where g.geneid = l.LOCUSID(+) " ;
		  else if(id.equals("AffyID") || id.equals("AgilentID")){
	  		// Probe ids are read from SPOT_MFR by locus id, narrowed by the manufacturer filter.
	  		sql = "select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId + "\"" 
	  				+ ", l.gen_id_mfr as\"" +  id + "\"" + 
	  				", l.GENENAME " + 
	  				"from " + temp_table + " g, SPOT_MFR l " +
	  				"where g.geneid = l.LOCUSID(+)" + mfr_id_filter;
	  	 }else if(id.equals("ENSEMBL")) {
	    		sql = "select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId + "\"" 
	  					 + ", l.Ensembl as\"" +  id + "\" " + 
	    		"from " + temp_table + " g, gene2ensembl_v l " +
	    		"where g.geneid = l.LOCUSID(+)" ;
	  	 }
	    
	  }else if(_inputId.equals("SWISSPROT_ENTRY_NAME")){
	  	// Entry names are mapped to a locus through PROTEINLIB, and the locus is then joined to
	  	// SPOT_MFR or LOCUSALL; both joins are outer joins.
	  	if (id.equals("AffyID") || id.equals("AgilentID")){
	  		sql = "select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"" + 
	    		", l.gen_id_mfr as\"" +  id + "\"" + 
	    		", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " + 
	  			"from " + temp_table + " g, PROTEINLIB m, SPOT_MFR l " +
	  			"where g.geneid = m." + _inputId + " (+) " +
	    		" and m.locusid = l.locusid (+) " + mfr_id_filter;
	  	}else{
	  	// Selected with equals, while the GeneName and ENSEMBL tests below use equalsIgnoreCase.
	  	if (id.equals("EntrezGeneID"))
	  		sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"," +
			    	" l.LOCUSID as \"" +  id + "\", l.LOCUSID, l.GENENAME " +
			    	"from " + temp_table + " g, PROTEINLIB m,  LOCUSALL l " +
			    	"where g.geneid = m." + _inputId + " (+) " +
			    	" and m.locusid = l.locusid (+) ";
	  	else if(id.equalsIgnoreCase("GeneName")){
			    	// GENENAME output is reported twice: once renamed to the output type and once
			    	// as GENENAME.
			    	sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"," +
		            	" l.GENENAME as \"" +  id + "\", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " +
		            	"from " + temp_table + " g, PROTEINLIB m,  LOCUSALL l " +
		            	"where g.geneid = m." + _inputId + " (+) " +
		            	" and m.locusid = l.locusid (+) ";
	  	}else if(id.equalsIgnoreCase("ENSEMBL")){
	    		sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"," +
		            	" p.ensembl as \"" +  id + "\", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " +
		            	"from " + temp_table + " g, PROTEINLIB m,  LOCUSALL l,gene2ensembl_v p " +
		            	"where g.geneid = m." + _inputId + " (+) and p.locusid = m.locusid " +
		            	" and m.locusid = l.locusid (+) ";
			  	
	  	}else
	    		sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"," +
		            " l." + id + ", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " +
		            "from " + temp_table + " g, PROTEINLIB m,  LOCUSALL l " +
		            "where g.geneid = m." + _inputId + " (+) " +
		            " and m.locusid = l.locusid (+) ";
	  }
	  	
	  }else if(_inputId.equals("SWISSPROT_ACC_NUMBER")){
	  	// Accession numbers pass through v_temp_table, so version suffixes are stripped. They are
	  	// then mapped accession, entry name, PROTEINLIB, locus.
	  	if (id.equals("AffyID") || id.equals("AgilentID")){
	  		sql = "select /*+ FIRST_ROWS ORDERED */ g.inputID as \"" + _inputId + "\"" + 
	  		  ", l.gen_id_mfr as\"" +  id + "\"" + 
	  		  ", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " + 
	  		  "from " +  v_temp_table + "  g, swissprot_ac s, PROTEINLIB m, SPOT_MFR l " +
	  		  "where g.geneid = s." + _inputId + " (+) " +
	     		" and s.swissprot_entry_name = m.swissprot_entry_name (+) " +
	     		" and m.locusid = l.locusid (+) " + mfr_id_filter ;
	  	} else {
	  	if (id.equals("EntrezGeneID"))
	  		sql = " select /*+ FIRST_ROWS ORDERED */ g.inputID as \"" + _inputId + "\"," +
			    " l.LOCUSID as \"" +  id + "\", l.LOCUSID, l.GENENAME " +
			    "from " + v_temp_table + "  g, swissprot_ac s, PROTEINLIB m,  LOCUSALL l " +
			    "where g.geneid = s." + _inputId + " (+) " +
			    " and s.swissprot_entry_name = m.swissprot_entry_name (+) " +
			    " and m.locusid = l.locusid (+) ";
	  	else if(id.equalsIgnoreCase("ENSEMBL")){
	    		sql = " select /*+ FIRST_ROWS ORDERED */ g.inputID as \"" + _inputId + "\"," +
		    		" p.ensembl as \"" +  id + "\", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " +
		    		"from " + v_temp_table + "  g, swissprot_ac s, PROTEINLIB m,  LOCUSALL l,gene2ensembl_v p " +
		    		"where g.geneid = s." + _inputId + " (+) " +
		    		" and s.swissprot_entry_name = m.swissprot_entry_name (+) " +
		    		" and p.locusid = l.locusid "+
		    		" and m.locusid = l.locusid (+) ";
			  	
	  	}else
          sql = " select /*+ FIRST_ROWS ORDERED */ g.inputID as \"" + _inputId + "\"," +
		        " l." + id + ", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " +
		        "from " + v_temp_table + "  g, swissprot_ac s, PROTEINLIB m,  LOCUSALL l " +
		        "where g.geneid = s." + _inputId + " (+) " +
		        " and s.swissprot_entry_name = m.swissprot_entry_name (+) " +
		        " and m.locusid = l.locusid (+) ";
	  	}
	   
	  }else if(_inputId.equals("GENENAME")){
	  	// restrict by organism unless all species are checked
	  	String sp_filter = "";
	    // Adds an organism condition only when at least one species box is cleared. With Hs and Rn
	    // checked, sp_filter becomes " or ...'H%'  or ...'R%' ". If all three or none are checked,
	    // no condition is added.
	    if (!hsCk.isSelected() || !mmCk.isSelected() || !rnCk.isSelected()){
	    	if(hsCk.isSelected())
	    		sp_filter += " or m.ORGANISM like 'H%' ";
	    	if(mmCk.isSelected())
	    		sp_filter += " or m.ORGANISM like 'M%' ";
	    	if(rnCk.isSelected())
	    		sp_filter += " or m.ORGANISM like 'R%' ";
	    }
	    
	    // substring(3) removes the leading " or", giving " and ( m.ORGANISM like 'H%'  or
	    // m.ORGANISM like 'R%' ) ".
	    if (sp_filter.length() >0)
	    	sp_filter = " and (" + sp_filter.substring(3) + ") ";
	    
	    // Names are compared in upper case: UPPER(g.geneid) against the LOCUSGENESYMBOL_UCASE
	    // view, so "tp53" and "TP53" match alike.
	    if (id.equals("EntrezGeneID")) {
	  		sql = " select /*+ ORDERED USE_NL (m) */ g.geneid as \"" + _inputId + "\"" +
	    		", m.LOCUSID as \"EntrezGeneID\" " +
	    		"from " + temp_table + " g, LOCUSGENESYMBOL_UCASE m " +
	    		"where UPPER(g.geneid) = m." + _inputId + " (+) " + sp_filter;
	    	
	    } else if (id.equals("UNIGENEID")) {
	  		sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"" +
	    	", m.LOCUSID as \"EntrezGeneID\", l." + id +
	    	" from " + temp_table + " g, LOCUSGENESYMBOL_UCASE m, LOCUSUNIGENE l " +
	    	" where UPPER(g.geneid) = m." + _inputId + " (+) " + sp_filter +
	    	" and m.locusid = l.locusid (+)";
	    	
	    } else if (id.equals("GENENAME")) {
	  		// GENENAME to GENENAME returns the official symbol; the column name is built as
	  		// GENENAME_OFFICIAL from id.
	  		sql = " select /*+ ORDERED USE_NL (m) */ g.geneid as \"" + _inputId +"\"," +
	    		" m." + id + "_OFFICIAL, m.LOCUSID, m.ORGANISM " +
	    		"from " + temp_table + " g, LOCUSGENESYMBOL_UCASE m " +
	    		"where UPPER(g.geneid) = m." + _inputId + " (+) " + sp_filter ;
	    	
	    }else if(id.equals("AffyID") || id.equals("AgilentID")){
	    	sql = "select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"" + 
	    		", l.gen_id_mfr as\"" +  id + "\"" + 
	    		", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " + 
	    		"from " + temp_table + " g, LOCUSGENESYMBOL_UCASE m, SPOT_MFR l " +
	     		"where UPPER(g.geneid) = m." + _inputId + " (+) " + sp_filter +
	     		" and m.locusid = l.locusid (+) " + mfr_id_filter;
	    
	    } else if(id.equalsIgnoreCase("ENSEMBL")){
	    	sql = " select /*+ ORDERED USE_NL (m) */ g.geneid as \"" + _inputId +"\"," +
	    		" p.ensembl, m.LOCUSID as \"EntrezGeneID\", m.ORGANISM "+
	    		"from " + temp_table + " g, LOCUSGENESYMBOL_UCASE m, gene2ensembl_v p " +
	    		"where UPPER(g.geneid) = m." + _inputId + " (+) " +
	    	" and p.locusid = m.locusid " + sp_filter ;
	    	
	  	}else{
	    	sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"" +
	    		", m.LOCUSID as \"EntrezGeneID\", l." + id +
	    		" from " + temp_table + " g, LOCUSGENESYMBOL_UCASE m,  LOCUSALL l " +
	    		" where UPPER(g.geneid) = m." + _inputId + " (+) " + sp_filter +
	    		" and m.locusid = l.locusid (+)";
	    	
	  	}
	  	// Appended after the whole query, including any organism filter, so it adds an extra
	  	// condition to every GENENAME query built above.
	  	if(offiCk.isSelected())
	    sql += " and m.status = 'O' " ;
	    
	  }else if(_inputId.equals("UNIGENEID")){
	  	// UNIGENEID to UNIGENEID returns each input id twice, without joining any table.
	  	if (id.equals("UNIGENEID"))
	    sql = " select g.geneid as \"Input UNIGENEID\", g.geneid as \"UNIGENEID\"" +
	            "from SCRATCH_CHAR_GENEIDS g";
	  	else
	    if (id.equals("EntrezGeneID"))
	    sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"" +
	    ", " + " l.LOCUSID as \"EntrezGeneID\", l.GENENAME " +
	    " from " + temp_table + " g, LOCUSUNIGENE m, LOCUSALL l " +
	    " where g.geneid = m." + _inputId + " (+) " +
	    " and m.locusid = l.locusid (+)";
	    	
	    else  if(id.equals("AffyID") ){
			// Reads SCRATCH_CHAR_GENEIDS by name and fixes the manufacturer in the WHERE clause,
			// not through mfr_id_filter.
			sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"UNIGENEID\", m.gen_id_mfr as \"AffyID\"  " +
	    			"from SCRATCH_CHAR_GENEIDS  g, spot_mfr m " +
	    			"where g.geneid = m.UNIGENEID (+)  and m.array_mfr_name = 'AFFYMETRIX'" ;
			
	    } else if(id.equalsIgnoreCase("ENSEMBL")){
	  	sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"" +
	    ", " + " l.LOCUSID as \"EntrezGeneID\",p.ensembl " +
	    " from " + temp_table + " g, LOCUSUNIGENE m, LOCUSALL l,gene2ensembl_v p " +
	    " where g.geneid = m." + _inputId + " (+) " +
	    " and p.locusid = l.locusid  "+
	    " and m.locusid = l.locusid (+)";
	    	
	    } else {
			sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"" +
	    			", l." + id + ", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " +
	    			" from " + temp_table + " g, LOCUSUNIGENE m, LOCUSALL l " +
	    			" where g.geneid = m." + _inputId + " (+) " +
	    			" and m.locusid = l.locusid (+)";
	  	}
	    
	  }else if(_inputId.equals("AffyID")){
	  	// mfr_id_filter for this input type restricts SPOT_MFR to the input's manufacturer,
	  	// because the input side is tested first.
	  	if (id.equals("AgilentID")){
	    sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId + "\"" +
			    ", l.GEN_ID_MFR as \"" +  id + "\"" +
			    ", l.LOCUSID as \"EntrezGeneID\", l.GENENAME " +
			    " from " + temp_table + " g, SPOT_MFR l " +
			    " where g.geneid = l.gen_id_mfr (+) " + mfr_id_filter;
	  	}else if(id.equals("REFSEQ")){
	  		String array_mfr = _inputId.equals("AffyID")? "AFFYMETRIX":"AGILENT";
	  		// Uses ANSI LEFT JOINs with the manufacturer test inside the join condition, so probes
	  		// without a locus still appear with null REFSEQ.
	  		sql = "SELECT g.geneid AS \"" + _inputId + "\", la.REFSEQ, la.LOCUSID as \"EntrezGeneID\", la.GENENAME\n" +
	  				"FROM " + temp_table + " g\n" +
	  				"LEFT JOIN Spot_Mfr sm ON (g.geneid = sm.gen_id_mfr AND sm.array_mfr_name = '" + array_mfr + "')\n" +
	  				"LEFT JOIN LocusAll la ON (sm.locusid = la.locusid)";
	  	}else if(id.equals("EntrezGeneID")){
	  	sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId + "\"," +
			    " l.locusid as \"" +  id + "\", l.LOCUSID, l.GENENAME " +
			    " from " + temp_table + " g, SPOT_MFR l " +
			    " where g.geneid = l.gen_id_mfr (+) " + mfr_id_filter;
	  	}else if(id.equals("PROTEIN_REFSEQ")){
	    // Maps each probe to its IPINAME through SPOT_MFR, then outer-joins ipiacc for the protein
	    // accession. The result has only two columns, so buildTable hides nothing.
	    sql= " select aa.AffyID, ab.genebankacc as PROTEIN_REFSEQ " +
	        " from " +
	        " (select g.geneid as AffyID, l.IPINAME, l.LOCUSID, l.GENENAME " +
	        " from SCRATCH_CHAR_GENEIDS g, SPOT_MFR l " +
	        " where g.geneid = l.gen_id_mfr (+) " +
	        "  ) aa " +
	        " left outer join ipiacc ab on aa.ipiname = ab.ipiname ";
	    	
	  	}else if(id.equals("AffyID")){
	    sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId + "\"" +
			    ", l.gen_id_mfr as\"" +  id + "\"" + 
			    ", l.LOCUSID, l.GENENAME " + 
			    " from " + temp_table + " g, SPOT_MFR l " +
			    " where g.geneid = l.gen_id_mfr (+) " + mfr_id_filter ;
			    
	  	}else if(id.equalsIgnoreCase("ENSEMBL")){
	    sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId + "\"" +
			    ", p.ensembl as \"" +  id + "\", l.LOCUSID, l.GENENAME " +
			    " from " + temp_table + " g, SPOT_MFR l ,gene2ensembl_v p" +
			    " where g.geneid = l.gen_id_mfr (+) " +
			    	" and p.locusid = l.locusid "+ mfr_id_filter;
			    	
	    } else {
			sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId + "\"" +
	    			", l." + id + ", l.LOCUSID, l.GENENAME " +
	    			" from " + temp_table + " g, SPOT_MFR l " +
	    			" where g.geneid = l.gen_id_mfr (+) " + mfr_id_filter;
	  	}
	    
	  }else if(_inputId.equals("AgilentID")){
	  	// The manufacturer filter here comes from the input side, so SPOT_MFR rows are limited to
	  	// AgilentID probes.
	  	if (id.equals("AffyID")){
	    sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId + "\"" +
			    ", l.GEN_ID_MFR as \"" +  id + "\"" +
			    ", l.LOCUSID, l.GENENAME " +
			    " from " + temp_table + " g, SPOT_MFR l " +
			    " where g.geneid = l.gen_id_mfr (+) " + mfr_id_filter;
			    
	  	}else if(id.equals("REFSEQ")){
	  		String array_mfr = "AGILENT";
	  		sql = "SELECT g.geneid AS \"" + _inputId + "\", la.REFSEQ, la.LOCUSID, la.GENENAME\n" +
	  				"FROM " + temp_table + " g\n" +
	  				"LEFT JOIN Spot_Mfr sm ON (g.geneid = sm.gen_id_mfr AND sm.array_mfr_name = '" + array_mfr + "')\n" +
	  				"LEFT JOIN LocusAll la ON (sm.locusid = la.locusid)";
			    
	  	}else if(id.equals("EntrezGeneID")){
	    // Agilent queries restrict SPOT_MFR in a subquery, so the outer join to the probe ids
	    // keeps probes with no row.
	    sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId + "\"," +
					" l.locusid as \"" +  id + "\", l.LOCUSID, l.GENENAME "+
					" from " + temp_table + " g, ( select * from SPOT_MFR where array_mfr_name = 'AGILENT') l " +
					" where g.geneid = l.gen_id_mfr (+)";
			    
	  	}else if(id.equals("PROTEIN_REFSEQ")){
	  		sql= " select aa.AffyID, ab.genebankacc as PROTEIN_REFSEQ " +
	  		" from " +
	  		" (select g.geneid as AffyID, l.IPINAME, l.LOCUSID, l.GENENAME " +
	  		" from SCRATCH_CHAR_GENEIDS g, ( select * from SPOT_MFR where array_mfr_name = 'AGILENT') l " +
	  		" where g.geneid = l.gen_id_mfr (+) " +
	  		"  ) aa " +
	  		" left outer join ipiacc ab on aa.ipiname = ab.ipiname " ;
	  		
		  	}else{
			sql = " select /*+ ORDERED USE_NL (l) */ g.geneid as \"" + _inputId + "\"" +
			    ", l." + id + ", l.LOCUSID, l.GENENAME " +
			    " from " + temp_table + " g, ( select * from SPOT_MFR where array_mfr_name = 'AGILENT') l " +
			    " where g.geneid = l.gen_id_mfr (+)";
			    
	    }
	    
	  }else if(_inputId.equals("IPI")){
	  	// IPI ids go through v_temp_table, so versioned ids such as name.3 match on the part
	  	// before the dot.
	  	if (id.equalsIgnoreCase("EntrezGeneID")){
	  		sql = "select /*+ ORDERED USE_NL (m) */ g.inputID as \"" + _inputId + "\"" +
						", m.LOCUSID as \"" + id + "\", m.GENENAME " +
						" from " + v_temp_table + "  g, IPI m "+
						" where g.geneid = m.ipiname (+) "  ;     
	    
	  	} else if (id.equals("ECNUM") || id.equals("IMAGEID") || id.endsWith("REFSEQ")){
	    
	    // Covers ECNUM, IMAGEID and any type ending in REFSEQ, which includes REFSEQ and
	    // PROTEIN_REFSEQ. These are read from LOCUSALL through the IPI locus id.
	    sql = "select /*+ FIRST_ROWS ORDERED */ g.inputID as \"" + _inputId + "\"" +
			    ", l." + id +  ",  l.LOCUSID as \"EntrezGeneID\", l.GENENAME " +
			    " from " + v_temp_table + "  g, IPI m, LOCUSALL l " +
			    " where g.geneid = m.ipiname (+) " +
			    " and m.locusid = l.locusid (+) ";
	  	} else if(id.equalsIgnoreCase("AffyID")){
	   	String array_mfr = " and array_mfr_name = 'AFFYMETRIX' ";
	    
	    	// Built in two steps. This inner query maps IPI ids to loci, and the next statement
	    	// wraps it as aa and joins SPOT_MFR by locus. aa.IPI works because the inner query
	    	// aliases the input column to the input type name.
	    	sql = "select /*+ ORDERED USE_NL (m) */ g.inputID as \"" + _inputId + "\"" +
			    ", m.LOCUSID as \"EntrezGeneID\", m.GENENAME " +
			    " from " + v_temp_table + "  g, IPI m "+
				" where g.geneid = m.ipiname (+) "  ; 
		
	    	sql = "select aa." + _inputId + ", ab.gen_id_mfr as \"" + id + "\"" +
	    	", aa.LOCUSID as \"EntrezGeneID\", aa.GENENAME " +
			" from (" + sql +" ) aa join SPOT_MFR ab on aa.locusid = ab.locusid(+)" +  array_mfr;	        
	      		
	    } else if(id.equalsIgnoreCase("ENSEMBL")){
	  	 sql = "select /*+ ORDERED USE_NL (m) */ g.inputID as \"" + _inputId + "\"" +
	    	", p.ensembl as \"" + id + "\", m.GENENAME " +
				" from " + v_temp_table + "  g, IPI m ,gene2ensembl_v p"+
				" where g.geneid = m.ipiname (+) and p.locusid = m.locusid" ;     
		
	  	}else{
	    sql = "select /*+ ORDERED USE_NL (m) */ g.inputID as \"" + _inputId + "\"" +
			    ", m." + id +  ", m.LOCUSID as \"EntrezGeneID\",m.GENENAME " +
			    " from " + v_temp_table + "  g, IPI m " +
			    " where g.geneid = m.ipiname (+) ";
			    
	  	}
	    
	  }else if(_inputId.equals("IMAGEID")){
	  	// IMAGE clone ids are mapped to a locus through CLONELIB and then joined to LOCUSALL.
	  	if (id.equalsIgnoreCase("EntrezGeneID"))
	    sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"," +
			    " l.locusid as \"" +  id + "\", l.LOCUSID, l.GENENAME " +
			    " from " + temp_table + " g, CLONELIB m, LOCUSALL l " +
			    " where g.geneid = m." + _inputId + " (+) " +
			    " and m.locusid = l.locusid (+) ";
	  	else if (id.equalsIgnoreCase("AffyID"))
	  	sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"" +
			    ", l." + id + ", l.LOCUSID, l.GENENAME " +
			    " from SCRATCH_NUM_GENEIDS g, CLONELIB m, LOCUSALL l " +
			    " where g.geneid = m." + _inputId + " (+) " +
			    " and m.locusid = l.locusid (+) ";
		else
	  	sql = " select /*+ FIRST_ROWS ORDERED */ g.geneid as \"" + _inputId + "\"" +
			    ", l." + id + ", l.LOCUSID, l.GENENAME " +
			    " from " + temp_table + " g, CLONELIB m, LOCUSALL l " +
			    " where g.geneid = m." + _inputId + " (+) " +
			    " and m.locusid = l.locusid (+) ";
	  }
	  // Empty when _inputId matched no branch; the RESULT handler then opens no table.
	  return sql;
  }



  /**
   * Runs sql_name in a new TableEdit on conn and shows it in a new internal frame titled
   * input-output. The frame's content pane gets the button row at index 0 and the table scroller
   * at index 1. The follow-up actions rely on that index to find the table.
   */
  protected void buildTable(Connection conn, String sql_name, String input_id, String output_id){
    try{
      // The query runs on the connection passed in, which is the one whose scratch table
      // buildTableSql just filled.
      final TableEdit te = new TableEdit(sql_name, "ID Converter", new ConnectAbility(conn, connStr));
      int num = te.getColumnCount();
      System.out.println("table has " + num + " columns, hide last two columns when num> 3");
      // With more than three columns, the last two are hidden. For GENEBANKACC to EntrezGeneID the
      // columns are GENEBANKACC, EntrezGeneID, LOCUSID and GENENAME, so indices 3 and 2 are
      // hidden.
      if (num > 3) {
       te.hideColumn(num - 1);
       te.hideColumn(num - 2);
     }
      final TableEditScroller tableScroller = new TableEditScroller(te);
      // Fetches up to 4000 rows per page and asks the table to count the total rows of the result.
      te.setPageSize(4000);
      te.setShouldCountTotalRecordsInResultSet(true);
      System.out.println(" sqlname=" + sql_name);
      // Shows the wait cursor on the window while the query runs and restores the default cursor
      // when it fails, is interrupted or finishes.
      te.addQueryListener(new QueryListener() {
        public void queryStarted(QueryEvent qe) {
          inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        public void queryFailed(QueryEvent qe) {
          inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        public void queryInterrupted(QueryEvent qe) {
          inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        public void queryFinished(QueryEvent qe) {
          inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        public void recordCountingFinished(QueryEvent qe) {}
      });
      te.launchQuery();
      te.revalidate();
      te.repaint();
      JToolBar bar = te.getToolBar();
      // Takes toolbar components 0 and 1 to be the query and stop buttons. Adding them to
      // tool_panel below moves them out of the toolbar, since a Swing component has only one
      // parent.
      JButton stopButton = (JButton)bar.getComponentAtIndex(1);
      JButton queryButton = (JButton)bar.getComponentAtIndex(0);

      JButton exportButton = new JButton("ExportTable");
      exportButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ae) {
             te.promptExportToFile();
           }
        });

      JPanel tool_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      tool_panel.add(queryButton);
      tool_panel.add(stopButton);
      tool_panel.add(exportButton);

      // Resizable, closable and maximizable. The frame's name is set to the input id type.
      JInternalFrame tableFrame = new JInternalFrame(input_id + "-" + output_id, true, true, true);
      tableFrame.setName(input_id);
      tableFrame.getContentPane().setLayout(new BorderLayout());
      // Add order fixes the content pane indices: tool_panel is 0 and tableScroller is 1, the
      // index actionPerformed casts to TableEditScroller.
      tableFrame.getContentPane().add(tool_panel, BorderLayout.NORTH);
      tableFrame.getContentPane().add(tableScroller, BorderLayout.CENTER);
      tableFrame.setSize(new Dimension(300, 400));
      desktopPane.add(tableFrame);
      tableFrame.setVisible(true);
    }catch(SQLException sqle){
      JOptionPane.showMessageDialog(inframe, "sql loading error " + sqle.getMessage(), "SQL Error", JOptionPane.INFORMATION_MESSAGE);
    }
   }

  /**
   * Splits postArea into a set of distinct ids. It returns null for empty text, and an empty set
   * when only separators are present; the caller rejects both.
   */
  protected Set getSearchSet(String input_id){
    // break the search ids up into the Set of search ids
    String s = postArea.getText();
    // An empty text area gives null and not an empty set.
    if(s==null || s.length()<1){ return null; }

    s = s.trim();
    // Initial capacity of about one entry per four characters. A HashSet keeps one copy of a
    // repeated id, so "TP53 TP53" gives one entry.
    Set geneid_strs = new HashSet(s.length()/4);
    String d;
    StringTokenizer tkr = new StringTokenizer(s," :;\t\n");
    while(tkr.hasMoreTokens()){
      d = tkr.nextToken();
      // SwissProt and GenBank ids are upper-cased, so "p04637" is stored as "P04637".
      if (input_id.startsWith("SWISS") ||
          input_id.startsWith("GENEBANKACC")) {
        d = d.toUpperCase();
      }
	  // numeric id types skip tokens that are not integers
	  if (input_id.equals("EntrezGeneID") || input_id.equals("IMAGEID") ){
	  	// Integer.parseInt drops any token that is not an int, such as "abc" or "3000000000",
	  	// which is beyond the int range.
	  	try{
	  		Integer.parseInt(d);
	  	}catch(NumberFormatException nfe) {continue;}
	  }
	  geneid_strs.add(d);
      
    }
    return geneid_strs;
  }

    /**
     * Dispatches on the action command string. The table actions first take the selected internal
     * frame and return silently when none is selected.
     */
    public void actionPerformed (ActionEvent ae) {
    String action = ae.getActionCommand();
    if (action.equals("INPUT_BROWSE")) {
      JFileChooser file_dlg = new JFileChooser(System.getProperty("user.home"));
      file_dlg.setDialogTitle("Select File for Input");
      // The chosen file's lines are appended to postArea, each followed by a newline, after any
      // text already there. Clear empties the text area.
      if(file_dlg.showOpenDialog(inframe) == JFileChooser.APPROVE_OPTION){
        inputFile = file_dlg.getSelectedFile();
        inputFileField.setText(inputFile.getName());
        try{
          BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
          String line;
          while((line = br.readLine()) != null){
            postArea.append(line);
            postArea.append("\n");
          }
          br.close();
        }catch(IOException ioe){
          JOptionPane.showMessageDialog(inframe, "Can't open the selected file ", "I/O Error", JOptionPane.INFORMATION_MESSAGE);
        }
      }
    } else if (action.equals("OUTPUT_BROWSE")) {
      JFileChooser file_dlg = new JFileChooser(System.getProperty("file.separator"));
      file_dlg.setDialogTitle("Select File for Output");
      if(file_dlg.showOpenDialog(inframe)== JFileChooser.APPROVE_OPTION){
        outputFile = file_dlg.getSelectedFile();
        outputFileField.setText(outputFile.getName());
      }
    }else if (action.equals("EXAMPLE")) {
      		
    }else if (action.equals("RESULT")) {
      // inputId and inputSet are stored in fields before the SQL is built.
      inputId = idCombo.getSelectedItem().toString();
      // indexOf("Select") catches the "--Select--" placeholder.
      if (inputId.indexOf("Select") != -1){
        JOptionPane.showMessageDialog(inframe, "Please specify input id type", "Fill out form", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      // Parsing depends on the input type: that type decides upper-casing and integer-only
      // filtering.
      inputSet = getSearchSet(inputId);
      if (inputSet == null || inputSet.size() < 1){
        JOptionPane.showMessageDialog(inframe, "Please check if the search id is invalid data,", "Check search id list", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      String id = "";
      id = outputCombo.getSelectedItem().toString();
      if (id == null || id.length() <1){
        JOptionPane.showMessageDialog(inframe, "Please select output id type", "Fill out form", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      try{
        if (!id.equals("More")) {

          // buildTableSql sets conn, and that connection is then passed to buildTable, so these
          // two calls must keep this order.
          String sql = buildTableSql(inputSet,id, inputId);
          if (sql.length() > 0)
            buildTable(conn, sql, inputId, id);
        }
      }catch(SQLException sqle){
        JOptionPane.showMessageDialog(inframe, "Sql loading erro " + sqle.getMessage(), "SQL Error", JOptionPane.INFORMATION_MESSAGE);
      }
    }else if (action.equals("CLEAR")) {
      // Clears the text and the file name field; inputFile keeps its last value.
      postArea.setText("");
      inputFileField.setText("");
    }
    else if (action.equals("PathArt") || action.equals("TableToPathway")|| action.equals("Genego") ||
    		action.equals("Ingenuity")||action.equals("Goffa")|| action.equals("Keymolnet") ){

      // Pathway and ontology commands work on the selected result frame's EntrezGeneID values in
      // the selected rows.
      JInternalFrame sel_inframe = desktopPane.getSelectedFrame();
      if (sel_inframe == null) return;

      // Component 1 of the frame's content pane is the TableEditScroller that buildTable added.
      final TableEdit te = ((TableEditScroller)sel_inframe.getContentPane().getComponent(1)).getTable();
      te.getModel().getColumnCount();
      Set gene_set = Utils.getSelectedSetFromTableByCol("EntrezGeneID", te);
      if (gene_set != null && gene_set.size() > 0) {
        // This command passes the whole TableEdit to its upload call and needs no int array.
        if (action.equals("Ingenuity")){
    		ingenuityConnection.dataUpload(te);    	   
     		return;
        }
        // The array has one slot per distinct id, filled in the set's iteration order. Each value
        // must parse as an int, or parseInt throws.
        int[] locusids = new int[gene_set.size()];
        Iterator it;
        int j = 0;
        for (it = gene_set.iterator(); it.hasNext(); ) {
          locusids[j] = Integer.parseInt(it.next().toString());
          j++;
        }
        
        // Each remaining command opens its own viewer with the same locus id array and returns.
        // Goffa falls through to the final else.
        if (action.equals("PathArt")) {
        	new PathArtMap(locusids, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),ArrayTrackDesk.getSharedInstance().getPathartServerURL(), null);
        	return;
        }else if (action.equals("TableToPathway")) {
					new ConnectPathwayMap(locusids,ArrayTrackDesk.getSharedInstance().getPathwayConnectString(), null);
					return;
				} else if (action.equals("Keymolnet")) {
					new KeyMolNetAdaptor(locusids,ArrayTrackDesk.getSharedInstance().getKeyMolNetServerURL());
					return;
				} else if (action.equals("Genego")) {
					new genegoConnection(locusids,null,null,"IdConverter");
					return;
				} else  {
					// The ontology interface gets its connection strings from connHandler, while
					// the branches above read them from the ArrayTrackDesk shared instance.
					new createGeneOntologyInterface(locusids, connHandler.getPathwayConnectString(),connHandler.getConnStr(), null, 0);
					return;
				} 
      }
    }else if (action.endsWith("_Library")) {
      // The library searches also key on EntrezGeneID. lib_name stays empty for Chip_Library,
      // which is handled separately below.
      JInternalFrame sel_inframe = desktopPane.getSelectedFrame();
      if (sel_inframe == null) return;

      final TableEdit te = ((TableEditScroller)sel_inframe.getContentPane().getComponent(1)).getTable();
      String col_name = "EntrezGeneID";
      String lib_name = "";
      if (action.equals("Protein_Library")) {
        lib_name = LibraryTableAction.PROTEIN_LIB;
      }else if (action.equals("Gene_Library")) {
        lib_name = LibraryTableAction.GENE_LIB;
      }else if (action.equals("Pathway_Library")){
        lib_name = LibraryTableAction.PATHWAY_LIB;
      }else if (action.equals("IPI_Library")){
        lib_name = LibraryTableAction.IPI_LIB;
      }else if (action.equals("Orthologene_Library")){
          lib_name = LibraryTableAction.HOMO_LIB;
      }
    	
      // If no EntrezGeneID values are selected, the branch returns without a message.
      Set gene_set = Utils.getSelectedSetFromTableByCol(col_name, te);

      if (gene_set == null || gene_set.size() <= 0) {
        return;
      }
      	// The chip library search takes a list of strings, so the set is copied into an ArrayList
      	// first.
      	if (action.equals("Chip_Library")) {
      		ArrayList search_list = new ArrayList(gene_set.size());
      		Iterator it = gene_set.iterator();
      		while (it.hasNext()) {
      			search_list.add(it.next().toString());
      		}
      		ChipLibraryTableAction ps = new ChipLibraryTableAction(isStandAlone, connHandler);
      		if (ps != null) {
      			ps.doSearch(col_name, search_list);
      		}
      	}else {
      		// Runs the search for lib_name and then calls actionPerformed(null) on the new action.
      		LibraryTableAction lta = new LibraryTableAction(isStandAlone, connHandler, lib_name, false);
      		lta.doSearch(col_name, gene_set);
      		lta.actionPerformed(null);
      	}
    }else if (action.endsWith("_GO")) {
      JInternalFrame sel_inframe = desktopPane.getSelectedFrame();
      if (sel_inframe == null) return;

      // MORE_GO and LINK_GO work on exactly one selected row of the selected result frame.
      final TableEdit te = ((TableEditScroller)sel_inframe.getContentPane().getComponent(1)).getTable();
      DatabaseTableModel db_model = te.getModel();
      int locus_cix = db_model.findColumn("EntrezGeneID");
      int gene_cix = db_model.findColumn("GENENAME");
      int genebankacc_cix = db_model.findColumn("GENEBANKACC");
      int unigene_cix = db_model.findColumn("UNIGENEID");
      int swiss_cix = db_model.findColumn("SWISSPROT_ENTRY_NAME");
      int homo_cix = db_model.findColumn("HOMOLOGENE_ID");
      int ipi_cix = db_model.findColumn("IPINAME");
      System.out.println("locusid cix=" + locus_cix + ", displayix=" + db_model.findColumn("LOCUSID"));
      int impiapc_cix = db_model.findColumn("");
      // getSelectedRow gives -1 when nothing is selected; query-by-example and insert rows are
      // rejected as well.
      int row_ix = te.getSelectedRow();
      if (row_ix == -1 )  {
        JOptionPane.showMessageDialog(inframe, "Please selected a single record from table");
        return;
      }
      if(te.isQbeRow(row_ix) || te.isInsertRow(row_ix)) {
        JOptionPane.showMessageDialog(inframe, "Please selected a single record from table");
        return;
      }
      // Each id is read by column name. A column missing from this result gives null, and that
      // null is passed to LibraryGeneIds.
      String genename = getStringFromTable("GENENAME", row_ix, db_model);
      String locusid = getStringFromTable("EntrezGeneID", row_ix, db_model);
      String genebank_acc = getStringFromTable("GENEBANKACC", row_ix, db_model);
      String unigeneid = getStringFromTable("UNIGENEID", row_ix, db_model);
      String entry_name = getStringFromTable("SWISSPROT_ENTRY_NAME", row_ix, db_model);
      String hgid = getStringFromTable("HOMOLOGENE_ID", row_ix, db_model);
      String ipi = getStringFromTable("IPINAME", row_ix, db_model);
      System.out.println("EntrezGeneID=" + locusid);
      System.out.println("genename=" + genename);
      System.out.println("genebankacc=" + genebank_acc);
      System.out.println("entry_name=" + entry_name);
      LibraryGeneIds gene = new LibraryGeneIds();
      gene.setGenename(genename);
      gene.setLocusId(locusid);
      gene.setGeneBankAcc(genebank_acc);
      gene.setUnigeneId(unigeneid);
      gene.setSwissEntryName(entry_name);
      gene.setHomoId(hgid);
      gene.setIpi(ipi);
      if (action.equals("MORE_GO")) {
        String s =  moreCombo.getSelectedItem().toString();
        JScrollPane scroll_pane = LibraryUtils.displayMoreInfo(connHandler, s, locusid, genename);
        // The dialog title is the row's first column, which buildTableSql fills with the input id.
        Object o = db_model.getValueAt(row_ix, 0);
        String more_title = "";
        if (o != null) {more_title = o.toString();}
        JOptionPane.showMessageDialog(inframe, scroll_pane, more_title,
                               JOptionPane.PLAIN_MESSAGE);
      }else if (action.equals("LINK_GO")) {
        String s =  linkCombo.getSelectedItem().toString();
        // The link choice and all the gathered ids go to LibraryUtils.openWebLink.
        LibraryUtils.openWebLink(connHandler, s, gene);
      }
    }
  }

  /**
   * Returns the cell's text for the named column and row. It gives null when findColumn returns -1
   * or the cell value is null.
   */
  public String getStringFromTable(String col_name, int r_ix, DatabaseTableModel db_model) {
    String s = null;
    int col_ix = db_model.findColumn(col_name);
    if (col_ix != -1) {
      Object sid = db_model.getValueAt(r_ix, col_ix);
      s = (sid == null) ? null : sid.toString();
    }
    return s;
  }
}
