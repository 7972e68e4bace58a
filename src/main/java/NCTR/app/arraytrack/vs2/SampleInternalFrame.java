/*
 * Builds and runs an internal-frame form for one experiment's sample records. Picking a sample in
 * the ID combo loads its SAMPLE row and the matching rodent, human and in vivo or in vitro rows
 * into the widgets, and Save copies the widgets back into SQL inserts or updates. Species and
 * assay check boxes swap lazily built, cached sub-panels into two holder panels, and two TableEdit
 * grids hold dose rows whose new ids come from database sequences. Shared fields carry state
 * between steps: getSampleInputData fills the staging strings that saveSampleToDB and updateSample
 * bind, formUpdated triggers save prompts before switching samples or closing, and sampleID tracks
 * the loaded record, with -1 meaning none. The constructor must create the listeners before
 * building the panel, and must build the panel before loadCombos fills the registered combos.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.database.TableEdit;
import NCTR.util.IntVector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

// Internal frame to hold new entries
public class SampleInternalFrame extends JInternalFrame implements InternalFrameListener
    {
	ArrayTrackDesk atdesk;   //parent window
    JDesktopPane container;  //parent
	/**
	 * Null when the frame is opened for a hybridization rather than from the input form; the ID
	 * combo then gets no NEW entry and its samples come from getSampleItemsForHyb. Saving a new
	 * sample adds it to this form's sample combos, and deleting one removes it from them.
	 */
	InputForm ipa;            //input form for experiments
	/**
	 * Always the same object as this; the anonymous listeners use it as the dialog parent and to
	 * validate and repaint the frame after sub-panels are swapped.
	 */
	JInternalFrame inframe;
	/**
	 * Taken from the desk in the constructor; getVivoDoseTableEdit and getVitroDoseTableEdit use
	 * it to build the two dose grids.
	 */
	ArrayTrackTableManager tblMgr;
	/**
	 * Lookup combos registered by name while panels are built. The constructor hands this list to
	 * loadCombos only once, so a combo registered after that pass, such as huDbCombo in the lazily
	 * built human panel, is not filled from here and loads its items itself.
	 */
	ArrayList listCombo;

    JPanel samplePanel;
    JPanel ratInfoPanel, mouseInfoPanel, humanInfoPanel, otherSpeciesInfoPanel;
    JPanel vitroInfoPanel;
    JPanel vivoInfoPanel;
    JButton sampleSaveButton, sampleDeleteButton;
    JPanel sampleContentPanel;
    Font titleFont = new Font("Arial", Font.BOLD, 16);
    Color titleColor = Color.black;
    /**
     * Pattern MM/dd/yyyy, used both to show dates loaded from the database and to parse typed
     * dates in getSqlDate, so both directions use the same text form.
     */
    SimpleDateFormat sdf;
	String today;
    JPanel sss;
    /**
     * Last database error text; each catch block overwrites it and then prints it together with
     * the exception message.
     */
    String errorMsg;


    /**
     * Shared by every lookup combo: choosing --New asks for a new value, stores it through
     * addComboItems and selects it in the combo that fired.
     */
    ActionListener comboAct;
    /**
     * Loads, clears or creates the sample the ID combo now shows; it is built and attached in
     * getSamplePanel.
     */
    ActionListener sampleNameComboActionListener;

    /**
     * Dirty flag. The document, item and check-box listeners set it; a load, clear or save clears
     * it. It is read before the ID popup opens and before the frame closes, to offer a save.
     */
    boolean formUpdated;

	DocumentListener textDocumentListener;
	ItemListener comboItemListener;
	PopupMenuListener sampleNameComboPopupMenuListener;

    /**
     * Holds SampleItem objects, not strings: SELECT first, then NEW only when an input form
     * exists, then the samples. It is kept out of change tracking and out of enableControlsIn, so
     * it stays usable when editing is off.
     */
    JComboBox sampleNameCombo;

    // for species type
    JCheckBox hu, ms, rt, ot;
    /**
     * Species text used when Others is chosen; it is editable only while ot is selected, and its
     * text is saved as the species value itself.
     */
    JTextField spOthers;
    /**
     * Assay choice, both boxes in one ButtonGroup; getSampleInputData treats any state other than
     * In vivo selected as In Vitro.
     */
    JCheckBox asVv, asVt;

    /**
     * ref_n and ref_y share a ButtonGroup; the listener on ref_y enables the vendor, date, catalog
     * and note fields only while Yes is selected.
     */
    JRadioButton ref_n;
    JRadioButton ref_y;
    JTextField ref_vendor;
    JTextField ref_date;
    JTextField ref_catalog;
    JTextArea ref_note;

	//for human
	JComboBox huDbCombo;
	/**
	 * All six race boxes share one ButtonGroup, so at most one race is saved; selecting race_ot
	 * unlocks the free text in race_ho.
	 */
	JCheckBox race_white, race_asa, race_hip, race_afa, race_pi, race_ot;
	/**
	 * Human sex boxes in one group; getSampleInputData saves Unknown whenever neither Male nor
	 * Female is selected.
	 */
	JCheckBox huMale, huFemale, huUnknownSex;
	/**
	 * huDbIDField is editable only while huDbCombo shows something other than No Database.
	 */
	JTextField huDbIDField, race_ho, huAgeField, huHeightText, huWeightText, huDisField;

	JTextArea humanText ;

	//for rat
	JCheckBox smcR, sfcR, ratUnknownSex, dfcR, dpcR, condnR, conddR;
	JTextField rd_ageweekTextR, rd_agedayTextR, rd_weightTextR, condTextR;
	JComboBox strainComboR, genoComboR;
	JTextArea  rodentTextR;

	//for mouse
	JCheckBox smc, sfc, mouseUnknownSex, dfc, dpc, condn, condd;
	JTextField rd_ageweekText, rd_agedayText, rd_weightText, condText;
	JComboBox strainCombo, genoCombo;
	JTextArea  rodentText;

	//For in vitro
	JComboBox cellLineCombo;
	/**
	 * Media and temperature are saved as typed text, with no number check.
	 */
	JTextField mediaTextField,vitro_tempField;
    /**
     * In vitro dose grid; null when getVitroDoseTableEdit fails, and several callers test for null
     * before touching it.
     */
    TableEdit vitrodosete;
	JTextArea  vitroText ;
//for in vivo
	JCheckBox cnc, cyc;
	/**
	 * In vivo dose grid, under the same rules as vitrodosete; allColMap is filled while it is
	 * built.
	 */
	TableEdit vivodosete;
	/**
	 * monthExpText holds the amount labelled sacrifice time from last dose and is saved as
	 * EXPOSURETIME, with its unit from vivoExpTimeUnitCombo. sacHourText and sacMinText exist only
	 * when the vivo panel was built for a non-human subject.
	 */
	JTextField monthExpText, sacTimeText, sacHourText, sacMinText;
	JTextArea vivoText;
	/**
	 * Both unit combos store the chosen text, and their --Select-- entry is saved as an empty
	 * string.
	 */
	JComboBox vivoSacTimeUnitCombo, vivoExpTimeUnitCombo;

	/**
	 * Cell source lookups; each starts with --Select--, --New and N/A before the loaded items, and
	 * --Select-- is saved as an empty string.
	 */
	JComboBox organCombo;
	JComboBox tissueCombo;
	JComboBox tissuePreCombo;
	JComboBox cellTypeCombo;
	JComboBox cellIsoCombo;
	/**
	 * Typed as MM/dd/yyyy and turned into a SQL date literal by getSqlDate only when saving.
	 */
	JTextField sampleDateText;

	JComboBox extractCombo;
	JTextField whoExtractField;
	/**
	 * Extraction date, typed in the same MM/dd/yyyy form and converted the same way as the sample
	 * date.
	 */
	JTextField whenExtractField;
	JTextArea extractNoteText;

	//for save to DB
	//  Sample table
	String sampleName;
	String species;
	String assay;
	String organ;
	String tissue;
	String tissueprv;
	String celltype;
	String celliso;
	String extract;
	String sampleDate;
	String whoExtract;
	String whenExtract;
	String extractNote;
	// for human info
	String huDbLink;
	String race, patientID;
	String huSex, huAge, huHeight, huWeight, huDisease, huNote;
	//for rodent info (includes mouse and rat)
	String rdSex, rdDev, rdAgeW, rdAgeD, rdWeight, rdStrain, rdGenoType, rdCondition,rdNote;
	/**
	 * Written by both the rodent and the in vivo branches of getSampleInputData; for a rat or
	 * mouse in vivo sample the vivo values win because that branch runs last.
	 */
	String sacHour, sacMin;
	// for in vitro
	String vitroCellLine,vitroMedia,vitroTemp,vitroNote;
	// for in vivo
	String vivoExposureMonth;
	String vivoSacTime;
	String vivoNote;
	String vivoExpTimeUnit, vivoSacTimeUnit;
	String cmpInvolve;

	/**
	 * Id of the sample last loaded or saved; -1 means no stored record, and loadSampleToForm sets
	 * it to -1 when the row is missing.
	 */
	long sampleID;
	/**
	 * Kept as a string because executeUpdate binds every value as a string.
	 */
	String rodentInfoID;
	String humanInfoID;
    // Reference sample info
	String refRna;
	String refVendorName;
    String refCatalogNum;
    String refPurchaseDate;
    String refNote;

	/**
	 * Filled before the first two columns leave the view, so it still maps VIVODOSEID to its
	 * TableColumn for loadVivoToForm.
	 */
	HashMap allColMap;     //columns of the in vivo dose table: column-name, TableColumn
    /**
     * An expID below 1 means the experiment is not saved yet, which blocks creating and saving
     * samples; a hybID below 1 yields an empty sample list when no input form is given.
     */
    long expID, hybID;

	 /**
	  * Builds the whole form and shows it inside the desk's desktop pane. The listeners are
	  * created first because getSamplePanel attaches them, and the panel is built before
	  * loadCombos because building it registers the combos to fill.
	  */
	 public SampleInternalFrame(ArrayTrackDesk desk, InputForm inputForm, String exp_name, long exp_id, long hyb_id) {
	    super( "Sample Form for " + exp_name, true, true, true, true);
	    inframe = this;
		// The frame registers itself as its own listener, so internalFrameClosing can offer a save
		// before the dispose takes place.
		this.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
		addInternalFrameListener(this);
	    // today is formatted with the same pattern the date fields use.
	    sdf = new SimpleDateFormat("MM/dd/yyyy");
	    today = sdf.format(new Date());
	    atdesk = desk;
	    container = desk.desktopPane;
		ipa = inputForm;
        expID = exp_id;
        hybID = hyb_id;
	    tblMgr = desk.tblMgr;
	    formUpdated = false;

		this.listCombo = new ArrayList(20);

	    comboAct = new ActionListener() {
		    public void actionPerformed(ActionEvent ie) {
			    JComboBox o = (JComboBox)ie.getSource();
				String s = (String)o.getSelectedItem() ;
				// Only the --New entry reacts here; any other choice is left to the item listener
				// that marks the form changed.
				if ( s.equals("--New")) {
					JPanel askKeyPanel = new JPanel();
					askKeyPanel.add(new JLabel("New Item: "));
					JTextField newItem = new JTextField(10);
					askKeyPanel.add(newItem);
					// The panel is passed as both the parent and the message, so the dialog shows
					// the label and the text field for the new value.
					int answer =
					JOptionPane.showConfirmDialog(askKeyPanel, askKeyPanel,
						"Specify new item in box",
						JOptionPane.OK_CANCEL_OPTION);
					if ( answer == JOptionPane.OK_OPTION ) {
					  String key = newItem.getText().trim();
					  // The key is added to the combo only when addComboItems reports 1. Selecting
					  // it fires this listener again, which then does nothing because the selected
					  // text is no longer --New.
					  if (addComboItems(o.getName(), key) == 1) {
					      o.addItem(key);
					      o.setSelectedItem(key);
					  }
					  else {
					      // On failure the combo is left showing --New.
					      System.out.println("shouldn't add item since addComboItems not success");
					  }
					} else {
					  // Cancel returns the combo to its first entry, --Select--.
					  o.setSelectedIndex(0);
					}
					inframe.validate();
					inframe.repaint();
				}
		    }
	    };

	    // Any selection change in a tracked combo marks the form changed; addFormChangeListener
	    // attaches this to every combo it finds except sampleNameCombo.
	    comboItemListener = new ItemListener() {
		    public void itemStateChanged(ItemEvent ie) {
			    formUpdated = true;
		    }
	    };


	    // Every insert, removal or attribute change in a tracked text field marks the form
	    // changed, including text set by the load methods; the sample combo listener clears the
	    // flag once a load has finished.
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

        // Asks about saving before the list opens, so edits to the shown sample can be stored
        // before another one is picked.
        sampleNameComboPopupMenuListener = new PopupMenuListener() {
		    public void popupMenuCanceled(PopupMenuEvent pe) {}

		    public void popupMenuWillBecomeVisible(PopupMenuEvent pe) {
			    JComboBox o = (JComboBox)pe.getSource();
			    SampleItem si = (SampleItem)o.getSelectedItem();
			    // Only a real sample is offered for saving, since SELECT and NEW have no record;
			    // saveSampleToDB(false) skips its own confirm and overwrite questions.
			    if (formUpdated && (!si.equals(SampleItem.NEW)) && (!si.equals(SampleItem.SELECT))) {
				    int answer =
				    JOptionPane.showConfirmDialog(inframe, "The form has been updated, save to database?");

				    if (answer == JOptionPane.YES_OPTION)
					saveSampleToDB(false);
			    }

			    // Reset whatever the answer, so declining drops the edits from tracking and the
			    // next popup will not ask again.
			    formUpdated = false;
		    }

		    public void popupMenuWillBecomeInvisible(PopupMenuEvent pe) {}
	    };

	    // Builds every widget, registering lookup combos in listCombo as it goes, and wires the
	    // sample combo listeners.
	    samplePanel = getSamplePanel();
        // Fills every registered combo from the database, fetching in parallel, before the frame
        // is shown.
        loadCombos(listCombo);

		// Walks the panel as it is now. Panels built later on demand (mouse, human, other species,
		// in vivo) are not walked, so their edits set formUpdated only where a listener of their
		// own does.
		this.addFormChangeListener(samplePanel);

		// The vertical bar is always shown, so the tall form can be scrolled inside the frame.
		JScrollPane inputScrollPane = new JScrollPane( samplePanel);
        inputScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        inframe.setContentPane(inputScrollPane);

		// The frame is added to the desktop, sized to its content, then shown.
		container.add( inframe );
		inframe.pack();
		inframe.setVisible(true);

	    // Without an input form there is no NEW entry, so index 1 is the first real sample;
	    // selecting it fires the sample combo listener.
	    if (ipa == null && sampleNameCombo.getItemCount() > 1) {
		    sampleNameCombo.setSelectedIndex(1);
	    }
	}

    // load the items of all combo boxes in combos_list, using one thread per combo box
   protected void loadCombos( List combos_list ) {
     // Each combo's items are fetched on a new thread and stored in a map keyed by combo name; the
     // Swing widgets are touched only after every thread has been joined.
     List combo_loading_threads = new ArrayList( 20 );
     Map loaded_arrays = new HashMap();
     Iterator it = combos_list.iterator();
     while( it.hasNext() ) {
         final String combo_name = ((JComboBox)it.next()).getName();
         Thread t = new Thread() {
           public void run() {
             String[] items = Utils.loadComboItems(combo_name);
             loaded_arrays.put(combo_name, items);
           }
         };
         combo_loading_threads.add(t);
         t.start();
     }

     // Each thread is joined until it finishes; an interrupt is printed and the join retried, so
     // the method does not move on before every fetch is done.
     Iterator thread_it = combo_loading_threads.iterator();
     while( thread_it.hasNext() ) {
         Thread t = (Thread) thread_it.next();
         while (true)
         try {
         t.join();
         break;
         }
         catch( InterruptedException ie) {
             System.err.println(ie);
	     }
     }

     // Back on the calling thread, the loaded items are appended after the fixed entries each
     // combo already holds, such as --Select--, --New and N/A.
     it = combos_list.iterator();
     while( it.hasNext() ) {
         JComboBox combo = (JComboBox) it.next();
         String[] items = (String[]) loaded_arrays.get(combo.getName() );
         // Relies on every combo name having an array, possibly empty, in the map.
         for( int i = 0; i < items.length; i++) {
           combo.addItem( items[i] );
         }
     }
  }


	/**
	 * Builds the form top to bottom: the sample key row with save and delete buttons, the
	 * reference sample row, then species and assay panels above the cell source and RNA extraction
	 * panels. It also attaches the listeners that swap species and assay sub-panels and that run
	 * save and delete.
	 */
	JPanel getSamplePanel(){  //sample info.
	    JPanel sample_panel = new JPanel();
	    JPanel sampleKeyPanel = new JPanel();   //key field, either sample ID or experiment name
	    JSeparator refSeparator = new JSeparator(JSeparator.HORIZONTAL);
	    refSeparator.setPreferredSize(new java.awt.Dimension(700, 10));
	    JPanel refPanel = new JPanel();
	    JLabel ref_label = new JLabel("Reference sample: ");
	    ref_n = new JRadioButton("No", true);
	    ref_y = new JRadioButton("Yes");
	    ButtonGroup ref_bg = new ButtonGroup();
	    ref_bg.add(ref_y);
	    ref_bg.add(ref_n);
	    refPanel.add(ref_label);
	    refPanel.add(ref_y);
	    refPanel.add(ref_n);
	    ref_vendor = new JTextField(5);
	    refPanel.add(new JLabel("Vendor:"));
	    refPanel.add(ref_vendor);
	    ref_catalog = new JTextField(5);
	    refPanel.add(new JLabel("Catalog#:"));
	    refPanel.add(ref_catalog);
	    ref_date = new JTextField(5);
	    refPanel.add(new JLabel("Purchase Date:"));
	    refPanel.add(ref_date);
	    ref_note =new JTextArea();
	    ref_note.setLineWrap(true);
	    ref_note.setWrapStyleWord(true);
	    JScrollPane ref_note_scroll = new JScrollPane(ref_note);
	    ref_note_scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	    ref_note_scroll.setPreferredSize( new java.awt.Dimension( 100, 20 ));
	    refPanel.add(new JLabel("Notes:"));
	    refPanel.add(ref_note_scroll);

	    // The detail fields start disabled because No is the default reference choice.
	    ref_vendor.setEnabled(false);
	    ref_catalog.setEnabled(false);
	    ref_date.setEnabled(false);
	    ref_note.setEnabled(false);

	    // Only ref_y is listened to; since both buttons share a group, selecting No fires a
	    // deselect event on Yes, and that disables the fields.
	    ref_y.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent ie){
				    JRadioButton ot = (JRadioButton)ie.getItemSelectable();
				    if ( ot.isSelected()) {
					ref_vendor.setEnabled(true);
					ref_catalog.setEnabled(true);
					ref_date.setEnabled(true);
					ref_note.setEnabled(true);

				    } else {
					ref_vendor.setEnabled(false);
					ref_catalog.setEnabled(false);
					ref_date.setEnabled(false);
					ref_note.setEnabled(false);
				    }
				}
			    }
			);
	    // sampleContentPanel holds everything below the reference row and is filled further down.
	    sampleContentPanel = new JPanel();
        // Top to bottom: key row, separator, reference row, separator, then the content panel.
        sample_panel.setLayout(new BoxLayout(sample_panel, BoxLayout.Y_AXIS ));
        sample_panel.add(sampleKeyPanel);
	    sample_panel.add(new JSeparator(JSeparator.HORIZONTAL));
	    sample_panel.add(refPanel);
	    sample_panel.add(refSeparator);
	    sample_panel.add(sampleContentPanel);
	    JLabel sampleKeyLabel =
		new JLabel("<html><font color=red><strong>Sample ID: </strong></font></html>");
	    // Named sampleName but not added to listCombo; it is filled with SampleItem objects right
	    // here.
	    sampleNameCombo = new JComboBox();
	    sampleNameCombo.setName("sampleName");
	    sampleNameCombo.addItem(SampleItem.SELECT);
	    // NEW is offered only from the input form, where an experiment id is known.
	    if (ipa != null) {
		sampleNameCombo.addItem(SampleItem.NEW);
	    }

	    // From the input form the list holds the experiment's samples; otherwise it holds the
	    // samples used by hybridization hybID.
	    List samples = (ipa == null) ? this.getSampleItemsForHyb(hybID) : ipa.getSampleItemsForExp(expID);
	    for (Iterator samples_it = samples.iterator(); samples_it.hasNext();) {
		sampleNameCombo.addItem(samples_it.next());
	    }
	    sampleKeyPanel.add(sampleKeyLabel);
	    sampleKeyPanel.add(sampleNameCombo);
	    // Runs on every selection, including selections made by code through setSelectedItem and
	    // setSelectedIndex.
	    this.sampleNameComboActionListener = new ActionListener() {
		    public void actionPerformed(ActionEvent ae) {
			JComboBox o = (JComboBox)ae.getSource();
			SampleItem si = (SampleItem)o.getSelectedItem();
			long sample_id = si.sampleId();
			if (si.equals(SampleItem.NEW)) {
			    // A sample needs an owning experiment id, so creation is refused until the
			    // experiment has been saved.
			    if (expID < 1) {
				JOptionPane.showMessageDialog(inframe, "Experiment information needs to be created before you can create sample information.");
				return;
			    }
			    String key =
				JOptionPane.showInternalInputDialog(inframe , "New Sample ID:");
			    if (key != null && key.trim().length() > 0) {
				int ic = o.getItemCount();
				boolean error = false;
				// Names are compared lowercased against every entry; typing Liver1 is refused when
				// liver1 is already listed.
				for (int i = 0; i < ic; i++) {
				    String ois =((SampleItem)o.getItemAt(i)).sampleName().trim().toLowerCase();
				    if ( key.toLowerCase().equals(ois)) {
					JOptionPane.showMessageDialog(inframe,
								      "Can't assign duplicate name to ID",
								      "Duplicate ID",
								      JOptionPane.ERROR_MESSAGE);
					error = true;
					break;
				    }
				}
				if (! error) {
				    // Id -1 marks the item as unsaved; saveSampleToDB inserts it on the first save
				    // and then stores the new id on the item.
				    SampleItem sii = new SampleItem(-1, key, expID);
				    o.addItem( sii  );
				    o.setSelectedItem(sii);
				    // The grid's stored dose rows are copied into fresh insert rows so the new
				    // sample starts with the same doses; they are written when the new sample is
				    // saved.
				    if (vitrodosete != null ) {
					int fix = vitrodosete.getFirstDataRowIndex();
					int lix = vitrodosete.getLastDataRowIndex();
					int fi_ix = vitrodosete.getFirstInsertRowIndex();
					int li_ix = vitrodosete.getLastInsertRowIndex();
					if (fix != -1 && lix != -1) { // there's at least one data row
					    if (fi_ix != -1) {
						// Old insert rows are removed from the highest index down, so the indexes
						// still to be removed do not shift during the loop.
						for (int rix = li_ix; rix >= fi_ix; rix--) {
						    vitrodosete.removeInsertRow(rix);
						}
					    }
					    for (int i = fix; i <=lix; i++) {
						vitrodosete.duplicateRowToInsertRow(i);
					    }
					    // Ten blank insert rows follow the copies for further entries.
					    for (int j = 0; j < 10 ; j++) {
						vitrodosete.addInsertRow();
					    }
					} // end of if data rows exists
					// The filter 1=2 is never true, so the query empties the data rows and leaves
					// only the insert rows.
					vitrodosete.setFilter(0, "1=2", "no-pass filter");
					vitrodosete.doQueryAndWaitForCompletion();
				    }
				    // Same copy and reset as for the in vitro grid above.
				    if (vivodosete != null) {
					int fix = vivodosete.getFirstDataRowIndex();
					int lix = vivodosete.getLastDataRowIndex();
					int fi_ix = vivodosete.getFirstInsertRowIndex();
					int li_ix = vivodosete.getLastInsertRowIndex();
					if (fix != -1 && lix != -1) { // there's at least one data row
					    if (fi_ix != -1) {
						for (int rix = li_ix; rix >= fi_ix; rix--) {
						    vivodosete.removeInsertRow(rix);
						}
					    }
					    for (int i = fix; i <=lix; i++) {
						vivodosete.duplicateRowToInsertRow(i);
					    }
					    for (int j = 0; j < 10 ; j++) {
						vivodosete.addInsertRow();
					    }
					} // end of if data rows exists
					vivodosete.setFilter(0, "1=2", "no-pass filter");
					vivodosete.doQueryAndWaitForCompletion();
				    }
				}
			    }
			    else {
				// Cancel or an empty name goes back to SELECT, which fires this listener again and
				// clears the form.
				o.setSelectedIndex(0);
			    }
			    inframe.validate();
			    inframe.repaint();
			}
			else if (si.equals(SampleItem.SELECT)) {
			    // SELECT means no sample: the key state and the widgets are cleared but the combo
			    // stays where it is.
			    sampleName = null;
			    sampleID = -1;
			    clearSampleForm(false);
			}
			else if (sample_id != -1) {
			    clearSampleForm(false);
			    loadSampleToForm(si.sampleName(), sample_id);
			}
			formUpdated = false;
		        // Every selection re-applies edit rights for the experiment; the ID combo itself
		        // stays enabled either way.
		        setFormEnabled(atdesk.canUserUpdate(expID));
		    }
		};
		sampleNameCombo.addActionListener(this.sampleNameComboActionListener);
		sampleNameCombo.addPopupMenuListener(this.sampleNameComboPopupMenuListener);

