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

/**
 * Internal frame holding the experiment and hybridization entry form. It tracks unsaved edits in
 * formUpdated and offers to save them when a name combo is opened.
 */
public class InputForm extends JInternalFrame implements ActionListener, InternalFrameListener, Printable{
    
    ArrayTrackDesk atdesk;
	JDesktopPane container;
    JInternalFrame inframe;
    InputForm inputForm;
	protected List<ActionListener> newExpNotificationList = new ArrayList<ActionListener>();
	
	PhenoTypeDialog phenoDialog;
	
	ExpPrivilegesEditor privsEditor;
	JButton editPrivsBtn;

	public static final String DELETE_RESULT_CMD = "f";
	
    ArrayList listCombo;

    boolean formUpdated;
	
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
     * Directory fields start as the platform file separator only.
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
    String userName;
    String ownerName;
    
    JTextField otherExpTypeText;
    JCheckBox otherExpTypeCheck;
    
    JComboBox expNameCombo;
	JComboBox instituteCombo;
	JComboBox divisionCombo;
    JTextField experimenterText;
	
    JTextField expMonthText;
    JTextField expDayText;
    JTextField expYearText;
	
    JRadioButton oneChanelCheckBox;
    JRadioButton twoChanelCheckBox;
    
    JTextField nctrPtcField;
    JTextField expPtcField;
    JTextField pubPtcField;
    JTextField expSigField;
    JTextField rnaPtcField;
    JTextField keywdField;
    JTextArea expNoteText;
    
    JTextArea expTypeTextArea;
    JTextArea expCommText;
    JTextArea phenoTypeTextArea;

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
    
    ArrayList expTypeChecks;
    JPanel expTypeChecksPanel;

    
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
 
    SampleItem sample1;
    SampleItem sample2;

    JComboBox labelMtCombo;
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

    JEditorPane new_array_pane;

    JComboBox sampleName1Combo;
    JComboBox sampleName2Combo;

    JComboBox hybNameCombo;
    JComboBox array4HybCombo;
    JComboBox arrayUsedCountCombo;
    JComboBox hybPtcCombo;
    JComboBox scanCombo;
	JComboBox arraynuminslideCombo;
    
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
    JButton importDataButton;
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
	
	ActionListener new_item_launcher;
	ActionListener hybNameComboActionListener;
	ActionListener sampleNameComboActionListener;
	DocumentListener textDocumentListener;
	ItemListener comboItemListener;
	PopupMenuListener comboPopupMenuListener;
	
	HashMap hybNameIdMap;
    boolean displayExp = true;
    boolean displayHyb = true;

	String newExpName;
	long newExpId = -1;
	
	/**
	 * Placeholder combo entries; listeners compare selections to them with equals.
	 */
	public static final String SELECT = "--Select--";
	public static final String NEW = "--New";
	
