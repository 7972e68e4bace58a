package NCTR.app.arraytrack.vs2;
import java.awt.event.ActionListener;
import java.awt.print.Printable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameListener;

/**
 * Internal frame for entering and editing an experiment with its hybridizations, label and sample
 * choices, kept in step with the database. expID and hybName hold the record currently shown, and
 * -1 or null means none is loaded.
 */
public class InputForm extends JInternalFrame
  implements ActionListener, InternalFrameListener, Printable
{
    ArrayTrackDesk atdesk;
    JDesktopPane container;
    JInternalFrame inframe;
    ArrayList listCombo;
    boolean formUpdated = false;
    String errorMsg = "";
    JTabbedPane labelTabbedPane;
    SimpleDateFormat sdf;

    // ****************** Exp  components **********************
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
    ArrayList expTypeChecks;

    // ******************* Exp data components ***************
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

    // ****************** Sample data components **************
    SampleItem sample1;
    SampleItem sample2;

    // ****************** Label components ********************
    JComboBox labelName1Combo;
    JComboBox labelName2Combo;
    JTextField labelPtcField;
    JTextField whoLabelField;
    JTextField whenLabelField;
    JTextArea labelNoteText;
    String labelName1;
    String labelName2;

    // ********************* HYB components *******************
    JComboBox sampleName1Combo;
    JComboBox sampleName2Combo;
    JComboBox hybNameCombo;
    JComboBox array4HybCombo;
    JComboBox arrayUsedCountCombo;
    JComboBox scanCombo;
    JComboBox arraynuminslideCombo;
    JTextField arrayTypeIdField;
    JTextField hybPtcField;
    JTextField whoHybField;
    JTextField whenHybField;

    JTextArea hybNotesText;

    // ****************** Hyb data componentss ****************
    String hybName;
    String arrayName;
    long hybID;

    ActionListener hybNameComboActionListener;
    ActionListener sampleNameComboActionListener;

    /**
     * Maps each hybridization name in hybNameCombo to its hybid. The "--Select--" and "--New"
     * entries map to -2 so they never collide with a stored id.
     */
    HashMap hybNameIdMap;

    /**
     * Resets every experiment field and the cached experiment values. With clearkey false the
     * experiment combo keeps its selection, so a selected experiment can be reloaded without
     * losing the choice.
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
	for (int i=0; i<expTypeChecks.size(); i++)
	    ((JCheckBox)expTypeChecks.get(i)).setSelected (false);
	otherExpTypeCheck.setSelected (false);
	otherExpTypeText.setText ("");

	// -1 marks that no experiment is loaded.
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
	// The second label and sample combos are reset only when the form is in two-channel mode.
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
     * The hyb listener is detached while the combo is rebuilt, because removeAllItems and addItem
     * change the selection and would otherwise fire hyb loading for placeholder entries.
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

	if (hybNameIdMap != null) hybNameIdMap.clear();

	formUpdated = false;
    }

    /**
     * Both sample combos get the same list, headed by the SELECT and NEW entries. Listeners are
     * detached during the rebuild so the repopulation does not act as a user choice.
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

    protected void loadExpCombo() {
        try {
            // The readable-ids subquery carries one placeholder, bound below to the upper-cased
            // user name. Titles are sorted alphabetically.
            PreparedStatement stmt = 
                ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement ("SELECT exptitle, expid FROM Exp WHERE expid IN (" +
                        ArrayTrackDesk.getSharedInstance().getUserParameterizedReadableExpIdsQuery() + ") " +
                        "ORDER BY exptitle");
            stmt.setString (1, ArrayTrackDesk.getSharedInstance().getUserNameUpper());
	    ResultSet rs = stmt.executeQuery();
	    for(;rs.next();) {
		String s = rs.getString (1);
		// Rows with a null or empty title are skipped and never appear in the combo.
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

        // Only one loader thread runs, with index 0, and it fills the ARRAYTYPE entry.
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
        for(Iterator thread_it = combo_loading_threads.iterator();thread_it.hasNext();) {
            Thread t = (Thread)thread_it.next();
 
            // The join is retried after an interrupt until the thread has really finished. The map
            // is read only after join, and join makes the thread's put visible here even though
            // HashMap is not synchronized.
            for(;;) {
                try {
                    t.join();
                    break;
                } catch(InterruptedException ie) {
                    System.err.println(ie);
                }
            }
        }
        String[]arrayitems=(String[]) data_by_tablename.get("ARRAYTYPE");
        for (int i=0; i<arrayitems.length; i++)
            array4HybCombo.addItem (arrayitems[i]);


	loadCombos (listCombo);
    }

    protected void loadHybCombo (long exp_id) {
	// Names and ids are appended to the combo as they are. Only the map is cleared here; the
	// caller resets the combo itself, as clearForm does. If two hybridizations share a name, the
	// combo shows both but the map keeps the id of the later row.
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

    public void loadExpToForm (long exp_id) {
	System.out.println ("loadExpToForm for expid=" + exp_id);

	try {
	    // expID is set before the query, so it names the requested experiment even if no row comes
	    // back.
	    expID = exp_id;
	    String loadCol = " EXPTITLE, EXPDATE, EXPTYPE, KEYWORD, DESCRIPTION,  EXPERIMENTER, INSTITUTE, DIVISION, COMMENTS, PHENOTYPE ";
	    Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
	    ResultSet rs = stmt.executeQuery ("SELECT " + loadCol + " from EXP  where expid=" + exp_id);

	    if (rs.next()) {
		expName = rs.getString(1);

		Date expd = rs.getDate (2);
		if (expd != null) {
		    // getMDY returns month, day and year in that order.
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
		    // EXPTYPE is a ';'-separated list. Each trimmed token that equals a checkbox label
		    // ticks that box, and the rest are joined with trailing spaces into the "other" field.
		    // For example, "A; Custom; B" with boxes A and B ticks both and sets the other text to
		    // "Custom ".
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

		// One prepared statement is reused for each protocol type. Only the first matching row of
		// each type fills its field, and a type with no row leaves its field as it was.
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
     * Fills the hybridization tab from one HYBRIDIZATION row. The data tree is refreshed for
     * hyb_id even when the row is missing or the query fails.
     */
    protected void loadHybToForm (long hyb_id) {
	try {
	    String loadCol = " HYBID, EXPID, SAMPLEID1, LABELNAME1, SAMPLEID2, LABELNAME2, ARRAYTYPENAME, SLIDEUSAGECOUNT, HYBBYWHO, HYBDATE, HYBNOTES, LABELBYWHO, LABELDATE, ARRAYNUMINSLIDE, LABELNOTES, CHANNEL, ARRAYTYPEID ";
	    Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();


	    ResultSet rs = stmt.executeQuery ("SELECT " + loadCol + " from HYBRIDIZATION  where hybid = " + hyb_id);

	    if (rs.next()) {
		hybID =  rs.getLong (1);
		// getLong returns 0 for SQL NULL, so wasNull is used to tell a missing id from a real 0.
		expID = rs.getLong (2);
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
		if (!rs.wasNull())
		    setListCombo (labelName2Combo, labelName2);

		arrayName = rs.getString (7);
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
		    // The CHANNEL text decides the mode. Any value containing "one", in any case, selects
		    // one-channel, and every other non-null value selects two-channel.
		    int tabIndex = labelTabbedPane.getComponentCount();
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
     * Searches from the last entry down, so when ids repeat the last match is selected. Every
     * entry is cast to SampleItem.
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

    protected void deleteExpToDB() {
	int answer = JOptionPane.showConfirmDialog (atdesk, 
            "PERMANENTLY DELETE this Exp record and the assoicated all Samples and Hybridization records including Image files rawdata file, setting files, and normalized data if it has from Database?");

    	// 0 is JOptionPane.YES_OPTION. The frame is closed before the checks below, so it is gone
    	// even if nothing is deleted.
    	if (answer == 0) {
            inframe.doDefaultCloseAction();
	    ExpItem ei = (ExpItem)expNameCombo.getSelectedItem();
	    String exp_name = ei.getExpName ();
	    long exp_id = ei.getExpId();

	    if (ei.equals (ExpItem.SELECT) || ei.equals (ExpItem.NEW))
		return;

	    System.out.println ("delete the selected exp name is " + exp_name + " and id=" + exp_id);

	    // Deletion stops unless the selected combo entry is the experiment currently loaded in the
	    // form.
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
                // A fresh connection with auto-commit off runs the Exp delete and commits it
                // explicitly. The finally block always closes that connection.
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



}
