/*
 * Provides the desktop form for entering, loading, saving and deleting an array hybridization
 * experiment and its hybridization records through direct JDBC reads and writes. The constructors
 * create shared listeners, then displayInputPage builds the experiment and hybridization panels,
 * fills combo boxes from the database and places the frame on the desktop. Choosing an experiment
 * loads its fields, hybridizations and samples; choosing a hybridization loads its record and
 * data-result tree. Fields such as expID, hybID, hybNameIdMap and formUpdated carry state between
 * listeners, saves, deletes and the close prompt, and an experiment must be saved before a
 * hybridization is created under it.
 */
package NCTR.app.arraytrack.vs2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.Printable;
import java.beans.PropertyVetoException;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.metal.MetalIconFactory;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.io.IOException;
import javax.swing.ButtonGroup;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import NCTR.app.arraytrack.vs2.importing.IntensityDataImporter;
import NCTR.util.FileUtilities;
import java.awt.event.KeyEvent;
import java.sql.Blob;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.ExpWizard;
import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.FieldPosition;
import java.util.StringTokenizer;
import java.text.ParseException;
import java.util.Set;
import java.awt.print.PrinterJob;
import java.util.Enumeration;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.event.InternalFrameEvent;

/**
 * The frame is its own ActionListener for the button, file and delete-key commands, its own
 * InternalFrameListener so closing can offer to save unsaved edits, and its own Printable so
 * doPrint can render the input panel onto one page.
 */
public class InputForm extends JInternalFrame implements ActionListener, InternalFrameListener, Printable{
    
    /**
     * Owning desk, used to check update permission through canUserUpdate and to refresh the
     * database contents tree after saves and deletes.
     */
    ArrayTrackDesk atdesk;
	/**
	 * Desktop pane the frame is added to; its size, measured when the page is built, is also used
	 * to stretch the frame over the whole desktop.
	 */
	JDesktopPane container;
    /**
     * Both inframe and inputForm refer to this frame; the anonymous listeners use them as the
     * parent of dialogs and as the target of repaints.
     */
    JInternalFrame inframe;
    InputForm inputForm;
	/**
	 * Listeners fired by fireNewExpNotification after saveExpToDB has inserted a new experiment
	 * and stored its name and id in newExpName and newExpId.
	 */
	protected List<ActionListener> newExpNotificationList = new ArrayList<ActionListener>();
	
	/**
	 * Created on the first press of the phenotype Select button and kept afterwards, so later
	 * presses reuse the same dialog and pass it the current selection.
	 */
	PhenoTypeDialog phenoDialog;
	
	/**
	 * The editor is handed to the button as its action; setFormEnabled re-enables the button even
	 * when the rest of the form is disabled.
	 */
	ExpPrivilegesEditor privsEditor;
	JButton editPrivsBtn;

	/**
	 * Same command string that getDataTree binds to the Delete key on the data tree and that
	 * actionPerformed handles to remove an image, raw data or normalized data entry.
	 */
	public static final String DELETE_RESULT_CMD = "f";
	
    /**
     * Combo boxes whose item lists come from Utils.loadComboItems keyed by each combo's name;
     * loadCombos fills them all at once at the end of loadExpCombo.
     */
    ArrayList listCombo;

    /**
     * Dirty flag: set by any text edit or combo selection change registered through
     * addFormChangeListener, read when the experiment or hybridization popup opens and when the
     * frame closes, and cleared after loads, saves and clears.
     */
    boolean formUpdated;
	
	/**
	 * Holds the text of the last database error; it is only printed to the console, never shown to
	 * the user.
	 */
	String errorMsg = "";
	
	public static final int DEFAULT = 0;
	public static final int NOT_DEFAULT = 1;
    //form control parts
    JPanel inputPanel;
    JPanel insdiv_panel;
    JPanel div_panel;
	JPanel labelPanel;
    JTabbedPane labelTabbedPane;
	JPanel label1Panel, label2Panel;
    
    JPanel dataPanel;
	JScrollPane dataPanelScroll;
    JScrollPane dataTreeScrollPane;

    SimpleDateFormat sdf;
    String today;
    
    File nctrPtcFile;
    /**
     * Each protocol kind keeps a File, a directory, a display name and a file name. The directory
     * starts as the file separator, so the first chooser opens at the filesystem root, and is then
     * replaced by the parent of every chosen file so the next chooser reopens there.
     */
    String nctrPtcDir = System.getProperty("file.separator");
    String nctrPtcName="";
    String nctrPtcFileName="";
    
    File expPtcFile;
    String expPtcDir = System.getProperty("file.separator");
    String expPtcName="";
    String expPtcFileName="";
    
    File hybPtcFile;
    String hybPtcDir = System.getProperty("file.separator");
    String hybPtcName="";
    String hybPtcFileName="";

    File labelPtcFile;
    String labelPtcDir = System.getProperty("file.separator");
    String  labelPtcName="";
    String labelPtcFileName="";
    
    File rnaPtcFile;
    String rnaPtcDir = System.getProperty("file.separator");
    String  rnaPtcName="";
    String rnaPtcFileName="";
    
    File pubPtcFile;
    String pubPtcDir = System.getProperty("file.separator");
    String  pubPtcName="";
    String pubPtcFileName="";

    /**
     * Set to true when the user picks a file to import for that protocol kind; modifyProtocols
     * uploads only flagged kinds whose file still exists, and clears the six protocol flags after
     * a successful commit.
     */
    boolean nctrPtcImport = false;
    boolean expPtcImport = false;
    boolean hybPtcImport = false;
    boolean labelPtcImport = false;
    boolean rnaPtcImport = false;
    boolean pubPtcImport = false;
    boolean geneListImport = false;
    
    
    File rawImgFile;
    String rawImgDir = System.getProperty("file.separator");

    File rawTemFile;
    String rawTemDir = System.getProperty("file.separator");

    File rawDataFile;
    String rawDataDir = System.getProperty("file.separator");

    File preDataFile;
    String preDataDir = System.getProperty("file.separator");

    File normDataFile;
    String normDataDir = System.getProperty("file.separator");

    
    Font titleFont = new Font("Helvetica", Font.BOLD, 16);
    Font plainDerived = titleFont.deriveFont(Font.PLAIN, 20);
    Color titleColor = Color.black;
    /**
     * userName is the current user in upper case; ownerName is the user group picked in the
     * new-experiment dialog, upper-cased and stored as OWNERID, and it preselects that group the
     * next time the dialog opens.
     */
    String userName;
    String ownerName;
    
    /**
     * The free-text experiment type is editable only while the Others check box is selected.
     */
    JTextField otherExpTypeText;
    JCheckBox otherExpTypeCheck;
    
    /**
     * Unlike the other combos this one holds ExpItem objects: ExpItem.SELECT at index 0,
     * ExpItem.NEW at index 1, then one item per experiment the user may read.
     */
    JComboBox expNameCombo;
	JComboBox instituteCombo;
	JComboBox divisionCombo;
    JTextField experimenterText;
	
    /**
     * Month, day and year are kept in three fields; getExpInputData joins them into one mm/dd/yyyy
     * string.
     */
    JTextField expMonthText;
    JTextField expDayText;
    JTextField expYearText;
	
    /**
     * The two radio buttons share one ButtonGroup with two channels selected by default; toggling
     * them adds or removes the Channel 2 tab of the label panel.
     */
    JRadioButton oneChanelCheckBox;
    JRadioButton twoChanelCheckBox;
    
    /**
     * These fields show the stored or newly chosen protocol names; getExpInputData copies their
     * text into the matching *PtcName fields before a save.
     */
    JTextField nctrPtcField;
    JTextField expPtcField;
    JTextField pubPtcField;
    JTextField expSigField;
    JTextField rnaPtcField;
    JTextField keywdField;
    JTextArea expNoteText;
    
    /**
     * The type and phenotype areas are kept disabled and change only through their Select buttons;
     * a click on them just shows a hint.
     */
    JTextArea expTypeTextArea;
    JTextArea expCommText;
    JTextArea phenoTypeTextArea;

    /**
     * Labels of the experiment-type check boxes; loadExpToForm ticks a box only when a stored type
     * token equals one of these texts exactly after trimming.
     */
    String [] expTypeSelection = new String[] {
	    "acute",
	    "pre-chronic",
	    "chronic",
	    "multiple tissue comparision",
	    "temperature shock",
	    "biomarker identification",
	    "normal vs disease",
	    "treated vs untreated",
	    "time course",
	    "dose response",
	    "effect of gene knock-out",
	    "transgenics"
    };
    
    /**
     * One JCheckBox per entry of expTypeSelection, in the same order.
     */
    ArrayList expTypeChecks;
    JPanel expTypeChecksPanel;

    
    /**
     * Values copied from the widgets before a save or read from the database on load; expID is -1
     * while no saved experiment is selected.
     */
    String expName;
    String expDate;
    String expType;
	String phenoType;
    String expKeywords;
    String expNote;
	String expComm;
	String experimenter;
	String institute;
	String division;
    long expID;
    
	JButton sample1EditButton;
	JButton sample2EditButton;
 
    /**
     * Samples picked for channel 1 and 2; getLabelInputData sets them to null when the combo shows
     * the SELECT or NEW placeholder.
     */
    SampleItem sample1;
    SampleItem sample2;

    JComboBox labelMtCombo;
	/**
	 * Both label combos get the name "label", so loadCombos fills them with the same list of label
	 * names.
	 */
	JComboBox labelName1Combo;
    JComboBox labelName2Combo;
	JTextField labelPtcField;
    JTextField whoLabelField;
    JTextField whenLabelField;
    JTextArea labelNoteText;

    String labelName1;
    String labelName2;
    String whoLabel;
    String whenLabel;
    String labelNote;

    /**
     * Read-only HTML pane; when a link in it is activated the link description is handed to an
     * external command by the hyperlink listener in setHybPanel.
     */
    JEditorPane new_array_pane;

    JComboBox sampleName1Combo;
    JComboBox sampleName2Combo;

    /**
     * Hybridization names are plain strings here; their database ids are looked up through
     * hybNameIdMap.
     */
    JComboBox hybNameCombo;
    JComboBox array4HybCombo;
    /**
     * Offers usage counts from "1" to "10"; setCountParameter stores "1" as SQL NULL and any other
     * value as a number.
     */
    JComboBox arrayUsedCountCombo;
    JComboBox hybPtcCombo;
    JComboBox scanCombo;
	JComboBox arraynuminslideCombo;
    
	/**
	 * Slide ID text, trimmed by getHybInputData and stored in the ARRAYTYPEID column.
	 */
	JTextField arrayTypeIdField;

    JTextField hybPtcField;
    JTextField whoHybField;
    JTextField whenHybField;
    JTextField whoScanField;
    JTextField whenScanField;
    JTextField rawImageNameField;
    JTextArea hybNotesText;
    JTextArea scanNoteText;
    JComboBox anaSwCombo;
    JCheckBox qcPassCheckBox;
    JCheckBox qcNoPassCheckBox;
    JTextField whoNormField;
    JTextField whenNormField;
    JTextField whoImgAnaField;
    JTextField whenImgAnaField;

    JTextField rawDataField;
    JTextField templateField;
    JTextArea imgAnaNoteText;
    /**
     * Enabled only while the selected hybridization exists in the database and the user may update
     * the experiment; a newly named but unsaved hybridization disables it.
     */
    JButton importDataButton;
    /**
     * Static, so one instance is created by the first form and shared by every later form; a right
     * click or popup trigger pastes the clipboard into the clicked text component.
     */
    static MouseListener pasteMouseListener;
    
    JTextField preDataField;
    JTextField normDataField;
    
    JTextArea preAnaNoteText;
    JTextArea normAnaNoteText;

    String hybName;
    String arrayName;
	String usageCount;
    String hybNote;
    String whoHyb;
    String whenHyb;
	String arrayNumInSlide;
    String channel;
	String arrayTypeId;

    /**
     * Id of the hybridization last loaded or inserted; the data import button and
     * complainArrayLabelChangedWithData both read it rather than re-reading the combo.
     */
    long hybID;

    //user may be import img file and data file in one step.
    //but rawImgID should only be set in the case images got loaded
    long imageID; 

    String whoScan;
    String whenScan;
    String scannerName;
    String imgSwName;
    String scanNote;
    String imgAnaNote;
	
	/**
	 * Shared by every string combo that offers a "--New" item; it asks for a name, registers it
	 * and selects it.
	 */
	ActionListener new_item_launcher;
	/**
	 * Kept in a field so clearForm and the experiment listener can detach it while the
	 * hybridization combo is emptied and refilled.
	 */
	ActionListener hybNameComboActionListener;
	ActionListener sampleNameComboActionListener;
	DocumentListener textDocumentListener;
	ItemListener comboItemListener;
	PopupMenuListener comboPopupMenuListener;
	
	/**
	 * Maps hybridization name to a Long id: the two placeholders map to -2, names typed but not
	 * yet saved map to -1, and loaded or saved names map to their database id.
	 */
	HashMap hybNameIdMap;
    /**
     * Select which sections are shown; the close prompt in internalFrameClosing is offered only
     * when both are shown.
     */
    boolean displayExp = true;
    boolean displayHyb = true;

	/**
	 * Name and id of the experiment most recently created by saveExpToDB; the id stays -1 until
	 * the insert has run.
	 */
	String newExpName;
	long newExpId = -1;
	
	/**
	 * Placeholder strings kept at index 0 and 1 of the string combos; the input getters turn them
	 * into null or an empty string.
	 */
	public static final String SELECT = "--Select--";
	public static final String NEW = "--New";
	