    public InputForm(ArrayTrackDesk d) {
	this(d, true, true);
	
    }
    /**
     * display_exp picks the frame title and whether the experiment section shows; display_hyb
     * controls the hybridization section.
     */
    public InputForm(ArrayTrackDesk d, boolean display_exp, boolean display_hyb) {
    	super(display_exp ? "Input Form" : "Hybridization info", true /*resizable*/, true /*closable*/, true /*maximizable*/, true /*minimizable*/);

        displayExp = display_exp;
        displayHyb = display_hyb;

        // inframe and inputForm both point at this frame so the anonymous listeners below can
        // reach it.
        inframe = this;
        inputForm = this;
        
        this.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
        this.addInternalFrameListener(this);
        sdf = new SimpleDateFormat("MM/dd/yyyy");
        today = sdf.format(new Date());
        
        atdesk = d;
        container = d.desktopPane;
        formUpdated = false;
        
        listCombo = new ArrayList(20);
   	    

	// Shared handler for combos that offer a NEW entry: choosing it asks for a name and adds it to
	// the combo.
	new_item_launcher = 
	    new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			final JComboBox o = (JComboBox) ae.getSource();
	        String s = (String) o.getSelectedItem();
	        
	        //
	        // adding new item into the combo
	        //
	        
	        if (s != null && s.equals(NEW)) {
		    	// A cancelled or blank entry falls through to the else branch, which assumes index
		    	// 0 holds the SELECT placeholder.
		    	String newItem = JOptionPane.showInternalInputDialog(inframe, 
		    	"New Item Name:");
		    	
		    	if (newItem != null && newItem.trim().length() > 0) {
		    		String key = newItem.trim();
		    		// The name is added to the combo only when the store reports exactly 1; on any
		    		// other result the combo keeps NEW selected.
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
	    
	// Any combo selection change or any text edit marks the form as changed; this flag drives the
	// save prompt when a combo popup opens.
	comboItemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent ie) {
			formUpdated = true;
	    }
	};
	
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
	
	comboPopupMenuListener = new PopupMenuListener() {
		public void popupMenuCanceled(PopupMenuEvent pe) {
			JComboBox o = (JComboBox) pe.getSource();
			o.repaint();
			System.out.println("3333 expnamecombo popupMenuCanceled ");
		}
	
		public void popupMenuWillBecomeVisible(PopupMenuEvent pe) {
			final JComboBox o = (JComboBox) pe.getSource();
			// The check runs after the popup has opened, via invokeLater, so the confirm dialog
			// does not appear while the popup event is still being handled.
			SwingUtilities.invokeLater(new Runnable (){
				public void run() {
					boolean ask = false;
					if(o.getSelectedItem() instanceof ExpItem){
					    ExpItem ei = (ExpItem)o.getSelectedItem();
						// The user is asked to save only when something changed since the last
						// check and the current selection is a real entry, not the NEW or SELECT
						// placeholder.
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
					// The change flag is cleared whatever the answer, so each batch of edits
					// prompts at most once.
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
	
	// The paste listener is static and built once, so every form shares the same instance. A right
	// click or popup trigger pastes into the clicked text component.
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
	
    	displayInputPage();
	
    }
    
	/**
	 * Builds the form and shows it on the desktop pane. The panels must be built before
	 * loadExpCombo runs, because the combos are created inside them.
	 */
	public void displayInputPage() {

	//desktop pane info
	Dimension dd = container.getSize();
	System.out.println("desktoppane width "+dd.getWidth()
			   + " height "+dd.getHeight()
		   );
    
	//panel group 1: experiment info
	JPanel expBorderPanel = setExpPanel();
	JPanel hybBorderPanel = setHybPanel();
    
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
	// When the experiment part is hidden, its panels are still added but made invisible, so the
	// fields exist for code that reads them.
	if(!displayExp){
	    shpanel.setVisible(false);
		notice_panel.setVisible(false);
	    step1_panel.setVisible(false);
	    expBorderPanel.setVisible(false);
	}
	
	if (displayHyb){
		
		// The step 2 heading only makes sense when step 1 is shown too.
		if (displayExp) {
			inputPanel.add(step2_panel);
		}
		inputPanel.add(hybBorderPanel);
    }

	    // Listeners are attached only after every sub-panel has been added, so that all controls
	    // get them.
	    addFormChangeListener(inputPanel);
	    
    JScrollPane inputScrollPane = new JScrollPane(inputPanel);
    inputScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    
    //set contents of internal frame
    inframe.setContentPane(inputScrollPane);
    container.add(inframe);
    
    
    
    // The frame may refuse to maximize; in that case it keeps the size given by pack.
    try {
      	inframe.setMaximum(true);
    } catch (PropertyVetoException pve) {
	System.err.println(pve);
    }

    inframe.pack();
    inframe.setVisible(true);
    
    // With both sections shown, the frame is resized to the full desktop size captured at the
    // start.
    if (displayExp && displayHyb){
	inframe.reshape(0, 0,
            new Double(dd.getWidth()).intValue(),
            new Double(dd.getHeight()).intValue());
    }
    }

    /**
     * Fills each combo in the list with items looked up by the combo's name, loading every name on
     * its own thread. Combos that share a name share one result, so each combo needs a non-null
     * name that is distinct from the others.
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
	
		// Every loader thread is joined before any item is read from the map, so the map is
		// complete by the time the combos are filled. After an interrupt the join is simply
		// retried, so this method never returns early.
		Iterator thread_it = combo_loading_threads.iterator();
		while (thread_it.hasNext()) {
			Thread t = (Thread) thread_it.next();
			while (true) {
				try {
					t.join();
					break;
				} catch (InterruptedException ie) {
					System.err.println(ie);
				}
			}
		}
	
		// Adding items happens here, on the calling thread, after all loads finish; the loader
		// threads never touch the combos themselves.
		it = combos_list.iterator();
		while (it.hasNext()) {
			JComboBox combo = (JComboBox) it.next();
			String[] items = (String[]) loaded_arrays.get(combo.getName());
			for (int i = 0; i < items.length; i++) {
				combo.addItem(items[i]);
			}
			combo.getPreferredSize();
		}
    }
   
}