////////////////////////////////////////////////////////////////////////////////////////
	    sampleSaveButton = new JButton( "Save Sample", ImageIcons.getUpdateIcon() );
	    sampleSaveButton.setToolTipText("save the sample record");
	    sampleSaveButton.setBackground(Color.pink);
	    sampleKeyPanel.add( sampleSaveButton );

	    sampleDeleteButton = new JButton( "Delete Sample", ImageIcons.getDeleteIcon() );
	    sampleDeleteButton.setToolTipText("delete the sample record");
	    sampleDeleteButton.setBackground(new Color(157, 159, 225));
	    sampleKeyPanel.add( sampleDeleteButton );
///////////////////////////////////////////////////////////////////////////////////////
	    JPanel spAsPanel = new JPanel();
	    JPanel telPanel = new JPanel();
	    sampleContentPanel.setLayout(new BoxLayout(sampleContentPanel, BoxLayout.Y_AXIS ));
	    sampleContentPanel.add(spAsPanel);
	    sampleContentPanel.add(telPanel);

	    JPanel speciesPanel = new JPanel(new BorderLayout());
	    JPanel assayPanel = new JPanel(new BorderLayout());

	    JSeparator spsa = new JSeparator(JSeparator.VERTICAL);
	    spAsPanel.setLayout(new GridLayout(1, 2));
	    spAsPanel.add( speciesPanel );
	    spAsPanel.add( assayPanel );

	    JPanel commonPanel = new JPanel();
	    JPanel extractPanel = new JPanel();
	    telPanel.setLayout(new BoxLayout( telPanel, BoxLayout.X_AXIS ));
	    telPanel.add( commonPanel );
	    telPanel.add( extractPanel );

	    JPanel speciesCheckPanel = new JPanel();
	    JPanel speciesInfoPanel  = new JPanel(new BorderLayout());
	    speciesPanel.add(speciesCheckPanel, BorderLayout.NORTH);
	    speciesPanel.add(speciesInfoPanel, BorderLayout.CENTER);

	    // The four species boxes share one ButtonGroup, so at most one species is selected at a
	    // time.
	    hu = new JCheckBox( "Human" );
	    ms = new JCheckBox( "Mouse" );
	    rt = new JCheckBox( "Rat" );
	    ot = new JCheckBox( "Others" );
	    spOthers = new JTextField( 7 );
	    spOthers.setEditable(false);
	    ButtonGroup group = new ButtonGroup();
	    group.add( rt );
	    group.add( ms );
	    group.add( hu );
	    group.add( ot );
	    speciesCheckPanel.add( new JLabel("Species: ") );
	    speciesCheckPanel.add( rt );
	    speciesCheckPanel.add( ms );
	    speciesCheckPanel.add( hu );
	    speciesCheckPanel.add( ot );
	    speciesCheckPanel.add( spOthers );
	    // Rat is the default species, so its panel is built and shown first; building it here also
	    // registers its combos before loadCombos runs.
	    final JPanel rdPanel = getRatInfoPanel();
	    speciesInfoPanel.add(rdPanel, BorderLayout.CENTER);
	    rt.setSelected(true);
	    // The source is always rt, so the check is always true and the rat panel is swapped in on
	    // deselection as well as on selection.
	    rt.addItemListener(new ItemListener(){
		    public void itemStateChanged(ItemEvent ie){
			formUpdated=true;
			Object  o= ie.getItemSelectable();
			if ( o== rt ) {
			    // Panels are cached, so values typed earlier reappear when Rat is chosen again.
			    JPanel rdPanel = getRatInfoPanel();
			    int cpc = speciesInfoPanel.getComponentCount();

			    if( cpc != 0 ) {
				for( int i = 0 ; i < cpc; i++ ) {
				    speciesInfoPanel.remove(i);
				}
			    }
			    speciesInfoPanel.add(rdPanel, BorderLayout.CENTER);
			    speciesInfoPanel.repaint();
			    inframe.validate();
			    inframe.repaint();
			}
		    }
		}
		);

	    ms.addItemListener(new ItemListener(){
		    public void itemStateChanged(ItemEvent ie){
			formUpdated=true;
			Object o= ie.getItemSelectable();
			if ( o== ms ) {
			    // The mouse panel is built on first use and loads its own strain and genotype
			    // items.
			    final JPanel msPanel = getMouseInfoPanel();
			    int cpc = speciesInfoPanel.getComponentCount();

			    if( cpc != 0 ) {
				for( int i = 0 ; i < cpc; i++ ) {
				    speciesInfoPanel.remove(i);
				}
			    }
			    speciesInfoPanel.add(msPanel, BorderLayout.CENTER);
			    speciesInfoPanel.repaint();
			    inframe.validate();
			    inframe.repaint();
			}
		    }
		}
		);

	    hu.addItemListener(new ItemListener(){
		    public void itemStateChanged(ItemEvent ie){
			formUpdated=true;
			Object o= ie.getItemSelectable();
			if ( o== hu ) {
			    // The human panel is likewise built on first use and loads its external link list
			    // itself.
			    JPanel huPanel = getHumanInfoPanel();
			    int cpc = speciesInfoPanel.getComponentCount();
			    if( cpc != 0 ) {
				for( int i = 0 ; i < cpc; i++ ) {
				    speciesInfoPanel.remove(i);
				}
			    }
			    speciesInfoPanel.add(huPanel);
			    inframe.validate();
			    inframe.repaint();
			}
		    }
		}
		);

	    ot.addItemListener(new ItemListener(){
		    public void itemStateChanged(ItemEvent ie){
			formUpdated=true;
			Object o= ie.getItemSelectable();
			if ( o== ot ) {
			    // Unlike the other species, this listener checks isSelected, so deselecting Others
			    // clears and locks the species text.
			    if(ot.isSelected()){
				spOthers.setEditable(true);
				JPanel otPanel = getOtherSpInfoPanel();
				int cpc = speciesInfoPanel.getComponentCount();
				if( cpc != 0 ) {
				    for( int i = 0 ; i < cpc; i++ ) {
					speciesInfoPanel.remove(i);
				    }
				}
				speciesInfoPanel.add( otPanel ) ;
				inframe.validate();
				inframe.repaint();
			    } else {
				spOthers.setText("");
				spOthers.setEditable(false);
			    }
			}
		    }
		}
		);

	    JPanel assayCheckPanel = new JPanel();
	    JPanel assayInfoPanel  = new JPanel(new BorderLayout());
	    assayPanel.add(assayCheckPanel, BorderLayout.NORTH);
	    assayPanel.add(assayInfoPanel, BorderLayout.CENTER);

	    asVv = new JCheckBox( "In vivo" );
	    asVt = new JCheckBox( "In vitro" );
	    ButtonGroup agroup = new ButtonGroup();
	    agroup.add( asVv );
	    agroup.add( asVt );
	    assayCheckPanel.add( new JLabel("Assay: ") );
	    assayCheckPanel.add( asVv );
	    assayCheckPanel.add( asVt );

	    asVv.addItemListener(new ItemListener(){
		    public void itemStateChanged(ItemEvent ie){
			formUpdated=true;
			Object o= ie.getItemSelectable();
			if ( o== asVv ) {
			    if(asVv.isSelected()){
				JPanel vivPanel = null;
				// Which vivo variant is built depends on the species chosen the first time In vivo
				// is selected; later calls return the cached panel whatever subject is passed.
				if ( hu.isSelected()) {
				    vivPanel = getVivoInfoPanel("human");
				} else {
				    vivPanel = getVivoInfoPanel("nohuman");
				}

				int cpc = assayInfoPanel.getComponentCount();
				if( cpc != 0 ) {
				    for( int i = 0 ; i < cpc; i++ ) {
					assayInfoPanel.remove(i);
				    }
				}
				assayInfoPanel.add( vivPanel, BorderLayout.CENTER);
				assayInfoPanel.repaint();
				inframe.validate();
				inframe.repaint();
			    }
			}
		    }
		}
		);
	    // In vitro is the default assay, so its panel and the in vitro dose grid are built now,
	    // before loadCombos.
	    final JPanel vtrPanel = getVitroInfoPanel();
	    assayInfoPanel.add( vtrPanel, BorderLayout.CENTER);

	    // asVt is selected before its listener is added, so this selection neither swaps panels
	    // nor marks the form changed.
	    asVt.setSelected(true);

	    asVt.addItemListener(new ItemListener(){
		    public void itemStateChanged(ItemEvent ie){
			formUpdated=true;
			Object o= ie.getItemSelectable();
			if ( o== asVt ) {
			    if(asVt.isSelected()){
				final JPanel vtrPanel = getVitroInfoPanel();
				int cpc = assayInfoPanel.getComponentCount();
				if( cpc != 0 ) {
				    for( int i = 0 ; i < cpc; i++ ) {
					assayInfoPanel.remove(i);
				    }
				}
				assayInfoPanel.add( vtrPanel, BorderLayout.CENTER) ;
				assayInfoPanel.repaint();
				inframe.validate();
				inframe.repaint();
			    }
			}
		    }
		}
		);

	    // One GridBagLayout and one constraints object serve both the cell source and extraction
	    // panels; setConstraints stores a copy of the constraints, so later edits to c do not
	    // affect components already placed.
	    GridBagLayout gridbag = new GridBagLayout();
	    GridBagConstraints c = new GridBagConstraints();
	    commonPanel.setLayout(gridbag);
	    commonPanel.setBorder(
				  BorderFactory.createTitledBorder(
								   BorderFactory.createEtchedBorder(),
								   "Cell Source",
								   TitledBorder.CENTER,
								   TitledBorder.TOP));
	    c.weightx = 0.0;
	    c.weighty = 0.0;
	    // Rows follow one pattern: the label anchored EAST with width 1, then the field anchored
	    // WEST with REMAINDER to end the row.
	    c.anchor = GridBagConstraints.EAST;
	    c.fill = GridBagConstraints.NONE;
	    c.insets = new Insets(0,2,2,0);
	    JLabel organLabel =
		new JLabel("Organ: ");
	    gridbag.setConstraints(organLabel, c);
	    // Each lookup combo gets a name matching its lookup list, joins listCombo and starts with
	    // --Select--, --New and N/A; the shared comboAct handles --New.
	    organCombo = new JComboBox();
	    organCombo.setName("organ");
	    this.listCombo.add(organCombo);
	    organCombo.addItem("--Select--");
	    organCombo.addItem( "--New");
	    organCombo.addItem( "N/A");
	    organCombo.addActionListener(comboAct);
	    c.insets = new Insets(2, 2, 2, 0);
	    c.anchor = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridbag.setConstraints(organCombo, c);
	    commonPanel.add(organLabel);
	    commonPanel.add(organCombo);

	    c.anchor = GridBagConstraints.EAST;
	    c.gridwidth = 1;
	    JLabel tissuelb = new JLabel("  Tissue: ");
	    gridbag.setConstraints(tissuelb, c);
	    tissueCombo = new JComboBox();
	    tissueCombo.setName("tissue");
	    this.listCombo.add(tissueCombo);
	    tissueCombo.addItem("--Select--" );
	    tissueCombo.addItem( "--New" );
	    tissueCombo.addItem( "N/A");
	    tissueCombo.addActionListener(comboAct);
	    c.anchor = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridbag.setConstraints(tissueCombo, c);
	    commonPanel.add(tissuelb);
	    commonPanel.add( tissueCombo );

	    c.anchor = GridBagConstraints.EAST;
	    c.gridwidth = 1;
	    JLabel ltp = new JLabel("Tissue Preservation: ");
	    gridbag.setConstraints(ltp, c);
	    tissuePreCombo = new JComboBox();
	    tissuePreCombo.setName("tissueprv");
	    this.listCombo.add(tissuePreCombo);
	    tissuePreCombo.addItem("--Select--" );
	    tissuePreCombo.addItem( "--New"  );
	    tissuePreCombo.addItem( "N/A");
	    tissuePreCombo.addActionListener(comboAct);
	    c.anchor = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridbag.setConstraints(tissuePreCombo, c);
	    commonPanel.add(ltp);
	    commonPanel.add( tissuePreCombo );

	    c.anchor = GridBagConstraints.EAST;
	    c.gridwidth = 1;
	    JLabel sampleDateLabel = new JLabel("Date(mm/dd/yyyy): ");
	    gridbag.setConstraints(sampleDateLabel, c);
	    // The date is free text; it is parsed only when saving.
	    sampleDateText = new JTextField( 11 );
	    c.anchor = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridbag.setConstraints(sampleDateText, c);
	    commonPanel.add( sampleDateLabel);
	    commonPanel.add( sampleDateText );

	    c.anchor = GridBagConstraints.EAST;
	    c.gridwidth = 1;
	    JLabel cellTypeLabel = new JLabel("Cell Type: ");
	    gridbag.setConstraints(cellTypeLabel, c);
	    cellTypeCombo = new JComboBox();
	    cellTypeCombo.setName("celltype");
	    this.listCombo.add(cellTypeCombo);
	    cellTypeCombo.addItem("--Select--" );
	    cellTypeCombo.addItem("--New"  );
	    cellTypeCombo.addItem( "N/A");
	    cellTypeCombo.addActionListener(comboAct);
	    c.anchor = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridbag.setConstraints(cellTypeCombo, c);
	    commonPanel.add(cellTypeLabel);
	    commonPanel.add( cellTypeCombo );

	    c.anchor = GridBagConstraints.EAST;
	    c.gridwidth = 1;
	    JLabel cellIsoLabel = new JLabel("Cell Isolation: ");
	    gridbag.setConstraints(cellIsoLabel, c);
	    cellIsoCombo = new JComboBox();
	    cellIsoCombo.setName("cellisolation");
	    this.listCombo.add(cellIsoCombo);
	    cellIsoCombo.addItem("--Select--" );
	    cellIsoCombo.addItem("--New" );
	    cellIsoCombo.addItem( "N/A");
	    cellIsoCombo.addActionListener(comboAct);
	    c.anchor = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridbag.setConstraints(cellIsoCombo, c);
	    commonPanel.add(cellIsoLabel);
	    commonPanel.add( cellIsoCombo );

	    // Reuses the gridbag and constraints; anchor, fill, insets and width are set again because
	    // c still holds values from the last cell source row.
	    extractPanel.setLayout(gridbag);
	    extractPanel.setBorder(
				  BorderFactory.createTitledBorder(
								  BorderFactory.createEtchedBorder(),
								  "RNA Extraction",
								  TitledBorder.CENTER,
								  TitledBorder.TOP));
	    c.weightx = 0.0;
	    c.weighty = 0.0;
	    c.anchor = GridBagConstraints.EAST;
	    c.fill = GridBagConstraints.NONE;
	    c.insets = new Insets(0,2,2,0);
	    c.gridwidth = 1;
	    JLabel extractLabel = new JLabel("RNA Extraction: ");
	    gridbag.setConstraints(extractLabel, c);
	    extractCombo = new JComboBox();
	    extractCombo.setName("rnaextraction");
	    this.listCombo.add(extractCombo);
	    extractCombo.addItem( "--Select--");
	    extractCombo.addItem( "--New");
	    extractCombo.addItem( "N/A");
	    extractCombo.addActionListener(comboAct);
	    c.insets = new Insets(2, 2, 2, 0);
	    c.anchor = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridbag.setConstraints(extractCombo, c);
	    extractPanel.add(extractLabel);
	    extractPanel.add(extractCombo);

	    JLabel whoExtractLabel = new JLabel("By whom: ");
	    c.anchor = GridBagConstraints.EAST;
	    c.gridwidth = 1;
	    gridbag.setConstraints(whoExtractLabel, c);
	    whoExtractField = new JTextField( 6 );
	    c.anchor = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridbag.setConstraints(whoExtractField, c);
	    extractPanel.add( whoExtractLabel);
	    extractPanel.add( whoExtractField );

	    JLabel whenExtractLabel = new JLabel(" when(mm/dd/yyyy): ");
	    c.anchor = GridBagConstraints.EAST;
	    c.gridwidth = 1;
	    gridbag.setConstraints( whenExtractLabel, c);
	    whenExtractField = new JTextField( 6 );
	    c.anchor = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridbag.setConstraints(whenExtractField, c);
	    extractPanel.add( whenExtractLabel);
	    extractPanel.add( whenExtractField );

	    c.anchor = GridBagConstraints.EAST;
	    c.gridwidth = 1;
	    JLabel rna_notes_label = new JLabel("<html><font color=blue><strong>QC Notes for RNA: </strong></font></html>");
	    gridbag.setConstraints( rna_notes_label, c);
	    extractNoteText = new JTextArea( );
	    extractNoteText.setLineWrap(true);
	    extractNoteText.setWrapStyleWord(true);
	    JScrollPane extractNoteScrollPane = new JScrollPane(extractNoteText);
	    extractNoteScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            extractNoteScrollPane.setPreferredSize( new java.awt.Dimension( 200, 100 ));
	    c.anchor = GridBagConstraints.WEST;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    gridbag.setConstraints( extractNoteScrollPane, c );
	    extractPanel.add(rna_notes_label);
	    extractPanel.add( extractNoteScrollPane );

	    // Save asks for confirmation inside saveSampleToDB because msgOn is true.
	    sampleSaveButton.addActionListener( new ActionListener( ) {
			public void actionPerformed ( ActionEvent ae ) {
                            saveSampleToDB(true);
			}
		    });

	    sampleDeleteButton.addActionListener( new ActionListener( ) {
			public void actionPerformed ( ActionEvent ae ) {
			    // Delete only applies to samples owned by this experiment; samples shown here from
			    // other experiments are refused.
			    SampleItem si = (SampleItem)sampleNameCombo.getSelectedItem();
			    long owning_expid = si.owningExpId();
			    if (owning_expid != expID) {
				JOptionPane.showMessageDialog
				    (inframe, "This sample belongs to another experiment and cannot be deleted");
				return;
			    }
			    String sample_name = si.sampleName();
			    long sample_id = si.sampleId();
			    // A sample referenced as either channel of any hybridization is kept;
			    // Utils.getStringFromSql returning null is taken to mean no hybridization uses it.
			    String sql  = "select hybname from hybridization  where sampleid1 = "
				+ sample_id + " or sampleid2 = " + sample_id;
			    String hyb_name = Utils.getStringFromSql(sql);
			    if (hyb_name == null) {
				// The database rows go first, then the form, this combo and the input form's
				// combos are updated.
				deleteSample(sample_id);
				clearSampleForm(true);
				sampleNameCombo.removeItem(si);
				sampleNameCombo.setSelectedIndex(0);
				// A probe item with the same id is used for removal from the input form's combos,
				// so the removal relies on SampleItem.equals matching it to the listed item; the
				// second combo is touched only in two-channel mode.
				SampleItem si_to_remove = new SampleItem(sample_id, null, -1);
				ipa.sampleName1Combo.removeItem(si_to_remove);
				if (ipa.twoChanelCheckBox.isSelected() )
				    ipa.sampleName2Combo.removeItem(si_to_remove);
			    }
			    else {
				JOptionPane.showMessageDialog
				    (inframe, "This sample is in use by hybridization " + hyb_name);
			    }
			}
		    });

	    return sample_panel;
	}

	/**
	 * Builds the mouse panel once and caches it. Its widgets are fields, so clearMouseInfoForm and
	 * loadMouseToForm need this to have run; loadSampleToForm selects Mouse before loading, and
	 * that selection builds the panel.
	 */
	JPanel getMouseInfoPanel() {
	    if(mouseInfoPanel==null){
		mouseInfoPanel = new JPanel();
		mouseInfoPanel.setBorder(
					 BorderFactory.createTitledBorder(
									  BorderFactory.createEtchedBorder(),
									  "Mouse Info",
									  TitledBorder.CENTER,
									  TitledBorder.TOP));
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		mouseInfoPanel.setLayout(gridbag);

		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0,0,1,0);
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel sexLabel = new JLabel("Sex: ");
		gridbag.setConstraints(sexLabel, c);
		mouseInfoPanel.add(sexLabel);

		JPanel sexCheckPanel = new JPanel();
		smc = new JCheckBox( "Male" );
		sfc = new JCheckBox( "Female" );
		mouseUnknownSex = new JCheckBox("Unknown");
		// Only Male and Female share the group; Unknown is a separate box, and getSampleInputData
		// saves Unknown whenever neither of the two is selected.
		ButtonGroup sbg = new ButtonGroup();
		sbg.add( smc );
		sbg.add( sfc );
		sexCheckPanel.add( smc );
		sexCheckPanel.add( sfc );
		sexCheckPanel.add( mouseUnknownSex);

		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(sexCheckPanel, c);
		mouseInfoPanel.add( sexCheckPanel );

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel devLabel = new JLabel("Dev.Stage: ");
		gridbag.setConstraints(devLabel, c);
		mouseInfoPanel.add(devLabel);
		JPanel devCheckPanel = new JPanel();
		dfc = new JCheckBox( "Fetal" );
		dpc = new JCheckBox( "Postnatal" );
		ButtonGroup dbg = new ButtonGroup();
		dbg.add( dfc ); dbg.add( dpc );
		devCheckPanel.add( dfc );
		devCheckPanel.add( dpc );
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(devCheckPanel, c);
		mouseInfoPanel.add( devCheckPanel );

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel ageLabel = new JLabel("Age: ");
		gridbag.setConstraints(ageLabel, c);
		mouseInfoPanel.add(ageLabel);
		JPanel ageweightPanel = new JPanel();
		rd_ageweekText = new JTextField( 3 );
		JLabel agewklb = new JLabel("weeks");
		rd_agedayText = new JTextField( 3 );
		JLabel agedaylb = new JLabel("days. Weight:");
		rd_weightText = new JTextField( 6 );
		ageweightPanel.add( rd_ageweekText );
		ageweightPanel.add( agewklb);
		ageweightPanel.add( rd_agedayText );
		ageweightPanel.add( agedaylb);
		ageweightPanel.add( rd_weightText );
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(ageweightPanel, c);
		mouseInfoPanel.add( ageweightPanel );

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel strainLabel = new JLabel("Strain: ");
		gridbag.setConstraints(strainLabel, c);
		mouseInfoPanel.add(strainLabel);
		// strainCombo and genoCombo are not in listCombo because this panel is built after the
		// constructor's loadCombos pass; they load their items here instead.
		strainCombo = new JComboBox();
		strainCombo.setName("strain");
		strainCombo.addItem("--Select--");
		strainCombo.addItem("--New");
		strainCombo.addItem( "N/A");
		String[] strainitems = Utils.loadComboItems("strain");
		for( int i = 0; i < strainitems.length; i++ ){
		    strainCombo.addItem( strainitems[i]);
		}
		strainCombo.addActionListener(comboAct);

		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		gridbag.setConstraints(strainCombo, c);
		mouseInfoPanel.add(strainCombo);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel genoLabel = new JLabel("  GenoType: ");
		gridbag.setConstraints(genoLabel, c);
		mouseInfoPanel.add(genoLabel);
		genoCombo = new JComboBox();
		genoCombo.setName("genotype");
		genoCombo.addItem("--Select--" );
		genoCombo.addItem( "--New" );
		String[] genoitems = Utils.loadComboItems("genotype");
		for( int i = 0; i < genoitems.length; i++ ){
		    genoCombo.addItem( genoitems[i]);
		}
		genoCombo.addActionListener(comboAct);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(genoCombo, c);
		mouseInfoPanel.add(genoCombo);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel condLabel = new JLabel("Condition: ");
		gridbag.setConstraints(condLabel, c);
		mouseInfoPanel.add(condLabel);
		JPanel condCheckPanel = new JPanel();
		condn = new JCheckBox( "Normal" );
		condd = new JCheckBox( "Disease" );
		condText = new JTextField( 8 );
		// The condition text is writable only while Disease is selected; the listener below clears
		// it when Disease is unselected.
		condText.setEditable(false);
		ButtonGroup condbg = new ButtonGroup();
		condbg.add( condn );
		condbg.add( condd );
		condCheckPanel.add( condn );
		condCheckPanel.add( condd );
		condCheckPanel.add( condText );
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(condCheckPanel, c);
		mouseInfoPanel.add( condCheckPanel );
		condd.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie){
			    formUpdated=true;
			    Object o= ie.getItemSelectable();
			    if ( o== condd ) {
				if(condd.isSelected()){
				    condText.setEditable(true);
				} else {
				    condText.setText("");
				    condText.setEditable(false);
				}

				inframe.validate();
				inframe.repaint();
			    }
			}
		    }
		    );

		rodentText=new JTextArea( );
		rodentText.setLineWrap(true);
		rodentText.setWrapStyleWord(true);
		JScrollPane rodentScrollPane = new JScrollPane(rodentText);
		rodentScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		rodentScrollPane.setPreferredSize( new java.awt.Dimension( 200, 75 ));
		rodentScrollPane.setBorder(
					   BorderFactory.createTitledBorder(
									    BorderFactory.createEtchedBorder(),
									    "Rodent Notes",
									    TitledBorder.CENTER,
									    TitledBorder.TOP));

		// The notes box closes the panel, spanning three rows and centered.
		c.gridheight = 3;
		c.anchor = GridBagConstraints.CENTER;
		gridbag.setConstraints(rodentScrollPane, c);
		mouseInfoPanel.add( rodentScrollPane );
	    }
	    return mouseInfoPanel;

	}

	/**
	 * Same layout as the mouse panel, but built during getSamplePanel, so its strain and genotype
	 * combos join listCombo and are filled by loadCombos.
	 */
	JPanel getRatInfoPanel() {
	    if(ratInfoPanel==null){
		ratInfoPanel = new JPanel();
		ratInfoPanel.setBorder(
				       BorderFactory.createTitledBorder(
									BorderFactory.createEtchedBorder(),
									"Rat Info",
									TitledBorder.CENTER,
									TitledBorder.TOP));

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		ratInfoPanel.setLayout(gridbag);

		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0,0,1,0);
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel sexLabel = new JLabel("Sex: ");
		gridbag.setConstraints(sexLabel, c);
		ratInfoPanel.add(sexLabel);

		JPanel sexCheckPanel = new JPanel();
		smcR = new JCheckBox( "Male" );
		sfcR = new JCheckBox( "Female" );
		// Unknown sits outside the Male/Female group here as well.
		ratUnknownSex = new JCheckBox("Unknown");
		ButtonGroup sbg = new ButtonGroup();
		sbg.add( smcR );
		sbg.add( sfcR );
		sexCheckPanel.add( smcR );
		sexCheckPanel.add( sfcR );
		sexCheckPanel.add( ratUnknownSex );

		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(sexCheckPanel, c);
		ratInfoPanel.add( sexCheckPanel );

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel devLabel = new JLabel("Dev.Stage: ");
		gridbag.setConstraints(devLabel, c);
		ratInfoPanel.add(devLabel);
		JPanel devCheckPanel = new JPanel();
		dfcR = new JCheckBox( "Fetal" );
		dpcR = new JCheckBox( "Postnatal" );
		ButtonGroup dbg = new ButtonGroup();
		dbg.add( dfcR );
		dbg.add( dpcR );
		devCheckPanel.add( dfcR );
		devCheckPanel.add( dpcR );
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(devCheckPanel, c);
		ratInfoPanel.add( devCheckPanel );

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel ageLabel = new JLabel("Age: ");
		gridbag.setConstraints(ageLabel, c);
		ratInfoPanel.add(ageLabel);
		JPanel ageweightPanel = new JPanel();
		rd_ageweekTextR = new JTextField( 3 );
		JLabel agewklb = new JLabel("weeks");
		rd_agedayTextR = new JTextField( 3 );
		JLabel agedaylb = new JLabel("days. Weight:");
		rd_weightTextR = new JTextField( 6 );
		ageweightPanel.add( rd_ageweekTextR );
		ageweightPanel.add( agewklb);
		ageweightPanel.add( rd_agedayTextR );
		ageweightPanel.add( agedaylb);
		ageweightPanel.add( rd_weightTextR );
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(ageweightPanel, c);
		ratInfoPanel.add( ageweightPanel );

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel strainLabel = new JLabel("Strain: ");
		gridbag.setConstraints(strainLabel, c);
		ratInfoPanel.add(strainLabel);
		strainComboR = new JComboBox();
		strainComboR.setName("strain");
		this.listCombo.add(strainComboR);
		strainComboR.addItem("--Select--");
		strainComboR.addItem("--New");
		strainComboR.addItem("N/A");
		strainComboR.addActionListener(comboAct);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		gridbag.setConstraints(strainComboR, c);
		ratInfoPanel.add(strainComboR);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel genoLabel = new JLabel("  GenoType: ");
		gridbag.setConstraints(genoLabel, c);
		ratInfoPanel.add(genoLabel);
		// The rat genotype combo starts without N/A, unlike strain.
		genoComboR = new JComboBox();
		genoComboR.setName("genotype");
		this.listCombo.add(genoComboR);
		genoComboR.addItem("--Select--");
		genoComboR.addItem("--New");
		genoComboR.addActionListener(comboAct);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(genoComboR, c);
		ratInfoPanel.add(genoComboR);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel condLabel = new JLabel("Condition: ");
		gridbag.setConstraints(condLabel, c);
		ratInfoPanel.add(condLabel);
		JPanel condCheckPanel = new JPanel();
		condnR = new JCheckBox( "Normal" );
		conddR = new JCheckBox( "Disease" );
		condTextR = new JTextField( 8 );
		condTextR.setEditable(false);
		ButtonGroup condbg = new ButtonGroup();
		condbg.add( condnR );
		condbg.add( conddR );
		condCheckPanel.add( condnR );
		condCheckPanel.add( conddR );
		condCheckPanel.add( condTextR );
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(condCheckPanel, c);
		ratInfoPanel.add( condCheckPanel );
		conddR.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie){
			    formUpdated=true;
			    Object o= ie.getItemSelectable();
			    if ( o== conddR ) {
				if(conddR.isSelected()){
				    condTextR.setEditable(true);
				} else {
				    condTextR.setText("");
				    condTextR.setEditable(false);
				}

				inframe.validate();
				inframe.repaint();
			    }
			}
		    }
		    );

		rodentTextR=new JTextArea( );
		rodentTextR.setLineWrap(true);
		rodentTextR.setWrapStyleWord(true);
		JScrollPane rodentScrollPane = new JScrollPane(rodentTextR);
		rodentScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		rodentScrollPane.setPreferredSize( new java.awt.Dimension( 200, 75 ));
		rodentScrollPane.setBorder(
					   BorderFactory.createTitledBorder(
									    BorderFactory.createEtchedBorder(),
									    "Rat Notes",
									    TitledBorder.CENTER,
									    TitledBorder.TOP));

		c.gridheight = 3;
		c.anchor = GridBagConstraints.CENTER;
		gridbag.setConstraints(rodentScrollPane, c);
		ratInfoPanel.add( rodentScrollPane );
	    }
	    return ratInfoPanel;

	}

	/**
	 * Builds the human panel once: external link and patient id, race, sex, age, height, weight,
	 * disease stage and notes.
	 */
	JPanel  getHumanInfoPanel() {
	    if(humanInfoPanel==null ){
		humanInfoPanel = new JPanel();
		humanInfoPanel.setBorder(
					 BorderFactory.createTitledBorder(
									  BorderFactory.createEtchedBorder(),
									  "Human Info",
									  TitledBorder.CENTER,
									  TitledBorder.TOP));
		humanInfoPanel.setLayout(new BoxLayout(humanInfoPanel, BoxLayout.Y_AXIS ));
		JPanel huDbPanel = new JPanel();
		huDbPanel.add(new JLabel("Linked to: "));
		huDbCombo = new JComboBox();
		huDbCombo.setName("externallink");
		// Added to listCombo, but after the constructor's loadCombos pass; its items come from the
		// load at the end of this method.
		this.listCombo.add(huDbCombo);
		huDbPanel.add(huDbCombo);
		huDbPanel.add(new JLabel("Patient ID: "));
		huDbIDField = new JTextField(5);
		huDbIDField.setEditable(false);
		huDbPanel.add(huDbIDField);
		humanInfoPanel.add(huDbPanel);

		JPanel huRacePanel = new JPanel();
		race_white = new JCheckBox("White");
		race_asa = new JCheckBox("Asia");
		race_hip = new JCheckBox("Hispanic");
		huRacePanel.add(new JLabel("Race: "));
		huRacePanel.add(race_white);
		huRacePanel.add(race_asa);
		huRacePanel.add(race_hip);
		JPanel huRace1Panel = new JPanel();
		race_afa = new JCheckBox("African-American");
		race_pi = new JCheckBox("Pacific Islander");
		huRace1Panel.add(new JLabel("  "));
		huRace1Panel.add(race_afa);
		huRace1Panel.add(race_pi);
		JPanel huRace2Panel = new JPanel();
		race_ot=new JCheckBox( "Others (specify):");
		race_ho =new JTextField(7);
		race_ho.setEditable(false);
		race_ot.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie){
			    formUpdated=true;
			    Object o= ie.getItemSelectable();
			    if ( o== race_ot ) {
				if(race_ot.isSelected()){
				    race_ho.setEditable(true);
				} else {
				    race_ho.setText("");
				    race_ho.setEditable(false);
				}

				inframe.validate();
				inframe.repaint();
			    }
			}
		    }
		    );
		huRace2Panel.add(new JLabel(" "));
		huRace2Panel.add(race_ot);
		huRace2Panel.add(race_ho);
		// One group for all six race choices, so picking one clears any other.
		ButtonGroup bg = new ButtonGroup();
		bg.add(race_white);
		bg.add(race_asa);
		bg.add(race_hip);
		bg.add(race_afa);
		bg.add(race_pi);
		bg.add(race_ot);

		humanInfoPanel.add(huRacePanel);
		humanInfoPanel.add(huRace1Panel);
		humanInfoPanel.add(huRace2Panel);

		JPanel sexAgeDisPanel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		sexAgeDisPanel.setLayout(gridbag);
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0,0,1,0);
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel huSexLabel = new JLabel("Sex:  ");
		gridbag.setConstraints(huSexLabel, c);
		JPanel huSexCheckPanel = new JPanel();
		huMale = new JCheckBox("Male");
		huFemale = new JCheckBox("Female");
		huUnknownSex = new JCheckBox("Unknown");

		// Unlike the rodent panels, Unknown is inside the sex group here.
		ButtonGroup sexBg = new ButtonGroup();
		sexBg.add(huMale);
		sexBg.add(huFemale);
		sexBg.add(huUnknownSex);

		c.anchor = GridBagConstraints.WEST;
		// The sex boxes span three columns, so the age cell can follow on the same row.
		c.gridwidth = 3;
		gridbag.setConstraints(huSexCheckPanel, c);
		huSexCheckPanel.add(huMale);
		huSexCheckPanel.add(huFemale);
		huSexCheckPanel.add(huUnknownSex);
		sexAgeDisPanel.add(huSexLabel);
		sexAgeDisPanel.add(huSexCheckPanel);
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel huAgeLabel = new JLabel("Age:  ");
		gridbag.setConstraints(huAgeLabel, c);
		JPanel huAgePanel = new JPanel();
		huAgeField = new JTextField(3);
		huAgePanel.add(huAgeField);
		huAgePanel.add(new JLabel("yrs"));
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(huAgePanel, c);
		sexAgeDisPanel.add(huAgeLabel);
		sexAgeDisPanel.add(huAgePanel);

		c.insets = new Insets(2,0,1,0);
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel heightLabel = new JLabel("Height: ");
		gridbag.setConstraints(heightLabel, c);
		sexAgeDisPanel.add(heightLabel);
		huHeightText = new JTextField(5);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		gridbag.setConstraints(huHeightText, c);
		sexAgeDisPanel.add(huHeightText);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel huWeightLabel = new JLabel("  Weight: ");
		gridbag.setConstraints(huWeightLabel, c);
		sexAgeDisPanel.add(huWeightLabel);
		huWeightText = new JTextField(6);
		c.anchor = GridBagConstraints.WEST;
		gridbag.setConstraints(huWeightText, c);
		// The weight is labelled in lbs but is saved as typed text, without conversion.
		JLabel huLbLabel = new JLabel("  lbs");
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(huLbLabel, c);
		sexAgeDisPanel.add(huWeightText);
		sexAgeDisPanel.add(huLbLabel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel huDisLabel = new JLabel("Disease stage:");
		gridbag.setConstraints(huDisLabel, c);
		JPanel huDisPanel = new JPanel();
		huDisField = new JTextField(15);
		huDisPanel.add(huDisField);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(huDisPanel, c);
		sexAgeDisPanel.add(huDisLabel);
		sexAgeDisPanel.add(huDisPanel);

		humanInfoPanel.add(sexAgeDisPanel);
		humanText= new JTextArea( );
		humanText.setLineWrap(true);
		humanText.setWrapStyleWord(true);
		JScrollPane humanScrollPane = new JScrollPane(humanText);
		humanScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		humanScrollPane.setMaximumSize( new java.awt.Dimension(250, 70));
		humanScrollPane.setPreferredSize( new java.awt.Dimension( 150, 75 ));
		humanScrollPane.setBorder(
					  BorderFactory.createTitledBorder(
									   BorderFactory.createEtchedBorder(),
									   "Human Notes",
									   TitledBorder.CENTER,
									   TitledBorder.TOP));
		humanInfoPanel.add(humanScrollPane);

		// Attached before the items are loaded: adding the first item to the empty combo selects
		// it and fires this listener, which sets the patient id field's editability for that entry
		// and marks the form changed.
		huDbCombo.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie){
			    formUpdated = true;
			    Object o= ie.getItemSelectable();
			    if ( o==huDbCombo) {
				Object oo=((JComboBox)o).getSelectedItem();
				String s="";
				if (oo!=null) {
				    s = oo.toString();
				}
				// Only the exact text No Database locks the id field; clearHumanInfoForm selects
				// that entry.
				if (s.equals("No Database")) {
				    huDbIDField.setEditable(false);
				} else {
				    huDbIDField.setEditable(true);
				}
			    }
			}});
		String[] huDbitems = Utils.loadComboItems("externallink");
		for( int i = 0; i < huDbitems.length; i++ ) huDbCombo.addItem( huDbitems[i] );
	    }
	    return humanInfoPanel;

	}

	/**
	 * Builds a panel for other species once; its fields are local variables, so nothing typed here
	 * is read by getSampleInputData, cleared or saved.
	 */
	JPanel getOtherSpInfoPanel() {
	    if(otherSpeciesInfoPanel==null){
		otherSpeciesInfoPanel = new JPanel();
		otherSpeciesInfoPanel.setBorder(
						BorderFactory.createTitledBorder(
										 BorderFactory.createEtchedBorder(),
										 "Other Species Info",
										 TitledBorder.CENTER,
										 TitledBorder.TOP));
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		otherSpeciesInfoPanel.setLayout(gridbag);

		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0,0,1,0);
		JLabel otherSpSexLabel = new JLabel("Sex: ");
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		gridbag.setConstraints(otherSpSexLabel, c);
		otherSpeciesInfoPanel.add(otherSpSexLabel);
		JPanel otherSpSexCheckPanel = new JPanel();
		JCheckBox vsc = new JCheckBox( "Male" );
		JCheckBox vcc = new JCheckBox( "Female" );
		ButtonGroup vbg = new ButtonGroup();
		vbg.add( vsc );
		vbg.add( vcc );
		otherSpSexCheckPanel.add( vsc );
		otherSpSexCheckPanel.add( vcc );

		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(otherSpSexCheckPanel, c);
		otherSpeciesInfoPanel.add( otherSpSexCheckPanel );

		JLabel otAgeLabel = new JLabel("Age:  ");
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		gridbag.setConstraints(otAgeLabel, c);
		JPanel otAgePanel = new JPanel();
		JTextField otAgeField = new JTextField(4);
		otAgePanel.add(otAgeField);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints( otAgePanel, c );
		otherSpeciesInfoPanel.add(otAgeLabel);
		otherSpeciesInfoPanel.add(otAgePanel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel otDisLabel = new JLabel("Disease stage:");
		gridbag.setConstraints(otDisLabel, c);
		JPanel otDisPanel = new JPanel();
		JTextField otDisField = new JTextField(20);
		otDisPanel.add(otDisField);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(otDisPanel, c);
		otherSpeciesInfoPanel.add(otDisLabel);
		otherSpeciesInfoPanel.add(otDisPanel);

		JTextArea otherSpText = new JTextArea();
		otherSpText.setLineWrap(true);
		otherSpText.setWrapStyleWord(true);
		JScrollPane otherSpScrollPane = new JScrollPane(otherSpText);
		otherSpScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		otherSpScrollPane.setMaximumSize( new java.awt.Dimension( 250, 75));
		otherSpScrollPane.setPreferredSize( new java.awt.Dimension(150, 75));
		otherSpScrollPane.setBorder(
					    BorderFactory.createTitledBorder(
									     BorderFactory.createEtchedBorder(),
									     " Notes",
									     TitledBorder.CENTER,
									     TitledBorder.TOP));

		c.gridheight = 3;
		c.anchor = GridBagConstraints.CENTER;
		gridbag.setConstraints(otherSpScrollPane, c);
		otherSpeciesInfoPanel.add( otherSpScrollPane );
	    }
	    return otherSpeciesInfoPanel;

	}
	/**
	 * Builds the in vitro panel once, including the in vitro dose grid, and fills the cell line
	 * combo at the end.
	 */
	JPanel getVitroInfoPanel() {

	    if(vitroInfoPanel==null){
		vitroInfoPanel = new JPanel();
		vitroInfoPanel.setBorder(
					 BorderFactory.createTitledBorder(
									  BorderFactory.createEtchedBorder(),
									  "In vitro Info",
									  TitledBorder.CENTER,
									  TitledBorder.TOP));
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		vitroInfoPanel.setLayout( gridbag);

		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0,0,1,0);
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel cellLineLabel = new JLabel("Cell line: ");
		gridbag.setConstraints(cellLineLabel, c);
		vitroInfoPanel.add(cellLineLabel);
		cellLineCombo = new JComboBox();
		cellLineCombo.setName("cellline");
		listCombo.add(cellLineCombo);
		cellLineCombo.addItem("--Select--");
		cellLineCombo.addItem("--New");
		cellLineCombo.addItem("N/A");
		cellLineCombo.addActionListener(comboAct);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(cellLineCombo, c);
		vitroInfoPanel.add(cellLineCombo);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel mediaLabel = new JLabel("Media: ");
		gridbag.setConstraints(mediaLabel, c);
		vitroInfoPanel.add(mediaLabel);
		mediaTextField = new JTextField( 15 );
		c.anchor =  GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(mediaTextField, c);
		vitroInfoPanel.add(mediaTextField);

		JLabel tempLabel = new JLabel( "Temperature: ");
		c.anchor =  GridBagConstraints.EAST;
		c.gridwidth = 1;
		gridbag.setConstraints(tempLabel, c);
		vitro_tempField = new JTextField( 14);
		c.anchor =  GridBagConstraints.WEST;
		c.gridwidth = 1;
		gridbag.setConstraints(vitro_tempField, c);
		JLabel tempUnitLabel = new JLabel( "oC" );
		c.anchor =  GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(tempUnitLabel, c);
		vitroInfoPanel.add(tempLabel);
		vitroInfoPanel.add(vitro_tempField);
		vitroInfoPanel.add(tempUnitLabel);

		JPanel vitroTrtPanel = new JPanel();
		vitroTrtPanel.setLayout(new BorderLayout());
		// A null grid leaves vitroTrtPanel empty, and the rest of the panel is built as usual.
		vitrodosete = getVitroDoseTableEdit();
		if (vitrodosete != null) {
		    JScrollPane scroller = new JScrollPane(vitrodosete);
		    scroller.setPreferredSize(new Dimension(400, 100));
		    scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		    vitroTrtPanel.add(scroller, BorderLayout.CENTER);
		}

		// The dose grid spans four rows; gridwidth is still REMAINDER from the temperature unit
		// cell.
		c.gridheight = 4;
		c.anchor = GridBagConstraints.CENTER;
		gridbag.setConstraints(vitroTrtPanel, c);
		vitroInfoPanel.add(vitroTrtPanel);

		vitroText =new JTextArea( );
		vitroText.setLineWrap(true);
		vitroText.setWrapStyleWord(true);
		JScrollPane vitroScrollPane = new JScrollPane(vitroText);
		vitroScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		vitroScrollPane.setPreferredSize( new java.awt.Dimension( 200, 75 ));
		vitroScrollPane.setBorder(
					  BorderFactory.createTitledBorder(
									   BorderFactory.createEtchedBorder(),
									   "In Vitro Notes",
									   TitledBorder.CENTER,
									   TitledBorder.TOP));

		c.gridheight = 3;
		c.anchor = GridBagConstraints.CENTER;
		gridbag.setConstraints(vitroScrollPane, c);
		vitroInfoPanel.add( vitroScrollPane );

		String[] celllineitems = Utils.loadComboItems("cellline");
		for( int i = 0; i < celllineitems.length; i++ ){
			cellLineCombo.addItem( celllineitems[i]);
		}
	    }
	    return vitroInfoPanel;
	}
	/**
	 * Builds the in vivo panel once. Its children are, in order, the compound row, the dose table
	 * holder, the sacrifice row and the notes, so the dose holder sits at index 1 while present.
	 */
	JPanel getVivoInfoPanel(String subject) {

	    if(vivoInfoPanel==null){
		vivoInfoPanel = new JPanel();
		vivoInfoPanel.setBorder(
					BorderFactory.createTitledBorder(
									 BorderFactory.createEtchedBorder(),
									 "In vivo Info",
									 TitledBorder.CENTER,
									 TitledBorder.TOP));
		vivoInfoPanel.setLayout(new BoxLayout(vivoInfoPanel, BoxLayout.Y_AXIS));
		JPanel cmpPanel = new JPanel();
		cnc = new JCheckBox("No");
		// Yes is the default, so the dose grid starts visible.
		cyc = new JCheckBox("Yes", true);
		ButtonGroup cpbg = new ButtonGroup();
		cpbg.add(cnc);
		cpbg.add(cyc);
		cmpPanel.add(new JLabel("Compound: "));
		cmpPanel.add(cnc);
		cmpPanel.add(cyc);
		vivoInfoPanel.add(cmpPanel);

		final JPanel dosetablePanel = new JPanel();
		dosetablePanel.setLayout(new BorderLayout());
		vivoInfoPanel.add(dosetablePanel);
		// When the grid cannot be created the holder keeps only the exposure time row.
		vivodosete = getVivoDoseTableEdit();
		if (vivodosete != null) {
		    JScrollPane scroller = new JScrollPane(vivodosete);
		    scroller.setPreferredSize(new Dimension(400, 100));
		    scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		    dosetablePanel.add(scroller, BorderLayout.CENTER);
		}
		JPanel expoTimePanel = new JPanel();
		monthExpText = new JTextField(3);
		vivoExpTimeUnitCombo= new JComboBox();
		vivoExpTimeUnitCombo.addItem("--Select--");
		vivoExpTimeUnitCombo.addItem("Hours");
		vivoExpTimeUnitCombo.addItem("Days");
		vivoExpTimeUnitCombo.addItem("Months");
		// The text field paired with this label is monthExpText, which is saved as EXPOSURETIME.
		expoTimePanel.add(new JLabel("Sacrifice time from last dose: "));
		expoTimePanel.add(monthExpText);
		expoTimePanel.add(vivoExpTimeUnitCombo);
		dosetablePanel.add(expoTimePanel, BorderLayout.SOUTH);
		cyc.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie){
			    formUpdated=true;
			    Object o= ie.getItemSelectable();
			    if ( o== cyc) {
				if(cyc.isSelected()){
				    // Four children means the dose holder is already present; after a removal
				    // there are three, and re-adding puts it back at index 1, between the compound
				    // and sacrifice rows.
				    if(vivoInfoPanel.getComponentCount() != 4)
					vivoInfoPanel.add(dosetablePanel, 1);
				} else {
				    vivoInfoPanel.remove(1);
				}
				// container is the desktop pane, revalidated so the vivo panel lays out again.
				container.validate();
				container.repaint();
			    }
			}});
		JPanel sacPanel = new JPanel();
		sacTimeText = new JTextField(4);


		// sacHourText, sacMinText and vivoSacTimeUnitCombo are created only in this non-human
		// branch; sacTimeText is always created but is shown only in the human variant.
		if(subject.startsWith("noh")){
		    sacPanel.add(new JLabel("  Sacrifice time: "));

		    JLabel jl = new JLabel(" : ");
		    sacHourText = new JTextField(3);
		    sacMinText = new JTextField(3);
		    vivoSacTimeUnitCombo = new JComboBox();
		    vivoSacTimeUnitCombo.addItem("--Select--");
		    vivoSacTimeUnitCombo.addItem("am");
		    vivoSacTimeUnitCombo.addItem("pm");
		    sacPanel.add(sacHourText);
		    sacPanel.add(jl);
		    sacPanel.add(sacMinText);
		    sacPanel.add(vivoSacTimeUnitCombo);
		}
		else {
		    sacPanel.add(new JLabel("  Tissue harvest time (dd/mm/yyyy): "));
		    sacPanel.add(sacTimeText);
		}
		vivoInfoPanel.add(sacPanel);

		vivoText =new JTextArea( );
		vivoText.setLineWrap(true);
		vivoText.setWrapStyleWord(true);
		JScrollPane vivoScrollPane = new JScrollPane(vivoText);
		vivoScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		vivoScrollPane.setPreferredSize( new java.awt.Dimension( 200, 75 ));
		vivoScrollPane.setBorder(
					 BorderFactory.createTitledBorder(
									  BorderFactory.createEtchedBorder(),
									  "In vivo Notes",
									  TitledBorder.CENTER,
									  TitledBorder.TOP));
		vivoInfoPanel.add( vivoScrollPane );
	    }
	    return vivoInfoPanel;
	}


    /**
     * Creates the editable grid over the in vivo dose table, ready for entry: query-by-example
     * rows removed, 20 insert rows added, the first two columns hidden. On an SQLException the
     * error is printed and te is returned as far as it got, possibly null.
     */
    TableEdit getVivoDoseTableEdit() {
	TableEdit te = null;
	try {
	    te = tblMgr.createTableEdit(ArrayTrackDesk.schemaName + ".VIVODOSE",null);
	    te.setUpdateModeActive(true);
	    te.setNotifyUserOfSuccessfulInserts(false);
	    // QBE rows sit at the top, so index 0 is removed until the first row is no longer one.
	    while ( te.isQbeRow( 0)) {
		te.removeQbeRow( 0);
	    }
	    for (int i = 0; i < 20; i++) {
		te.addInsertRow();
	    }
	    // Every column identifier is mapped to its TableColumn before any column is hidden, so
	    // hidden columns can still be looked up by name.
	    this.allColMap = new HashMap(10);
	    Enumeration e = te.getColumnModel().getColumns();
	    while (e.hasMoreElements()) {
		TableColumn tab_col = (TableColumn) e.nextElement();
		String col_name =  tab_col.getIdentifier().toString();
		if (this.allColMap == null) {
		    this.allColMap =  new HashMap(20);
		}
		this.allColMap.put(col_name, tab_col);
	    }

	    Iterator it = this.allColMap.keySet().iterator();
	    while( it.hasNext() ) {
		String cn = it.next().toString();
	    }

	    // remove column vivodoseid and vivotrtid
	    TableColumnModel tcm = te.getColumnModel();
	    // Removal goes from the highest index down, so column 1 goes before column 0 and column 0
	    // keeps its index; insertVivoDoseForSample still writes these two columns through the
	    // model at indexes 0 and 1.
	    for (int j = tcm.getColumnCount() - 1; j >= 0 ; j--){
		TableColumn tc = tcm.getColumn(j);
		if (j == 0 || j == 1) {
		    te.removeColumn(tc);
		}
	    }
	    return te;
	} catch ( SQLException e ) {
	    System.err.println("Error trying to build TableEditScroller in TabEntry.java: " + e );
	} // end catch
	return te;
   } // end method

    /**
     * Same setup for the in vitro dose table, without the column map.
     */
    TableEdit getVitroDoseTableEdit() {
	TableEdit te = null;
	try {
	    te = tblMgr.createTableEdit(ArrayTrackDesk.schemaName + ".VITRODOSE",null);
	    te.setUpdateModeActive(true);
	    te.setNotifyUserOfSuccessfulInserts(false);
	    while ( te.isQbeRow( 0)) {
	    te.removeQbeRow( 0);
	    }
	    for (int i = 0; i < 20; i++) {
		te.addInsertRow();
	    }

	    // remove column vitrodoseid and vitrotrtid
	    TableColumnModel tcm = te.getColumnModel();
	    for (int j = tcm.getColumnCount() - 1; j >= 0 ; j--){
		TableColumn tc = tcm.getColumn(j);
		if (j == 0 || j == 1) {
		    te.removeColumn(tc);
		}
	    }
	    return te;
	} catch ( SQLException e ) {
	    System.err.println("Error trying to build TableEditScroller in TabEntry.java: " + e );
	} // end catch
	return te;
   } // end method

	/**
	 * Resets the form to defaults: rat species, empty common fields, lookups at --Select--, and
	 * the vitro and vivo fields and grids emptied. clearkey also sends the ID combo back to
	 * SELECT, which fires its listener. formUpdated is cleared at the end because the resets
	 * themselves fire the change listeners.
	 */
	protected void clearSampleForm(boolean clearkey) {
	    if (clearkey)
		sampleNameCombo.setSelectedIndex(0);
	    clearRefSample();
	    hu.setSelected(false);
	    ms.setSelected(false);
	    rt.setSelected(true);
	    ot.setSelected(false);
	    asVv.setSelected(false);
	    asVt.setSelected(false);
	    spOthers.setText("");
	    sampleDateText.setText("");
	    whoExtractField.setText("");
	    whenExtractField.setText("");
	    extractNoteText.setText("");
	    organCombo.setSelectedItem("--Select--");
	    tissueCombo.setSelectedItem("--Select--");
	    tissuePreCombo.setSelectedItem("--Select--");
	    cellTypeCombo.setSelectedItem("--Select--");
	    cellIsoCombo.setSelectedItem("--Select--");
	    extractCombo.setSelectedItem("--Select--");

	    //default rat
	    rt.setSelected(true);
	    // rt shares a group with the other species, so selecting it deselects them; the hu and ms
	    // checks are therefore false and only the rat fields are cleared.
	    if (hu.isSelected())
		clearHumanInfoForm();
	    if (ms.isSelected())
		clearMouseInfoForm();
	    if (rt.isSelected())
		clearRatInfoForm();

	    // Vitro fields are cleared only when asVt is still selected at this point.
	    if(asVt.isSelected() ) {
		cellLineCombo.setSelectedItem("--Select--");
		mediaTextField.setText("");
		vitro_tempField.setText("");
		vitroText.setText("");
		if ( vitrodosete != null) {
		    vitrodosete.setFilter(0, "1=2", "no-pass filter");
		    vitrodosete.doQueryAndWaitForCompletion();
		}
	    }
	    // Selecting In vivo builds the vivo panel on first use and swaps it into view, so after a
	    // clear In vivo is the selected assay.
	    asVv.setSelected(true);
	    if(asVv.isSelected()) {
		// When Yes was selected, choosing No deselects it and its listener removes the dose grid
		// holder; sacHourText and sacMinText come from the non-human variant of the vivo panel.
		cnc.setSelected(true);
		monthExpText.setText("");
		sacTimeText.setText("");
		sacHourText.setText("");
		sacMinText.setText("");
		vivoText.setText("");
		if ( vivodosete != null) {
		    vivodosete.setFilter(0, "1=2", "no-pass filter");
		    vivodosete.doQueryAndWaitForCompletion();
		}
	    }
	    formUpdated = false;
	}

	/**
	 * Clears only the reference text fields; the Yes/No choice is left as it is.
	 */
	protected void clearRefSample(){
	    ref_vendor.setText("");
	    ref_catalog.setText("");
	    ref_date.setText("");
	    ref_note.setText("");
	}

	/**
	 * Puts the human widgets back to defaults, with Unknown sex and No Database selected.
	 */
	protected void clearHumanInfoForm() {
	    huDbCombo.setSelectedItem("No Database");
	    race_white.setSelected(false);
	    race_asa.setSelected(false);
	    race_hip.setSelected(false);
	    race_afa.setSelected(false);
	    race_pi.setSelected(false);
	    race_ot.setSelected(false);
	    huMale.setSelected(false);
	    huFemale.setSelected(false);
	    huUnknownSex.setSelected(true);
	    huDbIDField.setText("");
	    race_ho.setText("");
	    huAgeField.setText("");
	    huHeightText.setText("");
	    huWeightText.setText("");
	    huDisField.setText("");
	    humanText.setText("");
	}

	/**
	 * Puts the rat widgets back to defaults, with Unknown sex and the lookups at --Select--.
	 */
	protected void clearRatInfoForm() {
	    smcR.setSelected(false);
	    sfcR.setSelected(false);
	    ratUnknownSex.setSelected(true);
	    dfcR.setSelected(false);
	    dpcR.setSelected(false);
	    condnR.setSelected(false);
	    conddR.setSelected(false);
	    strainComboR.setSelectedItem("--Select--");
	    genoComboR.setSelectedItem("--Select--");
	    rd_ageweekTextR.setText("");
	    rd_agedayTextR.setText("");
	    rd_weightTextR.setText("");
	    condTextR.setText("");
	    rodentTextR.setText("");
	}

	/**
	 * Same reset for the mouse widgets.
	 */
	protected void clearMouseInfoForm() {
	    smc.setSelected(false);
	    sfc.setSelected(false);
	    mouseUnknownSex.setSelected(true);
	    dfc.setSelected(false);
	    dpc.setSelected(false);
	    condn.setSelected(false);
	    condd.setSelected(false);
	    strainCombo.setSelectedItem("--Select--");
	    genoCombo.setSelectedItem("--Select--");
	    rd_ageweekText.setText("");
	    rd_agedayText.setText("");
	    rd_weightText.setText("");
	    condText.setText("");
	    rodentText.setText("");
	}
	/**
	 * Reads the SAMPLE row for sample_id through the desk's shared connection and spreads it over
	 * the widgets, calling the species and assay loaders for the detail tables. Columns are read
	 * by position, so the order in loadCol must stay in step with the getString and getDate
	 * indexes below.
	 */
	protected void loadSampleToForm(String key, long sample_id) {
	    try {
		this.sampleName = key;
		this.sampleID = sample_id;
	        String loadCol =
		  "SPECIES, ASSAY, ORGAN, TISSUE, TISSUEPRV, PRVDATE, CELLTYPE, CELLISOLATION, "
		  + "RNAEXTRACTION, RNABYWHO, RNABYWHEN, RNAEXTNOTES, refrna, refrna_vendor, "
		  + "refrna_catalog, refrna_date, refrna_notes ";
		Statement  stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
		ResultSet rs =
		    stmt.executeQuery("SELECT " + loadCol + " from SAMPLE  where sampleid =" + this.sampleID);
		String s;

		if ( rs.next()) {
		    s=rs.getString(1);
		    if(s!=null){
			// Species is matched by substring, ignoring case, checking RAT, HUMAN and MOUSE in
			// that order; any other text selects Others and is copied into the species field.
			// Selecting the box first builds the species panel that the loader then fills.
			if (s.toUpperCase().indexOf("RAT") != -1) {
			    rt.setSelected(true);
			    loadRatToForm(this.sampleID);
			} else if (s.toUpperCase().indexOf("HUMAN") != -1) {
			    hu.setSelected(true);
			    loadHumanToForm(this.sampleID);
			} else if (s.toUpperCase().indexOf("MOUSE") != -1) {
			    ms.setSelected(true);
			    loadMouseToForm(this.sampleID);
			} else {
			    ot.setSelected(true);
			    spOthers.setText(s);
			}}
		    s = rs.getString(2);
		    if (s != null) {
			// In Vivo contains VIVO and In Vitro contains VITRO, so the two never overlap;
			// loadVitroToForm runs for any non-null assay and fills nothing when there is no
			// VITROTRT row.
			if (s.toUpperCase().indexOf("VIVO") != -1) {
			    asVv.setSelected(true);
			    loadVivoToForm(this.sampleID);
			} else if (s.toUpperCase().indexOf("VITRO") != -1){
			    asVt.setSelected(true);
			}
			loadVitroToForm(this.sampleID);
		    }

		    s = rs.getString(3);
		    if(s!=null){
			// Lookups are set only when the column is non-null; otherwise they keep --Select--
			// from the clear that ran before this load.
			InputForm.setListCombo(organCombo,s);
		    }
		    s = rs.getString(4);
		    if(s!=null){
			InputForm.setListCombo(tissueCombo,s);
		    }
		    s = rs.getString(5);
		    if(s!=null){
			InputForm.setListCombo(tissuePreCombo,s);
		    }

		    java.sql.Date sampled  = rs.getDate(6);
		    if(sampled != null ) {
			// Formatting with sdf shows the date as MM/dd/yyyy, the same form getSqlDate parses
			// when saving.
			StringBuffer sb = new StringBuffer(10);
			FieldPosition fp = new FieldPosition(0);
			sampleDateText.setText( sdf.format(sampled, sb, fp).toString());
		    }

		    s = rs.getString(7);
		    if(s!=null){
			InputForm.setListCombo(cellTypeCombo,s);
		    }
		    s = rs.getString(8);
		    if(s!=null){
			InputForm.setListCombo(cellIsoCombo,s);
		    }
		    s = rs.getString(9);
		    if(s!=null){
			InputForm.setListCombo(extractCombo,s);
		    }
		    whoExtractField.setText(rs.getString(10));
		    java.sql.Date extd = rs.getDate(11);
		    if (extd != null) {
			StringBuffer sb = new StringBuffer(10 );
			FieldPosition fp = new FieldPosition( 0 );
			whenExtractField.setText( sdf.format(extd, sb, fp).toString());
		    }
		    extractNoteText.setText(rs.getString(12));
		    String ref_rna = rs.getString(13);
		    // Only the exact text YES counts as a reference sample; the four detail columns are
		    // then shown as stored.
		    if (ref_rna !=null && ref_rna.equals("YES")) {
			this.ref_y.setSelected(true);
			this.ref_vendor.setText(rs.getString(14));
			this.ref_catalog.setText(rs.getString(15));
			this.ref_date.setText(rs.getString(16));
			this.ref_note.setText(rs.getString(17));
		    }
		    else {
			this.ref_n.setSelected(true);
		    }
		}
		else {
		    // A missing row leaves the form cleared and marks the sample as not stored.
		    this.sampleID = -1;  // sample does not exist
		}
		rs.close();
		stmt.close();
	    }
	    catch( SQLException sqle ) {
		// Errors are only printed; the form keeps whatever was filled before the failure.
		errorMsg = "********************** error when checking primary key";
		sqle.printStackTrace();
		System.out.println(errorMsg + sqle.getMessage());
	    }
	}

    /**
     * Fills the vivo fields from the sample's VIVOTRT row and points the in vivo dose grid at that
     * treatment's dose rows, with ten blank insert rows for new doses.
     */
    protected void loadVivoToForm(long sampleid) {
	long vivo_trt_id = -1;
	try {
	    String s;
            String loadCol =
            "VIVOTRTID, EXPOSURETIME, SACRIFICETIME, VIVONOTES, COMPOUNDINVOLVE, "
	    + "EXPOSURETIMEUNIT, SACRIFICETIMEUNIT ";
	    Statement  stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
            ResultSet rs =
		stmt.executeQuery("SELECT " + loadCol + " from VIVOTRT  where sampleID = " + sampleid);
	    if (rs.next()) {
		vivo_trt_id = rs.getLong(1);
		monthExpText.setText(rs.getString(2));
		String sactime = rs.getString(3);
		// Stored as hour:minute, so 9:15 gives 9 and 15; sac has two slots, so the text is
		// expected to hold exactly one colon.
		if (sactime != null && sactime.indexOf(":") != -1) {
		    String[] sac = new String[2];
		    StringTokenizer st = new StringTokenizer(sactime, ":");
		    int i=0;
		    while (st.hasMoreTokens()){
			sac[i] = st.nextToken();
			i++;
		    }
		    sacHourText.setText(sac[0]);
		    sacMinText.setText(sac[1]);
		}
		vivoText.setText(rs.getString(4));
		s = rs.getString(5);
		// Only the exact text Yes selects the compound box; null or anything else selects No.
		if ( s == null ) {
		    cnc.setSelected(true);
		} else {
		    if ( s.equals("Yes")) {
			cyc.setSelected(true);
		    } else {
			cnc.setSelected(true);
		    }
		}
		if (vivo_trt_id != -1) {
		    // Old insert rows are dropped from the highest index down, then ten fresh ones are
		    // added before the dose rows are queried.
		    int fix = vivodosete.getFirstInsertRowIndex();
		    int lix = vivodosete.getLastInsertRowIndex();
		    if (fix != -1) {
			for (int rix = lix; rix >= fix; rix--) {
			   vivodosete.removeInsertRow(rix);
			}
		    }
		    for (int i = 0; i < 10 ; i++) {
			vivodosete.addInsertRow();
		    }

		    vivodosete.setFilter(0, "main.vivotrtid = " + vivo_trt_id, "in vivo treatment id is " + vivo_trt_id);
		    // The id column is hidden from the view, so its model index comes from allColMap; the
		    // grid is ordered on that column with direction code 1.
		    TableColumn tc = (TableColumn)allColMap.get("VIVODOSEID");
		    int doseid_ix = tc.getModelIndex();
		    if (doseid_ix != -1) {
			NCTR.util.IntVector view_col_ixs = new NCTR.util.IntVector(1);
			view_col_ixs.add(doseid_ix);
			NCTR.util.IntVector order_dir = new NCTR.util.IntVector(1);
			order_dir.add(1);
			vivodosete.getModel().setOrderByColumns
			    (view_col_ixs, order_dir);
		    }
		    vivodosete.doQueryAndWaitForCompletion();
		}
		// Units are selected by their stored text; null or blank returns the combo to --Select--.
		s=rs.getString(6);
		if(s!=null && s.length() >=1){
		    vivoExpTimeUnitCombo.setSelectedItem(s);
		} else {
		    vivoExpTimeUnitCombo.setSelectedIndex(0);
		}
		s=rs.getString(7);
		if(s!=null && s.length() >=1){
		    vivoSacTimeUnitCombo.setSelectedItem(s);
		} else {
		    vivoSacTimeUnitCombo.setSelectedIndex(0);
		}
	    }
	    stmt.close();
	} catch( SQLException sqle ) {
	    errorMsg = "******************* error when loading vivo to form";
	    sqle.printStackTrace();
	    System.out.println(errorMsg + sqle.getMessage());
	}
    }


    /**
     * Fills the in vitro fields from the sample's VITROTRT row and points the in vitro dose grid
     * at that treatment's dose rows, leaving ten blank insert rows for new doses.
     */
    protected void loadVitroToForm(long sampleid) {
	long vitro_trt_id = -1;
	try {
	    String s;
            String loadCol =
		"VITROTRTID,CELLLINE, MEDIA, TEMPERATURE, VITRONOTES ";

	    Statement  stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
            ResultSet rs =
		stmt.executeQuery("SELECT " + loadCol + " from VITROTRT  where sampleID = " + sampleid);
            if ( rs.next()) {
		vitro_trt_id = rs.getLong(1);
		s=rs.getString(2);
		if(s!=null){
		    InputForm.setListCombo(cellLineCombo,s);
		}
		mediaTextField.setText(rs.getString(3));
		vitro_tempField.setText(rs.getString(4));
		vitroText.setText(rs.getString(5));

		if (vitro_trt_id != -1) {
		    int fix = vitrodosete.getFirstInsertRowIndex();
		    int lix = vitrodosete.getLastInsertRowIndex();
		    if (fix != -1) {
			for (int rix = lix; rix >= fix; rix--) {
			   vitrodosete.removeInsertRow(rix);
			}
		    }
		    for (int i = 0; i < 10 ; i++) {
			vitrodosete.addInsertRow();
		    }
		    vitrodosete.setFilter(0, "main.vitrotrtid = " + vitro_trt_id, "in vitro treatment id is " + vitro_trt_id);
		    vitrodosete.doQueryAndWaitForCompletion();
		 }
	     }
	    stmt.close();
	 } catch( SQLException sqle ) {
	     errorMsg = "******************** error when loading vivo to form";
	     sqle.printStackTrace();
	     System.out.println(errorMsg + sqle.getMessage());
	 }
    }



	/**
	 * Resets the human widgets, then fills them from the HUMANINFO row; without a row the defaults
	 * stay.
	 */
	protected void loadHumanToForm(long sample_id) {
	    race_white.setSelected(false);
	    race_asa.setSelected(false);
	    race_hip.setSelected(false);
	    race_afa.setSelected(false);
	    race_pi.setSelected(false);
	    race_ot.setSelected(false);
	    huMale.setSelected(false);
	    huFemale.setSelected(false);
	    huUnknownSex.setSelected(true);
	    huDbIDField.setText("");
	    race_ho.setText("");
	    huAgeField.setText("");
	    huHeightText.setText("");
	    huWeightText.setText("");
	    huDisField.setText("");
	    humanText.setText("");
	    try {
		String loadCol =
		    " EXTERNALLINK, PATIENTID, RACE, SEX, WEIGHT, HEIGHT, AGE, DISEASESTAGE, HUMANINFONOTES ";
		Statement  stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
		ResultSet rs =
		    stmt.executeQuery("SELECT " + loadCol + " from HUMANINFO  where sampleID =" + sample_id);

		String s;
		if ( rs.next()) {
		    s = rs.getString(1);
		    if(s!=null){
			InputForm.setListCombo(huDbCombo,s);
		    }
		    huDbIDField.setText(rs.getString(2));

		    s = rs.getString(3);
		    if(s!=null){
			// Race is matched by substring in the order WHITE, ASIA, PACIFIC, HISPANIC, AFRICAN;
			// Pacific Islander selects race_pi, and any unmatched text selects Others with the
			// text copied into race_ho.
			if( s.toUpperCase().indexOf("WHITE")!= -1){
			    race_white.setSelected(true);
			} else if( s.toUpperCase().indexOf("ASIA")!= -1){
			    race_asa.setSelected(true);
			} else if( s.toUpperCase().indexOf("PACIFIC")!= -1){
			    race_pi.setSelected(true);
			} else if( s.toUpperCase().indexOf("HISPANIC")!= -1){
			    race_hip.setSelected(true);
			} else if( s.toUpperCase().indexOf("AFRICAN")!= -1){
			    race_afa.setSelected(true);
			} else {
			    race_ot.setSelected(true);
			    race_ho.setText(s);
			}
		    }

		    s = rs.getString(4);
		    if(s != null ){
			// Sex must equal MALE or FEMALE ignoring case; anything else selects Unknown.
			if( s.toUpperCase().equals("MALE")){
			    huMale.setSelected(true);
			} else if( s.toUpperCase().equals("FEMALE")){
			    huFemale.setSelected(true);
			} else{
			    huUnknownSex.setSelected(true);
			}
		    }
		    huWeightText.setText(rs.getString(5));
		    huHeightText.setText(rs.getString(6));
		    huAgeField.setText(rs.getString(7));
		    huDisField.setText(rs.getString(8));
		    humanText.setText(rs.getString(9));
		}
		rs.close();
		stmt.close();
	    } catch( SQLException sqle ) {
		errorMsg = "********************* error when loading Human Info";
		System.out.println(errorMsg + sqle.getMessage());
	    }
	}
	/**
	 * Resets the rat widgets and fills them from the sample's RODENTINFO row.
	 */
	protected void loadRatToForm(long sample_id) {
	    smcR.setSelected(false);
	    sfcR.setSelected(false);
	    ratUnknownSex.setSelected(true);
	    dfcR.setSelected(false);
	    dpcR.setSelected(false);
	    condnR.setSelected(false);
	    conddR.setSelected(false);
	    rd_ageweekTextR.setText("");
	    rd_agedayTextR.setText("");
	    rd_weightTextR.setText("");
	    condTextR.setText("");
	    rodentTextR.setText("");
	    try {
		String loadCol =
		    " SEX, DEVSTAGE, WEIGHT, AGEWEEK, AGEDAY, STRAIN, GENOTYPE, CONDITION, RODENTINFONOTES, SACRIFICEHOUR, SACRIFICEMINUTE ";
		Statement  stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
                ResultSet rs =
		    stmt.executeQuery("SELECT " + loadCol + " from RODENTINFO  where sampleid = " + sample_id );
		String s;
                if ( rs.next()) {
		    s=rs.getString(1);
		    if(s!=null){
			if ( s.toUpperCase().equals("MALE")) {
			    smcR.setSelected(true);
			} else if  ( s.toUpperCase().equals("FEMALE"))  {
			    sfcR.setSelected(true);
			} else{
			    ratUnknownSex.setSelected(true);
			}
		    }
		    s=rs.getString(2);
		    if(s!=null){
			// Development stage is matched on the substrings FETAL or POSTNA; any other text
			// leaves both boxes clear.
			if ( s.toUpperCase().indexOf("FETAL") != -1) {
			    dfcR.setSelected(true);
			} else if  ( s.toUpperCase().indexOf("POSTNA") != -1) {
			    dpcR.setSelected(true);
			}
		    }
		    rd_weightTextR.setText(rs.getString(3));
		    rd_ageweekTextR.setText(rs.getString(4));
		    rd_agedayTextR.setText(rs.getString(5));
		    s = rs.getString(6);
		    if(s!=null){
			InputForm.setListCombo(strainComboR,s);
		    }
		    s = rs.getString(7);
		    if(s!=null){
			InputForm.setListCombo(genoComboR,s);
		    }
		    s = rs.getString(8);
		    if(s!=null){
		        // Any condition containing NORMAL selects Normal; other text selects Disease and
		        // is copied into the condition field.
		        if( s.toUpperCase().indexOf("NORMAL")!= -1)
			    condnR.setSelected(true);
			else {
			    conddR.setSelected(true);
			    condTextR.setText(s);
			}
		    }
		    rodentTextR.setText(rs.getString(9));
		}
                rs.close();
		stmt.close();
            }
            catch( SQLException sqle ) {
		errorMsg = "******************** error when loading Rat Info";
                System.out.println(errorMsg + sqle.getMessage());
            }
	}
	/**
	 * Same as loadRatToForm for the mouse widgets, except that strain and genotype are picked with
	 * setSelectedItem directly.
	 */
	protected void loadMouseToForm(long sample_id) {
	    smc.setSelected(false);
	    sfc.setSelected(false);
	    mouseUnknownSex.setSelected(true);
	    dfc.setSelected(false);
	    dpc.setSelected(false);
	    condn.setSelected(false);
	    condd.setSelected(false);
	    rd_ageweekText.setText("");
	    rd_agedayText.setText("");
	    rd_weightText.setText("");
	    condText.setText("");
	    rodentText.setText("");
	    try {
		String loadCol =
		    " SEX, DEVSTAGE, WEIGHT, AGEWEEK, AGEDAY, STRAIN, GENOTYPE, CONDITION, RODENTINFONOTES, SACRIFICEHOUR, SACRIFICEMINUTE ";
		Statement  stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
                ResultSet rs =
		    stmt.executeQuery("SELECT " + loadCol + " from RODENTINFO  where sampleid = " + sample_id );
		String s;
                if ( rs.next()) {
		    s=rs.getString(1);
		    if(s!=null){
			if ( s.toUpperCase().equals("MALE")) {
			    smc.setSelected(true);
			} else if  ( s.toUpperCase().equals("FEMALE"))  {
			    sfc.setSelected(true);
			} else{
			    mouseUnknownSex.setSelected(true);
			}
		    }
		    s=rs.getString(2);
		    if(s!=null){
			if ( s.toUpperCase().indexOf("FETAL") != -1) {
			    dfc.setSelected(true);
			} else if  ( s.toUpperCase().indexOf("POSTNA") != -1) {
			    dpc.setSelected(true);
			}
		    }
		    rd_weightText.setText(rs.getString(3));
		    rd_ageweekText.setText(rs.getString(4));
		    rd_agedayText.setText(rs.getString(5));
		    s = rs.getString(6);
		    if(s!=null){
			strainCombo.setSelectedItem(s);
		    }
		    s = rs.getString(7);
		    if(s!=null){
			genoCombo.setSelectedItem(s);
		    }
		    s = rs.getString(8);
		    if(s!=null){
		        if( s.toUpperCase().indexOf("NORMAL")!= -1)
			    condn.setSelected(true);
			else {
			    condd.setSelected(true);
			    condText.setText(s);
			}
		    }
		    rodentText.setText(rs.getString(9));
		}
                rs.close();
		stmt.close();
            }
            catch( SQLException sqle ) {
		errorMsg = "*************** error when loading Rodent Info";
                System.out.println(errorMsg + sqle.getMessage());
            }
	}

    /**
     * Copies the widgets into the staging fields read by the save methods. With SELECT or NEW
     * chosen it sets sampleName to null and sampleID to -1 and returns, which saveSampleToDB
     * treats as nothing to save.
     */
    protected void getSampleInputData() {
	SampleItem si = (SampleItem)sampleNameCombo.getSelectedItem();
	this.sampleName = si.sampleName();
	// A null name on the item also means there is nothing to save.
	if (this.sampleName == null) {
	    this.sampleID = -1;
	    return;
	}
	if (si.equals(SampleItem.SELECT)
	    || si.equals(SampleItem.NEW)) {
	    this.sampleName = null;
	    this.sampleID = -1;
	    return;
	}
	refRna = this.ref_y.isSelected() ? "YES" : "NO";
        this.species = "";
	// Later checks would win, but the species boxes share a group, so at most one is true; with
	// none selected the species is an empty string.
	this.species = hu.isSelected() ? "Human" : this.species;
	this.species = ms.isSelected() ? "Mouse" : this.species;
	this.species = rt.isSelected() ? "Rat" : this.species;
	this.species = ot.isSelected() ? this.spOthers.getText() : this.species;
	// Anything other than In vivo selected, including neither box, gives In Vitro.
	this.assay = asVv.isSelected() ? "In Vivo" : "In Vitro" ;
	this.organ = organCombo.getSelectedItem().toString();
	this.tissue = tissueCombo.getSelectedItem().toString();
	this.tissueprv = tissuePreCombo.getSelectedItem().toString( );
	this.celltype = cellTypeCombo.getSelectedItem().toString( );
	this.celliso = cellIsoCombo.getSelectedItem().toString( );
	this.extract = extractCombo.getSelectedItem().toString();
	// --Select-- becomes an empty string so placeholder text is never saved; N/A is saved as it
	// is.
	this.organ = this.organ.equals("--Select--")?"":this.organ;
	this.tissue = this.tissue.equals("--Select--")?"":this.tissue;
	this.tissueprv= this.tissueprv.equals("--Select--")?"":this.tissueprv;
	this.celltype = this.celltype.equals("--Select--")?"":this.celltype;
	this.celliso = this.celliso.equals("--Select--")?"":this.celliso;
	this.extract = this.extract.equals("--Select--")?"":this.extract;
	this.sampleDate = sampleDateText.getText( );
	this.whoExtract = whoExtractField.getText();
	this.whenExtract = whenExtractField.getText( );
	this.extractNote = extractNoteText.getText();
	if (refRna.equals("YES")) {
	    this.refVendorName = ref_vendor.getText();
	    this.refCatalogNum = ref_catalog.getText();
	    this.refPurchaseDate = ref_date.getText();
	    this.refNote = ref_note.getText();
	}
	else {
	    this.refVendorName = "";
	    this.refCatalogNum = "";
	    this.refPurchaseDate = "";
	    this.refNote = "";
	}

	// Detail is read only for the three named species, so Others saves no detail row.
	if(this.species.equals("Human")){
	    this.huDbLink = huDbCombo.getSelectedItem().toString( );
	    this.race = "";
	    this.race = race_white.isSelected() ? "White" : this.race;
	    this.race = race_asa.isSelected() ? "Asia" : this.race;
	    this.race = race_hip.isSelected() ? "Hispanic" : this.race;
	    this.race = race_afa.isSelected() ? "African-American" : this.race;
	    this.race = race_pi.isSelected() ? "Pacific Islander" : this.race;
	    this.race = race_ot.isSelected() ? race_ho.getText() : this.race;
	    this.patientID = huDbIDField.getText();
	    this.huSex =
		huMale.isSelected() ? "Male" :
		huFemale.isSelected() ? "Female" : "Unknown";
	    this.huAge = huAgeField.getText();
	    this.huHeight = huHeightText.getText();
	    this.huWeight = huWeightText.getText();
	    this.huDisease = huDisField.getText();
	    this.huNote = humanText.getText( );
	}
	if(this.species.equals("Rat")){
	    this.rdSex =
		smcR.isSelected() ? "Male" :
		sfcR.isSelected() ? "Female" : "Unknown";
	    // Fetal if checked, otherwise Postnatal, even when neither box is checked.
	    this.rdDev = dfcR.isSelected() ? "Fetal" : "Postnatal";
	    this.rdAgeW = rd_ageweekTextR.getText();
	    this.rdAgeD = rd_agedayTextR.getText();
	    this.rdWeight = rd_weightTextR.getText();
	    this.rdStrain = this.strainComboR.getSelectedItem().toString();
	    this.rdGenoType = this.genoComboR.getSelectedItem().toString();
	    this.rdStrain = this.rdStrain.equals("--Select--")?"":this.rdStrain;
	    this.rdGenoType = this.rdGenoType.equals("--Select--")?"":this.rdGenoType;
	    // Normal if checked, otherwise the disease text, which is empty when neither box is
	    // checked.
	    this.rdCondition = condnR.isSelected() ? "Normal" : condTextR.getText();
	    this.rdNote = rodentTextR.getText();
	    this.sacHour = "";
	    this.sacMin = "";
	}
	if(this.species.equals("Mouse")){
	    this.rdSex =
		smc.isSelected() ? "Male" :
		sfc.isSelected() ? "Female" : "Unknown";
	    this.rdDev = dfc.isSelected() ? "Fetal" : "Postnatal";
	    this.rdAgeW = rd_ageweekText.getText();
	    this.rdAgeD = rd_agedayText.getText();
	    this.rdWeight = rd_weightText.getText();
	    this.rdStrain = this.strainCombo.getSelectedItem().toString();
	    this.rdGenoType = this.genoCombo.getSelectedItem().toString();
	    this.rdStrain = this.rdStrain.equals("--Select--")?"":this.rdStrain;
	    this.rdGenoType = this.rdGenoType.equals("--Select--")?"":this.rdGenoType;

	    this.rdCondition = condn.isSelected() ? "Normal" : condText.getText();
	    this.rdNote = rodentText.getText();
	    this.sacHour = "";
	    this.sacMin = "";
	}
	if (this.assay.toUpperCase().indexOf("VITRO") != -1) {
	    this.vitroCellLine = this.cellLineCombo.getSelectedItem().toString();
	    this.vitroCellLine = this.vitroCellLine.equals("--Select--")?"":this.vitroCellLine;
	    this.vitroMedia = mediaTextField.getText();
	    this.vitroTemp = vitro_tempField.getText();
	    this.vitroNote = vitroText.getText();
	}
	if (this.assay.toUpperCase().indexOf("VIVO") != -1) {
	    this.vivoExposureMonth = monthExpText.getText();
	    this.vivoNote = vivoText.getText();
	    this.vivoExpTimeUnit = vivoExpTimeUnitCombo.getSelectedItem().toString();
	    this.vivoExpTimeUnit = this.vivoExpTimeUnit.equals("--Select--")?"":this.vivoExpTimeUnit;
	    this.vivoSacTimeUnit =vivoSacTimeUnitCombo.getSelectedItem().toString();
	    this.vivoSacTimeUnit = this.vivoSacTimeUnit.equals("--Select--")?"":this.vivoSacTimeUnit;
	    this.cmpInvolve = this.cyc.isSelected() ? "Yes" : "No";
	    this.sacHour = sacHourText.getText();
	    this.sacMin = sacMinText.getText();
	    // Joined as hour:minute, so 9 and 15 give 9:15, and two empty fields give a lone colon.
	    this.vivoSacTime = this.sacHour+":"+this.sacMin;
	}
    }

        /**
         * Writes the form to the database on a new connection. A sample with id -1 is inserted
         * with its detail, treatment and dose rows; an existing one is overwritten through
         * updateSample. msgOn true asks the user to confirm, false saves without asking, and
         * formUpdated is cleared at the end whatever happened.
         */
        protected void saveSampleToDB(boolean msgOn) {
	    long vitro_trt_id = -1, vivo_trt_id = -1;
	    Connection conn = null;
	    boolean refresh_vivo_dose_spreadsheet = false;
	    boolean refresh_vitro_dose_spreadsheet = false;
	    getSampleInputData();
	    // getSampleInputData runs first, so the staging fields are filled even when one of the
	    // checks below stops the save.
	    if (expID < 1) {
		JOptionPane.showMessageDialog
		    (inframe, "The experiment information needs to be created first, in the main input page");

		return;
	    }
	    if (this.sampleName == null) {
	        JOptionPane.showMessageDialog(inframe, "Specify sample name first");
		return;
	    }
	    SampleItem si = (SampleItem)sampleNameCombo.getSelectedItem();
	    long sample_id = si.sampleId();
	    String sample_name = si.sampleName();
	    long owning_expid = si.owningExpId();
	    // Guards against the staging name and the combo's selected item disagreeing.
	    if (! sample_name.equals(this.sampleName)) {
		JOptionPane.showMessageDialog
		    (inframe, "PROGRAMMING ERROR: The sample being saved is not consistent with the sampleName in the sampleComboBox. ");
		return;
	    }
	    SampleItem new_si = null;
	    // A sample from another experiment is never changed in place: the user names a copy (the
	    // suggestion appends _new), the name is checked for duplicates ignoring case, and the copy
	    // is then saved as a new sample owned by this experiment.
	    if (owning_expid != expID) {
		String new_sample_name =
		    JOptionPane.showInputDialog("The sample belongs to another experiment and cannot be modified directly.\nEnter a new sample ID to create a new copy of the sample,\nor choose Cancel to do nothing.", sample_name + "_new");
		if (new_sample_name != null && new_sample_name.trim().length() > 0) {
		    int ic = sampleNameCombo.getItemCount();
				    boolean error = false;
				    for (int i = 0; i < ic; i++) {
					String ois =((SampleItem)sampleNameCombo.getItemAt(i)).sampleName().trim().toLowerCase();
					if ( new_sample_name.toLowerCase().equals(ois)) {
					    JOptionPane.showMessageDialog
						(inframe, "Can't assign duplicate name to ID", "Duplicate ID",
						 JOptionPane.ERROR_MESSAGE);
					    error = true;
					    break;
					}
				    }
				    if (error) {
					return;
				    }
		    this.sampleName = new_sample_name;
		    sample_id = -1;
		    sample_name = new_sample_name;
		    new_si = new SampleItem(sample_id, this.sampleName, expID);
		}
		else
		    return;  //user chose not to create a copy of the other experiment's sample
	    }

            // Dates become SQL text placed straight into the statements: an empty field gives
            // NULL, a parsed date gives what Utils.sqlDateFromDateObject returns, and a parse
            // failure shows a message and gives null, which concatenates as the word null.
            this.sampleDate = getSqlDate(this.sampleDate, "Sample Date format is wrong");
            this.whenExtract = getSqlDate(this.whenExtract, "Extract Date format is wrong");

	    Statement stmt = null;
	    try {
		// A new connection, separate from the shared one used for loading, with auto-commit off so
		// the writes below form a transaction.
		conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
		conn.setAutoCommit(false);
                stmt = conn.createStatement();
		if (sample_id == -1) { /* not existed */
		    // The new id comes from the sample sequence; getNextVal returns -1 if the query fails.
		    sampleID = getNextVal(stmt, "SAMPLEID_GENERATOR");
		    executeUpdate(conn,
		       "INSERT INTO SAMPLE (SAMPLEID, SAMPLENAME, SPECIES, ASSAY, ORGAN, TISSUE, TISSUEPRV, " +
                       "PRVDATE,CELLTYPE, CELLISOLATION,  RNAEXTRACTION, RNABYWHO, RNABYWHEN, RNAEXTNOTES, " +
  		       "EXPID, refrna, refrna_vendor, refrna_catalog, refrna_date, refrna_notes ) " +
		       "VALUES("+
		       sampleID + ", ?, ?, ?, ?, ?, ?, " + this.sampleDate + ", ?, ?, ?, ?, " +
		       this.whenExtract + ", ?, " + this.expID + ", ?, ?, ?, ?, ?) ",
		       new String[] { this.sampleName, this.species, this.assay, this.organ, this.tissue,
				      this.tissueprv, this.celltype, this.celliso, this.extract, this.whoExtract,
				      this.extractNote, this.refRna, this.refVendorName, this.refCatalogNum,
				      this.refPurchaseDate, this.refNote }
		    );
		    // This commit makes the SAMPLE row permanent before any detail row is written, so a
		    // later rollback undoes only the detail, treatment and dose rows.
		    conn.commit();
		    // These species strings must match the ones set in getSampleInputData exactly; Others
		    // writes no detail row.
		    if (this.species.equals("Rat") || this.species.equals("Mouse")) { //rodent
			this.rodentInfoID =
			    String.valueOf(getNextVal(stmt, "RODENTINFOID_GENERATOR"));
			executeUpdate(conn,
			   "INSERT INTO RODENTINFO (RODENTINFOID, SAMPLEID, SEX, DEVSTAGE, WEIGHT, AGEWEEK, AGEDAY," +
			   " STRAIN,  GENOTYPE, CONDITION, RODENTINFONOTES, SACRIFICEHOUR, SACRIFICEMINUTE) VALUES(?, "
			   + sampleID + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			   new String[] { this.rodentInfoID, this.rdSex, this.rdDev, this.rdWeight, this.rdAgeW,
					  this.rdAgeD, this.rdStrain, this.rdGenoType, this.rdCondition, this.rdNote,
					  this.sacHour, this.sacMin }
			    );
		    }
		    if (this.species.equals("Human")) {  //human
			this.humanInfoID =String.valueOf(getNextVal(stmt, "HUMANINFOID_GENERATOR"));
			executeUpdate(conn,
			   "INSERT INTO HUMANINFO (HUMANINFOID, SAMPLEID, EXTERNALLINK, PATIENTID, " +
			   "RACE, SEX, HEIGHT, WEIGHT, AGE, DISEASESTAGE, HUMANINFONOTES)VALUES(?, "
			   + sampleID + ", ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			   new String[] { this.humanInfoID, this.huDbLink, this.patientID, this.race, this.huSex,
					  this.huHeight, this.huWeight, this.huAge, this.huDisease, this.huNote }
			    );
		    }
		    // Only one treatment table is written: In Vivo goes to VIVOTRT and In Vitro to
		    // VITROTRT.
		    if (this.assay.toUpperCase().indexOf("VIVO") != -1) {
			vivo_trt_id = getNextVal(stmt, "VIVOTRTID_GENERATOR");
			executeUpdate(conn,
			    "INSERT INTO VIVOTRT (VIVOTRTID, SAMPLEID, EXPOSURETIME, SACRIFICETIME, " +
			    " VIVONOTES, COMPOUNDINVOLVE, EXPOSURETIMEUNIT, SACRIFICETIMEUNIT) "+
			    "VALUES(" + vivo_trt_id + ", " + sampleID + ", ?, ?, ?, ?, ?, ?)",
			    new String[] { this.vivoExposureMonth, this.vivoSacTime, this.vivoNote, this.cmpInvolve,
					   this.vivoExpTimeUnit, this.vivoSacTimeUnit }
			    );
			// The dose rows from the grid's insert rows are written on the same connection, inside
			// this transaction.
			insertVivoDoseForSample(stmt, sampleID, vivo_trt_id, conn);
                        refresh_vivo_dose_spreadsheet = true;
		    }
		    else if (this.assay.toUpperCase().indexOf("VITRO") != -1) {
			vitro_trt_id = getNextVal(stmt, "VITROTRTID_GENERATOR");
			executeUpdate(conn,
			    "INSERT INTO VITROTRT (VITROTRTID, SAMPLEID, CELLLINE, MEDIA, TEMPERATURE, VITRONOTES) VALUES("
			    +vitro_trt_id+", " + sampleID+ ", ?, ?, ?, ?)",
			    new String[] { this.vitroCellLine, this.vitroMedia, this.vitroTemp, this.vitroNote }
			   );
			insertVitroDoseForSample(stmt, sampleID, vitro_trt_id, conn);
		        refresh_vitro_dose_spreadsheet = true;
		    }
		    int answer;
		    if (msgOn) {
			    answer =
			    JOptionPane.showConfirmDialog(inframe, "Save sample data database permantly?");
		    }
		    else
			answer = JOptionPane.YES_OPTION;
		    // On confirmation the pending rows are committed, the dose grid is reloaded for the
		    // new treatment id, and the SampleItem gets the real id and is offered in the input
		    // form's sample combos.
		    if (answer == JOptionPane.YES_OPTION) {
			conn.commit();
			if ( refresh_vivo_dose_spreadsheet && vivo_trt_id != -1)
			    reloadVivoDoseSpreadsheet(vivo_trt_id);
			else if (refresh_vitro_dose_spreadsheet && (vitro_trt_id != -1)) {
			    reloadVitroDoseSpreadsheet(vitro_trt_id);
			}
			// For a copy the original item stays as it was, and the new item is added and
			// selected, which fires the sample combo listener.
			if (new_si == null) {
			    si.setSampleId(sampleID);
			}
			else {
			    new_si.setSampleId(sampleID);
			    sampleNameCombo.addItem(new_si);
			    sampleNameCombo.setSelectedItem( new_si);
			    si = new_si;
			}
			ipa.sampleName1Combo.addItem(si);
			if (ipa.twoChanelCheckBox.isSelected() )
			    ipa.sampleName2Combo.addItem(si);

		    }
		    else {
			conn.rollback();
		    }
		}
		else { //existed
		    // Existing sample: updateSample writes through its own connection and commits there,
		    // so the commit below has nothing pending on conn.
		    sampleID = sample_id;
		    int answer;
		    if (msgOn)
			answer =
			JOptionPane.showConfirmDialog(inframe, "The sample record already exists, do you want to overwrite?");
		    else
			answer = JOptionPane.YES_OPTION;
		    if (answer == JOptionPane.YES_OPTION) {
			updateSample(sampleID);
			conn.commit();
		        ResultSet  rs = null;
			// After overwriting, the grid is reloaded from the stored treatment, or emptied with
			// the never-true filter 1=2 when the sample has no treatment row.
			if (asVv.isSelected()) {
			    rs = stmt.executeQuery("select vivotrtid from vivotrt where sampleid = " + sampleID);
			    if (rs.next()) { // vivotrt record is present
				// refresh   vivo dose
				if (vivodosete != null) {
				    vivo_trt_id = rs.getLong(1);
				    reloadVivoDoseSpreadsheet(vivo_trt_id);
				}
			    }
			    else {  // vivotrt is not present
				if (vivodosete != null) {
				    vivodosete.setFilter(0, "1=2", "no-pass filter");
				    vivodosete.doQueryAndWaitForCompletion();
				}
			    }
			}
			else if  (asVt.isSelected()) {
				rs = stmt.executeQuery("select vitrotrtid from vitrotrt where sampleid = " + sampleID);
				if (rs.next()) { // vitrotrt record is present
				    // refresh   vitro dose
				    if (vitrodosete != null) {
					vitro_trt_id = rs.getLong(1);
					reloadVitroDoseSpreadsheet(vitro_trt_id);
				    }
				}
				else {  // vitrotrt is not present
				    if (vitrodosete != null) {
					vitrodosete.setFilter(0, "1=2", "no-pass filter");
					vitrodosete.doQueryAndWaitForCompletion();
				    }
				}

			}
		    }
		    else {
			conn.rollback();
		    }
		}  // end of else ( existed )
	    }  // end of try
	    catch (Exception e) {
		// A failure rolls back only what this connection has not committed; the SAMPLE row
		// committed earlier and any work committed by updateSample remain.
		e.printStackTrace();
		try {
		    if (conn != null) {
			conn.rollback();
		    }
		}  // end of try for rollback
		catch( SQLException sqle ) {
		    sqle.printStackTrace();
		    errorMsg = "!!!error when saving sample record to db ";
		    System.out.println(errorMsg + sqle.getMessage());
		}
	    } // end of catch
	    finally  {
		// Statement and connection are closed on every path; a close failure is shown to the user.
		try {
                    if (stmt != null)
		        stmt.close();
                    if (conn != null) {
			conn.close();
                    }
		}
		catch (SQLException se) {
		    JOptionPane.showMessageDialog( inframe, se.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE );
		    System.err.println( se );
		}
	    }
	    // Cleared on every path, including a cancelled or failed save, so the same edits are not
	    // offered again on close.
	    formUpdated = false;
	 } // end method

    /**
     * Rebuilds the in vivo grid for one treatment: pending insert rows are dropped from the
     * highest index down, ten blank ones are added, and the rows stored for vivo_trt_id are
     * queried, waiting until the query finishes.
     */
    protected void reloadVivoDoseSpreadsheet(long vivo_trt_id) {
	int fix = vivodosete.getFirstInsertRowIndex();
	int lix = vivodosete.getLastInsertRowIndex();
	if (fix != -1) {
	    for (int rix = lix; rix >= fix; rix--) {
	      vivodosete.removeInsertRow(rix);
	    }
	}
	for (int i = 0; i < 10 ; i++) {
	    vivodosete.addInsertRow();
	}
	vivodosete.setFilter(0, "main.vivotrtid = " + vivo_trt_id, "in vivo treatment id is " + vivo_trt_id);
	vivodosete.doQueryAndWaitForCompletion();
    }
    /**
     * Same rebuild for the in vitro grid and treatment vitro_trt_id.
     */
    protected void reloadVitroDoseSpreadsheet(long vitro_trt_id) {
	int fix = vitrodosete.getFirstInsertRowIndex();
	int lix = vitrodosete.getLastInsertRowIndex();
	if (fix != -1) {
	    for (int rix = lix; rix >= fix; rix--) {
	      vitrodosete.removeInsertRow(rix);
	    }
	}
	for (int i = 0; i < 10 ; i++) {
	    vitrodosete.addInsertRow();
	}
	vitrodosete.setFilter(0, "main.vitrotrtid = " + vitro_trt_id, "in vitro treatment id is " + vitro_trt_id);
	vitrodosete.doQueryAndWaitForCompletion();

    }
    /**
     * Overwrites an existing sample on its own connection and transaction, relying on
     * saveSampleToDB having filled the staging fields and converted the dates. The SAMPLE row is
     * updated, the detail and treatment rows are updated when present or inserted when absent, and
     * new dose rows are added. Exceptions are rolled back and not passed on, so the caller cannot
     * tell success from failure.
     */
    private void updateSample(long sample_id) {
	 System.out.println("update sample id=" + sample_id);
	 Connection conn = null;
	 long vitro_trt_id = -1, vivo_trt_id = -1;
	 boolean refresh_vivo_dose_spreadsheet = false;
	 boolean refresh_vitro_dose_spreadsheet = false;
	 try {
	     conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
	     conn.setAutoCommit(false);
	     Statement stmt = conn.createStatement();

	     // The dates are already SQL text, so they are concatenated while the other values are
	     // bound as parameters.
	     executeUpdate(conn, "UPDATE SAMPLE SET SPECIES=?, ASSAY=?, ORGAN=?, TISSUE=?, TISSUEPRV=?, "
				  + "PRVDATE=" + this.sampleDate + ", CELLTYPE=?, CELLISOLATION=?, RNAEXTRACTION=?, "
				  + "RNABYWHO=?, RNABYWHEN=" + this.whenExtract + ", RNAEXTNOTES=?, REFRNA=?, "
				  + "REFRNA_VENDOR=?, REFRNA_CATALOG=?, REFRNA_DATE=?, REFRNA_NOTES=? "
				  + " WHERE sampleid = " + sample_id,
				  new String[] { this.species, this.assay, this.organ, this.tissue, this.tissueprv,
						 this.celltype, this.celliso, this.extract, this.whoExtract, this.extractNote,
						 this.refRna, this.refVendorName, this.refCatalogNum, this.refPurchaseDate,
						 this.refNote }
				  );

	     /////////////////////////////////////////////////////////////////////////////////////
	     if(this.species.equals("Rat") || this.species.equals("Mouse")){//rodent
		 // checkKey returns 1 when a row exists, 0 when none does and -1 on a query error; -1
		 // skips both branches, leaving the detail row untouched.
		 int rodentex = checkKey(stmt, "RODENTINFO", "sampleID", sample_id);
		 if (rodentex == 0){

		     this.rodentInfoID=
			 String.valueOf(getNextVal(stmt, "RODENTINFOID_GENERATOR"));
		     executeUpdate(conn,
			 "INSERT /* APPEND */ INTO RODENTINFO (RODENTINFOID, SAMPLEID, SEX, DEVSTAGE, WEIGHT, AGEWEEK, AGEDAY, " +
			 " STRAIN, GENOTYPE, CONDITION, RODENTINFONOTES, SACRIFICEHOUR, SACRIFICEMINUTE) " +
			 "VALUES(?, "+ sample_id +", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			 new String[] { this.rodentInfoID, this.rdSex, this.rdDev, this.rdWeight, this.rdAgeW,
					this.rdAgeD, this.rdStrain, this.rdGenoType, this.rdCondition, this.rdNote,
					this.sacHour, this.sacMin }
			 );
		 }
		 else if(rodentex == 1){
		     // Update rodent
		     executeUpdate(conn,
    "UPDATE RODENTINFO SET SEX=?, "
    + "DEVSTAGE=?, " + "WEIGHT=?, "
    + "AGEWEEK=?, " + "AGEDAY=?, "
    + "STRAIN=?, " + "GENOTYPE=?, "
    + "CONDITION=?, " + "RODENTINFONOTES=?, "
    + "SACRIFICEHOUR=?, " + "SACRIFICEMINUTE=? "
	 +" WHERE sampleID = " + sample_id,
    new String[] { this.rdSex, this.rdDev, this.rdWeight, this.rdAgeW, this.rdAgeD, this.rdStrain,
		   this.rdGenoType, this.rdCondition, this.rdNote, this.sacHour, this.sacMin }
		     );
		 }
	     } // end of if rodent
	     ////////////////////////////////////////////////////////////////////////////////////////
	      if(this.species.equals("Human")){
		  int humanex = checkKey(stmt, "HUMANINFO", "sampleID", sample_id);
		 if (humanex == 0) {
		     this.humanInfoID = String.valueOf(getNextVal(stmt, "HUMANINFOID_GENERATOR"));
		     executeUpdate(conn,
			 "INSERT /* APPEND */ INTO HUMANINFO (HUMANINFOID, SAMPLEID, EXTERNALLINK, " +
			 "PATIENTID, RACE, SEX, HEIGHT, WEIGHT, AGE, DISEASESTAGE, HUMANINFONOTES)" +
			 "VALUES(?, " + sample_id + ", ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			 new String[] { this.humanInfoID, this.huDbLink, this.patientID, this.race, this.huSex,
					this.huHeight, this.huWeight, this.huAge, this.huDisease, this.huNote }
			 );
		 }
		 else if (humanex == 1) { // existed
		     executeUpdate(conn,
			 "UPDATE HUMANINFO SET EXTERNALLINK=?, PATIENTID=?, RACE=?, SEX=?, "
			 + "HEIGHT=?,  WEIGHT=?, AGE=?, DISEASESTAGE=?, HUMANINFONOTES=?"
			 +" WHERE sampleID = " + sample_id,
			 new String[] { this.huDbLink, this.patientID, this.race, this.huSex, this.huHeight,
					this.huWeight, this.huAge, this.huDisease, this.huNote }
			 );
		 }
	     } // end of if human
	      //////////////////////////////////////////////////////////////////

	     if (this.assay.toUpperCase().indexOf("VIVO") != -1){
		 refresh_vivo_dose_spreadsheet = true;

		 // Only one treatment branch runs, chosen by the assay text; the other treatment table is
		 // not touched.
		 int vivoex = checkKey(stmt, "VIVOTRT", "sampleID", sample_id);

		    if(vivoex==0) {
			vivo_trt_id = getNextVal(stmt, "VIVOTRTID_GENERATOR");
			executeUpdate(conn,
			    "INSERT /* APPEND */ INTO VIVOTRT (VIVOTRTID, SAMPLEID, EXPOSURETIME, SACRIFICETIME,  VIVONOTES, " +
			    "COMPOUNDINVOLVE, EXPOSURETIMEUNIT, SACRIFICETIMEUNIT) VALUES("+
			    vivo_trt_id + ", " + sample_id + ", ?, ?, ?, ?, ?, ?)",
			    new String[] { this.vivoExposureMonth, this.vivoSacTime, this.vivoNote, this.cmpInvolve,
					   this.vivoExpTimeUnit, this.vivoSacTimeUnit }
			    );
			insertVivoDoseForSample(stmt, sample_id, vivo_trt_id, conn);
		    }
		    else if (vivoex == 1){
			ResultSet  rs = stmt.executeQuery("select vivotrtid from vivotrt where sampleid = " + sample_id);
			if (rs.next()) {
			    vivo_trt_id = rs.getLong(1);
			    executeUpdate(conn,
				"UPDATE VIVOTRT SET EXPOSURETIME=?, " +
				"SACRIFICETIME=?, "+ "VIVONOTES=?, "
				+ "COMPOUNDINVOLVE=?, EXPOSURETIMEUNIT=?"
				+ ", SACRIFICETIMEUNIT=?"
				+ " WHERE sampleID = " + sample_id,
				new String[] { this.vivoExposureMonth, this.vivoSacTime, this.vivoNote, this.cmpInvolve,
					       this.vivoExpTimeUnit, this.vivoSacTimeUnit }
				);
			    // Existing dose rows are left as they are; only the grid's non-empty insert rows
			    // are added.
			    insertVivoDoseForSample(stmt, sample_id, vivo_trt_id, conn);
			}
		    }
		}
		else if (this.assay.toUpperCase().indexOf("VITRO") != -1) {
		    refresh_vitro_dose_spreadsheet = true;
		    // vitro
		    int vitroex = checkKey(stmt, "VITROTRT", "sampleID", sample_id);
                    if(vitroex==0) {
			vitro_trt_id = getNextVal(stmt, "VITROTRTID_GENERATOR");
			executeUpdate(conn,
			     "INSERT /* APPEND */ INTO VITROTRT (VITROTRTID, SAMPLEID, CELLLINE, MEDIA, TEMPERATURE, VITRONOTES) VALUES("
			     + vitro_trt_id + ", " + sample_id + ", ?, ?, ?, ?)",
			     new String[] { this.vitroCellLine, this.vitroMedia, this.vitroTemp, this.vitroNote }
			     );
			insertVitroDoseForSample(stmt, sample_id, vitro_trt_id, conn);
                    }
                    else if (vitroex == 1){
			ResultSet  rs = stmt.executeQuery("select vitrotrtid from vitrotrt where sampleid = " + sample_id);

			if (rs.next()) {
			    vitro_trt_id = rs.getLong(1);
			    executeUpdate(conn,
				"UPDATE VITROTRT SET "
				+ "CELLLINE=?, "
				+ "MEDIA=?, "
				+ "TEMPERATURE=?, "
				+ "VITRONOTES=?"
				+" WHERE sampleID = " + sample_id,
				new String[] { this.vitroCellLine, this.vitroMedia, this.vitroTemp, this.vitroNote }
				);
			    insertVitroDoseForSample(stmt, sample_id, vitro_trt_id, conn);
			}

                    }

                }  //end of if vitro
		/////////////
		conn.commit();
		// The grid is reloaded after the commit, so it reads the rows just written.
		if (stmt != null) stmt.close();
		if (refresh_vivo_dose_spreadsheet && vivo_trt_id != -1)
		    reloadVivoDoseSpreadsheet(vivo_trt_id);
		else  if (refresh_vitro_dose_spreadsheet && vitro_trt_id != -1)
		    reloadVitroDoseSpreadsheet(vitro_trt_id);
	    }
	    catch( Exception e ) {
		try {
		    if (conn != null)
			conn.rollback();
		}
		catch( SQLException sqle ) {
		    sqle.printStackTrace();
		    errorMsg = "!!!error when updateing sample record to db ";
		    System.out.println(errorMsg + sqle.getMessage());
		}} // end of catch
	    finally {
		if (conn != null) {
		    try {
			conn.close();
		    }
		    catch( SQLException se ) {
			System.err.println(se);
		    }
		}
	    }
    }
    /**
     * Deletes a sample and the rows that hang off it in one transaction: species detail rows, each
     * treatment's dose rows, the treatment rows and finally the SAMPLE row, children before
     * parents. Failures are rolled back and only printed.
     */
    protected void deleteSample(long sample_id) {
		Connection conn = null;
		try {
		    conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
		    conn.setAutoCommit(false);
                    Statement stmt = conn.createStatement();
		    // Delete records from human or rodent table
		      stmt.executeUpdate("Delete from HUMANINFO where sampleid = " + sample_id);
		      stmt.executeUpdate("Delete from RODENTINFO where sampleid = " + sample_id);
		      // Treatment ids are read through the shared connection rather than this
		      // transaction's, before their dose rows are deleted.
		      long[] vivotrt_ids = getIDsbyID("VIVOTRT", "VIVOTRTID", "SAMPLEID", sample_id);
		      if (vivotrt_ids != null) {
			  for (int i = 0; i < vivotrt_ids.length; i++) {
			      stmt.executeUpdate("Delete from VIVODOSE where vivotrtid = " + vivotrt_ids[i]);
			  }
		      }
		      stmt.executeUpdate("Delete from VIVOTRT where sampleid = " + sample_id);
		      long[] vitrotrt_ids = getIDsbyID("VITROTRT", "VITROTRTID", "SAMPLEID", sample_id);
		      if (vitrotrt_ids != null) {
			  for (int j = 0; j < vitrotrt_ids.length; j++) {
			      stmt.executeUpdate("Delete from VITRODOSE where vitrotrtid = " + vitrotrt_ids[j]);
			  }
		      }
		      stmt.executeUpdate("Delete from VITROTRT where sampleid = " + sample_id);
		      stmt.executeUpdate("Delete from SAMPLE where sampleid = " + sample_id);
		      stmt.close();
                    conn.commit();
		}
		catch( Exception e ) {
		    try {
			if (conn != null) conn.rollback();
		    }
		    catch( SQLException sqle ) {
			sqle.printStackTrace();
                        errorMsg = "!!!error when deleteing sample record to db ";
                        System.out.println(errorMsg + sqle.getMessage());
                    }
		}
		finally {
		    if (conn != null) {
			try {
			    conn.close();
			}
			catch( SQLException se ) {
			    System.err.println(se);
			}
		    }
		}
	    }
    /**
     * Inserts the in vivo grid's non-empty insert rows as dose rows of treatment vivotrtid on con,
     * so they commit or roll back with the caller. Each row gets a new id from the dose sequence
     * in model column 0 and the treatment id in column 1, both as BigDecimal.
     */
    protected void insertVivoDoseForSample(Statement stmt, long sid, long vivotrtid, Connection con)
	throws SQLException {
	System.out.println("             COMMIT before insert dose info; sampleid="
			   + sid + " ; vivotrtid=" + vivotrtid);
	// Finishes any open cell edit so the typed value is in the model before rows are read.
	vivodosete.completeCellEditingOrComplain(); // complete cell editing or complain
	TableModel tm = vivodosete.getModel();
	int fix = vivodosete.getFirstInsertRowIndex();
	int lix = vivodosete.getLastInsertRowIndex();
	int numrows = lix - fix + 1;
	ArrayList al = new ArrayList(10);
	// The scan stops one short of the last insert row, so insert rows 5 to 14 are checked from 5
	// to 13; with no insert rows both indexes are -1 and the loop does not run.
	for (int rix = fix; rix <= lix - 1; rix++)  {
	    if (! vivodosete.isRowEmpty(rix)) {
		al.add(new Integer(rix));
		// get sequence to populate vivodoseid
		long vivodose_id = getNextVal(stmt, "VIVODOSEID_GENERATOR");
		// Model indexes 0 and 1 are the columns hidden from the view when the grid was built.
		tm.setValueAt(new BigDecimal(vivodose_id), rix,  0);
		tm.setValueAt(new BigDecimal(vivotrtid), rix, 1);
	    }
	}
	int alsize  = al.size();
	// Row indexes are collected first and passed in one insertRows call; with no filled rows
	// nothing is written.
	if (alsize > 0) {
	    int[] rows = new int[alsize];
	    Iterator it = al.iterator();
	    int ix = 0;
	    while (it.hasNext()) {
		rows[ix] = ((Integer)it.next()).intValue();
		ix++;
	    }
	    vivodosete.insertRows(rows,
				  con,
				  false);
	}
    }
 /**
  * Same as insertVivoDoseForSample for the in vitro grid, using the in vitro dose sequence.
  */
 protected void insertVitroDoseForSample(Statement stmt, long sid, long vitrotrtid, Connection con) 
	 throws SQLException {
        vitrodosete.completeCellEditingOrComplain(); // complete cell editing or complain
        TableModel tm = vitrodosete.getModel();
	int fix = vitrodosete.getFirstInsertRowIndex();
	int lix = vitrodosete.getLastInsertRowIndex();
	int numrows = lix - fix + 1;
	ArrayList al = new ArrayList(10);
	for (int rix = fix; rix <= lix - 1; rix++)  {
	    if (! vitrodosete.isRowEmpty(rix)) {
		al.add(new Integer(rix));
		 // get sequence to populate vitrodoseid
		 long vitrodose_id = getNextVal(stmt, "VITRODOSEID_GENERATOR");
		 tm.setValueAt(new BigDecimal(vitrodose_id), rix,  0);
                 tm.setValueAt(new BigDecimal(vitrotrtid), rix, 1);
	    }
	}
        int alsize  = al.size();
	if (alsize > 0) {
	    int[] rows = new int[alsize];
	    Iterator it = al.iterator();
	    int ix = 0;
	    while (it.hasNext()) {
		rows[ix] = ((Integer)it.next()).intValue();
		ix++;
	    }
	    vitrodosete.insertRows(rows,
			    con,
			    false);
	}
 }
    /**
     * Prepares sql and binds values as strings to the ? placeholders in order, so the array must
     * match them in count and order; returns the affected row count and closes the statement in
     * every case.
     */
    private int executeUpdate(Connection conn, String sql, String[] values) throws SQLException {
	PreparedStatement ps = conn.prepareStatement(sql);
	try {
	    for (int i = 0; i < values.length; i++) {
		ps.setString(i + 1, values[i]);
	    }
	    return ps.executeUpdate();
	}
	finally {
	    ps.close();
	}
    }

    /**
     * Reports whether tableName has a row whose pkName equals key: 1 if so, 0 if not, -1 on a
     * database error. The key is bound as a parameter, while table and column names are
     * concatenated.
     */
    private int checkKey(Statement stmt, String tableName, String pkName, String key){
	    try {
		PreparedStatement ps = stmt.getConnection().prepareStatement("SELECT * from " + tableName + " where " +
						 pkName + " = ?");
		ps.setString(1, key);
		ResultSet rs = ps.executeQuery();
		if ( rs.next()) {
		    rs.close();
		    ps.close();
		    return 1;  // key is present
		}
		rs.close();
		ps.close();
		return 0;
	    } catch( SQLException sqle ) {
		errorMsg = "***************** error when checking primary key";
		System.out.println(errorMsg + sqle.getMessage());
	    }
	    return -1;
	} // end checkKey

    /**
     * Same test for a numeric key, run on the caller's statement; running it closes any result set
     * still open on that statement.
     */
    private int checkKey(Statement stmt, String tableName, String pkName, long key){
	try {

	    ResultSet rs =
		stmt.executeQuery("SELECT * from " + tableName + " where " + pkName + " = " + key);
	    if ( rs.next()) {
		rs.close();
		return 1;  // key is present
	    }
	    rs.close();
	    return 0;
	} catch( SQLException sqle ) {
	    errorMsg = "************** error when checking primary key";
	    System.out.println(errorMsg + sqle.getMessage());
	}
	return -1;
    } // end checkKey

    /**
     * Returns every value of pkName in tableName as text, in the order the database returns them,
     * read through the shared connection; null on a database error.
     */
    public String[] loadKeyNames(String tableName, String pkName) {
	ArrayList al = new ArrayList(20);
	try {
	    Statement  stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
	    ResultSet rs =
		stmt.executeQuery(  "SELECT " + pkName + " from " + tableName);
	    while ( rs.next() ) {
		al.add(rs.getString(1));
	    }
	    String[] keys = new String[al.size()];
	    for ( int i = 0; i < al.size(); i++ ) {
		keys[i] = al.get(i).toString();
	    }
	    rs.close();
	    stmt.close();
	    return  keys;
	} catch( SQLException sqle ) {
	    errorMsg = "************** error when checking primary key";
	    System.out.println(errorMsg + sqle.getMessage());
	}
	return  null;
    }
    /**
     * Asks Utils.addComboItem to store a new lookup value; a return of 0 is reported as a
     * duplicate, and the caller adds the item to the combo only when 1 comes back.
     */
    private int addComboItems(String comboName, String comboItem) {
	    int retval = Utils.addComboItem(comboName, comboItem);
	    if (retval == 0) {
		JOptionPane.showMessageDialog
		    (inframe, "The specified item exists already",
		     "Duplicate Item", JOptionPane.ERROR_MESSAGE);
	    }
	    return retval;
    }
    /**
     * Draws the next value of the named database sequence through the caller's statement; returns
     * -1 when no row comes back or the query fails.
     */
    private long getNextVal(Statement stmt, String generatorName) {
    	try {
	    ResultSet rs = stmt.executeQuery("SELECT " + generatorName + ".nextval from dual");
            if ( rs.next()) {
		long val = rs.getLong(1);
		rs.close();
                return val;
            }
            rs.close();
            return -1;
	}
	catch( SQLException sqle ) {
            errorMsg = "************** error when getting next val from generator " + generatorName;
            System.out.println(errorMsg + sqle.getMessage());
        }
	return -1;
     }

	/**
	 * Returns the getidfield values of tableName rows whose idfield equals id, read through the
	 * shared connection; null when there are none or the query fails, so callers test for null
	 * rather than for an empty array.
	 */
	protected long[] getIDsbyID(String tableName, String getidfield, String idfield, long id) {
		    long[] ids = null;
		    try {
		    	ArrayList al = new ArrayList();
			    Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			    ResultSet rs =
				stmt.executeQuery("SELECT "+getidfield+" from " + tableName + " where " + idfield + " = " + id);

		     	while ( rs.next()) {
     					al.add(new Long(rs.getLong(1)));
     			}

			    if(al.size() != 0){
			    ids = new long[al.size()];
  	 			Iterator it = al.iterator();
	     			int ix = 0;
			    	   while (it.hasNext()) {
     					ids[ix++] =  ((Long)it.next()).longValue();
		   			}
 			}
 			rs.close();
			stmt.close();
			return ids;
		    }
		    catch( SQLException sqle ) {
				errorMsg = "**************  error when getidsbyID";
			    System.out.println(errorMsg + sqle.getMessage());
	    }
     	    return ids;
	}

    /**
     * Returns the names of samples used by any hybridization of the experiment together with those
     * the experiment owns; UNION drops duplicate name and id pairs, empty names are skipped, and
     * null comes back when none remain or on an error.
     */
    protected String[] getSamplesForExp(long exp_id) {
	String[] names = null;
	try {
	    ArrayList al = new ArrayList();
	    Statement  stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
	    ResultSet rs = stmt.executeQuery("SELECT s.samplename, s.sampleid FROM Sample s  "
						+ "WHERE EXISTS ( SELECT 'hi' from Hybridization h  "
						+ "where h.expid = " + exp_id
						+ ' '
						+ "AND (h.sampleid1 = s.sampleid  "
						+ "OR h.sampleid2 = s.sampleid) )\n"
						+"UNION\n"
						+" select samplename, sampleid from sample "
						+" where expid = " + exp_id
		);

	    while ( rs.next()) {
		String s1 = rs.getString(1);
		if (s1 != null && s1.length() > 0)
		    al.add(s1);
		long s2 = rs.getLong(2);
	    }
	    if(al.size() != 0){
		names = new String[al.size()];
		Iterator it = al.iterator();
		int ix = 0;
		while (it.hasNext()) {
		    names[ix++] =  (String)it.next();
		}
	    }
	    rs.close();
	    stmt.close();
	    return names;
	} catch( SQLException sqle ) {
	    errorMsg = "************** error when getSamplesForExp from sample panel";
	    System.out.println(errorMsg + sqle.getMessage());
	}
	return names;
    }

    /**
     * Returns one SampleItem for each distinct sample used as either channel of hybridization
     * hyb_id, tagged with its owning experiment; ids below 1 give an empty list without a query.
     */
    protected List getSampleItemsForHyb(long hyb_id) {
	if (hyb_id < 1) return new ArrayList();
	List samples = new ArrayList();
	Set already_seen = new HashSet();
	try {
	    Statement  stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
	    ResultSet rs = stmt.executeQuery
		( "SELECT s.sampleid, s.samplename, s.expid FROM Sample s  "
		  + "WHERE EXISTS ( SELECT 'hi' from Hybridization h  "
		  + "where h.hybid = " + hyb_id
		  + ' '
		  + "AND (h.sampleid1 = s.sampleid  "
		  + "OR h.sampleid2 = s.sampleid) )\n"
		);
	    while ( rs.next()) {
		Long id = new Long(rs.getLong(1));
		// The set keeps one item per sample id, even when both channels use the same sample.
		if (! already_seen.contains(id)) {
		    already_seen.add(id);
		    samples.add(new SampleItem(id.longValue(), rs.getString(2), rs.getLong(3)));
		}
	    }
	    stmt.close();
	    return samples;
	} catch( SQLException sqle ) {
	    errorMsg = "error gettint sample items for the experiment";
	    System.out.println(errorMsg + sqle.getMessage());
	}
	return samples;
    }

    /**
     * Tries to parse datestr with the MM/dd/yyyy pattern; null or blank input is accepted
     * silently, and a parse failure is only printed.
     */
    private void validateDate(String datestr, String optionmesg) {
    	if (datestr == null) return;
        datestr = datestr.trim();
    	if (datestr.length() == 0) return;
	Date dd = null;
	try {
	    if( datestr.length()>0){
		dd = sdf.parse(datestr);
	    }
	    if(dd==null){
		JOptionPane.showMessageDialog(inframe, optionmesg+datestr);
	    }
	} catch ( ParseException pe ) {
	    System.out.println("parse  date exception");
	}
    }

    /**
     * Turns a typed MM/dd/yyyy date into SQL text for direct use in a statement: null or empty
     * gives NULL, a parsed date goes through Utils.sqlDateFromDateObject, and a parse failure
     * shows optionmesg with the text and returns null. SimpleDateFormat is lenient by default, so
     * an out-of-range day or month rolls over instead of failing.
     */
    private String getSqlDate(String datestr, String optionmesg) {
	String ora_date_str = null;
    	if (datestr == null || datestr.length() == 0)
	    ora_date_str = "NULL";
	else {
	    try {
		{
		    Date dd = sdf.parse(datestr.trim());
		    ora_date_str = Utils.sqlDateFromDateObject( dd);
		}
	    } catch ( ParseException pe ) {
		System.out.println("parse  date exception");
		JOptionPane.showMessageDialog(inframe, optionmesg+datestr);
	    }
	}
	return  ora_date_str;
    }
    /**
     * Walks a container tree and attaches the change listeners: text components get
     * textDocumentListener, and combos other than sampleNameCombo get comboItemListener. It
     * descends into tabbed pane pages, scroll pane views, JPanels and Boxes; other containers are
     * not entered.
     */
    public void addFormChangeListener(Container container) {
	Component[] comps = container.getComponents();
	// The container itself is checked first because the scroll pane branch passes the viewed
	// component directly, which is often a text area.
	if (container instanceof JTextComponent ) {
	    ((JTextComponent)container).getDocument().addDocumentListener(this.textDocumentListener);
	}
	else if (container instanceof JComboBox) {
		if (container != this.sampleNameCombo)
		    ((JComboBox)container).addItemListener(this.comboItemListener);
	}
	else
	    for(int ix =  0; ix < comps.length; ix++) {
		Component comp = comps[ix];

		if (comp instanceof JTextComponent) {
		    ((JTextComponent)comp).getDocument().addDocumentListener(this.textDocumentListener);
		}
	    	else if (comp instanceof JComboBox) {
		    if (comp != this.sampleNameCombo)
			((JComboBox)comp).addItemListener(this.comboItemListener);
		}
		else if (comp instanceof JTabbedPane) {
		    JTabbedPane tpane = (JTabbedPane)comp;
		    for (int tab_ix = tpane.getTabCount() - 1; tab_ix >=0; tab_ix--) {
			Component tab_comp = tpane.getComponentAt(tab_ix);
			if (tab_comp instanceof Container) {
			    addFormChangeListener( (Container)tab_comp);
			}
		    }
		}
		else if (comp instanceof JScrollPane) {
		    addFormChangeListener( (Container) ((JScrollPane)comp).getViewport().getView());
		}
		else if ((comp instanceof JPanel) || (comp instanceof Box)) { //recurse into nested containers
		    addFormChangeListener((Container)comp);
		}
	    }
    }
    /**
     * Turns editing on or off for the whole form, as decided by the desk for this experiment.
     */
    public void setFormEnabled(boolean enable)  {
	enableControlsIn(this.samplePanel, enable);
    }
    /**
     * Recursively enables or disables controls: every button (check boxes, radio buttons, save and
     * delete), text components, combos other than sampleNameCombo so another sample can still be
     * picked, and tree editability. It descends like addFormChangeListener; labels and separators
     * are skipped and any other component type is only reported on standard output.
     */
    protected void enableControlsIn(Container container, boolean enable)  {
      container.setEnabled(enable);
        Component[] comps = container.getComponents();
        for( int ix = 0; ix < comps.length; ix++ ) {
            Component comp = comps[ix];
            if( comp instanceof AbstractButton ) {
                comp.setEnabled(enable);
            }
            else if (comp instanceof JTree) {
	    	System.out.println( "====Jtree is called " );
	    	((JTree)comp).setEditable(enable);
	    	if (!enable) {
	    		System.out.println( "====Jtree is called set editable false" );
	    	} else {
	    		System.out.println( "====Jtree is called set editable true" );
	    	}
	    }
            else if( comp instanceof JTextComponent ) {
                ((JTextComponent)comp).setEditable(enable);
                ((JTextComponent)comp).setEnabled(enable);
            }
            else if (comp instanceof JComboBox) {
		if (comp !=  this.sampleNameCombo) comp.setEnabled(enable);
	    }
            else if (comp instanceof JTabbedPane) {
                JTabbedPane tpane  = (JTabbedPane)comp;
                for (int tab_ix = tpane.getTabCount() - 1; tab_ix >= 0; tab_ix--) {
                    Component tab_comp = tpane.getComponentAt(tab_ix);
                    if (tab_comp instanceof Container ) {
                        enableControlsIn( (Container)tab_comp, enable  );
                    }
                }
            }
	    else if (comp instanceof JScrollPane) {
		enableControlsIn( (Container) ((JScrollPane)comp).getViewport().getView(), enable);
	    }
	    else if( (comp instanceof JPanel) || (comp instanceof Box)) { //recursive call
                enableControlsIn((Container)comp, enable  );
	    }
	    else if( (comp instanceof JLabel) || (comp instanceof JSeparator) ) {
	    }
	    else
                System.out.println("SampleForm.enableComponentsIn() : Ignoring component of type " + comp.getClass());
        } // end for loop over components
    } // end method

    public void internalFrameActivated(InternalFrameEvent ife) {
    }

    public void internalFrameClosed(InternalFrameEvent ife) {
    }

    /**
     * Before the frame is disposed, offers to save a changed real sample; a yes saves without
     * further questions.
     */
    public void internalFrameClosing(InternalFrameEvent ife) {
    	System.out.println( " before window is closing" );
	SampleItem si = (SampleItem)sampleNameCombo.getSelectedItem();
	if (formUpdated && !si.equals(SampleItem.NEW) && !si.equals(SampleItem.SELECT)) {
	    int answer =
		JOptionPane.showConfirmDialog(inframe, "Form is updated, save to database?");
	    if (answer == JOptionPane.YES_OPTION) {
		saveSampleToDB(false);
	    }
	}
    }

    public void internalFrameDeactivated(InternalFrameEvent ife) {
    }

     public void internalFrameDeiconified(InternalFrameEvent ife) {
     }

    public void internalFrameIconified(InternalFrameEvent ife) {
    }

    public void internalFrameOpened(InternalFrameEvent ife) {
    }

  }