    /**
     * Builds the full form with both the experiment and the hybridization sections.
     */
    public InputForm(ArrayTrackDesk d) {
	this(d, true, true);
	
    }
    /**
     * The title depends on display_exp; the listeners below are created before displayInputPage
     * because the panel builders attach them to their widgets.
     */
    public InputForm(ArrayTrackDesk d, boolean display_exp, boolean display_hyb) {
    	super(display_exp ? "Input Form" : "Hybridization info", true /*resizable*/, true /*closable*/, true /*maximizable*/, true /*minimizable*/);

        displayExp = display_exp;
        displayHyb = display_hyb;

        inframe = this;
        inputForm = this;
        
        // Disposing on close still calls internalFrameClosing first, which is where unsaved edits
        // can be written to the database.
        this.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
        this.addInternalFrameListener(this);
        // Every date in the form is shown and parsed with this pattern; a stored date of 7 March
        // 2004 appears as "03/07/2004".
        sdf = new SimpleDateFormat("MM/dd/yyyy");
        today = sdf.format(new Date());
        
        atdesk = d;
        container = d.desktopPane;
        formUpdated = false;
        
        listCombo = new ArrayList(20);
   	    

	// For a string combo whose selection just became NEW, asks for a name; the trimmed name is
	// added and selected only when Utils.addComboItem, called with the combo's name as category,
	// returns 1. A cancelled or blank answer puts the combo back on the SELECT placeholder at
	// index 0.
	new_item_launcher = 
	    new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			final JComboBox o = (JComboBox) ae.getSource();
	        String s = (String) o.getSelectedItem();
	        
	        //
	        // adding new item into the combo
	        //
	        
	        if (s != null && s.equals(NEW)) {
		    	String newItem = JOptionPane.showInternalInputDialog(inframe, 
		    	"New Item Name:");
		    	
		    	if (newItem != null && newItem.trim().length() > 0) {
		    		String key = newItem.trim();
		    		if (Utils.addComboItem(o.getName(), key) == 1) {
		    	    	o.addItem(key);
		    	    	o.setSelectedItem(key);
		    		}
		    	} else {
		    		o.setSelectedIndex(0); //SELECT item
		    		
		    	}
	    	}
	    }
	};
	    
	// Any selection change in a registered combo counts as an unsaved edit.
	comboItemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent ie) {
			formUpdated = true;
	    }
	};
	
	// Any insert, removal or attribute change in a registered text component counts as an unsaved
	// edit.
	textDocumentListener = new DocumentListener() {
	
		public void changedUpdate(DocumentEvent de) {
			formUpdated = true;
		}
	
		public void insertUpdate(DocumentEvent de) {
			formUpdated = true;
		}
	
		public void removeUpdate(DocumentEvent de) {
			formUpdated = true;
		}
	};
	
	// Attached only to the experiment and hybridization combos, so the user is offered a save
	// before switching away from an edited record.
	comboPopupMenuListener = new PopupMenuListener() {
		public void popupMenuCanceled(PopupMenuEvent pe) {
			JComboBox o = (JComboBox) pe.getSource();
			o.repaint();
			System.out.println("3333 expnamecombo popupMenuCanceled ");
		}
	
		// The check runs later on the event queue, after the popup is shown. A save is offered
		// only when the form is dirty and a real record, not a placeholder, is selected; yes saves
		// the matching section with msgOn false so no further confirmation appears, and the dirty
		// flag is then cleared whatever the answer.
		public void popupMenuWillBecomeVisible(PopupMenuEvent pe) {
			final JComboBox o = (JComboBox) pe.getSource();
			SwingUtilities.invokeLater(new Runnable (){
				public void run() {
					boolean ask = false;
					// The experiment combo holds ExpItem objects while the hybridization combo
					// holds strings, hence the two ways of testing for placeholders.
					if(o.getSelectedItem() instanceof ExpItem){
					    ExpItem ei = (ExpItem)o.getSelectedItem();
						if (formUpdated && !ei.equals(ExpItem.NEW) && !ei.equals(ExpItem.SELECT)) {
							ask = true;
						}
					}else {	   
						String s = (String) o.getSelectedItem();	
						if (formUpdated && !s.equals(NEW) && !s.equals(SELECT)) {
							ask = true;
						}
					}
					if (ask) {
						int answer = JOptionPane.showConfirmDialog(o, 
					    "Save the form changes to database ?");
						// OK_OPTION and YES_OPTION share the value 0, so the Yes button of this
						// yes/no/cancel dialog is what triggers the save.
						if (answer == JOptionPane.OK_OPTION) {
							if (o.equals(expNameCombo)) {
								saveExpToDB(false);
							}
							if (o.equals(hybNameCombo)) {
								saveHybToDB(false);
							}
						} else {
							o.setSelectedItem(0);
						}
					}
					formUpdated = false;
					o.repaint();
					inputForm.repaint();
				}
			});
	    }
	
		public void popupMenuWillBecomeInvisible(final PopupMenuEvent pe) {
			JComboBox o = (JComboBox) pe.getSource();
			o.repaint();
		}
	};
	
	// Only the first form creates the static paste listener; later forms reuse it.
	if (pasteMouseListener == null) {
		pasteMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				if (SwingUtilities.isRightMouseButton(me) || me.isPopupTrigger()) {
					Object src = me.getSource();
					if (src instanceof JTextComponent) {
						((JTextComponent) src).paste();
					}
				}
			}
		};
	}
	
    	// Runs last, after every listener field has been assigned, since the panel builders attach
    	// those listeners.
    	displayInputPage();
	
    }
    
	/**
	 * Builds both section panels, loads the combos, adds the button row and the required-field
	 * notice, registers change listeners on the whole panel tree and adds the frame to the
	 * desktop, maximized.
	 */
	public void displayInputPage() {

	//desktop pane info
	Dimension dd = container.getSize();
	System.out.println("desktoppane width "+dd.getWidth()
			   + " height "+dd.getHeight()
		   );
    
	//panel group 1: experiment info
	JPanel expBorderPanel = setExpPanel();
	// The hybridization panel is always built, even when it is not shown, because clearForm,
	// clearHybForm and setFormEnabled use its widgets.
	JPanel hybBorderPanel = setHybPanel();
    
	// Must follow both panel builders: loadExpCombo fills array4HybCombo and every combo
	// registered in listCombo, and those are created in setExpPanel and setHybPanel.
	loadExpCombo();
    
	//button group
	JButton cleanButton = new JButton("     Clean Form    ");
	cleanButton.setBackground(Color.green);
	cleanButton.setActionCommand("ClearForm");
	cleanButton.setToolTipText("Clean input form");
	cleanButton.addActionListener(this);

	//print button
	JButton printButton = new JButton("     Print Form    ");
	printButton.setBackground(Color.green);
	printButton.setActionCommand("PrintForm");
	printButton.addActionListener(this);

	//summary button
	JButton summaryButton = new JButton("    View Summary   ");
	summaryButton.setBackground(Color.green);
	summaryButton.setActionCommand("HELP");
	summaryButton.addActionListener(this);
    
	//help button
	JButton helpButton = new JButton("Help");
	// Help for this page is looked up under the "About Input Page" key, with the button's command
	// selecting the topic.
	HelpAction help = new HelpAction("About Input Page");
	helpButton.setActionCommand("inputpage");
	helpButton.addActionListener(help);
    
	JPanel saveButtonPanel = new JPanel();
    saveButtonPanel.add(cleanButton);
    saveButtonPanel.add(printButton);

    saveButtonPanel.add(helpButton);
    JPanel shpanel = new JPanel(new BorderLayout());
    shpanel.add(saveButtonPanel, BorderLayout.CENTER);

    JPanel emptyPanel1 = new JPanel();
    emptyPanel1.setMinimumSize(new Dimension(300,50));
    emptyPanel1.setPreferredSize(new Dimension(300,50));

    //inputPanel composed of two sub-panels
	inputPanel = new JPanel();
	inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.Y_AXIS));

	JPanel step1_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	JLabel step1_label = new JLabel("Experiment Design", 
						ImageIcons.getCircle1Icon(), JLabel.LEFT);
		
	step1_panel.add(step1_label);

	JPanel step2_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	JLabel step2_label = new JLabel("Hybridization and Data", 
						ImageIcons.getCircle2Icon(),JLabel.LEFT);
		
	step2_panel.add(step2_label);
	
	JPanel notice_panel = new JPanel();
	notice_panel.add(new JLabel("<html><font color=red><strong> * is required </strong></font></html>"));

	inputPanel.add(shpanel);
	inputPanel.add( notice_panel);
	inputPanel.add(step1_panel);
	inputPanel.add(expBorderPanel);
	// The experiment section is still added and only hidden, so methods that read its widgets keep
	// working in hybridization-only mode.
	if(!displayExp){
	    shpanel.setVisible(false);
		notice_panel.setVisible(false);
	    step1_panel.setVisible(false);
	    expBorderPanel.setVisible(false);
	}
	
	// The step 2 heading is shown only together with the experiment section; in hybridization-only
	// mode the hybridization panel appears alone.
	if (displayHyb){
		
		if (displayExp) {
			inputPanel.add(step2_panel);
		}
		inputPanel.add(hybBorderPanel);
    }

	    // Walks the finished panel tree once, so every text component and combo added above is
	    // watched for edits; the experiment and hybridization combos are skipped inside
	    // addFormChangeListener.
	    addFormChangeListener(inputPanel);
	    
    JScrollPane inputScrollPane = new JScrollPane(inputPanel);
    inputScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    
    //set contents of internal frame
    inframe.setContentPane(inputScrollPane);
    // The frame must be inside the desktop pane before it can be maximized and shown there.
    container.add(inframe);
    
    
    
    // A vetoed maximize only logs the exception; the frame is still packed and shown.
    try {
      	inframe.setMaximum(true);
    } catch (PropertyVetoException pve) {
	System.err.println(pve);
    }

    inframe.pack();
    inframe.setVisible(true);
    
    // With both sections shown the frame is stretched over the desktop size measured at the start;
    // a 1200 by 800 desktop gives a 1200 by 800 frame at the origin.
    if (displayExp && displayHyb){
	inframe.reshape(0, 0,
            new Double(dd.getWidth()).intValue(),
            new Double(dd.getHeight()).intValue());
    }
    }

    /**
     * Starts one thread per combo to fetch its items by combo name, waits for all of them, then
     * adds the items on the calling thread so only that thread touches the Swing widgets. Combos
     * sharing a name, such as the two label combos, read the same loaded array.
     */
    protected void loadCombos(List combos_list) {
    	List combo_loading_threads = new ArrayList(20);
    	final Map loaded_arrays = new HashMap();
    	Iterator it = combos_list.iterator();
    	while (it.hasNext()) {
			final String combo_name = ((JComboBox) it.next()).getName();
		    Thread t = new Thread() {
			public void run() {
			    String[] items = Utils.loadComboItems(combo_name);
			    loaded_arrays.put(combo_name, items);
			}
			};
			combo_loading_threads.add(t);
			t.start();
		}
	
		Iterator thread_it = combo_loading_threads.iterator();
		while (thread_it.hasNext()) {
			Thread t = (Thread) thread_it.next();
			// The join is retried after an interruption, so the loop leaves only once that loader
			// thread has finished.
			while (true) {
				try {
					t.join();
					break;
				} catch (InterruptedException ie) {
					System.err.println(ie);
				}
			}
		}
	
		it = combos_list.iterator();
		while (it.hasNext()) {
			JComboBox combo = (JComboBox) it.next();
			String[] items = (String[]) loaded_arrays.get(combo.getName());
			// Loaded items are appended after the two placeholders already in the combo.
			for (int i = 0; i < items.length; i++) {
				combo.addItem(items[i]);
			}
			combo.getPreferredSize();
		}
    }
   

	/**
	 * Builds the experiment section: the experiment selector with delete and privilege buttons,
	 * the descriptive fields on the left, the protocol import/export rows on the right, the Save
	 * Exp button, and the listeners that create, load, save and delete experiments.
	 */
	JPanel setExpPanel() {

		// setting key panel for experiment
		TitledBorder expTB = BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "");
		expTB.setTitleColor(titleColor);
		expTB.setTitleFont(titleFont);

		JPanel expBorderPanel = new JPanel();
		expBorderPanel.setBorder(expTB);

		JPanel expKeyPanel = new JPanel();
		JSeparator borderSeparator = new JSeparator(0);
		borderSeparator.setPreferredSize(new Dimension(700, 10));

		JPanel expPanel = new JPanel();
		JPanel expSaveButtonPanel = new JPanel();

		expBorderPanel.setLayout(new BoxLayout(expBorderPanel, BoxLayout.Y_AXIS));
		expBorderPanel.add(expKeyPanel);
		expBorderPanel.add(borderSeparator);
		expBorderPanel.add(expPanel);
		expBorderPanel.add(expSaveButtonPanel);
		if (!displayHyb) {
			expBorderPanel.add(borderSeparator);
		}

		// Experiment item
		JLabel expKeyLabel = new JLabel(
				"<html><font color=red><strong>* Experiment ID: </strong></font></html>");

		// Several places depend on index 0 being SELECT and index 1 being NEW; loadExpCombo
		// appends the readable experiments after them.
		expNameCombo = new JComboBox();
		expNameCombo.setName("expName");
		expNameCombo.addItem(ExpItem.SELECT);
		expNameCombo.addItem(ExpItem.NEW);
		expNameCombo.setPreferredSize(new Dimension(200, 25));

		expKeyPanel.add(expKeyLabel);
		expKeyPanel.add(expNameCombo);

		// experiment delete button
		JButton expDeleteButton = new JButton("Delete Exp", ImageIcons
				.getDeleteIcon());
		expDeleteButton.setToolTipText("delete the experiment section");
		expDeleteButton.setBackground(new Color(157, 159, 225));
		// Edit privileges button
		privsEditor = new ExpPrivilegesEditor(this);
		editPrivsBtn = new JButton(privsEditor);
		editPrivsBtn
				.setToolTipText("allow or deny other users to view or modify this experiment");
		editPrivsBtn.setBackground(new Color(157, 159, 225));

		expKeyPanel.add(expDeleteButton);
		expKeyPanel.add(editPrivsBtn);

		// experiment save button
		JButton expSaveButton = new JButton("Save Exp", ImageIcons
				.getUpdateIcon());
		expSaveButton.setToolTipText("save the experiment section");
		expSaveButton.setBackground(Color.pink);
		expSaveButtonPanel.add(new JLabel(
				"<html><font color=red><strong> Must </strong></font></html>"));
		expSaveButtonPanel.add(expSaveButton);
		expSaveButtonPanel
				.add(new JLabel(
						"<html><font color=red><strong> before continuing.</strong></font></html>"));

		// consists of left and right panels
		JPanel leftExpPanel = new JPanel();

		JPanel right_panel = new JPanel();
		JPanel contact_panel = new JPanel();
		JPanel all_protocol_panel = new JPanel();

		JSeparator expHyb = new JSeparator(1);
		JSeparator columnSeparator = new JSeparator(1);

		expPanel.setLayout(new BoxLayout(expPanel, BoxLayout.X_AXIS));
		expPanel.add(leftExpPanel);
		expPanel.add(columnSeparator);
		expPanel.add(all_protocol_panel);

		// general experiment information
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		leftExpPanel.setLayout(gridbag);
		// left panel

		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new java.awt.Insets(0, 0, 2, 0);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel exp_des_label = new JLabel("Exp Description:");
		exp_des_label.setForeground(Color.BLUE);
		gridbag.setConstraints(exp_des_label, c);

		expNoteText = new JTextArea();
		expNoteText.setLineWrap(true);
		expNoteText.setWrapStyleWord(true);
		JScrollPane expNoteScrollPane = new JScrollPane(expNoteText);
		expNoteScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		expNoteScrollPane.setPreferredSize(new Dimension(200, 40));
		expNoteScrollPane.setMaximumSize(new Dimension(200, 40));
		JPanel exp_des_panel = new JPanel();
		exp_des_panel.add(expNoteScrollPane);

		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_des_panel, c);

		leftExpPanel.add(exp_des_label);
		leftExpPanel.add(exp_des_panel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel experimenterLabel = new JLabel("Experimenter:");
		gridbag.setConstraints(experimenterLabel, c);
		experimenterText = new JTextField(7);

		JLabel exp_date_label = new JLabel("Date(mm/dd/yyyy): ");
		exp_date_label.setToolTipText("the initial date for this experiment");
		expMonthText = new JTextField(2);
		expDayText = new JTextField(2);
		expYearText = new JTextField(4);

		JPanel exp_date_panel = new JPanel();
		exp_date_panel.add(experimenterText);
		exp_date_panel.add(exp_date_label);
		exp_date_panel.add(expMonthText);
		exp_date_panel.add(new JLabel("/"));
		exp_date_panel.add(expDayText);
		exp_date_panel.add(new JLabel("/"));
		exp_date_panel.add(expYearText);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_date_panel, c);
		leftExpPanel.add(experimenterLabel);
		leftExpPanel.add(exp_date_panel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel inst_label = new JLabel("Institute:");
		gridbag.setConstraints(inst_label, c);
		// The institute combo is filled from the database by loadCombos and uses the shared
		// new-item launcher for its "--New" entry.
		instituteCombo = new JComboBox();
		instituteCombo.setName("institute");
		listCombo.add(instituteCombo);
		instituteCombo.addItem("--Select--");
		instituteCombo.addItem("--New");
		instituteCombo.addActionListener(new_item_launcher);

		JLabel div_label = new JLabel("Division:");
		divisionCombo = new JComboBox();
		divisionCombo.setName("division");
		listCombo.add(divisionCombo);
		divisionCombo.addItem("--Select--");
		divisionCombo.addItem("--New");
		divisionCombo.setPreferredSize(new Dimension(100, 25));
		divisionCombo.addActionListener(new_item_launcher);
		divisionCombo.addItemListener(comboItemListener);

		div_panel = new JPanel();
		div_panel.add(div_label);
		div_panel.add(divisionCombo);

		insdiv_panel = new JPanel();
		insdiv_panel.add(instituteCombo);
		// initially only institute panel is added at this panel and division
		// panel is added when NCTR is a institute chosen

		instituteCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String item = instituteCombo.getSelectedItem().toString();
				int c = insdiv_panel.getComponentCount();
				if (item.equals("NCTR")) {
					if (c < 2)
						insdiv_panel.add(div_panel);
				} else {
					if (c > 1)
						insdiv_panel.remove(1);
				}
				insdiv_panel.revalidate();
				insdiv_panel.repaint();
			}
		});

		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(insdiv_panel, c);

		leftExpPanel.add(inst_label);
		leftExpPanel.add(insdiv_panel);

		// Experiment Type

		// create an array list of checkbox
		expTypeChecks = new ArrayList(20);

		// create check box panel
		expTypeChecksPanel = new JPanel();
		expTypeChecksPanel.setLayout(new BoxLayout(expTypeChecksPanel,
				BoxLayout.Y_AXIS));

		JPanel et_panel = new JPanel();
		// Zero rows with three columns lets the grid grow by rows; the twelve type check boxes
		// fill four rows of three.
		et_panel.setLayout(new GridLayout(0, 3));

		for (int i = 0; i < expTypeSelection.length; i++) {
			JCheckBox ch = new JCheckBox(expTypeSelection[i]);
			expTypeChecks.add(ch);
			et_panel.add(ch);
		}
		// others
		otherExpTypeCheck = new JCheckBox("Others");
		otherExpTypeText = new JTextField(40);
		otherExpTypeText.setEnabled(false);
		// The free-text type field follows the Others check box, so text can be typed only while
		// the box is ticked.
		otherExpTypeCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (otherExpTypeCheck.isSelected())
					otherExpTypeText.setEnabled(true);
				else
					otherExpTypeText.setEnabled(false);
			}
		});
		JPanel other_panel = new JPanel();
		other_panel.add(otherExpTypeCheck);
		other_panel.add(otherExpTypeText);

		expTypeChecksPanel.add(et_panel);
		expTypeChecksPanel.add(other_panel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel exp_type_label = new JLabel("Exp Types:");
		gridbag.setConstraints(exp_type_label, c);
		exp_type_label
				.setToolTipText("use Selection button to choose experiment types");

		JButton exp_type_button = new JButton("Select");
		exp_type_button
				.setToolTipText("click Selection button to choose experiment types");

		expTypeTextArea = new JTextArea();
		expTypeTextArea.setLineWrap(true);
		expTypeTextArea.setWrapStyleWord(true);
		expTypeTextArea.setEnabled(false);
		JScrollPane expTypeScrollPane = new JScrollPane(expTypeTextArea);
		expTypeScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		expTypeScrollPane.setPreferredSize(new Dimension(200, 40));
		expTypeScrollPane.setMaximumSize(new Dimension(200, 40));

		// editing is done only through the select button
		expTypeTextArea.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JOptionPane.showMessageDialog(inframe,
						"Please use select button on the right.");
			}
		});

		JPanel exp_type_panel = new JPanel();
		exp_type_panel.add(expTypeScrollPane);
		exp_type_panel.add(exp_type_button);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_type_panel, c);
		leftExpPanel.add(exp_type_label);
		leftExpPanel.add(exp_type_panel);

		// keywords
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel keywd_label = new JLabel("Key words:");
		gridbag.setConstraints(keywd_label, c);
		keywdField = new JTextField(17);
		JPanel keywdPanel = new JPanel();
		keywdPanel.add(keywdField);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(keywdPanel, c);

		leftExpPanel.add(keywd_label);
		leftExpPanel.add(keywdPanel);

		// PhenoAnchoring Type

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel pheno_type_label = new JLabel("Phenotype Anchoring:");
		gridbag.setConstraints(pheno_type_label, c);
		pheno_type_label
				.setToolTipText("the parameters or conditions tested, such as time, dose or genetic variation");

		JButton pheno_type_button = new JButton("Select");
		pheno_type_button
				.setToolTipText("click Selection button to select factors");

		phenoTypeTextArea = new JTextArea();
		phenoTypeTextArea.setLineWrap(true);
		phenoTypeTextArea.setWrapStyleWord(true);
		phenoTypeTextArea.setEnabled(false);
		phenoTypeTextArea
				.setToolTipText("the parameters or conditions tested, such as time, dose or genetic variation");
		JScrollPane phenoTypeScrollPane = new JScrollPane(phenoTypeTextArea);
		phenoTypeScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		phenoTypeScrollPane.setPreferredSize(new Dimension(200, 40));
		phenoTypeScrollPane.setMaximumSize(new Dimension(200, 40));
		// editing is done only through the select button
		phenoTypeTextArea.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JOptionPane.showMessageDialog(inframe,
						"Please use select button on the right.");
			}
		});

		JPanel pheno_type_panel = new JPanel();
		pheno_type_panel.add(phenoTypeScrollPane);
		pheno_type_panel.add(pheno_type_button);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(pheno_type_panel, c);
		leftExpPanel.add(pheno_type_label);
		leftExpPanel.add(pheno_type_panel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel exp_comm_label = new JLabel("Comments: ");
		gridbag.setConstraints(exp_comm_label, c);

		expCommText = new JTextArea();
		expCommText.setLineWrap(true);
		expCommText.setWrapStyleWord(true);
		JScrollPane expCommScrollPane = new JScrollPane(expCommText);
		expCommScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		expCommScrollPane.setPreferredSize(new Dimension(200, 40));
		expCommScrollPane.setMaximumSize(new Dimension(200, 40));
		JPanel exp_comm_panel = new JPanel();
		exp_comm_panel.add(expCommScrollPane);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_comm_panel, c);
		leftExpPanel.add(exp_comm_label);
		leftExpPanel.add(exp_comm_panel);

		// experiment design protocols
		all_protocol_panel.setLayout(gridbag);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel nctrPtcLabel = new JLabel("Protocol: ");
		gridbag.setConstraints(nctrPtcLabel, c);
		nctrPtcField = new JTextField(8);
		// In each protocol row Import only records the chosen file and sets its import flag; the
		// upload happens later, when an existing experiment is saved. Export reads the stored file
		// back from the database.
		JButton nctrPtcButton = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		nctrPtcButton.setToolTipText("uploading NCTR protocol file into database");
		JButton ptcExportButton = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		ptcExportButton.setToolTipText("downloading NCTR protocol file from database");
		nctrPtcButton.setActionCommand("import_nctr_protocol");
		nctrPtcButton.addActionListener(this);
		ptcExportButton.setActionCommand("export_nctr_protocol");
		ptcExportButton.addActionListener(this);
		JPanel nctr_ptc_panel = new JPanel();
		nctr_ptc_panel.add(nctrPtcField);
		nctr_ptc_panel.add(nctrPtcButton);
		nctr_ptc_panel.add(ptcExportButton);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(nctr_ptc_panel, c);
		all_protocol_panel.add(nctrPtcLabel);
		all_protocol_panel.add(nctr_ptc_panel);

		// exp design protocol
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel expdes_DocLabel = new JLabel("Exp Design Protocol: ");
		gridbag.setConstraints(expdes_DocLabel, c);
		expPtcField = new JTextField(8);
		JButton expPtcButton = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		expPtcButton.setToolTipText("uploading Experiment protocol file into database");
		JButton expPtcExportButton = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		expPtcExportButton.setToolTipText("downloading Experiment protocol file from database");
		expPtcButton.setActionCommand("import_exp_protocol");
		expPtcButton.addActionListener(this);
		expPtcExportButton.setActionCommand("export_exp_protocol");
		expPtcExportButton.addActionListener(this);
		JPanel exp_ptc_panel = new JPanel();
		exp_ptc_panel.add(expPtcField);
		exp_ptc_panel.add(expPtcButton);
		exp_ptc_panel.add(expPtcExportButton);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_ptc_panel, c);
		all_protocol_panel.add(expdes_DocLabel);
		all_protocol_panel.add(exp_ptc_panel);

		// hybridization protocol
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel hyb_ptc_label = new JLabel("Hybridization Protocol: ");
		gridbag.setConstraints(hyb_ptc_label, c);

		hybPtcField = new JTextField(8);
		JButton hybPtc_imp_button = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		JButton hybPtc_exp_button = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		hybPtc_imp_button.setToolTipText("uploading Hybridization protocol file into database");
		hybPtc_exp_button.setToolTipText("downloading Hybridization protocol file from database");
		hybPtc_imp_button.setActionCommand("import_hyb_protocol");
		hybPtc_imp_button.addActionListener(this);
		hybPtc_exp_button.setActionCommand("export_hyb_protocol");
		hybPtc_exp_button.addActionListener(this);
		JPanel hyb_ptc_panel = new JPanel();
		hyb_ptc_panel.add(hybPtcField);
		hyb_ptc_panel.add(hybPtc_imp_button);
		hyb_ptc_panel.add(hybPtc_exp_button);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(hyb_ptc_panel, c);
		all_protocol_panel.add(hyb_ptc_label);
		all_protocol_panel.add(hyb_ptc_panel);

		// labeling protocol
		JLabel labelMtLabel = new JLabel("Labeling Protocols: ");
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		gridbag.setConstraints(labelMtLabel, c);
		labelPtcField = new JTextField(8);
		JButton labelPtc_imp_button = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		JButton labelPtc_exp_button = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		labelPtc_imp_button.setToolTipText("uploading Label protocol file into database");
		labelPtc_exp_button.setToolTipText("downloading Label protocol file from database");
		labelPtc_imp_button.setActionCommand("import_label_protocol");
		labelPtc_imp_button.addActionListener(this);
		labelPtc_exp_button.setActionCommand("export_label_protocol");
		labelPtc_exp_button.addActionListener(this);
		JPanel label_bt_panel = new JPanel();
		label_bt_panel.add(labelPtcField);
		label_bt_panel.add(labelPtc_imp_button);
		label_bt_panel.add(labelPtc_exp_button);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(label_bt_panel, c);
		all_protocol_panel.add(labelMtLabel);
		all_protocol_panel.add(label_bt_panel);

		// RNA Extraction protocols
		JLabel rnaPtcLabel = new JLabel("RNA Extraction Protocols: ");
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		gridbag.setConstraints(rnaPtcLabel, c);
		rnaPtcField = new JTextField(8);
		JButton rnaPtc_imp_button = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		JButton rnaPtc_exp_button = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		rnaPtc_imp_button.setToolTipText("uploading RNA extraction protocol file into database");
		rnaPtc_exp_button.setToolTipText("downloading RNA extraction protocol file from database");
		rnaPtc_imp_button.setActionCommand("import_rna_protocol");
		rnaPtc_imp_button.addActionListener(this);
		rnaPtc_exp_button.setActionCommand("export_rna_protocol");
		rnaPtc_exp_button.addActionListener(this);
		JPanel rna_bt_panel = new JPanel();
		rna_bt_panel.add(rnaPtcField);
		rna_bt_panel.add(rnaPtc_imp_button);
		rna_bt_panel.add(rnaPtc_exp_button);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(rna_bt_panel, c);
		all_protocol_panel.add(rnaPtcLabel);
		all_protocol_panel.add(rna_bt_panel);

		// exp publication
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel exppub_DocLabel = new JLabel("Manuscript/Reprint: ");
		gridbag.setConstraints(exppub_DocLabel, c);
		pubPtcField = new JTextField(8);
		JButton expPubButton = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		JButton expPubExportButton = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		expPubButton.setToolTipText("uploading Reprint file into database");
		expPubExportButton.setToolTipText("downloading  Reprint file from database");
		expPubButton.setActionCommand("import_pub_protocol");
		expPubButton.addActionListener(this);
		expPubExportButton.setActionCommand("export_pub_protocol");
		expPubExportButton.addActionListener(this);
		JPanel exp_pub_panel = new JPanel();
		exp_pub_panel.add(pubPtcField);
		exp_pub_panel.add(expPubButton);
		exp_pub_panel.add(expPubExportButton);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_pub_panel, c);
		all_protocol_panel.add(exppub_DocLabel);
		all_protocol_panel.add(exp_pub_panel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel expsig_DocLabel = new JLabel("Significant Gene List: ");
		expSigField = new JTextField(8);
		JButton expSigButton = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		JButton expSigExportButton = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		expSigButton.setToolTipText("uploading gene list file into database");
		expSigExportButton.setToolTipText("downloading gene list file from database");
		expSigButton.setEnabled(false); // only export is allowed
		expSigButton.setActionCommand("import_genelist_protocol");
		expSigButton.addActionListener(this);
		expSigExportButton.setActionCommand("export_genelist_protocol");
		expSigExportButton.addActionListener(this);
		JPanel exp_sig_panel = new JPanel();
		exp_sig_panel.add(expSigField);
		exp_sig_panel.add(expSigButton);
		exp_sig_panel.add(expSigExportButton);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_sig_panel, c);
		// Lets the popup listener offer to save edits before the user switches to another
		// experiment.
		expNameCombo.addPopupMenuListener(comboPopupMenuListener);

		// add new experiment listener-------------------->
		expNameCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ie) {
				System.out.println("------------------------");
				ExpItem ei = (ExpItem) expNameCombo.getSelectedItem();
				if (ei.equals(ExpItem.NEW)) {
					GridBagLayout gridbag = new GridBagLayout();
					GridBagConstraints c = new GridBagConstraints();
					c.weightx = 0;
					c.weighty = 0;
					c.fill = GridBagConstraints.NONE;
					c.insets = new java.awt.Insets(0, 0, 2, 0);

					JPanel askKeyPanel = new JPanel();
					askKeyPanel.setLayout(gridbag);
					c.anchor = GridBagConstraints.EAST;
					c.gridwidth = 1;
					JLabel owneridlabel = new JLabel("User Group Name: ",
							ImageIcons.getPersonIcon(), JLabel.TRAILING);
					owneridlabel
							.setToolTipText("Arbitrary, groups experiments together in the database tree at left");
					gridbag.setConstraints(owneridlabel, c);

					c.anchor = GridBagConstraints.WEST;
					c.gridwidth = GridBagConstraints.REMAINDER;
					final JComboBox ownerBox = new JComboBox();
					ownerBox.addItem("--Select--");
					ownerBox.addItem("--New");
					// fill owner ComboBox with the owner names
					loadOwnerBox(ownerBox);

					ownerBox
							.setToolTipText("Arbitrary, groups experiments together in the database tree at left");
					// Preselects the last group used or the one passed to setNewExpForm; a name
					// not in the list leaves the selection unchanged, since the combo is not
					// editable.
					if (ownerName != null)
					// set last used owner as default
					{
						ownerBox.setSelectedItem(ownerName);
						System.out.println("----set ownerbox=" + ownerName);
					}
					JLabel eg_group_label = new JLabel(
							"e.g., John Lab; mygrp; Anonymous ...");
					JPanel o_p = new JPanel();
					o_p.add(ownerBox);
					o_p.add(eg_group_label);
					gridbag.setConstraints(o_p, c);
					askKeyPanel.add(owneridlabel);
					askKeyPanel.add(o_p);

					c.anchor = GridBagConstraints.EAST;
					c.gridwidth = 1;
					JLabel expidlabel = new JLabel("Experiment Name: ",
							new MetalIconFactory.TreeFolderIcon(),
							JLabel.TRAILING);
					gridbag.setConstraints(expidlabel, c);

					c.anchor = GridBagConstraints.WEST;
					c.gridwidth = GridBagConstraints.REMAINDER;
					final JTextField expIDfield = new JTextField(10);
					JLabel eg_exp_label = new JLabel(
							"e.g., myexp; Rat treated with drug; ...");
					JPanel e_p = new JPanel();
					e_p.add(expIDfield);
					e_p.add(eg_exp_label);
					gridbag.setConstraints(e_p, c);
					askKeyPanel.add(expidlabel);
					askKeyPanel.add(e_p);

					c.anchor = GridBagConstraints.EAST;
					c.gridwidth = 1;
					JLabel oidlabel = new JLabel("Owner ID: ");
					gridbag.setConstraints(oidlabel, c);

					c.anchor = GridBagConstraints.WEST;
					c.gridwidth = GridBagConstraints.REMAINDER;
					final JTextField oIDfield = new JTextField(10);
					// The owner id is shown for information only and comes from the desk's current
					// user.
					oIDfield.setEnabled(false);
					oIDfield.setText(ArrayTrackDesk.getSharedInstance()
							.getUserNameUpper());
					JPanel oid_p = new JPanel();
					oid_p.add(oIDfield);
					gridbag.setConstraints(oid_p, c);
					askKeyPanel.add(oidlabel);
					askKeyPanel.add(oid_p);

					JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
					sep.setPreferredSize(new Dimension(50, 10));

					String notes = "<html><font color=blue>"
							+ "<UL><LI>User Group Name can be any text. It is used to organize a set of experiments "
							+ "<br>conducted by the User Group and will be displayed in the database tree"
							+ "  <LI>Experiment Name can be any text. We recommend that the name you use "
							+ "<br> should be descriptive to the experiment  .  </UL>"
							+ "</font></html>";
					JLabel notes_label = new JLabel(notes);
					JPanel n_p = new JPanel();
					n_p.add(notes_label);

					JPanel key_panel = new JPanel();
					key_panel.setLayout(new BoxLayout(key_panel,
							BoxLayout.Y_AXIS));
					key_panel.add(askKeyPanel);
					key_panel.add(sep);
					key_panel.add(n_p);

					JOptionPane jop = new JOptionPane(key_panel,
							JOptionPane.INFORMATION_MESSAGE,
							JOptionPane.OK_CANCEL_OPTION);

					// The dialog is non-modal, so setVisible returns at once and the result is
					// handled by the property listener below when the option pane's value changes.
					final JDialog jd = jop.createDialog(inframe,
							"Create New Experiment");

					jd.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
					jd.setModal(false);
					jd.setVisible(true);
					// Value 0 is the OK button of the OK/Cancel pane; any other integer value,
					// such as Cancel, returns the experiment combo to SELECT.
					jop.addPropertyChangeListener(new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent pe) {
							String prop = pe.getPropertyName();
							if (prop.equals(JOptionPane.VALUE_PROPERTY)) {
								System.out
										.println("!!! property value changed");
								if (jop.getValue() instanceof Integer) {
									int value = ((Integer) jop.getValue())
											.intValue();
									if (value == 0) {
										String key = expIDfield.getText().trim();
										int error = 0;

										userName = ArrayTrackDesk
												.getSharedInstance()
												.getUserNameUpper();

										// borrow ownerName
										ownerName = ownerBox
												.getSelectedItem().toString()
												.trim().toUpperCase();
										// A group name starting with "--" means a placeholder is
										// still selected, so no experiment is created.
										if (ownerName.startsWith("--")) {
											JOptionPane.showMessageDialog(
													inframe,
													"User group name is missing");
											return;
										}

										// The duplicate check compares the trimmed name exactly,
										// case included, with every experiment name returned by
										// Utils.getAllExpName.
										List expname_list = Utils
												.getAllExpName();
										if (expname_list.contains(key)) {
											JOptionPane
													.showMessageDialog(
															inframe,
															"Can't assign duplicate name to ID",
															"Duplicate ID",
															JOptionPane.ERROR_MESSAGE);
											error = 1;
										}
										// The form is cleared whether or not the name was a
										// duplicate; clearing selects ExpItem.SELECT, which fires
										// this listener's SELECT branch.
										clearForm();
										if (error == 0) {
											// The new experiment exists only in the combo with id
											// -1 until Save Exp; saveExpToDB treats a negative id
											// as an insert, and reselecting the item stops early
											// in the branch below.
											ExpItem new_exp = new ExpItem(-1l,
													key);
											expNameCombo.addItem(new_exp);
											expNameCombo
													.setSelectedItem(new_exp);
											// With id -1 getSampleItemsForExp returns an empty
											// list, so the sample combos hold just their
											// placeholders.
											loadSampleNameCombo(-1l);
											newExpName = key; // name of the new experiment
											newExpId = -1;
										}
									} else {
										expNameCombo.setSelectedIndex(0);
									}
								}
							}
						}
					});

					// A new group typed here is added only to this combo; it becomes a stored
					// owner once an experiment is saved with it, because loadOwnerBox reads owners
					// from saved experiments.
					ownerBox.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							final JComboBox o = (JComboBox) ae.getSource();
							String s = (String) o.getSelectedItem();

							if (s != null && s.equals("--New")) {

								String newItem = JOptionPane
										.showInternalInputDialog(jd
												.getContentPane(),
												"New Item Name:");

								if (newItem != null
										&& newItem.trim().length() > 0) {

									String key = newItem.trim();

									o.addItem(key);
									o.setSelectedItem(key);

								} else {
									o.setSelectedIndex(0);
								}
							}
						}
					});

					setFormEnabled(true);
				} else if (ei.equals(ExpItem.SELECT)) {
					setFormEnabled(true);
				} else {
					// An existing experiment: its id and name come from the ExpItem itself.
					long exp_id = ei.getExpId();
					String exp_name = ei.getExpName();

					// Id -1 marks the unsaved item created by the dialog; returning keeps whatever
					// the user has typed for it.
					if (exp_id == -1L) {
						return;
					}

					// Clears the fields but keeps the current combo selection, then loads the
					// stored values into them.
					clearExpForm(false);
					loadExpToForm(exp_id);

					if (displayHyb) {
						if (hybNameCombo != null) {
							// The listener is detached while the hybridization combo is emptied
							// and refilled so the removals and additions do not trigger
							// hybridization loads.
							hybNameCombo
									.removeActionListener(hybNameComboActionListener);
							hybNameCombo.removeAllItems();
							hybNameCombo.addItem("--Select--");
							hybNameCombo.addItem("--New");

							loadHybCombo(exp_id); // update hyb

							Iterator it = hybNameIdMap.keySet().iterator();
							while (it.hasNext()) {
								String key = it.next().toString();
								long value = (Long) hybNameIdMap.get(key);
							}
							hybNameCombo
									.addActionListener(hybNameComboActionListener);

							clearHybForm(false); // update hyb
						}
						if (sampleName1Combo != null
								|| sampleName2Combo != null) {
							// Uses expID, which loadExpToForm has just set, to list the samples
							// owned by or used in this experiment.
							loadSampleNameCombo(expID);
						}
					}
					// The form is editable only when the user may update this experiment;
					// setFormEnabled keeps the two key combos usable either way.
					setFormEnabled(atdesk.canUserUpdate(expID));
					// Index 2 is the first real hybridization after the two placeholders; with
					// "--Select--", "--New" and "hyb1" the count is 3, so "hyb1" is selected and
					// loaded by its listener.
					if (hybNameCombo != null && hybNameCombo.getItemCount() > 2) {
						hybNameCombo.setSelectedIndex(2);
					}
				}
				// Cleared last because loading the fields fires the document and item listeners,
				// which would otherwise mark the form as edited.
				formUpdated = false;
			}
		});

		// listeners
		expSaveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (saveExpToDB(true)) {

					// highlight and show selected item in tree
					HashSet sel_tree_nodes = new HashSet();
					// saveExpToDB refreshes expID, so this is the id of the record just saved.
					sel_tree_nodes.add(expID);
					int answer = JOptionPane
							.showConfirmDialog(
									inframe,
									"The experiment has been successfully saved and will be highlighted in the database tree on the left. \r\n To close the form, click OK.",
									"Success", JOptionPane.OK_CANCEL_OPTION);
					if (answer == JOptionPane.OK_OPTION)
						inframe.doDefaultCloseAction();

					ArrayTrackDesk.atDeskInstance.getDatabaseContentsTree()
							.clearSelection();
					ArrayTrackDesk.atDeskInstance.getDatabaseContentsTree()
							.selectExp(sel_tree_nodes);
				}
			}
		});

		// Deletes the selected experiment with all dependent records, then asks the desk to
		// refresh its database tree.
		expDeleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				deleteExpToDB();
				atdesk.postUpdateDatabaseContentsTree();
			}
		});

		// The current text is split on ";" to preselect choices in the dialog; on Yes the
		// selections are joined with ";", so choosing "dose" and "time" builds ";dose;time" and
		// then "dose;time". A null selection leaves an empty string.
		pheno_type_button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				System.out.println("call phenoSelection");
				String[] pheno_types = null;
				String pheno_type = phenoTypeTextArea.getText();
				if (pheno_type != null && pheno_type.length() > 0)
					pheno_types = pheno_type.split(";");
				if (phenoDialog == null) {

					phenoDialog = new PhenoTypeDialog(
							ArrayTrackDesk.getSharedInstance(),
							"phenotype anchoring (check all applied)");
				}
				if (pheno_types != null)
					phenoDialog.setSelectedCols(pheno_types);
				phenoDialog.setVisible(true);
				int answer = phenoDialog.isConfirmed();

				if (answer == PhenoTypeDialog.YES_OPTION) {
					phenoType = "";
					String[] s = phenoDialog.getSelectedCols();
					if (s != null) {
						for (int i = 0; i < s.length; i++) {
							phenoType += ";" + s[i];
						}
						phenoType = phenoType.substring(1);
					}
					phenoTypeTextArea.setText(phenoType);
					phenoTypeTextArea.setEnabled(false);
				}
			}

		});

		// Ticked types are joined with "; " and the Others text is always appended, even when
		// empty. Ticking "acute" and "chronic" with no other text gives "; acute; chronic; ", and
		// dropping the first two characters leaves "acute; chronic; "; nothing ticked and no text
		// gives an empty string.
		exp_type_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				int answer = JOptionPane.showConfirmDialog(inframe,
						expTypeChecksPanel,
						"Experiment types (check all applied)",
						JOptionPane.OK_CANCEL_OPTION);
				if (answer == JOptionPane.OK_OPTION) {
					expType = "";
					Iterator it = expTypeChecks.iterator();
					while (it.hasNext()) {
						JCheckBox jc = (JCheckBox) it.next();
						String jcname = jc.getText();
						if (jc.isSelected()) {
							expType = expType + "; " + jcname;
						}
					}
					expType = expType + "; " + otherExpTypeText.getText();
					if (expType.startsWith(";"))
						expType = expType.substring(2);
					expTypeTextArea.setText(expType);
					expTypeTextArea.setEnabled(false);
				}
			}
		});

		return expBorderPanel;
	}

  /**
   * Returns the user group last chosen in the new-experiment dialog or set through setOwnerName.
   */
  public String getOwnerName() {
    return this.ownerName;
  }

  /**
   * Appends the distinct non-null owner ids stored on experiments, in sorted order; a database
   * error is only printed and the combo keeps just its placeholders.
   */
  protected void loadOwnerBox(JComboBox combo) {
    try {
      Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().
          createStatement();
      String sql = "SELECT unique(ownerid) FROM exp WHERE ownerid is not null ORDER BY ownerid";
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next()) {
        String s = rs.getString(1);
        combo.addItem(s);
      }
      rs.close();
      stmt.close();
    }
    catch (SQLException sqle) {
      System.out.println("error when load unique owner id" +
                         sqle.getMessage());
    }

  }

  /**
   * Builds the sample and label section: a tabbed pane with sample and label selectors for channel
   * 1 and 2, plus who/when/notes fields shared by both channels.
   */
  JPanel setLabelingPanel() {
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 0;
    c.weighty = 0;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 2, 2, 0);
    c.gridwidth = 1;

    // ------- label -------
    JPanel labelBorderPanel = new JPanel();
    labelBorderPanel.setLayout(new BoxLayout(labelBorderPanel, BoxLayout.Y_AXIS));
    TitledBorder labelTB = BorderFactory.createTitledBorder(BorderFactory.
        createEtchedBorder(),
        "Sample & Label Information",
        TitledBorder.CENTER, TitledBorder.TOP);
    labelBorderPanel.setBorder(labelTB);
    JPanel labelMtPanel = new JPanel();
    JPanel labelwhowhenPanel = new JPanel();

    labelBorderPanel.add(labelMtPanel);
    labelBorderPanel.add(labelwhowhenPanel);

    // ----- tabbed pane -----
    labelTabbedPane = new JTabbedPane();
    label1Panel = new JPanel();
    label2Panel = new JPanel();
    labelTabbedPane.add("Channel 1", label1Panel);
    labelTabbedPane.add("Channel 2", label2Panel);

    labelMtPanel.add(labelTabbedPane);

    // ----- Channel 1 tabbed panel --------
    label1Panel.setLayout(gridbag);

    // Row -- Sample ID
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel sampleKey1Label = new JLabel(
        "<html><font color=red><strong>* Sample ID: </strong></font></html>");
    gridbag.setConstraints(sampleKey1Label, c);
    sampleKey1Label.setToolTipText("sample name is required for the hybridization record");

    // Sample combos hold SampleItem objects; loadSampleNameCombo rebuilds their contents whenever
    // the experiment changes.
    sampleName1Combo = new JComboBox();
    sampleName1Combo.setName("sampleName1");
    sampleName1Combo.addItem(SampleItem.SELECT);
    sampleName1Combo.addItem(SampleItem.NEW);
    sampleName1Combo.setPreferredSize(new Dimension(170, 25));

    sample1EditButton = new JButton("View/Edit");
    sample1EditButton.setToolTipText("click this button to view or edit sample information");
    sample1EditButton.setActionCommand("ViewSample1");
    sample1EditButton.addActionListener(this);

    JPanel sample1_p = new JPanel();
    sample1_p.add(sampleName1Combo);
    sample1_p.add(sample1EditButton);

    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(sample1_p, c);

    label1Panel.add(sampleKey1Label);
    label1Panel.add(sample1_p);

    // Row -- label
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel labelUsedLabel1 = new JLabel(
        "<html><font color=red><strong>* Label: </strong></font></html>");
    gridbag.setConstraints(labelUsedLabel1, c);
    labelUsedLabel1.setToolTipText("label is required for the hybridization record");

    // Registered in listCombo, so its label names come from loadCombos, and it uses the shared
    // new-item launcher.
    labelName1Combo = new JComboBox();
    labelName1Combo.setName("label");
    listCombo.add(labelName1Combo);
    labelName1Combo.addItem("--Select--");
    labelName1Combo.addItem("--New");
    labelName1Combo.addActionListener(new_item_launcher);
    JPanel label1_p = new JPanel();
    label1_p.add(labelName1Combo);

    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(label1_p, c);

    label1Panel.add(labelUsedLabel1);
    label1Panel.add(label1_p);

    // --------- Channel 2 tabbed panel ---------
    label2Panel.setLayout(gridbag);

    // Row -- Sample ID
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel sampleKey2Label = new JLabel(
        "<html><font color=red><strong>* Sample ID: </strong></font></html>");
    gridbag.setConstraints(sampleKey2Label, c);
    sampleKey2Label.setToolTipText("sample name is required for the hybridization record");

    sampleName2Combo = new JComboBox();
    sampleName2Combo.setName("sampleName2");
    sampleName2Combo.addItem(SampleItem.SELECT);
    sampleName2Combo.addItem(SampleItem.NEW);
    sampleName2Combo.setPreferredSize(new Dimension(170, 25));

    sample2EditButton = new JButton("View/Edit");
    sample2EditButton.setToolTipText("click this button to view or edit sample information");
    sample2EditButton.setActionCommand("ViewSample2");
    sample2EditButton.addActionListener(this);

    JPanel sample2_p = new JPanel();
    sample2_p.add(sampleName2Combo);
    sample2_p.add(sample2EditButton);

    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(sample2_p, c);

    label2Panel.add(sampleKey2Label);
    label2Panel.add(sample2_p);

    // Row -- label
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel labelUsedLabel2 = new JLabel(
        "<html><font color=red><strong>* Label: </strong></font></html>");
    gridbag.setConstraints(labelUsedLabel2, c);
    labelUsedLabel2.setToolTipText("label is required for the hybridization record");

    labelName2Combo = new JComboBox();
    labelName2Combo.setName("label");
    listCombo.add(labelName2Combo);
    labelName2Combo.addItem("--Select--");
    labelName2Combo.addItem("--New");
    labelName2Combo.addActionListener(new_item_launcher);
    JPanel label2_p = new JPanel();
    label2_p.add(labelName2Combo);

    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(label2_p, c);

    label2Panel.add(labelUsedLabel2);
    label2Panel.add(label2_p);

    // -------- who/when labeling ----------
    labelwhowhenPanel.setLayout(gridbag);

    JLabel whoLabelLabel = new JLabel("Label by whom: ");
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    gridbag.setConstraints(whoLabelLabel, c);

    whoLabelField = new JTextField(6);
    JLabel whenLabelLabel = new JLabel(" when(mm/dd/yyyy): ");
    whenLabelField = new JTextField(6);
    JPanel lp = new JPanel();
    lp.add(whoLabelField);
    lp.add(whenLabelLabel);
    lp.add(whenLabelField);

    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(lp, c);

    labelwhowhenPanel.add(whoLabelLabel);
    labelwhowhenPanel.add(lp);

    // -------- label notes ---------
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel label_notes_label = new JLabel(
        "<html><font color=blue><strong>QC Notes for Label: </strong></font></html>");
    gridbag.setConstraints(label_notes_label, c);

    labelNoteText = new JTextArea();
    labelNoteText.setLineWrap(true);
    labelNoteText.setWrapStyleWord(true);
    JScrollPane labelNoteScrollPane = new JScrollPane(labelNoteText);
    labelNoteScrollPane.setVerticalScrollBarPolicy(JScrollPane.
        VERTICAL_SCROLLBAR_ALWAYS);
    labelNoteScrollPane.setPreferredSize(new Dimension(200, 50));

    JPanel label_notes_panel = new JPanel();
    label_notes_panel.add(labelNoteScrollPane);

    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(label_notes_panel, c);

    labelwhowhenPanel.add(label_notes_label);
    labelwhowhenPanel.add(label_notes_panel);

    // ------------ initialize sample name combo event ----------
    sampleNameComboActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent ie) {
        JComboBox o = (JComboBox) ie.getSource();
        if (o.getSelectedItem() == SampleItem.NEW) {
          popupSampleForm( -1L);
          o.setSelectedIndex(0);
        }
      }
    };
    sampleName1Combo.addActionListener(sampleNameComboActionListener);
    sampleName2Combo.addActionListener(sampleNameComboActionListener);

    return labelBorderPanel;
  }

  
  /* For hyb panel: builds the hybridization section of the form (the
   * hybridization selector with its save/delete buttons, the hybridization,
   * array and scanning detail panels) and the listeners that respond to them. */
  JPanel setHybPanel() {
    // Builds the section only after the data panel and the label panel exist, because both are
    // placed into it below.
    JPanel hybBorderPanel = new JPanel();
    TitledBorder hybTB = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "");
    hybTB.setTitleFont(titleFont);
    hybTB.setTitleColor(titleColor);
    hybBorderPanel.setBorder(hybTB);
    
    JPanel hybKeyPanel = new JPanel();
    
    JSeparator s3 = new JSeparator(JSeparator.HORIZONTAL);
    s3.setPreferredSize(new Dimension(700,10));
    
    JPanel hybPanel = new JPanel();
    // A one-by-one GridLayout given two children puts them side by side, because a nonzero row
    // count wins and the column count becomes two.
    hybPanel.setLayout(new GridLayout(1,1));
    JPanel array_label_Panel = new JPanel();
    array_label_Panel.setLayout(new GridLayout(1,1));
    JPanel arrayPanel = new JPanel();
    JPanel hybProPanel = new JPanel();
    JPanel scanPanel = new JPanel();
    // setHybDataPanel creates dataPanel once and returns early on later calls; setLabelingPanel
    // creates the sample and label section placed next to the array panel.
    setHybDataPanel();
    labelPanel = setLabelingPanel();
    array_label_Panel.add(arrayPanel);
    array_label_Panel.add(labelPanel);
    hybPanel.add(hybProPanel);
    hybPanel.add(dataPanel);
    
    
    hybBorderPanel.setLayout(new BoxLayout(hybBorderPanel, BoxLayout.Y_AXIS));
    hybBorderPanel.add(hybKeyPanel);
    hybBorderPanel.add(s3);
    hybBorderPanel.add(array_label_Panel);
    hybBorderPanel.add(hybPanel);
    
    
    JLabel hybKeyLabel = new JLabel("<html><font color=red><strong>* Hybridization : </strong></font></html>");
    hybNameCombo =  new JComboBox();
    hybNameCombo.setName("hybName");
    hybNameCombo.addItem("--Select--");
    hybNameCombo.addItem("--New");
    hybNameCombo.setPreferredSize(new Dimension(200, 25));
    hybKeyPanel.add(hybKeyLabel);
    hybKeyPanel.add(hybNameCombo);
    
    JButton hybSaveButton = new JButton("Save Hyb", ImageIcons.getUpdateIcon());
    hybSaveButton.setToolTipText("save the hybridization section");
    hybSaveButton.setBackground(Color.pink);
    hybKeyPanel.add(hybSaveButton);
    // Saves with confirmation prompts turned on.
    hybSaveButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae) {
        System.out.println("save hyb to db");
        saveHybToDB(true);
      }
    });
    
    JButton deletehybButton = new JButton("Delete Hyb", ImageIcons.getDeleteIcon());
    deletehybButton.setToolTipText("delete the hybridization record");
    deletehybButton.setBackground(new Color(157, 159, 225));
    hybKeyPanel.add(deletehybButton);
    deletehybButton.setActionCommand("DeleteHyb");
    deletehybButton.addActionListener(this);
    
    // NEW asks for a hybridization name under a saved experiment, SELECT does nothing, and any
    // other name loads that record from the database.
    hybNameComboActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent ie) {
        JComboBox o = (JComboBox) ie.getSource();
        String s = (String) o.getSelectedItem();
        if (s.equals("--New")) {
          String exp_name = ( (ExpItem) expNameCombo.getSelectedItem()).getExpName();
          long exp_id = ( (ExpItem) expNameCombo.getSelectedItem()).getExpId();
          // Experiments not yet saved carry an id below 1, so a hybridization cannot be attached
          // to them.
          if (exp_id < 1) {
            JOptionPane.showMessageDialog(inframe,
              "Must input and save Experiment information first", "Missing EXP",
              JOptionPane.ERROR_MESSAGE);
            return;
          }

          JPanel askKeyPanel = new JPanel();
          askKeyPanel.add(new JLabel("Hybridization ID: "));
          JTextField hybIDfield = new JTextField(10);
          askKeyPanel.add(hybIDfield);

          int answer = JOptionPane.showConfirmDialog(inframe,
            askKeyPanel, "Specify new Hybridization ID field", JOptionPane.OK_CANCEL_OPTION);

          if (answer == JOptionPane.OK_OPTION) {
          String key = hybIDfield.getText().trim();
            int ic = o.getItemCount();
            int error = 0;
            // The check is case-insensitive and covers every item, placeholders included: "HYB1"
            // clashes with an existing "hyb1", and "--new" clashes with the placeholder; setting i
            // to 1000 ends the loop.
            for (int i = 0; i < ic; i++) {
              String ois = ( (String) o.getItemAt(i)).trim().toLowerCase();
              if (key.toLowerCase().equals(ois)) {
                JOptionPane.showMessageDialog(inframe,
                  "Can't assign duplicate name to ID", "Duplicate ID",
                  JOptionPane.ERROR_MESSAGE);
                error = 1;
                i = 1000;
              }
            }
            if (error == 0) {
              o.addItem(key);
              o.setSelectedItem(key);
              if (hybNameIdMap != null) {
                // An unsaved name maps to -1, which makes saveHybToDB insert a new record instead
                // of updating one.
                hybNameIdMap.put(key, new Long(-1));
              }
              // Data can be imported only after the new hybridization has been saved.
              importDataButton.setEnabled(false);
            }

          } else {
            o.setSelectedIndex(0);
          }
          // Shows an empty data tree while a new or cancelled hybridization is selected.
          updateDataTree(-1);
        } else if (s.equals("--Select--")) {
          // nothing selected
        } else {
          // A loaded name maps to its database id, which is used to refill the hybridization
          // fields.
          long hyb_id = (Long)hybNameIdMap.get(s);
          clearHybForm(false);
          loadHybToForm(hyb_id);
          // Import stays disabled for users without update permission on the current experiment.
          importDataButton.setEnabled(atdesk.canUserUpdate(expID));
          formUpdated = false;
        }
        
        formUpdated = false;
      }
    };
    
    hybNameCombo.addPopupMenuListener(comboPopupMenuListener);
    hybNameCombo.addActionListener(hybNameComboActionListener);
    
    
    // One layout and one constraint object serve the hybridization, array and scanning panels,
    // with the same label-then-remainder pattern per row as in setExpPanel.
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 2, 2, 0);
    c.gridwidth = 1;
    
    hybProPanel.setLayout(gridbag);
    hybProPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      "Hyb Infomation", TitledBorder.CENTER, TitledBorder.TOP));
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel hyb_who_label = new JLabel("By whom: ");
    gridbag.setConstraints(hyb_who_label, c);
    
    whoHybField = new JTextField(10);
    JPanel hyb_who_panel = new JPanel();
    hyb_who_panel.add(whoHybField);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(hyb_who_panel, c);
    hybProPanel.add(hyb_who_label);
    hybProPanel.add(hyb_who_panel);
    
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel hyb_when_label = new JLabel(" When(mm/dd/yyyy): ");
    gridbag.setConstraints(hyb_when_label, c);
    
    whenHybField = new JTextField(10);
    JPanel hyb_when_panel = new JPanel();
    hyb_when_panel.add(whenHybField);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(hyb_when_panel, c);
    hybProPanel.add(hyb_when_label);
    hybProPanel.add(hyb_when_panel);
    
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel hyb_notes_label = new JLabel(
      "<html><font color=blue><strong>QC Notes for Hyb: </strong></font></html>");
    gridbag.setConstraints(hyb_notes_label, c);
    
    hybNotesText = new JTextArea();
    hybNotesText.setLineWrap(true);
    hybNotesText.setWrapStyleWord(true);
    JScrollPane hybProtocolScrollPane = new JScrollPane(hybNotesText);
    hybProtocolScrollPane.setVerticalScrollBarPolicy(JScrollPane.
      VERTICAL_SCROLLBAR_ALWAYS);
    hybProtocolScrollPane.setPreferredSize(new Dimension(200, 50));
    hybProtocolScrollPane.setMaximumSize(new Dimension(200, 50));
    JPanel hyb_notes_panel = new JPanel();
    hyb_notes_panel.add(hybProtocolScrollPane);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(hyb_notes_panel, c);
    hybProPanel.add(hyb_notes_label);
    hybProPanel.add(hyb_notes_panel);
    
    
    arrayPanel.setLayout(gridbag);
    arrayPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      "Array Infomation", TitledBorder.CENTER, TitledBorder.TOP));
    
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel array_type_label = new JLabel(
      "<html><font color=red><strong>* ArrayType: </strong></font></html>");
    gridbag.setConstraints(array_type_label, c);
    array_type_label.setToolTipText(" Array type is required for hybridization record");
    
    
    // Array type names are appended by loadExpCombo after the two placeholders.
    array4HybCombo =  new JComboBox();
    array4HybCombo.setName("arraytype");
    array4HybCombo.addItem("--Select--");
    array4HybCombo.addItem("--New");
    array4HybCombo.setPreferredSize(new Dimension(260, 25));
    
    
    new_array_pane = new JEditorPane();
    new_array_pane.setContentType("text/html");
    new_array_pane.setEditable(false);
    new_array_pane.setPreferredSize(new Dimension(500, 700));
    
    JPanel array_type_panel = new JPanel();
    array_type_panel.add(array4HybCombo);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(array_type_panel, c);
    arrayPanel.add(array_type_label);
    arrayPanel.add(array_type_panel);
    
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel array_id_label = new JLabel(" Slide ID: ");
    gridbag.setConstraints(array_id_label, c);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    
    arrayTypeIdField = new JTextField(15);
    gridbag.setConstraints(arrayTypeIdField, c);
    arrayPanel.add(array_id_label);
    arrayPanel.add(arrayTypeIdField);
    
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel array_channel_label = new JLabel(
      "<html><font color=red><strong>* Array Platform: </strong></font></html>");
    gridbag.setConstraints(array_channel_label, c);
    oneChanelCheckBox = new JRadioButton("One Channel");
    twoChanelCheckBox = new JRadioButton("Two Channel", true);
    ButtonGroup arrayPfbg = new ButtonGroup();
    arrayPfbg.add(twoChanelCheckBox);
    arrayPfbg.add(oneChanelCheckBox);
    JPanel array_channel_panel = new JPanel();
    array_channel_panel.add(oneChanelCheckBox);
    array_channel_panel.add(twoChanelCheckBox);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(array_channel_panel, c);
    arrayPanel.add(array_channel_label);
    arrayPanel.add(array_channel_panel);
    
    
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel array_num_label = new JLabel("Slide has: ");
    gridbag.setConstraints(array_num_label, c);
    // Offers one or two arrays per slide; setCountParameter stores "1" as SQL NULL.
    arraynuminslideCombo = new JComboBox();
    arraynuminslideCombo.setName("arraynuminslide");
    arraynuminslideCombo.addItem("1");
    arraynuminslideCombo.addItem("2");
    
    JLabel array_num_label2 = new JLabel(" array(s)");
    JPanel array_num_p = new JPanel();
    array_num_p.add(arraynuminslideCombo);
    array_num_p.add(array_num_label2);
    array_num_label.setToolTipText("how many duplicate arrays are in this slide");
    array_num_label2.setToolTipText("how many duplicate arrays are in this slide");
    
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(array_num_p, c);
    arrayPanel.add(array_num_label);
    arrayPanel.add(array_num_p);
    
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    JLabel array_usg_label = new JLabel("Array used : ");
    gridbag.setConstraints(array_usg_label, c);
    arrayUsedCountCombo = new JComboBox();
    arrayUsedCountCombo.setName("arrayusagecount");
    arrayUsedCountCombo.addItem("1");
    arrayUsedCountCombo.addItem("2");
    arrayUsedCountCombo.addItem("3");
    arrayUsedCountCombo.addItem("4");
    arrayUsedCountCombo.addItem("5");
    arrayUsedCountCombo.addItem("6");
    arrayUsedCountCombo.addItem("7");
    arrayUsedCountCombo.addItem("8");
    arrayUsedCountCombo.addItem("9");
    arrayUsedCountCombo.addItem("10");
    JLabel array_usg_label2 = new JLabel(" times ");
    JPanel array_usg_panel = new JPanel();
    array_usg_panel.add(arrayUsedCountCombo);
    array_usg_panel.add(array_usg_label2);
    array_usg_label.setToolTipText("how many times for this array is being used ");
    array_usg_label2.setToolTipText("how many times for this array is being used ");
    
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(array_usg_panel, c);
    arrayPanel.add(array_usg_label);
    arrayPanel.add(array_usg_panel);
    
    
    scanPanel.setLayout(gridbag);
    scanPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      "Scanning & Image Analysis Info", TitledBorder.CENTER, TitledBorder.TOP));
    
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 2, 2, 0);
    c.gridwidth = 1;
    
    JLabel scanLabel = new JLabel("Scanner: ");
    gridbag.setConstraints(scanLabel, c);
    
    scanCombo =  new JComboBox();
    scanCombo.setName("scanner");
    listCombo.add(scanCombo);
    scanCombo.addItem("--Select--");
    scanCombo.addItem("--New");
    scanCombo.addActionListener(new_item_launcher);
    // The changed insets stay on c and apply to every component constrained after this one in the
    // scanning panel.
    c.insets = new Insets(2, 2, 2, 0);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(scanCombo, c);
    scanPanel.add(scanLabel);
    scanPanel.add(scanCombo);
    
    JLabel anaSwLabel = new JLabel("Analysis Software: ");
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    gridbag.setConstraints(anaSwLabel, c);
    
    anaSwCombo =  new JComboBox();
    anaSwCombo.setName("imgAnaSoftware");
    listCombo.add(anaSwCombo);
    anaSwCombo.addItem("--Select--");
    anaSwCombo.addItem("--New");
    anaSwCombo.addActionListener(new_item_launcher);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(anaSwCombo, c);
    scanPanel.add(anaSwLabel);
    scanPanel.add(anaSwCombo);
    
    JLabel whoScanLabel = new JLabel("By whom: ");
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    gridbag.setConstraints(whoScanLabel, c);
    
    whoScanField = new JTextField(5);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(whoScanField, c);
    
    JLabel whenScanLabel = new JLabel(" when(mm/dd/yyyy): ");
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    gridbag.setConstraints(whenScanLabel, c);
    
    whenScanField = new JTextField(6);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(whenScanField, c);
    
    scanPanel.add(whoScanLabel);
    scanPanel.add(whoScanField);
    scanPanel.add(whenScanLabel);
    scanPanel.add(whenScanField);
    
    scanNoteText = new JTextArea();
    scanNoteText.setLineWrap(true);
    scanNoteText.setWrapStyleWord(true);
    JScrollPane scanNoteScrollPane = new JScrollPane(scanNoteText);
    scanNoteScrollPane.setVerticalScrollBarPolicy(JScrollPane.
      VERTICAL_SCROLLBAR_ALWAYS);
    scanNoteScrollPane.setPreferredSize(new Dimension(200, 75));
    scanNoteScrollPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      "Image Scan Notes"));
    
    // The notes pane spans three rows of the scanning grid, and the setting stays on c afterwards.
    c.gridheight = 3;
    c.anchor = GridBagConstraints.CENTER;
    gridbag.setConstraints(scanNoteScrollPane, c);
    scanPanel.add(scanNoteScrollPane);
    
    // Keeps the tab count in step with the platform: two tabs while two channels are selected, one
    // otherwise. With two tabs and one channel chosen, the count is 2, so tab 1 is removed;
    // switching back adds "Channel 2" only when at most one tab remains.
    twoChanelCheckBox.addItemListener(
      new ItemListener() {
        public void itemStateChanged(ItemEvent ie) {
          formUpdated = true;
          
          Object o = ie.getItemSelectable();
          if (o == twoChanelCheckBox) {
            int cpc = labelTabbedPane.getComponentCount();
            if (twoChanelCheckBox.isSelected()) {
              if (cpc <= 1 && label2Panel != null)
                labelTabbedPane.add("Channel 2", label2Panel);
            } else {
              if (cpc > 1)
                labelTabbedPane.remove( 1);
            }
            labelTabbedPane.revalidate();
            labelTabbedPane.repaint();
          }
        }
      }
    );
    
    // NEW opens the array type importer; any other name without "Select" in it looks up that array
    // type's channel count, and 1 or 2 switches the platform radio buttons, while any other count
    // leaves them as they are.
    array4HybCombo.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae){
        String array_name = array4HybCombo.getSelectedItem().toString();
        if (array_name.equals("--New")) {
          ArrayTypeImport ati = new ArrayTypeImport(inputForm);
          ati.arrayTypeImport();
        } else if (array_name.indexOf("Select") == -1) {
          // quotes in the name are doubled so they stay inside the SQL literal
          long num = Utils.getlongFromSql("select channels from arraytype where arraytypename='" + (array_name.replace("'", "''")) + "'");
          if (num == 1)
            oneChanelCheckBox.setSelected(true);
          else if (num == 2)
            twoChanelCheckBox.setSelected(true);
        }
      }
    });
    
    // Only ACTIVATED events launch the external command; the command prefix is chosen by a test on
    // the os.name property, and exec failures are only printed.
    new_array_pane.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent he) {
        // Get the type of hyperlink event.
        String tye = he.getEventType().toString();
        if (tye.equals("ACTIVATED")) {
          String url = he.getDescription();
          if (url != null) {
            // characters that would end the quoted argument are percent-encoded
            url = url.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
          }
          String osName = System.getProperty("os.name");
          String cmd = "";
          if (osName.indexOf(57) == -1) {
            cmd = "cmd /c start iexplore \"" + url + "\"";
          } else {
            cmd = "start iexplore \"" + url + "\"";
          }
          System.out.println(cmd);
          try {
            Runtime.getRuntime().exec(cmd);
          } catch (IOException exc) {
            exc.printStackTrace();
          }
        }
      }
    });
    
    return hybBorderPanel;
  }


	
	/**
	 * Builds the data import panel once: an Import button over the data-result tree, with an
	 * importer whose completion listener rebuilds the tree for the selected hybridization.
	 */
	protected void setHybDataPanel()
	{		
		if ( dataPanel != null)
			return;

		dataPanel = new JPanel();
		dataPanel.setLayout( new BorderLayout() );
		dataPanel.setBorder( BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Data Import", 
				TitledBorder.CENTER, TitledBorder.TOP));

		// add import button
		JPanel buttonPanel = new JPanel();
		
		// add import dialog
		final IntensityDataImporter dataImporter = new IntensityDataImporter( ArrayTrackDesk.getSharedInstance() );
		dataImporter.addCompletionActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				// Without a name-to-id map no hybridization has been loaded or saved, so there is
				// no tree to rebuild.
				if ( hybNameIdMap == null )
					return;
				
				String hybname = hybNameCombo.getSelectedItem().toString();
				long hyb_id = ( Long )hybNameIdMap.get( hybname );
				
				updateDataTree( hyb_id );
			}
		} );
				
		importDataButton = new JButton("Import", ImageIcons.getDatabaseImportIcon() );
		importDataButton.setToolTipText("import data file under this hybridization");
		importDataButton.setBackground(Color.green);
		importDataButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Uses the hybID and arrayName fields, which are set by the last load or save, not
				// the current combo selections; a changed array selection reaches the importer
				// only after the next save or load.
				dataImporter.importFromUser( hybID, arrayName );
			}
		});
		buttonPanel.add( importDataButton );

		dataPanel.add(buttonPanel, BorderLayout.NORTH);

		// add data tree under this hyb
		JTree dataTree = getDataTree(-1);
		JPanel dataTreePanel = new JPanel();
		dataTreePanel.add(dataTree);

		// The scroll pane sits at index 1 of dataPanel, after the button panel at index 0;
		// updateDataTree later replaces index 1 with a bare JTree.
		dataTreeScrollPane = new JScrollPane(dataTreePanel);
		dataTreeScrollPane.setPreferredSize(new Dimension(200, 200));
		dataPanel.setPreferredSize(new Dimension(200, 200));
		dataPanel.add(dataTreeScrollPane, BorderLayout.CENTER);

	}
	
	/**
	 * get the data result tree based on given hybid
	 */
	protected JTree getDataTree(long hyb_id)
	{

		// get tree model
		MyTreeNode data = new MyTreeNode("Data Results", -1);

		// Ids of zero or below give a tree with just the root node.
		if( hyb_id > 0 ) // this a valid hybridization
		{
			try
			{
				Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
				
				// Each nesting level uses its own Statement because executing a new query on a
				// Statement closes that Statement's open result set, which the outer loop is still
				// reading.
				ResultSet rs = stmt.executeQuery("SELECT UNIQUE(IMAGEID), IMAGE1FILENAME, SCANTIMEOFFSET FROM HYBIMGRAWNORM WHERE HYBID = " + hyb_id );
				while (rs.next())
				{
					long imageID = rs.getLong(1);
					String imageFileName = rs.getString(2);
					String scan_offset = rs.getString(3);
					
					// getLong returns 0 for SQL NULL, so rows of a hybridization without an image
					// are skipped.
					if (imageID != 0) // there is image file associated with this hyb
					{
						// The "Image:", "Data:" and "Normalized Data:" prefixes are what
						// actionPerformed keys on to decide which kind of record to delete; an
						// image with offset 5 appears as "Image: (scan time offset 5) name".
						String image_label = "Image: "; 
						if (scan_offset != null)
							image_label += "(scan time offset " + scan_offset + ") "; 
						image_label += imageFileName;
						MyTreeNode imageNode = new MyTreeNode(image_label, imageID );
						data.add(imageNode);

						// add raw data file and normalized data under image
						Statement stmt1 = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();

						ResultSet rawrs = stmt1.executeQuery("SELECT UNIQUE(ARRAYRAWDATAID), RAWDATAFILENAME, DESCRIPTION FROM HYBIMGRAWNORM " +
								"WHERE IMAGEID=" + imageID );
						while (rawrs.next())
						{
							long rawID = rawrs.getLong(1);
							String rawFileName = rawrs.getString(2);
							String location = rawrs.getString(3);
							
							if (rawID != 0)
							{
								// The node keeps the raw data id, so deleting it later does not
								// need another lookup.
								MyTreeNode rawNode = new MyTreeNode( 
										new String("Data: " + "(" + location + ") " + rawFileName ), rawID);
								imageNode.add( rawNode );
								
								// add normalized data 
								int n = 0;
								Statement stmt2 = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();

								ResultSet normrs = stmt2.executeQuery("SELECT normid FROM HYBIMGRAWNORM WHERE arrayrawdataid=" +
										rawID );
								while (normrs.next())
								{
									long normID = normrs.getLong(1);
									if (normID != 0)
									{
										n ++;
										MyTreeNode normNode = new MyTreeNode( 
												new String("Normalized Data: " + n), normID );
										rawNode.add( normNode );
									}
								}
								normrs.close();
								stmt2.close();

							}
						}
						rawrs.close();
						stmt1.close();
					}
				}
				rs.close();
				stmt.close();
			}
			catch (SQLException se)
			{
				// On a query error the message is shown and the tree is still built from the nodes
				// added so far.
				JOptionPane.showMessageDialog(inframe, se.getMessage() +
						"Exception when query view HYBIMGRAWNORM for build datatree");
			}
		}

		// establish the model
		JTree tree = new JTree( data );

		// single selection, allow tree to display tips, delete key triggers "f" action
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.registerKeyboardAction(this,
				"f",
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// Put everything expanded
		TreeNode root = (TreeNode)tree.getModel().getRoot();
		// Expands every path so all images and data entries are visible.
		expandAll(tree, new TreePath(root), true);

		return tree;
	}
	
	/**
	 * replace the data tree with the one of the given hyb;
	 * a new tree is added only when hyb_id > 0
	 */
	protected void updateDataTree(long hyb_id)
	{
		// remove data tree
		int count = dataPanel.getComponentCount();
		// Index 1 holds either the initial scroll pane or the tree added last time; index 0 is the
		// button panel and stays.
		if ( count > 1 )
			dataPanel.remove(1);
		
		// add new tree
		if(hyb_id > 0)
		{
			JTree dataTree = getDataTree(hyb_id);
			// The new tree is added directly, without a scroll pane.
			dataPanel.add(dataTree, BorderLayout.CENTER);
		}

		dataPanel.revalidate();
		dataPanel.repaint();
	}
	
	/**
	 * Dispatches on the action command set on the buttons, the data tree's Delete-key binding and
	 * the protocol import and export rows.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		// Null events are ignored.
		if ( ae == null )
			return;

		String action = ae.getActionCommand();
		if (action.equals("SummaryForm"))
		{
			JOptionPane.showMessageDialog(inframe, "Under Construction");
		}
		else if (action.equals("ClearForm"))
		{
			clearForm();
		}
		else if (action.equals("PrintForm"))
		{
			labelName1Combo.getPreferredSize();

			doPrint();
		}
		// show the sample form for the selected sample
		else if (action.indexOf("ViewSample") != -1)
		{
			SampleItem s;

			if ( action.equals("ViewSample1"))
				s = (SampleItem) sampleName1Combo.getSelectedItem();
			else
				s = (SampleItem) sampleName2Combo.getSelectedItem();

			// sample is not owned by this experiment
			if ( s.owningExpId() != expID )
			{
				popupSampleForm( s.sampleId() );
			}
			else // sample is owned by this exp
			{
				// new sample is chosen
				if ( s == SampleItem.NEW)
				{
					popupSampleForm( -1 );
				}
				else if ( s != null && s != SampleItem.SELECT )
				{
					popupSampleForm( s.sampleId() );
				}


			}

		}
		else if (action.equals("DeleteHyb"))
		{
			//get hyb name
			String hybname = hybNameCombo.getSelectedItem().toString();
			// Stays -1 without a map; placeholders map to -2 and unsaved names to -1, so only
			// records that exist in the database pass the check below.
			long hyb_id = -1;
			if ( hybNameIdMap != null )
				hyb_id = ( Long )hybNameIdMap.get( hybname );

			if ( hyb_id > 0 )
			{
				// confirm first
				int answer = JOptionPane.showConfirmDialog(atdesk, "PERMANENTLY DELETE this hybridization record and the assoicated Image file and data files, " +
						"settings files, and normalized data if any, from the database?");
				// 0 is the Yes answer of the confirm dialog.
				if ( answer == 0)
				{
					deleteHyb( hyb_id );

					// After the database delete the name is taken out of the combo and the map,
					// the combo returns to SELECT and the hybridization fields are cleared.
					hybNameCombo.removeItem( hybname );
					hybNameCombo.setSelectedIndex(0);
					hybNameIdMap.remove( hybname );
					clearHybForm(true);
					atdesk.postUpdateDatabaseContentsTree();
				}
				
			}
		}
		else if (action.equals("ImportRawFiles"))
		{
			// no action
		}
		else if (action == "f")  // delete key item in form panel
		{
			// if permission denied
			if ( ! atdesk.canUserUpdate( expID ) )
			{
				// Deleting data requires update permission on the current experiment.
				JOptionPane.showMessageDialog(inframe,"Permission Denied");
				return;
			}

			if ( hybNameIdMap == null )
			{
				return;
			}

			String hybname = hybNameCombo.getSelectedItem().toString();
			long hyb_id = ( Long )hybNameIdMap.get( hybname );

			// The tree is the component that updateDataTree placed at index 1 of the data panel;
			// the node's id field holds the record id.
			JTree tree = (JTree)dataPanel.getComponent(1);
			MyTreeNode node = (MyTreeNode)tree.getLastSelectedPathComponent();

			if(node == null) return;
			String nodeStr = node.getUserObject().toString();
			// The prefix decides the scope: an image delete removes its raw and normalized data
			// too, a raw data delete removes its normalized data, and a normalized delete removes
			// just that result; the tree is rebuilt after each.
			if (nodeStr.startsWith("Image:"))
			{
				long id = node.id;
				int answer = JOptionPane.showConfirmDialog(inframe,
						"PERMANENTLY DELETE image file and associated rawdata file, setting files, and normalized data if any from the database?");
				if ( answer == 0 )
				{
					deleteImage( id );

					// update data result tree
					updateDataTree( hyb_id );
				}
			}
			else if (nodeStr.startsWith("Data:"))
			{
				long id = node.id;
				int answer = JOptionPane.showConfirmDialog(inframe,
						"PERMANENTLY DELETE rawdata file, setting files, and associated normalized data if any from the database?");
				if ( answer == 0 )
				{
					deleteRawData( id );

					// update data result tree
					updateDataTree( hyb_id );

				}
			}
			else if (nodeStr.startsWith("Normalized Data:"))
			{
				long id = node.id;
				int answer = JOptionPane.showConfirmDialog(inframe,
						"PERMANENTLY DELETE normalized data from Database?");
				if ( answer == 0)
				{
					deleteNormData( id );

					// update data result tree
					updateDataTree( hyb_id );

				}
			}
		}
		else if (action.equals("import_nctr_protocol"))
		{
			// Only this protocol accepts directories; modifyProtocols zips a chosen directory
			// before uploading. Nothing is written to the database here.
			JFileChooser file_dlg = new JFileChooser(nctrPtcDir);
			file_dlg.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			file_dlg.setDialogTitle("Select NCTR Protocol Document File for Importing");

			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				nctrPtcFile = file_dlg.getSelectedFile();
				nctrPtcFileName = nctrPtcFile.getName();
				nctrPtcDir = nctrPtcFile.getParent();

				nctrPtcField.setText(nctrPtcFileName);
				nctrPtcImport = true;
			}

		}
		else if (action.equals("export_nctr_protocol"))
		{
			// Placeholders have no stored protocols, so export is skipped while one is selected.
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") ) {
				return;
			}

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			// getProtocolBlob returns null when no protocol of this type is stored, when the
			// stored file is empty or when the query fails.
			Blob blob = getProtocolBlob(exp_id, "nctr_protocol" );
			if (blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(nctrPtcDir);
				file_dlg.setDialogTitle("Select NCTR Protocol Document File for Exporting");
				
				if ( file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION )
				{
					File sel_file = file_dlg.getSelectedFile();
					nctrPtcDir = sel_file.getParent();

					try
					{
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "NCTR protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_exp_protocol"))
		{
			// Records the chosen experiment-design file; it is uploaded on the next save of an
			// existing experiment.
			JFileChooser file_dlg = new JFileChooser(expPtcDir);
			file_dlg.setDialogTitle("Select Experiment Desgin Protocol Document File for Importing");
			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				expPtcFile = file_dlg.getSelectedFile();
				expPtcFileName = expPtcFile.getName();
				expPtcDir = expPtcFile.getParent();

				expPtcField.setText(expPtcFileName);
				expPtcImport = true;
			}
		}
		else if (action.equals("export_exp_protocol"))
		{
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") ) {
				return;
			}

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			// Same export flow as the other protocol kinds, for the "exp_protocol" type.
			Blob blob = getProtocolBlob(exp_id, "exp_protocol" );
			if ( blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(expPtcDir);
				file_dlg.setDialogTitle("Select Protocol Document File for Exporting");
				if ( file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
				{
					File sel_file = file_dlg.getSelectedFile();
					expPtcDir = sel_file.getParent();

					try
					{
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "Experiment protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_label_protocol"))
		{
			// Records the chosen label protocol file and sets its import flag for the next save.
			JFileChooser file_dlg = new JFileChooser(labelPtcDir);
			file_dlg.setDialogTitle("Select Label Protocol Document File for Importing");
			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				labelPtcFile = file_dlg.getSelectedFile();
				labelPtcFileName = labelPtcFile.getName();
				labelPtcDir = labelPtcFile.getParent();

				labelPtcField.setText(labelPtcFileName);
				labelPtcImport = true;
			}

		}
		else if (action.equals("export_label_protocol"))
		{
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") ) {
				return;
			}

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			// Exports the stored "label_protocol" file of the selected experiment.
			Blob blob = getProtocolBlob(exp_id, "label_protocol" );
			if ( blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(labelPtcDir);
				file_dlg.setDialogTitle("Select Protocol Document File for Exporting");
				if ( file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
				{
					File sel_file = file_dlg.getSelectedFile();
					labelPtcDir = sel_file.getParent();

					try
					{
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "Label protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_hyb_protocol"))
		{
			// Records the chosen hybridization protocol file and sets its import flag for the next
			// save.
			JFileChooser file_dlg = new JFileChooser(hybPtcDir);
			file_dlg.setDialogTitle("Select Hybridization Protocol Document File for Importing");
			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				hybPtcFile = file_dlg.getSelectedFile();
				hybPtcFileName = hybPtcFile.getName();
				hybPtcDir = hybPtcFile.getParent();

				hybPtcField.setText(hybPtcFileName);
				hybPtcImport = true;
			}

		}
		else if (action.equals("export_hyb_protocol"))
		{
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") ) {
				return;
			}

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			// Exports the stored "hyb_protocol" file of the selected experiment.
			Blob blob = getProtocolBlob(exp_id, "hyb_protocol" );
			if ( blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(hybPtcDir);
				file_dlg.setDialogTitle("Select Protocol Document File for Exporting");
				if ( file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
				{
					File sel_file = file_dlg.getSelectedFile();
					hybPtcDir = sel_file.getParent();

					try
					{
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "Hybridization protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_rna_protocol"))
		{
			// Records the chosen RNA extraction protocol file and sets its import flag for the
			// next save.
			JFileChooser file_dlg = new JFileChooser(rnaPtcDir);
			file_dlg.setDialogTitle("Select RNA Extraction Protocol Document File for Importing");
			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				rnaPtcFile = file_dlg.getSelectedFile();
				rnaPtcFileName = rnaPtcFile.getName();
				rnaPtcDir = rnaPtcFile.getParent();

				rnaPtcField.setText(rnaPtcFileName);
				rnaPtcImport = true;
			}

		}
		else if (action.equals("export_rna_protocol"))
		{
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") ) {
				return;
			}

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			// Exports the stored "rna_protocol" file of the selected experiment.
			Blob blob = getProtocolBlob(exp_id, "rna_protocol" );
			if ( blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(rnaPtcDir);
				file_dlg.setDialogTitle("Select Protocol Document File for Exporting");
				if (file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
				{
					File sel_file = file_dlg.getSelectedFile();
					rnaPtcDir = sel_file.getParent();

					try
					{
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "RNA Extraction protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_pub_protocol"))
		{
			// Records the chosen manuscript file and sets its import flag for the next save.
			JFileChooser file_dlg = new JFileChooser(pubPtcDir);
			file_dlg.setDialogTitle("Select Manuscript Document File for Importing");
			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				pubPtcFile = file_dlg.getSelectedFile();
				pubPtcFileName = pubPtcFile.getName();
				pubPtcDir = pubPtcFile.getParent();

				pubPtcField.setText(pubPtcFileName);
				pubPtcImport = true;
			}

		}
		else if (action.equals("export_pub_protocol"))
		{
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") )
				return;

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			// Exports the stored "pub_protocol" file of the selected experiment.
			Blob blob = getProtocolBlob(exp_id, "pub_protocol" );
			if ( blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(pubPtcDir);
				file_dlg.setDialogTitle("Select Protocol Document File for Exporting");
				if ( file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
				{
					File sel_file = file_dlg.getSelectedFile();
					pubPtcDir = sel_file.getParent();

					try {
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "Publish protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_genelist_protocol"))
		{
			// importFromUser is static and runs only when an experiment id has been set.
			new SignificantGeneData();

			//	must select an experiment
			if (expID != -1)
				SignificantGeneData.importFromUser(expID);
		}
		else if (action.equals("export_genelist_protocol"))
		{
			// gene list export is not implemented
		}
	}

    
    
    /**
     * Copies the experiment widgets into fields before a save. The date is built only when all
     * three parts are filled: "3", "7" and "2004" give "3/7/2004", and any empty part gives an
     * empty string; placeholder institute or division values become empty strings.
     */
    protected void getExpInputData(){
        
        String mm = expMonthText.getText();
        String dd = expDayText.getText();
        String yy = expYearText.getText();
        if(mm != null && mm.length() > 0 && dd != null && dd.length() > 0 && yy != null && yy.length() > 0) 
            expDate =  mm + "/" + dd + "/" + yy;
        else expDate = "";
        
        experimenter = experimenterText.getText();
        institute = instituteCombo.getSelectedItem().toString(); 
        division =  divisionCombo.getSelectedItem().toString();
        if(institute.equals(SELECT) || institute.equals(NEW)) institute = "";
        if(division.equals(SELECT) || division.equals(NEW)) division = "";
        
        expType = expTypeTextArea.getText();
        phenoType = phenoTypeTextArea.getText();
        expKeywords = keywdField.getText();
        expNote = expNoteText.getText();
        expComm = expCommText.getText();
        
        nctrPtcName = nctrPtcField.getText();     
        expPtcName = expPtcField.getText();
        hybPtcName = hybPtcField.getText();
        labelPtcName = labelPtcField.getText();
        rnaPtcName = rnaPtcField.getText();
        pubPtcName = pubPtcField.getText();
    }
    
    /**
     * Label and sample selections become null while a placeholder is selected, which saveHybToDB
     * then reports as missing.
     */
    protected void getLabelInputData(){
        labelName1 = labelName1Combo.getSelectedItem().toString();
        labelName2 = labelName2Combo.getSelectedItem().toString();
        
        labelName1 = (labelName1.equals(SELECT) || labelName1.equals(NEW))? null : labelName1;
        labelName2 = (labelName2.equals(SELECT) || labelName2.equals(NEW))? null : labelName2;
        sample1 = (SampleItem)sampleName1Combo.getSelectedItem();
        sample2 = (SampleItem)sampleName2Combo.getSelectedItem();
        if(sample1 == SampleItem.NEW || sample1 == SampleItem.SELECT) sample1 = null;  
        if(sample2 == SampleItem.NEW || sample2 == SampleItem.SELECT) sample2 = null;
        
        whoLabel = whoLabelField.getText();
        whenLabel = whenLabelField.getText();
        labelNote = labelNoteText.getText();                
    }
    
    /**
     * Copies the hybridization widgets into fields, stores the platform as "One Channel" or "Two
     * Channels", turns placeholders into null, and finishes by reading the label and sample
     * selections.
     */
    protected void getHybInputData(){
        hybName = hybNameCombo.getSelectedItem().toString();
        arrayName = array4HybCombo.getSelectedItem().toString();
        usageCount = arrayUsedCountCombo.getSelectedItem().toString();
        arrayNumInSlide = arraynuminslideCombo.getSelectedItem().toString();
        
        channel = (oneChanelCheckBox.isSelected())? "One Channel" : "Two Channels"; 
        
        hybName = (hybName.equals(SELECT) || hybName.equals(NEW))? null : hybName;
        arrayName = (arrayName.equals(SELECT) || arrayName.equals(NEW))? null : arrayName;
        usageCount = (usageCount.equals(SELECT) || usageCount.equals(NEW))? null : usageCount;
        
        hybNote = hybNotesText.getText();
        whoHyb = whoHybField.getText();
        whenHyb = whenHybField.getText();
        arrayTypeId = arrayTypeIdField.getText().trim();
        getLabelInputData();        
    }
    
    public long getExpId(){ return expID; }
    public JInternalFrame getFrame(){ return inframe; }
    
    /**
     * Inserts the selected experiment when its id is negative and updates it otherwise, each on a
     * fresh connection with auto-commit off. Returns true only when the write was committed;
     * placeholders, read-only users, declined prompts and errors give false.
     */
    protected boolean saveExpToDB(boolean msgOn){
    	boolean isSucc = false;
    	
    	ExpItem ei = (ExpItem)expNameCombo.getSelectedItem();
        if(ei.equals(ExpItem.SELECT) || ei.equals(ExpItem.NEW)) return isSucc;
        
        expName = ei.getExpName();
        expID = ei.getExpId();
        
        if ( ArrayTrackDesk.getSharedInstance().isReadOnlyUser() ) {
        	ExpWizard.showReadOnlyUserMessage(this);
        	return isSucc;
        }

        getExpInputData();
        // After this call expDate holds SQL text: "NULL" for an empty date, or the expression
        // built by Utils.sqlDateFromDateObject; it is spliced into the SQL below rather than
        // bound.
        expDate = getSqlDate(expDate, "Exp Date format is wrong");
        
        Window loading_splash_window = null;  
        
        Connection conn = null; 
        Statement stmt = null; 
        try {    
            // A dedicated connection with auto-commit off lets the experiment row and its
            // permission row commit together or not at all.
            conn = ( Connection )( ArrayTrackDesk.getSharedInstance().getNewConnection());
            conn.setAutoCommit(false);
        		
            int answer;

            if(expID < 0 ){        
	              // With msgOn false, as from the popup and close prompts, the confirmation is
	              // skipped.
	              answer = (msgOn)? JOptionPane.showConfirmDialog(inframe, "Save Exp data to DB?") : JOptionPane.YES_OPTION;
	              if( answer == JOptionPane.YES_OPTION) {
	              	
	            	// The splash window is disposed in the finally block whatever the outcome.
	            	loading_splash_window = Utils.showModelessMessageWindow(inframe, "Saving experiment....");
	            	
	            	// The stored procedure is used only when the schema version is at least 18.0
	            	// and the connection is to a user-specific schema; otherwise the rows are
	            	// inserted directly.
	            	boolean exp_creation_proc_usable = ArrayTrackDesk.isSchemaVersionAtLeast(new BigDecimal("18.0")) && 
	                ArrayTrackDesk.isConnectionToUserSpecificSchema();
									if (exp_creation_proc_usable) {
										System.out.println("Creating exp via secureops procedure.");
										PreparedStatement cStmt = conn
												.prepareCall("{call secureops.create_exp_with_mgt_perm(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
										stmt = cStmt;

										cStmt.setLong(1, expID);
										cStmt.setString(2, expName);
										cStmt.setDate(3, ((expDate.equalsIgnoreCase("NULL")) ? null : new java.sql.Date(
												(new SimpleDateFormat("MM/dd/y")).parse(expDate).getTime())));											
										cStmt.setString(4, null);
										cStmt.setString(5, expType);
										cStmt.setString(6, expKeywords);
										cStmt.setString(7, expNote);
										cStmt.setString(8, ownerName);
										cStmt.setString(9, experimenter);
										cStmt.setString(10, institute);
										cStmt.setString(11, division);
										cStmt.setString(12, expComm);
										cStmt.setString(13, phenoType);
										cStmt.executeUpdate();
									} else {
										System.out.println("Creating exp via direct insert.");
										stmt = conn.createStatement();
										// The new id comes from the S_EXP sequence; getNextVal
										// returns -1 if it cannot read one.
										expID = getNextVal(stmt, "S_EXP");
	
										String insert_sql = "INSERT INTO EXP (EXPID, EXPTITLE, "
												+ "EXPDATE, EXPTYPE, KEYWORD, DESCRIPTION, "
												+ "OWNERID"
												+ ",  "
												+ "EXPERIMENTER"
												+ ", "
												+ "INSTITUTE"
												+ ", "
												+ "DIVISION"
												+ ", "
												+ "COMMENTS"
												+ ", "
												+ "PHENOTYPE"
												+ " ) VALUES(?, ?, "
												+ expDate
												+ ", ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";
										PreparedStatement insStmt = conn.prepareStatement(insert_sql);
										try {
											insStmt.setLong(1, expID);
											insStmt.setString(2, expName);
											insStmt.setString(3, expType);
											insStmt.setString(4, expKeywords);
											insStmt.setString(5, expNote);
											insStmt.setString(6, ownerName);
											insStmt.setString(7, experimenter);
											insStmt.setString(8, institute);
											insStmt.setString(9, division);
											insStmt.setString(10, expComm);
											insStmt.setString(11, phenoType);
											insStmt.executeUpdate();
										} finally {
											insStmt.close();
										}
	
										userName = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
	
										insert_sql = "INSERT INTO PERMISSION  (USER_NAME, "
												+ "EXPID, RIGHTS)  VALUES(?, ?, ? )";
										PreparedStatement permStmt = conn.prepareStatement(insert_sql);
										try {
											// The anonymous user grants "RW" to everyone through
											// "*ALL*"; any other user gets "RWP" for themselves.
											if (userName.equals("ANONYMOUS")) {
												permStmt.setString(1, "*ALL*");
												permStmt.setString(3, "RW");
											} else {
												permStmt.setString(1, userName);
												permStmt.setString(3, "RWP");
											}
											permStmt.setLong(2, expID);
											permStmt.executeUpdate();
										} finally {
											permStmt.close();
										}
									}

              	((ExpItem)expNameCombo.getSelectedItem()).setExpId(expID);
                // The combo's ExpItem has just been given the id; listeners are then notified and
                // the transaction committed.
                newExpName = expName;
                newExpId = expID;
                notifyNewExpListenersOnDispatchThread();
              	conn.commit();              	
                isSucc = true;
            	}else {
            		
        		isSucc = false;	
            	}
            }else { //update
                // An existing experiment is updated; the title and owner are left unchanged.
                answer = (msgOn)? JOptionPane.showConfirmDialog(inframe, "The Exp record already exists, do you want to overwrite it?") : JOptionPane.YES_OPTION;
                if( answer == JOptionPane.YES_OPTION) {              	
                	loading_splash_window = Utils.showModelessMessageWindow(inframe, "Saving experiment....");
                		String update_sql = "UPDATE EXP" +
                                         " SET EXPDATE=" + expDate +
                                         ", EXPTYPE=?" + 
                                         ", EXPERIMENTER=?" + 
                                         ", INSTITUTE=?" + 
                                         ", DIVISION=?" + 
                                         ",  KEYWORD=?" +  
                                         ", DESCRIPTION=?" +  
                                         ", COMMENTS=?" +  
                                         ", PHENOTYPE=?" + 
                                         " WHERE expid = ?";
                		PreparedStatement updStmt = conn.prepareStatement(update_sql);
                		stmt = updStmt;
                		updStmt.setString(1, expType);
                		updStmt.setString(2, experimenter);
                		updStmt.setString(3, institute);
                		updStmt.setString(4, division);
                		updStmt.setString(5, expKeywords);
                		updStmt.setString(6, expNote);
                		updStmt.setString(7, expComm);
                		updStmt.setString(8, phenoType);
                		updStmt.setLong(9, expID);
                		System.out.println(update_sql);
                		updStmt.executeUpdate();
                		// Protocol files are uploaded only on this update path, so files picked
                		// while creating a new experiment wait until it is saved again, which then
                		// takes this path.
                		conn.commit();
                		
                		// protocols are saved in the background after the exp record is committed
                		Thread t = new Thread(){
                			@Override
                			public void run(){
                				long begin_time = System.currentTimeMillis();
                				System.out.println("start saving protocols");
                				modifyProtocols();
                				long used_time = System.currentTimeMillis() - begin_time;
                				System.out.println("end saving protocols, time used = " + used_time);
                			}
                		};
                		
                		t.start();

                		isSucc = true;

            	}else isSucc = false;
            }

	        // The desk's database tree is refreshed only after a committed write.
	        if(isSucc){
	        	atdesk.postUpdateDatabaseContentsTree();
	        }

        }catch(Exception e){	
            // Any exception shows its message and rolls the open transaction back.
            JOptionPane.showMessageDialog(this, "Error Saving the experiment: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            try{
            	if(conn != null) conn.rollback();
            }catch(SQLException sqle){
	            errorMsg = "error when saving exp record to db";
	            System.out.println(errorMsg + sqle.getMessage());
	            sqle.printStackTrace();
            }catch(SecurityException se){
                errorMsg = "SecurityException when saving protocol file, might be protocol document";
                System.out.println(errorMsg + se.getMessage());            	
            }
            isSucc = false;
        }finally {
        	try { 
        		if(stmt != null) stmt.close();  
        		if(conn != null) conn.close(); 
          } catch( SQLException se ) { System.err.println(se); } 
          
          if(loading_splash_window != null) loading_splash_window.dispose();
          
      } 
        // Cleared even when the save failed or was declined.
        formUpdated = false;

        return isSucc;
    }
    
    /**
     * A count of "1" is stored as SQL NULL and any other value as a number, so "3" is bound as 3
     * and "1" as NULL.
     */
    private static void setCountParameter(PreparedStatement ps, int index, String value) throws SQLException {
        if (value.equals("1")) ps.setNull(index, Types.NUMERIC);
        else ps.setBigDecimal(index, new BigDecimal(value.trim()));
    }
    
    /**
     * Validates that a hybridization name, array, experiment, channel 1 sample and label are
     * present, plus channel 2's when two channels are chosen, then inserts or updates the record
     * in one transaction. Each missing value stops the save with a message.
     */
    protected void saveHybToDB(boolean msgOn){
        getHybInputData();

        if(hybName == null){
        	JOptionPane.showMessageDialog(inframe, "Specify hybridization name ");
        	return;
        }

        if(arrayName == null) {
        	JOptionPane.showMessageDialog(inframe, "Specify Array name ");
        	return;
        }

        expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
        if(expName == null){
        	JOptionPane.showMessageDialog(inframe, "Specify Experiment name ");
        	return;
        }
       
        if(sample1 == null ){
        	JOptionPane.showMessageDialog(inframe, "Specify sample name ");
        	return;
        }
        
        if(labelName1 == null ){
        	JOptionPane.showMessageDialog(inframe, "Specify label name ");
        	return;
        }
        
        if(twoChanelCheckBox.isSelected()){
            if(sample2 == null ){
            	JOptionPane.showMessageDialog(inframe, "Specify sample for Channel 2 name ");
            	return;
            }
            
            if(labelName2 == null ){
            	JOptionPane.showMessageDialog(inframe, "Specify label for Channel 2 name ");
            	return;
            }
            
            // The two channels must use different labels; the same sample on both channels only
            // draws a warning.
            if(labelName1.equals(labelName2)){
            	JOptionPane.showMessageDialog(inframe, "Sample Label for Channel 1 is same with Channel 2");
            	return;
            }
            
            if(sample1.sampleId() == sample2.sampleId()) 
            JOptionPane.showMessageDialog(inframe, "Warning: Sample for Channel 1 and Sample for Channel 2 are the same.\nIF this was unintensional then please correct it."); 
 	    }else {
            // A one-channel hybridization stores no second sample and an empty second label.
            sample2 = null;
            labelName2 = "";
        }        
        // Converted to SQL text the same way as the experiment date: "NULL" when empty.
        whenHyb = getSqlDate(whenHyb, "When hybridization Date format is wrong");
        whenLabel = getSqlDate(whenLabel, "When label Date format is wrong");
        
        Connection conn = null; 
        Statement stmt = null; 
        try {    
            conn = ( Connection )( ArrayTrackDesk.getSharedInstance().getNewConnection());
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
 
          // Unsaved names map to -1 and a missing map or name also leaves -1, which selects the
          // insert; loaded names map to their database id and select the update.
          long hybd = -1;
          try{
          	hybd = ((Long)hybNameIdMap.get(hybName)).longValue();
          }catch(Throwable npe){
          	System.out.println("Couldn't find \"" + hybName + "\" in map " + hybNameIdMap);
          }
          
          if(hybd == -1){ //hyb name not found in the map, so add a new hybridization record
          	  // The row is inserted before the confirmation, and a No answer rolls it back.
          	  hybID = getNextVal(stmt, "S_HYBRIDIZATION");         	
              String insert_str = "INSERT INTO HYBRIDIZATION (HYBID, HYBNAME, EXPID, " + 
              "SAMPLEID1, LABELNAME1, SAMPLEID2, LABELNAME2, ARRAYTYPENAME, " + 
              "SLIDEUSAGECOUNT, HYBBYWHO, HYBDATE, HYBNOTES, LABELBYWHO, LABELDATE, " +
              "ARRAYNUMINSLIDE, LABELNOTES, CHANNEL, ARRAYTYPEID)" + 
              " VALUES(?, ?, ?, " +  sample1.sampleId() + ", ?, " +
              ((sample2 == null)? "NULL" : String.valueOf(sample2.sampleId())) + ", ?, ?, ?, ?, " + whenHyb + ", ?, ?, " +
              whenLabel + ", ?, ?, ?, ?)";             
              PreparedStatement insStmt = conn.prepareStatement(insert_str);
              try {
                  insStmt.setLong(1, hybID);
                  insStmt.setString(2, hybName);
                  insStmt.setLong(3, expID);
                  insStmt.setString(4, labelName1);
                  insStmt.setString(5, labelName2);
                  insStmt.setString(6, arrayName);
                  setCountParameter(insStmt, 7, usageCount);
                  insStmt.setString(8, whoHyb);
                  insStmt.setString(9, hybNote);
                  insStmt.setString(10, whoLabel);
                  setCountParameter(insStmt, 11, arrayNumInSlide);
                  insStmt.setString(12, labelNote);
                  insStmt.setString(13, channel);
                  insStmt.setString(14, arrayTypeId);
                  insStmt.executeUpdate();
              } finally {
                  insStmt.close();
              }
              
              int answer = (msgOn)? JOptionPane.showConfirmDialog(inframe, "Save Hyb info to DB?") : JOptionPane.YES_OPTION;
              if( answer == JOptionPane.YES_OPTION) { 
                 conn.commit();
                 // A map created here gets the same -2 placeholder entries that loadHybCombo adds.
                 if(hybNameIdMap == null){
                     hybNameIdMap = new HashMap();
                     hybNameIdMap.put(SELECT, new Long(-2));
                     hybNameIdMap.put(NEW, new Long(-2));
                 }
                 hybNameIdMap.put(hybName, new Long(hybID));
                 // Once the record is committed, data may be imported and the data tree shows the
                 // new hybridization.
                 importDataButton.setEnabled(true);

				 updateDataTree(hybID);
              }else{
                 conn.rollback();    
              } 
          }else{
            	// When images already exist for the loaded hybridization, changing its array type,
            	// or the labels of a stored two-channel record, is refused.
            	if(complainArrayLabelChangedWithData()) {
            		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Should not change arraytype or labels, because existing intensity data might rely on labels ", "Can't change labels",  JOptionPane.ERROR_MESSAGE);
            		return;
            	}
              int answer= (msgOn)? JOptionPane.showConfirmDialog(inframe, "The Hybridization record already exists, do you want to overwrite it?") : JOptionPane.YES_OPTION;
              if( answer == JOptionPane.YES_OPTION) { 
            	 // The record is matched by experiment id and name, not by hybridization id.
            	 String update_str = "UPDATE HYBRIDIZATION" +
                                          " SET EXPID=?" + 
                                          ", SAMPLEID1=" + sample1.sampleId() +  
                                          ", LABELNAME1=?" + 
                                          ", SAMPLEID2=" + ((sample2 == null)? "NULL" : String.valueOf(sample2.sampleId())) +  
                                          ", LABELNAME2=?" + 
                                          ", LABELNOTES=?" + 
                                          ", ARRAYTYPENAME=?" + 
                                          ", ARRAYTYPEID=?" + 
                                          ", CHANNEL=?" + 
                                          ", ARRAYNUMINSLIDE=?" +  
                                          ", SLIDEUSAGECOUNT=?" +  
                                          ", HYBBYWHO=?" + 
                                          ", HYBDATE=" + whenHyb + 
                                          ", HYBNOTES=?" + 
                                          ", LABELBYWHO=?" + 
                                          ", LABELDATE=" + whenLabel +
                                          " WHERE expid = ?" + 
                                          " AND HYBNAME=?";
                 System.out.println(update_str);
                 PreparedStatement updStmt = conn.prepareStatement(update_str);
                 try {
                     updStmt.setLong(1, expID);
                     updStmt.setString(2, labelName1);
                     updStmt.setString(3, labelName2);
                     updStmt.setString(4, labelNote);
                     updStmt.setString(5, arrayName);
                     updStmt.setString(6, arrayTypeId);
                     updStmt.setString(7, channel);
                     setCountParameter(updStmt, 8, arrayNumInSlide);
                     setCountParameter(updStmt, 9, usageCount);
                     updStmt.setString(10, whoHyb);
                     updStmt.setString(11, hybNote);
                     updStmt.setString(12, whoLabel);
                     updStmt.setLong(13, expID);
                     updStmt.setString(14, hybName);
                     updStmt.executeUpdate();
                 } finally {
                     updStmt.close();
                 }
                 conn.commit();
             }else{
                 conn.rollback();  
             }
          }
            // The statement is closed only on the path without an exception; the connection is
            // closed in the finally block.
            if(stmt != null) stmt.close();            
         } catch(Exception e){
            try{
            	if(conn != null) conn.rollback();
            }catch(SQLException sqle){sqle.printStackTrace();
            	errorMsg = "!!!error when saving hyb record to db ";
            	System.out.println(errorMsg + sqle.getMessage());
            } 
         } finally{
           try { 
             if(conn != null) conn.close(); 
          } catch( SQLException se ) { System.err.println(se); }   
        }  
 		// The desk tree is refreshed and the dirty flag cleared even when validation passed but
 		// the write failed.
 		atdesk.postUpdateDatabaseContentsTree();
        formUpdated = false;
    }

    /**
     * Empties every experiment widget and field and resets expID to -1; with clearkey true the
     * selector also returns to SELECT, which fires its listener.
     */
    protected void clearExpForm(boolean clearkey) {
	if (clearkey)
	    expNameCombo.setSelectedItem (ExpItem.SELECT);

	expMonthText.setText ("");
	expDayText.setText ("");
	expYearText.setText ("");

	experimenterText.setText ("");
	instituteCombo.setSelectedItem ("--Select--");
	divisionCombo.setSelectedItem ("--Select--");
	keywdField.setText ("");
	expNoteText.setText ("");
	expCommText.setText ("");

	nctrPtcField.setText ("");
	expPtcField.setText ("");
	hybPtcField.setText ("");
	labelPtcField.setText ("");
	rnaPtcField.setText ("");
	pubPtcField.setText ("");

	expTypeTextArea.setText ("");
	expTypeTextArea.setEnabled (false);
	phenoTypeTextArea.setText ("");
	phenoTypeTextArea.setEnabled (false);
	// Unticks every type check box so a later load starts from a clean state.
	for (int i=0; i<expTypeChecks.size(); i++)
	    ((JCheckBox)expTypeChecks.get(i)).setSelected (false);
	otherExpTypeCheck.setSelected (false);
	otherExpTypeText.setText ("");

	expID = -1l;
	expName = null;
	expDate = "";
	expType = "";
	phenoType = "";
	expKeywords = "";
	expNote = "";
	expComm = "";
	experimenter = "";  // created by person
	institute = "";
	division = "";

	formUpdated = false;
    }

    /**
     * Empties the hybridization and label widgets and fields; channel 2's selectors are reset only
     * when two channels are selected, and with clearkey true the hybridization selector returns to
     * SELECT.
     */
    protected void clearHybForm(boolean clearkey) {
	if (clearkey)
	    hybNameCombo.setSelectedItem ("--Select--");

	array4HybCombo.setSelectedItem ("--Select--");
	arrayUsedCountCombo.setSelectedItem ("1");
	arraynuminslideCombo.setSelectedItem ("1");
	scanCombo.setSelectedItem ("--Select--");
	whoHybField.setText ("");
	whenHybField.setText ("");
	whoLabelField.setText ("");
	whenLabelField.setText ("");
	hybNotesText.setText ("");
	arrayTypeIdField.setText ("");

	labelName1Combo.setSelectedItem ("--Select--");
	sampleName1Combo.setSelectedItem (SampleItem.SELECT);
	labelNoteText.setText ("");
	if (twoChanelCheckBox.isSelected()) {
	    labelName2Combo.setSelectedItem ("--Select--");
	    sampleName2Combo.setSelectedItem (SampleItem.SELECT);
	}

	// keep the structure, but clear it
	updateDataTree (-1l);

	hybName = null;
	labelName1 = "";
	labelName2 = "";
	sample1 = null;
	sample2 = null;

	formUpdated = false;
    }

    /**
     * Clears both sections and rebuilds the hybridization combo with just its placeholders,
     * detaching its listener meanwhile.
     */
    protected void clearForm() { 
	clearExpForm (true);
	if (hybNameCombo != null) {
	    hybNameCombo.removeActionListener (hybNameComboActionListener);
	    hybNameCombo.removeAllItems();
	    hybNameCombo.addItem ("--Select--");
	    hybNameCombo.addItem ("--New");
	    hybNameCombo.addActionListener (hybNameComboActionListener);
	    clearHybForm (true);
	}

	expName = null;
	expID = -1l;
	hybName = null;
	sample1 = null;
	sample2 = null;

	// The map is emptied rather than dropped, so later code can still add to it.
	if (hybNameIdMap != null) hybNameIdMap.clear();

	formUpdated = false;
    }

    /**
     * Both sample combos get the same list; their listener is detached while refilling so landing
     * on NEW does not open the sample form.
     */
    protected void loadSampleNameCombo (long exp_id) {
	List samples = getSampleItemsForExp (exp_id);
 
	if (sampleName1Combo != null) {
	    sampleName1Combo.removeActionListener (sampleNameComboActionListener);
	    sampleName1Combo.removeAllItems();
	    sampleName1Combo.addItem (SampleItem.SELECT);
	    sampleName1Combo.addItem (SampleItem.NEW);
	    for (Iterator samples_it=samples.iterator();samples_it.hasNext();)
		sampleName1Combo.addItem (samples_it.next());
	    sampleName1Combo.addActionListener (sampleNameComboActionListener);
	}

	if (sampleName2Combo != null) {
	    sampleName2Combo.removeActionListener (sampleNameComboActionListener);
	    sampleName2Combo.removeAllItems();
	    sampleName2Combo.addItem (SampleItem.SELECT);
	    sampleName2Combo.addItem (SampleItem.NEW);
	    for (Iterator samples_it=samples.iterator();samples_it.hasNext();)
		sampleName2Combo.addItem (samples_it.next());
	    sampleName2Combo.addActionListener (sampleNameComboActionListener);

	}
    }

    /**
     * Lists the experiments the current user may read, using the desk's parameterized id subquery
     * with the user name as its one parameter; blank titles are skipped and the rest sorted by
     * title. Then loads array type names on a helper thread and fills the listCombo combos.
     */
    protected void loadExpCombo() {
        try {
            PreparedStatement stmt = 
                ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement ("SELECT exptitle, expid FROM Exp WHERE expid IN (" +
                        ArrayTrackDesk.getSharedInstance().getUserParameterizedReadableExpIdsQuery() + ") " +
                        "ORDER BY exptitle");
            stmt.setString (1, ArrayTrackDesk.getSharedInstance().getUserNameUpper());
	    ResultSet rs = stmt.executeQuery();
	    for(;rs.next();) {
		String s = rs.getString (1);
		if (s != null && s.length() > 0) {
		    long id = rs.getLong (2);
		    expNameCombo.addItem (new ExpItem (id, s));
		}
	    }
	    rs.close();
	    stmt.close();
	} catch(SQLException sqle) {
	    System.out.println ("!!! Error when load expcombo sql error " + sqle.getMessage());	
	}

        ArrayList combo_loading_threads = new ArrayList();
        final Map data_by_tablename = new HashMap();

        // The loop runs once, for index 0, which loads the array type names.
        for (int ix = 0; ix < 1; ix++) {
            final int t_ix = ix;
            Thread t = new Thread() {
		    public void run() {
			if (t_ix == 0) {
                            data_by_tablename.put ("ARRAYTYPE", Utils.loadKeyNames("ARRAYTYPE","ARRAYTYPENAME"));
                        }
		    }
		};

            combo_loading_threads.add (t);
            t.start();
        }
        // Waits for the loader thread, retrying after interruptions, before its result is read.
        for(Iterator thread_it = combo_loading_threads.iterator();thread_it.hasNext();) {
            Thread t = (Thread)thread_it.next();
 
            for(;;) {
                try {
                    t.join();
                    break;
                } catch(InterruptedException ie) {
                    System.err.println(ie);
                }
            }
        }
        // The names are added on the calling thread after the two placeholders.
        String[]arrayitems=(String[]) data_by_tablename.get("ARRAYTYPE");
        for (int i=0; i<arrayitems.length; i++)
            array4HybCombo.addItem (arrayitems[i]);


	loadCombos (listCombo);
    }

    /**
     * Rebuilds the name-to-id map with the -2 placeholders and appends this experiment's
     * hybridization names to the combo, so the caller must already have reset the combo to its two
     * placeholders.
     */
    protected void loadHybCombo (long exp_id) {
	if (hybNameIdMap == null) hybNameIdMap = new HashMap();
	else hybNameIdMap.clear();

	hybNameIdMap.put ("--Select--", new Long(-2l));
	hybNameIdMap.put ("--New", new Long(-2l));

	try {
	    Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();

	    ResultSet rs = stmt.executeQuery ("select hybname, hybid from hybridization where expid = " + exp_id);

	    for(;rs.next();) {
		String s = rs.getString(1);
		if (s != null && s.length() >0) {
		    hybNameCombo.addItem (s);
		    long id = rs.getLong (2);
		    hybNameIdMap.put (s, new Long (id));
		}
	    }	    
	    rs.close();
	    stmt.close();
	} catch(SQLException sqle) {
	    System.out.println ("!!! Error when load hybcombo sql error " + sqle.getMessage());	
	}
    }

    /**
     * Sets expID first, then fills the experiment widgets from the EXP row and the protocol name
     * fields from PROTOCOLS; fields whose column is null keep the values left by the preceding
     * clear.
     */
    public void loadExpToForm (long exp_id) {
	System.out.println ("loadExpToForm for expid=" + exp_id);

	try {
	    expID = exp_id;
	    String loadCol = " EXPTITLE, EXPDATE, EXPTYPE, KEYWORD, DESCRIPTION,  EXPERIMENTER, INSTITUTE, DIVISION, COMMENTS, PHENOTYPE ";
	    Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
	    ResultSet rs = stmt.executeQuery ("SELECT " + loadCol + " from EXP  where expid=" + exp_id);

	    if (rs.next()) {
		expName = rs.getString(1);

		Date expd = rs.getDate (2);
		if (expd != null) {
		    String[] d = getMDY (expd);
		    expMonthText.setText (d[0]);
		    expDayText.setText (d[1]);
		    expYearText.setText (d[2]);
		}

		String et = rs.getString (3);
		if (et != null) {
		    String exp_othertype = "";
		    expTypeTextArea.setText (et);
		    expTypeTextArea.setEnabled (false);
		    // A stored value of "acute; custom thing" ticks the "acute" box, and "custom thing"
		    // matches no box, so it goes into the Others field with a trailing space and that
		    // field is enabled.
		    StringTokenizer st = new StringTokenizer(et, ";");
		    while (st.hasMoreTokens()) {
			String st_str = st.nextToken().trim();
			boolean found = false;
			for (int i=0; i<expTypeChecks.size(); i++) {
			    String ck_name = ((JCheckBox)expTypeChecks.get(i)).getText();
			    if(st_str.equals(ck_name)) {
				((JCheckBox)expTypeChecks.get(i)).setSelected (true);
				found = true;
			    }
			}
			if (!found)
			    exp_othertype += st_str + " "; 
		    }
		    if (exp_othertype.length()>0) {
			otherExpTypeCheck.setSelected (true);
			otherExpTypeText.setText (exp_othertype);
			otherExpTypeText.setEnabled (true);
		    }
		}

		keywdField.setText (rs.getString (4));
		expNoteText.setText (rs.getString (5));

		experimenterText.setText (rs.getString (6));

		// setListCombo selects the stored institute, adding it first when it is not already in the
		// list.
		String ins = rs.getString (7);
		if (ins != null) {
		    setListCombo (instituteCombo, ins);
		}

		String div = rs.getString (8);
		if (div != null)
		    setListCombo (divisionCombo, div);

		expCommText.setText (rs.getString (9));
		String pheno_type = rs.getString (10);
		if (pheno_type != null && pheno_type.length() >0) {
		    phenoTypeTextArea.setText (pheno_type);
		}

		rs.close();
		stmt.close();

		// One prepared statement is reused for the seven protocol types; the name from the first
		// matching row fills the field, and the "genelist" type fills the significant gene list
		// field.
		PreparedStatement pstmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement("SELECT protocolname FROM PROTOCOLS WHERE expid = ? AND protocoltype = ? "); 

		pstmt.setBigDecimal (1, new BigDecimal(expID));
		pstmt.setString (2, "nctr_protocol");
		rs = pstmt.executeQuery();
		if (rs.next()) 
		    nctrPtcField.setText (rs.getString(1));

		pstmt.setBigDecimal (1, new BigDecimal(expID));
		pstmt.setString (2, "exp_protocol");
		rs = pstmt.executeQuery();
		if (rs.next()) 
		    expPtcField.setText (rs.getString(1));

		pstmt.setBigDecimal (1, new BigDecimal(expID));
		pstmt.setString (2, "hyb_protocol");
		rs = pstmt.executeQuery();
		if (rs.next()) 
		    hybPtcField.setText (rs.getString(1));
	 
		pstmt.setBigDecimal (1, new BigDecimal(expID));
		pstmt.setString (2, "label_protocol");
		rs = pstmt.executeQuery();
		if (rs.next()) 
		    labelPtcField.setText (rs.getString(1));

		pstmt.setBigDecimal (1, new BigDecimal(expID));
		pstmt.setString (2, "rna_protocol");
		rs = pstmt.executeQuery();
		if (rs.next()) 
		    rnaPtcField.setText (rs.getString(1));

		pstmt.setBigDecimal (1, new BigDecimal(expID));
		pstmt.setString (2, "pub_protocol");
		rs = pstmt.executeQuery();
		if (rs.next()) 
		    pubPtcField.setText (rs.getString(1));


		pstmt.setBigDecimal (1, new BigDecimal(expID));
		pstmt.setString (2, "genelist");
		rs = pstmt.executeQuery();
		if (rs.next())
		    expSigField.setText (rs.getString(1));

		rs.close();
		pstmt.close();

		container.repaint();
	    }
	} catch(SQLException sqle) {
	    errorMsg = "error when load exp record to form." ;
	    System.out.println (errorMsg + sqle.getMessage());
	}
    }


    /**
     * Fills the hybridization, label and array widgets from the HYBRIDIZATION row and then
     * rebuilds the data tree, even when the query failed.
     */
    protected void loadHybToForm (long hyb_id) {
	try {
	    String loadCol = " HYBID, EXPID, SAMPLEID1, LABELNAME1, SAMPLEID2, LABELNAME2, ARRAYTYPENAME, SLIDEUSAGECOUNT, HYBBYWHO, HYBDATE, HYBNOTES, LABELBYWHO, LABELDATE, ARRAYNUMINSLIDE, LABELNOTES, CHANNEL, ARRAYTYPEID ";
	    Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();


	    ResultSet rs = stmt.executeQuery ("SELECT " + loadCol + " from HYBRIDIZATION  where hybid = " + hyb_id);

	    if (rs.next()) {
		hybID =  rs.getLong (1);
		expID = rs.getLong (2);
		// wasNull separates a real id of 0 from SQL NULL; a null experiment id becomes -1.
		if (rs.wasNull())
		    expID = -1l;

		long sample1_id = rs.getLong (3);
		if (rs.wasNull()) {
		    sample1 = null;
		    sampleName1Combo.setSelectedItem (SampleItem.SELECT);
		}
		else sample1 = selectSampleItemWithId (sample1_id, sampleName1Combo);

		labelName1 = rs.getString (4);
		setListCombo (labelName1Combo, labelName1);

		long sample2_id = rs.getLong (5);
		if (rs.wasNull()) {
		    sample2 = null;
		    sampleName2Combo.setSelectedItem (SampleItem.SELECT);
		}
		else
		    sample2 = selectSampleItemWithId (sample2_id, sampleName2Combo);

		labelName2 = rs.getString (6);
		// The second label is set only when the column is not null, as in one-channel records.
		if (!rs.wasNull())
		    setListCombo (labelName2Combo, labelName2);

		arrayName = rs.getString (7);
		// A non-editable combo ignores a name not in its list, so an unknown array type leaves the
		// previous selection.
		if (arrayName != null)
		    array4HybCombo.setSelectedItem (arrayName);

		String s = rs.getString (8);
		if (s != null)
		    arrayUsedCountCombo.setSelectedItem (s);

		whoHybField.setText (rs.getString (9));
		Date hybd = rs.getDate (10);
		if (hybd != null)
		    whenHybField.setText (sdf.format(hybd));

		hybNotesText.setText (rs.getString (11));
		
		s = rs.getString (12);
		whoLabelField.setText (s);

		Date labeld = rs.getDate(13);
		if (labeld != null) {
                    StringBuilder sb = new StringBuilder(10);
                    FieldPosition fp = new FieldPosition(0);
		    whenLabelField.setText (sdf.format(labeld));
		}

		s = rs.getString (14);
		if (s != null)
		    arraynuminslideCombo.setSelectedItem (s);

		s = rs.getString (15);
		labelNoteText.setText (s);
		s = rs.getString (16);
		if (s != null) {
		    int tabIndex = labelTabbedPane.getComponentCount();
		    // Any platform text containing "one", in any case, selects one channel; other non-null
		    // text selects two, which fires the tab listener.
		    if (s.toLowerCase().indexOf("one") != -1)
			oneChanelCheckBox.setSelected (true);
		    else
			twoChanelCheckBox.setSelected (true);
		}
		s = rs.getString (17);
		if (s != null)
		    arrayTypeIdField.setText(s);
		
		rs.close();
		stmt.close();
	    
		container.repaint();
	    }
	} catch(SQLException sqle) {
	    errorMsg = "error when loading hyb record to form";
	    System.out.println (errorMsg + sqle.getMessage());
	}

	updateDataTree (hyb_id);
    }

    /**
     * Searches from the last item down, selects the first item with the given id and returns it;
     * null when no item matches.
     */
    protected SampleItem selectSampleItemWithId (long sample_id, JComboBox combo) {
	for (int i=combo.getItemCount()-1; i>=0; i--) {
	    SampleItem s = (SampleItem)combo.getItemAt(i);
	    if (s.sampleId() == sample_id) {
		combo.setSelectedIndex (i);
		return s;
	    }
	}
	return null;
    }

    /**
     * After confirmation the frame is closed first, which may run the close prompt, and the
     * selection is still read afterwards. Hybridizations, samples, gene lists, protocols,
     * permissions and the experiment row are then deleted, each helper committing on its own
     * connection, so a failure part-way leaves the earlier deletions committed.
     */
    protected void deleteExpToDB() {
	int answer = JOptionPane.showConfirmDialog (atdesk, 
            "PERMANENTLY DELETE this Exp record and the assoicated all Samples and Hybridization records including Image files rawdata file, setting files, and normalized data if it has from Database?");

    	if (answer == 0) {
            inframe.doDefaultCloseAction();
	    ExpItem ei = (ExpItem)expNameCombo.getSelectedItem();
	    String exp_name = ei.getExpName ();
	    long exp_id = ei.getExpId();

	    if (ei.equals (ExpItem.SELECT) || ei.equals (ExpItem.NEW))
		return;

	    System.out.println ("delete the selected exp name is " + exp_name + " and id=" + exp_id);

	    // Deletes only when the loaded experiment id matches the selected item.
	    if (expID != exp_id) {
		System.out.println ("1************** error expid is not correct expID=" + expID);
		return;
	    }

            // find out all the hyb of this exp
	    long[] hyb_ids = getIDsbyExp ("select hybid from hybridization where expid= " + exp_id);
	    if (hyb_ids != null) {
		for (int i=0; i<hyb_ids.length; i++)
		    deleteHyb (hyb_ids[i]);
	    }

	    long[] sample_ids = getIDsbyExp ("select sampleid from sample where expid = " + exp_id);
	    if (sample_ids != null) {
		for (int j=0; j<sample_ids.length; j++)
		    deleteSample (sample_ids[j]);
	    }
	    System.out.println ("delete sample done");

            deleteSignificantGeneList(expID);
            deleteProtocols(expID);
	    System.out.println ("delete protocols done");

	    deletePermission (expID);
            System.out.println ("delete permission done");

            Connection conn = null;
            Statement stmt = null;
        
            // Delete exp
            try {
                conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
                conn.setAutoCommit(false);

                stmt = conn.createStatement();

                stmt.executeUpdate ("Delete from EXP where expid = " + exp_id);
                conn.commit();
                stmt.close();
            } catch(SQLException sqle) {
                sqle.printStackTrace();
                errorMsg = "!!!error when deleting exp record to db ";
                System.out.println (errorMsg + sqle.getMessage());
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException se) {
                        System.err.println(se);
                    }
                }
            }            
        }
	System.out.println ("delete exp ");
    }

    /**
     * Returns the ids found in one column of a table for a given key value, or null when there are
     * none or the query fails; callers test for null.
     */
    protected long[] getIDsbyID(String tableName, String getidfield, String idfield, long id) {
        long[] ids = null;
        try {
            ArrayList al = new ArrayList();
            Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
            ResultSet rs = stmt.executeQuery("SELECT "+getidfield+" from "+tableName+" where "+idfield+" = "+id);

            while(rs.next()) {
                al.add(new Long(rs.getLong(1)));
            }
            if(al.size() != 0) {
                ids = new long[al.size()];
                Iterator it = al.iterator();
                int ix = 0;
                while(it.hasNext()) {
                    ids[ix++] = ((Long) it.next()).longValue();
                }
            }

            rs.close();
            stmt.close();
        }
        catch(SQLException sqle) {
            errorMsg = "error when getidsbyID";
            System.out.println(errorMsg+sqle.getMessage());
        }

        return ids;
    }

    /**
     * Deletes a sample and its dependent rows in one transaction: human and rodent info first,
     * then doses before their in vivo and in vitro treatments, and the sample row last.
     */
    protected void deleteSample(long sample_id) {
        Connection conn = null;
        Statement stmt = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();

            System.out.println("1) Delete from HUMANINFO where sampleid = "+sample_id);
            stmt.executeUpdate("Delete from HUMANINFO where sampleid = "+sample_id);

            System.out.println("2) Delete from RODENTINFO where sampleid = "+sample_id);
            stmt.executeUpdate("Delete from RODENTINFO where sampleid = "+sample_id);
            
            long[] vivotrt_ids = getIDsbyID("VIVOTRT","VIVOTRTID","SAMPLEID", sample_id);
            if(vivotrt_ids != null) {
                for(int i =0;i < vivotrt_ids.length; i++) {
                    System.out.println("3) Delete from VIVODOSE where vivotrtid = "+vivotrt_ids[i]);
                    stmt.executeUpdate("Delete from VIVODOSE where vivotrtid = "+vivotrt_ids[i]);
                }                
            }
            System.out.println("4) Delete from VIVOTRT where sampleid = "+sample_id);
            stmt.executeUpdate("Delete from VIVOTRT where sampleid = "+sample_id);
            
            long[] vitrotrt_ids = getIDsbyID("VITROTRT","VITROTRTID","SAMPLEID", sample_id);
            if(vitrotrt_ids != null) {
                for(int j =0;j < vitrotrt_ids.length; j++) {
                    System.out.println("5) Delete from VITRODOSE where vitrotrtid = "+vitrotrt_ids[j]);
                    stmt.executeUpdate("Delete from VITRODOSE where vitrotrtid = "+vitrotrt_ids[j]);
                }                
            }
            System.out.println("6) Delete from VITROTRT where sampleid = "+sample_id);
            stmt.executeUpdate("Delete from VITROTRT where sampleid = "+sample_id);
            
            System.out.println("7) Delete from SAMPLE where sampleid = "+sample_id);
            stmt.executeUpdate("Delete from SAMPLE where sampleid = "+sample_id);

            conn.commit();

            stmt.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            try {
                if(conn != null) conn.rollback();
            }
            catch(SQLException sqle) {
                sqle.printStackTrace();

                errorMsg = "!!!error when deleting sample record to db ";
                System.out.println(errorMsg+sqle.getMessage());
            }
        }
        finally {
             try {
                if(conn != null) conn.close();
            }
            catch(SQLException se) {
                System.err.println(se);
            }
        }
    }

    /**
     * Deletes a hybridization in one transaction, working bottom-up: intensity and normalization
     * rows, then raw intensity and raw data, then each image, and finally the hybridization row.
     * Each nested query has its own Statement so the outer result sets stay open.
     */
    protected void deleteHyb(long hybid) {
        Connection conn = null;
        Statement stmt = null;
        Statement img_stmt = null;
        Statement raw_stmt = null;
        Statement norm_stmt = null;
        ResultSet imgrs = null;
        ResultSet rawrs = null;
        ResultSet normrs = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();
            img_stmt = conn.createStatement();
            raw_stmt = conn.createStatement();
            norm_stmt = conn.createStatement();

            // delete the images, raw data and norm data of this hybridization before the hybridization itself
            imgrs = img_stmt.executeQuery("Select imageid from image where hybid = "+hybid);

            while(imgrs.next()) {
                long imgid = imgrs.getLong(1);

                rawrs = raw_stmt.executeQuery("Select arrayrawdataid from arrayrawdata where imageid = "+imgid);

                while(rawrs.next()) {
                    long rawid = rawrs.getLong(1);

                    normrs = norm_stmt.executeQuery("Select normid from normalization where arrayrawdataid = "+rawid);

                    while(normrs.next()) {
                        long normid = normrs.getLong(1);
                        System.out.println("DELETE FROM intensity WHERE NORMID="+normid);
                        System.out.println("DELETE FROM NORMALIZATION WHERE NORMID="+normid);
                            
                        stmt.executeUpdate("DELETE FROM intensity WHERE NORMID="+normid);
                        stmt.executeUpdate("DELETE FROM NORMALIZATION WHERE NORMID="+normid);
                    }
                    System.out.println("DELETE FROM rawintensity WHERE arrayrawdataID="+rawid);
                    System.out.println("DELETE FROM arrayrawdata WHERE arrayrawdataID="+rawid);

                    stmt.executeUpdate("DELETE FROM rawintensity WHERE arrayrawdataID="+rawid);
                    stmt.executeUpdate("DELETE FROM arrayrawdata WHERE arrayrawdataID="+rawid);
                }

                System.out.println("DELETE FROM IMAGE WHERE IMAGEID="+imgid);

                stmt.executeUpdate("DELETE FROM IMAGE WHERE IMAGEID="+imgid);
            }
            System.out.println("DELETE FROM HYBRIDIZATION WHERE HYBID="+hybid);

            stmt.executeUpdate("DELETE FROM HYBRIDIZATION WHERE HYBID="+hybid);
            if(imgrs != null) imgrs.close();
            if(rawrs != null) rawrs.close();
            if(normrs != null) normrs.close();
            stmt.close();
            img_stmt.close();
            raw_stmt.close();
            norm_stmt.close();
            conn.commit();
        }
        catch(Exception e) {
            e.printStackTrace();
            try {
                if(conn != null) conn.rollback();
            }
            catch(SQLException sqle) {
                sqle.printStackTrace();

                errorMsg = "!!!error when deleting hyb record to db ";
                System.out.println(errorMsg+sqle.getMessage());
            }
        }
        finally {
             try {
                if(conn != null) conn.close();
            }
            catch(SQLException se) {
                System.err.println(se);
            }
        }
    }

    /**
     * Same bottom-up delete as deleteHyb for one image: normalized data, raw data, then the image
     * row, in one transaction.
     */
    protected void deleteImage(long imageid) {
        Connection conn = null;
        Statement stmt = null;
        Statement norm_stmt = null;
        Statement raw_stmt = null;
        ResultSet normrs = null;
        ResultSet rs = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();
            norm_stmt = conn.createStatement();
            raw_stmt = conn.createStatement();

            rs = raw_stmt.executeQuery("Select arrayrawdataid from arrayrawdata where imageid = "+imageid);

            while(rs.next()) {
                long rawid = rs.getLong(1);

                normrs = norm_stmt.executeQuery("Select normid from normalization where arrayrawdataid = "+rawid);

                while(normrs.next()) {
                    long normid = normrs.getLong(1);

                    stmt.executeUpdate("DELETE FROM intensity WHERE NORMID="+normid);
                    stmt.executeUpdate("DELETE FROM NORMALIZATION WHERE NORMID="+normid);
                }
                stmt.executeUpdate("DELETE FROM rawintensity WHERE arrayrawdataID="+rawid);
                stmt.executeUpdate("DELETE FROM arrayrawdata WHERE arrayrawdataID="+rawid);
            }

            stmt.executeUpdate("DELETE FROM IMAGE WHERE IMAGEID="+imageid);
            if(rs != null) rs.close();
            if(normrs != null) normrs.close();
            stmt.close();
            norm_stmt.close();
            raw_stmt.close();
            conn.commit();
        }
        catch(Exception e) {
            try {
                if(conn != null) conn.rollback();
            }
            catch(SQLException sqle) {
                sqle.printStackTrace();

                errorMsg = "!!!error when deleting image record to db ";
                System.out.println(errorMsg+sqle.getMessage());
            }
        }
        finally {
             try {
                if(conn != null) conn.close();
            }
            catch(SQLException se) {
                System.err.println(se);
            }
        }
    }

    /**
     * Removes the normalized results of one raw data entry, then its raw intensities and the raw
     * data row, in one transaction.
     */
    protected void deleteRawData(long rawid) {
        Connection conn = null;
        Statement stmt = null;
        Statement norm_stmt = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();
            norm_stmt = conn.createStatement();

            ResultSet normrs = norm_stmt.executeQuery("Select normid from normalization where arrayrawdataid = "+rawid);

            while(normrs.next()) {
                long normid = normrs.getLong(1);

                stmt.executeUpdate("DELETE FROM intensity WHERE NORMID="+normid);
                stmt.executeUpdate("DELETE FROM NORMALIZATION WHERE NORMID="+normid);
            }
            stmt.executeUpdate("DELETE FROM rawintensity WHERE arrayrawdataID="+rawid);
            stmt.executeUpdate("DELETE FROM arrayrawdata WHERE arrayrawdataID="+rawid);

            normrs.close();
            stmt.close();
            norm_stmt.close();
            conn.commit();
        }
        catch(Exception e) {
            try {
                if(conn != null) conn.rollback();
            }
            catch(SQLException sqle) {
                sqle.printStackTrace();

                errorMsg = "!!!error when deleting raw data record to db ";
                System.out.println(errorMsg+sqle.getMessage());
            }
        }
        finally {
             try {
                if(conn != null) conn.close();
            }
            catch(SQLException se) {
                System.err.println(se);
            }
        }
    }

    /**
     * Removes one normalized result's intensities and then its normalization row, in one
     * transaction.
     */
    protected void deleteNormData(long normid) {
        Connection conn = null;
        Statement stmt = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();

            stmt.executeUpdate("DELETE FROM intensity WHERE NORMID="+normid);
            stmt.executeUpdate("DELETE FROM NORMALIZATION WHERE NORMID="+normid);

            stmt.close();
            conn.commit();
        }
        catch(Exception e) {
            try {
                if(conn != null) conn.rollback();
            }
            catch(SQLException sqle) {
                sqle.printStackTrace();

                errorMsg = "!!!error when deleting norm data record to db ";
                System.out.println(errorMsg+sqle.getMessage());
            }
        }
        finally {
             try {
                if(conn != null) conn.close();
            }
            catch(SQLException se) {
                System.err.println(se);
            }
        }
    }

    /**
     * Runs the given query and returns its first column as longs, or null when it returns no rows
     * or fails.
     */
    protected long[] getIDsbyExp(String sql) {
        long[] ids = null;
        try {
            ArrayList al = new ArrayList();
            Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();

            ResultSet rs = stmt.executeQuery(sql);

            while(rs.next()) {
                al.add(new Long(rs.getLong(1)));
            }
            if(al.size() != 0) {
                ids = new long[al.size()];
                Iterator it = al.iterator();
                int ix = 0;
                while(it.hasNext()) {
                    ids[ix++] = ((Long) it.next()).longValue();
                }
            }
            rs.close();
            stmt.close();
        }
        catch(SQLException sqle) {
            errorMsg = "error when getIDsbyExp";
            System.out.println(errorMsg+sqle.getMessage());
        }

        return ids;
    }

    /**
     * Combines samples used by any of the experiment's hybridizations, which may belong to other
     * experiments, with samples owned by it; each id is kept once, in the order first seen. Each
     * item carries its owning experiment id, which actionPerformed compares with expID.
     */
    protected List getSampleItemsForExp(long exp_id) {
        if(exp_id < 1)
            return new ArrayList();

        List samples = new ArrayList();
        Set already_seen = new HashSet();  // add this sample to list only if it has not been added before
        String sql;
        try {
           sql = "SELECT s.sampleid, s.samplename, s.expid FROM Sample s "+
                 " WHERE EXISTS ( SELECT 'hi' from Hybridization h "+
                                 " where h.expid = "+exp_id +
                                 " AND (h.sampleid1 = s.sampleid " +
                                    " OR h.sampleid2 = s.sampleid) )\n" +
                 "UNION ALL\n" +
                 "SELECT sampleid, samplename, expid FROM Sample WHERE expid = "+ exp_id;
            Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next()) {
                Long id = new Long(rs.getLong(1));
                if(!already_seen.contains( id ) ) {
                    already_seen.add( id );
                    samples.add(new SampleItem(id.longValue(), rs.getString(2), rs.getLong(3)));
                }
            }

            stmt.close();
        }
        catch(SQLException sqle) {
            errorMsg = "error gettint sample items for the experiment";
            System.out.println(errorMsg+sqle.getMessage());
        }

        return samples;
    }

    /**
     * Reads the next value of the named sequence; returns -1 when no row comes back or the query
     * fails.
     */
    private long getNextVal(Statement stmt, String generatorName) {
            try {
                ResultSet rs = stmt.executeQuery("SELECT "+generatorName + ".nextval from dual");

                if(rs.next()) {
                    long val =  rs.getLong(1);
                    rs.close();

                    return val;
                }
                else {
                    rs.close();
                    return -1;
                }
            }
            catch(SQLException sqle) {
                errorMsg = "error 1 when getting next val from generator "+generatorName;
                System.out.println(errorMsg+sqle.getMessage());
                        
                return -1;
            }
    }

    /**
     * Splits a formatted date into month, day and year strings; 7 March 2004 gives "03", "07" and
     * "2004".
     */
    private String[] getMDY(Date date) {
        String[] d = new String[3];
        String date_str  = sdf.format(date);
        StringTokenizer st = new StringTokenizer(date_str, "/");

        d[0] = st.nextToken();
        d[1] = st.nextToken();
        d[2] = st.nextToken();

        return d;
    }
    /**
     * Returns "NULL" for an empty string, the SQL date text from Utils.sqlDateFromDateObject for a
     * date in mm/dd/yyyy form, and null after an error message when the text cannot be parsed.
     */
    private String getSqlDate(String datestr, String optionmesg) {
        String ora_date_str = null;

        if(datestr != null && datestr.length() > 0) {
            try {
                Date dd = sdf.parse(datestr.trim());
                ora_date_str = Utils.sqlDateFromDateObject(dd);
            }
            catch(ParseException pe) {
                System.out.println(" parse date exception");

                JOptionPane.showMessageDialog(inframe, optionmesg + datestr);
            }
        }
        else
            ora_date_str = "NULL";

        return ora_date_str;
    }
    /**
     * Reads the stored file of one protocol type for an experiment; only the first row is used.
     */
    protected Blob getProtocolBlob(long expid, String ptc_type) {
        Blob blob = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            st = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();

            rs = st.executeQuery("SELECT protocolfile FROM protocols WHERE expid = "+expid +
                                     "AND protocoltype='"+Utils.escapeQuotes(ptc_type) + "'");

            if(rs.next()) {
                blob = rs.getBlob(1);
                if(blob != null && blob.length() == 0) // treat an empty blob as missing
                    blob = null;
            }
            rs.close();
            st.close();
        }
        catch(SQLException sqle) {
            System.out.println("exception when export "+ expid + " ptc_type = " +ptc_type + " as blob " + sqle.getMessage());
        }

        return blob;
    }

    /**
     * Removes every protocol row of the experiment in its own transaction.
     */
    protected void deleteProtocols(long exp_id) {
        Connection conn = null;
        Statement stmt = null;

        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            stmt = conn.createStatement();

            stmt.executeUpdate("Delete from PROTOCOLS where expid = "+exp_id);

            stmt.close();
            conn.commit();
            conn.close();
        }
        catch(SQLException sqle) {
            sqle.printStackTrace();

            errorMsg = "!!!error when deleting protocols data record to db ";
            System.out.println(errorMsg+sqle.getMessage());
        }
     }    

        /**
         * Removes the experiment's significant gene list rows and gene list files together in one
         * transaction.
         */
        protected void deleteSignificantGeneList(long exp_id) {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);

			stmt = conn.createStatement();

			stmt.executeUpdate("Delete from significant_genelist where expid = " + exp_id);
			stmt.executeUpdate("Delete from significant_genelist_file where expid = " + exp_id);
			stmt.close();
			conn.commit();
			conn.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			errorMsg = "!!!error when deleting significant data record to db ";
			System.out.println(errorMsg + sqle.getMessage());
		}
        }
        /**
         * Removes every permission row of the experiment in its own transaction.
         */
        protected void deletePermission(long exp_id) {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);

			stmt = conn.createStatement();

			stmt.executeUpdate("Delete from PERMISSION where expid = " + exp_id);
			stmt.close();
			conn.commit();
			conn.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			errorMsg = "!!!error when deleting permission data record to db ";
			System.out.println(errorMsg + sqle.getMessage());
		}
        }



	/**
	 * For each protocol kind flagged for import whose file exists, updates the name row or inserts
	 * one with an empty blob, then selects that blob for update and writes the file into it. All
	 * kinds share one transaction; the import flags are cleared only after the commit, so after a
	 * failure they stay set and the next save retries.
	 */
	protected void modifyProtocols() {
		Connection conn = null;
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);

			Statement stmt;
			ResultSet rs = null;

			stmt = conn.createStatement();
			PreparedStatement select_pstmt = conn.prepareStatement(
					"SELECT protocolid FROM PROTOCOLS WHERE expid = ?  AND protocoltype = ?");
			PreparedStatement update_pstmt = conn.prepareStatement(
					"UPDATE PROTOCOLS SET PROTOCOLNAME = ? , PROTOCOLFILENAME = ? WHERE expid = ? AND protocoltype = ? ");
			PreparedStatement insert_pstmt = conn.prepareStatement(
					"INSERT INTO PROTOCOLS (PROTOCOLID, EXPID, PROTOCOLNAME, PROTOCOLFILENAME, PROTOCOLTYPE, PROTOCOLFILE)"
					 + " VALUES(?, ?, ?, ?, ?, EMPTY_BLOB() )");

			PreparedStatement select_blob_pstmt = conn.prepareStatement(
					"SELECT PROTOCOLFILE FROM PROTOCOLS  WHERE EXPID = ?  AND protocoltype = ? for update");


			// A directory chosen for this protocol is zipped into a temporary file before upload;
			// a plain file is written as is.
			if (nctrPtcImport && nctrPtcFile != null && (nctrPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "nctr_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, nctrPtcName);
					update_pstmt.setString(2, nctrPtcFileName);
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "nctr_protocol");
					update_pstmt.executeUpdate();
					System.out.println("update existing protocol for expid:"+expID);
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, nctrPtcName);
					insert_pstmt.setString(4, nctrPtcFileName);
					insert_pstmt.setString(5, "nctr_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "nctr_protocol");
				rs = select_blob_pstmt.executeQuery();
				// A row exists at this point because it was just updated or inserted in this
				// transaction.
				rs.next();
				if (nctrPtcFile.isDirectory()) {
					System.out.println("write zipped nctr file to blob");
					// The suffix is used without a dot, so the temporary name looks like
					// "temp123zip".
					File zip_file = File.createTempFile("temp", "zip");
					FileUtilities.zipFolder(nctrPtcFile.getPath(), zip_file.getPath());
					FileUtilities.writeFileToBlob(rs.getBlob(1), zip_file, false);
				} else {
					System.out.println("write nctr file to blob");
					FileUtilities.writeFileToBlob(rs.getBlob(1), nctrPtcFile, false);
				}
				System.out.println("done");
			} else {
				System.out.println("nctrPtc file doesn't exist");
			}


			// Uploads the experiment-design file the same way, under the "exp_protocol" type.
			if (expPtcImport && expPtcFile != null && (expPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "exp_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, Utils.escapeQuotes(expPtcName));
					update_pstmt.setString(2, Utils.escapeQuotes(expPtcFileName));
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "exp_protocol");
					update_pstmt.executeUpdate();
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, expPtcName);
					insert_pstmt.setString(4, expPtcFileName);
					insert_pstmt.setString(5, "exp_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "exp_protocol");
				rs = select_blob_pstmt.executeQuery();
				rs.next();
				System.out.println("write exp file to blob");
				FileUtilities.writeFileToBlob(rs.getBlob(1), expPtcFile, false);
				System.out.println("done");
			} else {
				System.out.println("expPtc file doesn't exist");
			}


			// Uploads the hybridization protocol file under the "hyb_protocol" type.
			if (hybPtcImport && hybPtcFile != null && (hybPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "hyb_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, Utils.escapeQuotes(hybPtcName));
					update_pstmt.setString(2, Utils.escapeQuotes(hybPtcFileName));
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "hyb_protocol");
					update_pstmt.executeUpdate();
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, hybPtcName);
					insert_pstmt.setString(4, hybPtcFileName);
					insert_pstmt.setString(5, "hyb_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "hyb_protocol");
				rs = select_blob_pstmt.executeQuery();
				rs.next();
				System.out.println("write hyb file to blob");
				FileUtilities.writeFileToBlob(rs.getBlob(1), hybPtcFile, false);
				System.out.println("done");
			} else {
				System.out.println("hybPtc file doesn't exist");
			}


			// Uploads the label protocol file under the "label_protocol" type.
			if (labelPtcImport && labelPtcFile != null && (labelPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "label_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, Utils.escapeQuotes(labelPtcName));
					update_pstmt.setString(2, Utils.escapeQuotes(labelPtcFileName));
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "label_protocol");
					update_pstmt.executeUpdate();
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, labelPtcName);
					insert_pstmt.setString(4, labelPtcFileName);
					insert_pstmt.setString(5, "label_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "label_protocol");
				rs = select_blob_pstmt.executeQuery();
				rs.next();
				System.out.println("write label file to blob");
				FileUtilities.writeFileToBlob(rs.getBlob(1), labelPtcFile, false);
				System.out.println("done");
			} else {
				System.out.println("labelPtc file doesn't exist");
			}


			// Uploads the RNA extraction protocol file under the "rna_protocol" type.
			if (rnaPtcImport && rnaPtcFile != null && (rnaPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "rna_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, Utils.escapeQuotes(rnaPtcName));
					update_pstmt.setString(2, Utils.escapeQuotes(rnaPtcFileName));
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "rna_protocol");
					update_pstmt.executeUpdate();
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, rnaPtcName);
					insert_pstmt.setString(4, rnaPtcFileName);
					insert_pstmt.setString(5, "rna_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "rna_protocol");
				rs = select_blob_pstmt.executeQuery();
				rs.next();
				System.out.println("write rna file to blob");
				FileUtilities.writeFileToBlob(rs.getBlob(1), rnaPtcFile, false);
				System.out.println("done");
			} else {
				System.out.println("rnaPtc file doesn't exist");
			}


			// Uploads the manuscript file under the "pub_protocol" type.
			if (pubPtcImport && pubPtcFile != null && (pubPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "pub_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, Utils.escapeQuotes(pubPtcName));
					update_pstmt.setString(2, Utils.escapeQuotes(pubPtcFileName));
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "pub_protocol");
					update_pstmt.executeUpdate();
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, pubPtcName);
					insert_pstmt.setString(4, pubPtcFileName);
					insert_pstmt.setString(5, "pub_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "pub_protocol");
				rs = select_blob_pstmt.executeQuery();
				rs.next();
				System.out.println("write pub file to blob");
				FileUtilities.writeFileToBlob(rs.getBlob(1), pubPtcFile, false);
				System.out.println("done");
			} else {
				System.out.println("pubPtc file doesn't exist");
			}

			if(rs != null)
				rs.close();
				
			stmt.close();
			select_pstmt.close();
			insert_pstmt.close();
			update_pstmt.close();
			select_blob_pstmt.close();

			conn.commit();
			nctrPtcImport = false;
			expPtcImport = false;
			hybPtcImport = false;
			labelPtcImport = false;
			rnaPtcImport = false;
			pubPtcImport = false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.out.println("IO:" + ioe.getMessage());
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			System.out.println("!!!error when updating protocols record to db " + sqle.getMessage());
		} catch (Exception e){
		} finally{
			
			// The rollback undoes work only when the commit was not reached; the connection is
			// closed in every case.
			if(conn !=null){
				try{
					System.out.println("conn rollback and close");
					conn.rollback();
					conn.close();
				} catch(SQLException se){
					System.err.println(se);
				}
			}
		}
	}

	/**
	 * Recurses through every descendant path before expanding or collapsing the parent itself.
	 */
	private void expandAll(JTree tree, TreePath parent, boolean expand) {
		// Traverse children
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path, expand);
			}
		}

		// Expansion or collapse must be done bottom-up
		if (expand) {
			tree.expandPath(parent);
		} else {
			tree.collapsePath(parent);
		}
	}

	/**
	 * Opens the sample form for the selected experiment and picks a sample by name, or NEW when no
	 * name is given and the experiment is saved; with a placeholder experiment both sample combos
	 * go back to SELECT.
	 */
	protected void popupSampleForm(String sample_name) {
		ExpItem ei = (ExpItem) (expNameCombo.getSelectedItem());
		expName = ei.getExpName();
		long exp_id = ei.getExpId();

		if (expName == null || ei.equals(ExpItem.SELECT) || ei.equals(ExpItem.NEW)) {
			JOptionPane.showMessageDialog(
				inframe,
				"Must select Exp before view/edit Sample Form, beause sample need to be attached to specific Exp ");
			sampleName1Combo.setSelectedIndex(0);
			sampleName2Combo.setSelectedIndex(0);
		} else {
			SampleInternalFrame sif = new SampleInternalFrame(atdesk, this, expName, exp_id, (long)(-1));
			if (sample_name != null) {
				sif.sampleNameCombo.setSelectedItem(sample_name);
			} else {
				if (exp_id > 0) {
					sif.sampleNameCombo.setSelectedItem("--New");
				}
			}
		}
	}
	/**
	 * Same as the name-based variant but picks the sample by id; -1 asks for a new sample when the
	 * experiment is saved.
	 */
	protected void popupSampleForm(long sample_id) {
		ExpItem ei = (ExpItem) (expNameCombo.getSelectedItem());
		expName = ei.getExpName();
		long exp_id = ei.getExpId();

		if (expName == null || ei.equals(ExpItem.SELECT) || ei.equals(ExpItem.NEW)) {
			JOptionPane.showMessageDialog(
				inframe,
				"Must select Exp before view/edit Sample Form, beause sample need to be attached to specific Exp ");
			sampleName1Combo.setSelectedIndex(0);
			sampleName2Combo.setSelectedIndex(0);
		} else {
			SampleInternalFrame sif = new SampleInternalFrame(atdesk, this, expName, exp_id, (long)(-1));
			if (sample_id != -1) {
			    selectSampleItemWithId(sample_id, sif.sampleNameCombo);
			} else {
				if (exp_id > 0) {
					sif.sampleNameCombo.setSelectedItem(SampleItem.NEW);
				}
			}
		}
	}
        
	/**
	 * Returns true when images exist for the hybridization in hybID and the form's array type
	 * differs from the stored one, or, for a stored two-channel record, either label differs. No
	 * images, or a query error, gives false.
	 */
	protected boolean complainArrayLabelChangedWithData() {
		boolean complain = false;

		try {
			Connection conn;
			Statement stmt;
			ResultSet rs;
			conn = ArrayTrackDesk.getSharedInstance().getConnection();
			stmt = conn.createStatement();

			rs = stmt.executeQuery("SELECT imageid FROM Image WHERE hybid = " + hybID);
			if (rs.next()) { //image data exist
			} else { //no image data, ok to change array and label info
				return false;
			}

			rs = stmt.executeQuery(
				"select h.arraytypename, h.labelname1, h.labelname2, h.channel, i.imageid  from hybridization h, image i "
					+ " where i.hybid = "
					+ hybID
					+ " and "
					+ "  i.hybid = h.hybid");
			String label_name1_db = "";
			String label_name2_db = "";
			String array_name = "";
			String channel = "";
			if (rs.next()) { //image data exist
				array_name = rs.getString(1);
				label_name1_db = rs.getString(2);
				label_name2_db = rs.getString(3);
				channel = rs.getString(4);

				if (!arrayName.equals(array_name)) {
					complain = true;
				}

				if (channel != null && channel.toLowerCase().indexOf("two") != -1) { //two dye
					// Stored labels "A" and "B" with the form showing "A" and "C" make the second
					// comparison fail, so the change is refused.
					if (!labelName1.equals(label_name1_db) || !labelName2.equals(label_name2_db)) {
						complain = true;
					}
				}
			}
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			System.out.println("!!! Error when load arraytypeloc sql error " + sqle.getMessage());
		}
		return complain;
	}


	/**
	 * Shows the print dialog and, if accepted, prints this frame's single page; errors are shown
	 * in a dialog.
	 */
	protected void doPrint(){
		PrinterJob pj = PrinterJob.getPrinterJob();
 
        pj.setPrintable(this);
 
        if (pj.printDialog()){
            try{
                pj.print();
            }
 
            catch (Exception e){
                JOptionPane.showMessageDialog(inframe, "Printing Error " + e.getMessage(), "Printing Error",JOptionPane.ERROR_MESSAGE);
            }
        } 

	}

    /**
     * Selects the combo item whose text equals item_str, appending it first when absent; "Foo"
     * missing from the list is added at the end and selected.
     */
    public static void setListCombo(JComboBox combo, String item_str) {

		boolean found = false;
		int num = combo.getItemCount();
		for (int i = 0; i < num; i++) {
			String it = combo.getItemAt(i).toString();
			if (item_str.equals(it)) {
				found = true;
				combo.setSelectedItem(item_str);
				break;
			}
		}
		if (!found) {
			combo.addItem(item_str);
			combo.setSelectedItem(item_str);
		}
    }

    /**
     * Selects the experiment with the given id, which fires the selection listener and loads it;
     * an unknown id leaves the combo unchanged.
     */
    public void loadExp(long expid){

	int ic = expNameCombo.getItemCount();

	for(int i=0; i<ic; i++){
	    ExpItem ei = (ExpItem)expNameCombo.getItemAt(i);
	    long exp_id = ei.getExpId();
	    if(expid == exp_id){
		expNameCombo.setSelectedItem(ei);
		return;
	    }
	}

    }
	/**
	 * Selecting NEW fires the experiment listener, which opens the create-experiment dialog.
	 */
	public void setNewExpForm(){
		expNameCombo.setSelectedItem(ExpItem.NEW);
	}
	/**
	 * The owner is stored before the selection so the dialog preselects it.
	 */
	public void setNewExpForm(String owner){
		ownerName = owner;
		System.out.println("owner="+ownerName);
		expNameCombo.setSelectedItem(ExpItem.NEW);
	}

	
	/**
	 * Selecting the appended name fires the array listener, which looks up its channel count.
	 */
	public void addNewArray(String v) {
		array4HybCombo.addItem(v);
		array4HybCombo.setSelectedItem(v);
	}
	
	public void setOwnerName(String user) {
		this.ownerName=user;
	}
	
	/**
	 * Prints the input panel on a single page, scaled separately on each axis to fill the
	 * printable area: a 1000 by 2000 panel on a 468 by 648 area gives 0.468 and 0.324, so the
	 * aspect ratio is not kept.
	 */
	public int print(Graphics g,PageFormat pf, int pageIndex) throws PrinterException {
	    if (pageIndex>0) return Printable.NO_SUCH_PAGE;
	    Graphics2D g2d=(Graphics2D)g;
		g2d.translate(pf.getImageableX(),pf.getImageableY());
		
		int pageHeight = (int)pf.getImageableHeight();
		int pageWidth = (int)pf.getImageableWidth();
		
		Dimension d = inputPanel.getSize();
		double xscale = (double)pageWidth/(double)d.width;
		double yscale = (double)pageHeight/(double)d.height;
		
		g2d.scale(xscale,yscale);
		System.out.println("Scale is "+xscale+","+yscale);
		System.out.println("Input panel dimensions are "+inputPanel.getWidth()+", "+inputPanel.getHeight());
		
		inputPanel.print(g2d);
		
		return Printable.PAGE_EXISTS;
	}
	
	/**
	 * Returns the name of the most recently added experiment.
	 * The value of this method is only interesting when called
	 * inside an ActionListener which was registered with
	 * {@link #addNewExpCompletionActionListener}.
	 */
	public String getNewExpName() {
		return newExpName;
	}
	
	/**
	 * Returns the ID of the most recently added experiment.
	 * The value of this method is only interesting when called
	 * inside an ActionListener which was registered with
	 * {@link #addNewExpCompletionActionListener}.
	 */
	public long getNewExpId() {
		return newExpId;
	}
	
	/**
	 * Sets the selected experiment. Currently does nothing.
	 */
	public void setSelectedExp(long expid) {
	}
	
	/** Registers a new ActionListener which can be used to listen for when
	 * new experiments are added.
	 * <p>
	 * Note that the completion event is dispatched on
	 * the AWT event dispatching thread, thus it should not take a long time
	 * to execute.
	 */
	public void addNewExpCompletionActionListener(ActionListener al) {
		// Null listeners are rejected.
		if(al==null) throw new IllegalArgumentException("InputForm:"
			+"Completion ActionListener passed null");
		newExpNotificationList.add(al);
	}
	
	/** Removes an ActionListener installed using addNewExpCompletionActionListener. */
	public void removeNewExpCompletionActionListener(ActionListener al) {
		newExpNotificationList.remove(al);
	}
	
	/** Should be called to notify listeners that an experiment has just been 
	 * added. Ensures that the firing is dispatched on the AWT event thread.
	 */
	protected void notifyNewExpListenersOnDispatchThread() {
		// On the event thread listeners run at once; from another thread they are queued onto it.
		if(SwingUtilities.isEventDispatchThread()) {
			fireNewExpNotification();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireNewExpNotification();
				}
			});
		}
	}
	
	/** Fires the new experiment added notification */
	protected void fireNewExpNotification() {
		Iterator it = newExpNotificationList.iterator();
		// The event's source is this form, so listeners can read getNewExpName and getNewExpId
		// from it.
		ActionEvent ae=new ActionEvent(this,ActionEvent.ACTION_FIRST,"done");
		
		while(it.hasNext()) {
			ActionListener al = (ActionListener) it.next();
			al.actionPerformed(ae);
		}
		System.out.println("done on firenewexp");
	}
	
	/** Searches through the target containers and adds the an update listener to all 
	 * the text fields and combo-boxes so a change can be monitored.
	 * 
	 * @param target Container on which to start searching for text areas.
	 */
	public void addFormChangeListener(Container target) {
		// A text component or combo passed in directly is registered itself; any other container
		// has its children registered, recursing into tab contents, scroll pane views, panels and
		// boxes. Text components reached through a scroll pane also get the paste listener, while
		// those found directly in a panel get only the document listener.
		Component[] list = target.getComponents();

		if(target instanceof JTextComponent) {
			((JTextComponent) target).getDocument().addDocumentListener(
				textDocumentListener);
			target.addMouseListener(pasteMouseListener);
		} else if(target instanceof JComboBox) {
			// The two selector combos are not watched, so switching records does not count as an
			// edit.
			if(target==expNameCombo || target==hybNameCombo) return;
			((JComboBox) target).addItemListener(comboItemListener);
			if(target==labelName1Combo || target==labelName2Combo) {
				System.out.println("someting wrong here..... ");
			}
		} else {
			for(int i = 0; i < list.length; i++) {
				Component tcomp = list[i];
				if(tcomp instanceof JTextComponent) {

					((JTextComponent) tcomp).getDocument().addDocumentListener(
						textDocumentListener);
				} else if(tcomp instanceof JComboBox) {
					if(tcomp==expNameCombo || tcomp==hybNameCombo) continue;
					((JComboBox) tcomp).addItemListener(comboItemListener);
				} else if(tcomp instanceof JTabbedPane) {
					JTabbedPane tpane = (JTabbedPane) tcomp;
					for(int tab_ix = tpane.getTabCount()-1; tab_ix >= 0; tab_ix--) {
						Component tab_comp = tpane.getComponentAt(tab_ix);
						if(tab_comp instanceof Container) {
							addFormChangeListener((Container) tab_comp);
						}
					}
				} else if(tcomp instanceof JScrollPane) {
					addFormChangeListener((Container) (((JScrollPane) tcomp).getViewport()).getView());
				} else if((tcomp instanceof JPanel) || (tcomp instanceof Box)) {
					addFormChangeListener((Container) tcomp);
				}
			}
		}
	}
	
	/**
	 * Irregardless of the current privileges set, sets the state of all the controls
	 * on the form to either enabled or disabled.
	 *
	 */
	public void setFormEnabled(boolean b) {
		// Enables or disables every control, then keeps the selectors, the sample buttons and the
		// privileges button usable and the type and phenotype areas disabled.
		enableControlsIn(inputPanel,b);

		expNameCombo.setEnabled(true);
		hybNameCombo.setEnabled(true);
		
		expTypeTextArea.setEnabled(false);
		phenoTypeTextArea.setEnabled(false);
		sample1EditButton.setEnabled(true);
		sample2EditButton.setEnabled(true);
		
		editPrivsBtn.setEnabled(true);
	}
	
	/** Searches through the target containers and enables or disables the
	 * controls (TextAreas, combo-boxes, ...).
	 * 
	 * @param target Container on which to start searching for text areas.
	 */
	protected void enableControlsIn(Container target, boolean enable) {
		// The container itself is switched too; buttons are enabled or disabled, trees become
		// editable or not, and text components change both editable and enabled state.
		target.setEnabled(enable);
		Component[] list = target.getComponents();

		for(int i = 0; i < list.length; i++) {
			Component tcomp = list[i];
			if(tcomp instanceof AbstractButton) {
				tcomp.setEnabled(enable);
			} else if(tcomp instanceof JTree) {
				((JTree) tcomp).setEditable(enable);
			} else if(tcomp instanceof JTextComponent) {
				((JTextComponent) tcomp).setEditable(enable);
				((JTextComponent) tcomp).setEnabled(enable);
			} else if(tcomp instanceof JComboBox) {
				if(tcomp!=expNameCombo || tcomp!=hybNameCombo) {
					tcomp.setEnabled(enable);
				}
			} else if(tcomp instanceof JTabbedPane) {
				// Walks every tab, including hidden ones, so channel 2 follows the rest of the
				// form.
				JTabbedPane tpane = (JTabbedPane) tcomp;
				for(int tab_ix = tpane.getTabCount()-1; tab_ix >= 0; tab_ix--) {
					Component tab_comp = tpane.getComponentAt(tab_ix);
					if(tab_comp instanceof Container) {
						enableControlsIn((Container) tab_comp,enable);
					}
				}
			} else if(tcomp instanceof JScrollPane) {
				enableControlsIn((Container)((JScrollPane) tcomp).
					getViewport().getView(),enable);
			} else if((tcomp instanceof JPanel) || (tcomp instanceof Box)) {
				enableControlsIn((Container) tcomp,enable);
			} else if(tcomp instanceof JLabel) {
				continue;
			} else if (tcomp instanceof JSeparator) {
				continue;
			}
			
		}
	}

	/**
	 * When the form is dirty, both sections are shown and real experiment and hybridization
	 * records are selected, offers to save both sections without further prompts; the frame is
	 * disposed afterwards whatever the answer.
	 */
	public void internalFrameClosing(InternalFrameEvent ife) {
		System.out.println("---!!!before window is closing");
		((ExpItem) expNameCombo.getSelectedItem()).getExpName();
		String hybname = hybNameCombo.getSelectedItem().toString();
		if(formUpdated && displayExp && displayHyb) {
			if(!(expNameCombo.getSelectedItem().equals(ExpItem.NEW)) &&
				!(expNameCombo.getSelectedItem().equals(ExpItem.SELECT)) && 
				!(hybname.equals("--New")) && 
				!(hybname.equals("--Select--"))) {
				// saves to the database only when the user confirms
				int answer=JOptionPane.showConfirmDialog(inframe,"Save form changes to database?");
				if(answer == JOptionPane.OK_OPTION) {
					saveExpToDB(false);
					saveHybToDB(false);
				}
				
			}
		}
	}

	public void internalFrameActivated(InternalFrameEvent ife) {
	}

	public void internalFrameClosed(InternalFrameEvent ife) {
		System.out.println("closed frame");
	}

	public void internalFrameDeactivated(InternalFrameEvent ife) {
	}

	public void internalFrameDeiconified(InternalFrameEvent ife) {}

	public void internalFrameIconified(InternalFrameEvent ife) {}

	public void internalFrameOpened(InternalFrameEvent ife) {
		
	}
}
