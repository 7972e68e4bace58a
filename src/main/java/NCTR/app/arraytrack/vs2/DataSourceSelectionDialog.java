/*
 * Builds a Swing dialog where the user picks an input source: either a delimited text or Excel
 * file whose columns the user assigns, or one or more raw or normalized data sets listed from a
 * database query. The constructor decodes allowed_source_types into a "FILE" card and/or a
 * "DATABASE" card in a CardLayout, plus a source radio switcher and OK/Cancel buttons. Clicking a
 * source radio swaps the card and sets selectionSourceType. OK runs acceptFileSelection or
 * acceptDatabaseSelection, keeps the result in dataSourceSelections and sets wasAccepted. A modal
 * dialog then closes; a modeless one notifies the listener given to setModelessAcceptAction.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.database.DatabaseTableModel;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.FileColumnsChooserPanel;
import NCTR.util.FileUtilities;
import NCTR.util.Pair;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

public class DataSourceSelectionDialog extends JDialog implements ActionListener {
    // Instance variables:
    DataSourceSelections dataSourceSelections;
    /**
     * Bit flags read by the file card and the database filter: bit 2 adds a channel 2 column, bit
     * 4 changes channel 1's second argument, and the exact values 1 and 2 also restrict database
     * rows by channel count.
     */
    int channelsRequirement;
    /**
     * Decide which optional columns createFileColumnsChooserPanel offers; the columns are
     * registered once, at construction.
     */
    boolean includeCoords, includeBackgrounds, includeGene, includePVal;
    String channel1Descr, channel2Descr;
    /**
     * Stays null when bit 1 of allowed_source_types is clear; OK reaches acceptFileSelection only
     * if the file radio is selected, which then cannot happen.
     */
    FileColumnsChooserPanel fileColChooserPanel;
    JComboBox geneIdTypeCombo;
    /**
     * Replaced by a new scroller each time the raw/normalized item listener runs; null until that
     * listener first runs.
     */
    TableEditScroller databaseSpreadsheetScroller;

    CardLayout cardLayout;
    JPanel cardLayoutPanel;
    JPanel sourceSwitcherPanel;
    /**
     * Cleared by show() so that acceptance from an earlier showing does not carry over.
     */
    boolean wasAccepted;
    ActionListener modelessAcceptListener;
    /**
     * One shared event, with this dialog as its source, is passed to the modeless accept listener
     * on each accept.
     */
    ActionEvent modelessAcceptEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "DataSource Selected");
    JRadioButton fromFileRadio, fromDatabaseRadio;
    JRadioButton dbRawDataRadio, dbNormalizedDataRadio;
    JTextField filePathText;
    JButton okButton, cancelButton;
    JCheckBox keepOpenUponAcceptCheck;
    Frame focusFrame;
    /**
     * 1 after the file radio is clicked, 6 after the database radio is clicked, matching the masks
     * used on allowed_source_types; it keeps its default 0 until a radio is actually clicked.
     */
    public int selectionSourceType;

    // Constants:
    static String COORDS1_COL_DESCR = "Meta-Row";
    static String COORDS2_COL_DESCR = "Meta-Col";
    static String COORDS3_COL_DESCR = "Row";
    static String COORDS4_COL_DESCR = "Col";
    static String BG1_COL_DESCR = "Background 1";
    static String BG2_COL_DESCR = "Background 2";
    static String GENE_COL_DESCR = "Gene";
    static String PVAL_COL_DESCR = "P value";
    static String FLAG_COL_DESCR = "Flag";

    // Constructor:
    public DataSourceSelectionDialog(Frame fr, String title, int channels_requirement, boolean include_coords_cols, boolean include_background_cols,
            boolean include_gene_col, boolean include_pval_col, String channel1_descr, String channel2_descr,
            int allowed_source_types, boolean modal) {
        super(fr, title, modal);

        focusFrame = fr;

        // Initialize instance variables:
        channelsRequirement = channels_requirement;
        includeCoords = include_coords_cols;
        includeBackgrounds = include_background_cols;
        includeGene = include_gene_col;
        includePVal = include_pval_col;
        channel1Descr = channel1_descr;
        channel2Descr = channel2_descr;
        wasAccepted = false;

        // Compose dialog graphics:
        getContentPane().setLayout(new BorderLayout());
        cardLayout = new CardLayout();
        cardLayoutPanel = new JPanel(cardLayout);
        getContentPane().add(cardLayoutPanel, BorderLayout.CENTER);
        // Bit 1 allows a file source; bits 2 (raw) and 4 (normalized) allow a database source.
        boolean include_file_choice = (allowed_source_types & 1) != 0;
        // Mask 6 covers both database bits, so for example allowed_source_types 5 (binary 101)
        // gives a file card plus a database card where only normalized data is enabled.
        boolean include_db_choice = (allowed_source_types & 6) != 0;
        // The database card is added before the file card, so CardLayout shows it first, which
        // agrees with the database radio being preselected below.
        if (include_db_choice) {
            // Create panel for database data selection:
            JPanel database_panel = createDatabaseDataSelectionPanel((allowed_source_types & 2) != 0,
                    (allowed_source_types & 4) != 0);
            cardLayoutPanel.add(database_panel, "DATABASE");
        }
        if (include_file_choice) {
            // Create panel for file column choice:
            fileColChooserPanel = createFileColumnsChooserPanel();
            cardLayoutPanel.add(fileColChooserPanel, "FILE");
        }

        sourceSwitcherPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sourceSwitcherPanel.add(new JLabel("Select data source type: ", ImageIcons.getCircle1Icon(), JLabel.LEFT));
        fromFileRadio = new JRadioButton("file");
        fromDatabaseRadio = new JRadioButton("database");
        ButtonGroup bg = new ButtonGroup();
        bg.add(fromFileRadio);
        bg.add(fromDatabaseRadio);
        // The radios are displayed only when both sources are allowed, but they are always created
        // and grouped, because OK decides its path from fromFileRadio.isSelected().
        if (include_file_choice && include_db_choice) {
            sourceSwitcherPanel.add(fromFileRadio);
            sourceSwitcherPanel.add(fromDatabaseRadio);
        }
        fromFileRadio.addActionListener(this);
        fromDatabaseRadio.addActionListener(this);
        // setSelected fires item events but no ActionEvent, so actionPerformed does not run here
        // and selectionSourceType is left at 0.
        if (include_db_choice) {
            fromDatabaseRadio.setSelected(true);
        } else if (include_file_choice) {
            fromFileRadio.setSelected(true);
        } else {
            // Reached when none of bits 1, 2 or 4 is set, for example allowed_source_types 0 or 8.
            throw new IllegalArgumentException("DataSourceSelectionDialog constructor: allowed source types don't include file or database.");
        }
        getContentPane().add(sourceSwitcherPanel, BorderLayout.NORTH);

        JPanel ok_cancel_panel = new JPanel(new FlowLayout());
        ok_cancel_panel.add(new JLabel(ImageIcons.getCircle4Icon(), JLabel.LEFT));
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");
        ok_cancel_panel.add(okButton);
        ok_cancel_panel.add(cancelButton);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        // The keep-open checkbox exists only for modeless dialogs; actionPerformed reads it only
        // on the modeless accept path.
        if (!modal) {
            ok_cancel_panel.add(keepOpenUponAcceptCheck = new JCheckBox("Keep dialog open until canceled"));
            keepOpenUponAcceptCheck.setSelected(false);
        }

        getContentPane().add(ok_cancel_panel, BorderLayout.SOUTH);
    }

    public void setModelessAcceptAction(ActionListener al) {
        modelessAcceptListener = al;
    }

    public JPanel getSourceSwitcherPanel() {
        return sourceSwitcherPanel;
    }

    /**
     * Builds the file card: a path field and Browse button inserted at the top of the chooser's
     * upper panel, then the columns to assign in order: coordinates, gene (with its id-type combo
     * attached), p value, channel 1, background 1, channel 2 and background 2 when bit 2 is set,
     * and flag.
     */
    protected FileColumnsChooserPanel createFileColumnsChooserPanel() {
        filePathText = new JTextField(20);
        JButton choose_file_btn = new JButton("Browse");
        FileColumnsChooserPanel cols_chooser_panel = new FileColumnsChooserPanel(this, false);
        JPanel file_choice_panel = new JPanel(new FlowLayout());
        file_choice_panel.add(new JLabel("Choose data file:", ImageIcons.getCircle2Icon(), JLabel.LEFT));
        file_choice_panel.add(filePathText);
        file_choice_panel.add(choose_file_btn);
        cols_chooser_panel.getUpperPanel().add(file_choice_panel, 0);
        cols_chooser_panel.getInstructionsLabel().setIcon(ImageIcons.getCircle3Icon());

        geneIdTypeCombo = new JComboBox(SpotGeneIds.GENEID_NAMES);
        // A null entry is put at index 0 so that no gene id type is one of the choices;
        // acceptFileSelection stores whatever item is selected, null included.
        geneIdTypeCombo.insertItemAt(null, 0);
        JPanel genetype_panel = new JPanel(new FlowLayout());
        genetype_panel.add(new JLabel("type"));
        genetype_panel.add(geneIdTypeCombo);

        if (includeCoords) {
            cols_chooser_panel.addColumnForUserToIdentify(COORDS1_COL_DESCR, false, false, null, null, null);
            cols_chooser_panel.addColumnForUserToIdentify(COORDS2_COL_DESCR, false, false, null, null, null);
            cols_chooser_panel.addColumnForUserToIdentify(COORDS3_COL_DESCR, false, false, null, null, null);
            cols_chooser_panel.addColumnForUserToIdentify(COORDS4_COL_DESCR, false, false, null, null, null);
        }
        if (includeGene) {
            cols_chooser_panel.addColumnForUserToIdentify(GENE_COL_DESCR, false, false, null, null, genetype_panel);
        }
        if (includePVal) {
            cols_chooser_panel.addColumnForUserToIdentify(PVAL_COL_DESCR, false, false, null, null, null);
        }
        // Channel 1's second argument is true unless bit 4 is set; for example, requirement 6
        // gives false for channel 1, and channel 2 is added with false because 6 is not exactly 2.
        cols_chooser_panel.addColumnForUserToIdentify(channel1Descr, (channelsRequirement & 4) == 0, false, null, null, null);
        if (includeBackgrounds) {
            cols_chooser_panel.addColumnForUserToIdentify(BG1_COL_DESCR, false, false, null, null, null);
        }
        // Channel 2 columns appear only with bit 2 set; requirement 2 gives true as channel 2's
        // second argument, while 3 adds the column with false.
        if ((channelsRequirement & 2) != 0) {
            cols_chooser_panel.addColumnForUserToIdentify(channel2Descr, channelsRequirement == 2, false, null, null, null);
            if (includeBackgrounds) {
                cols_chooser_panel.addColumnForUserToIdentify(BG2_COL_DESCR, false, false, null, null, null);
            }
        }
        // The flag column is offered in every configuration.
        cols_chooser_panel.addColumnForUserToIdentify(FLAG_COL_DESCR, false, false, null, null, null);

        choose_file_btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The file browser opens in the desk's shared browsing directory, and the
                // directory the user ends in is stored back there.
                JFileChooser file_dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
                if (file_dlg.showOpenDialog(focusFrame) == JFileChooser.APPROVE_OPTION) {
                    try {
                        ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(file_dlg.getCurrentDirectory());

                        File sel_file = file_dlg.getSelectedFile();
                        File text_file = sel_file;
                        // Excel files are converted to a temporary tab-delimited text file that
                        // the chooser parses, while the path field shows the original file;
                        // acceptFileSelection later uses the chooser's file, which is the
                        // converted copy.
                        if (sel_file.getName().toLowerCase().endsWith(".xls") || sel_file.getName().toLowerCase().endsWith(".xlsx")) {
                            text_file = FileUtilities.tempTextFileFromExcelFile(sel_file, '\t');
                        }
                        cols_chooser_panel.setFile(text_file);
                        filePathText.setText(sel_file.getPath());
                    } catch (Exception e) {
                        System.err.println(e);
                        try {
                            // A failure while clearing the chooser is ignored.
                            cols_chooser_panel.setFile(null);
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        });

        return cols_chooser_panel;
    }

    /**
     * Builds the database card: raw/normalized radios enabled per the two flags, a prompt, a
     * refresh button, and a result table that the item listener places in the CENTER region.
     */
    protected JPanel createDatabaseDataSelectionPanel(boolean allow_raw, boolean allow_normd) {
        final JPanel db_selection_panel = new JPanel(new BorderLayout());

        JPanel upper_panel = new JPanel();
        upper_panel.setLayout(new BoxLayout(upper_panel, BoxLayout.Y_AXIS));

        JPanel raw_vs_normd_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        raw_vs_normd_panel.add(new JLabel("Choose data type:", ImageIcons.getCircle2Icon(), JLabel.LEFT));

        dbRawDataRadio = new JRadioButton("raw data");
        dbNormalizedDataRadio = new JRadioButton("normalized data");
        dbRawDataRadio.setEnabled(allow_raw);
        dbNormalizedDataRadio.setEnabled(allow_normd);
        ButtonGroup bg = new ButtonGroup();
        bg.add(dbRawDataRadio);
        bg.add(dbNormalizedDataRadio);
        raw_vs_normd_panel.add(dbRawDataRadio);
        raw_vs_normd_panel.add(dbNormalizedDataRadio);

        upper_panel.add(raw_vs_normd_panel);

        JPanel select_rows_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        select_rows_panel.add(new JLabel("Select one or more datasets (rows) below:", ImageIcons.getCircle3Icon(), JLabel.LEFT));

        upper_panel.add(select_rows_panel);

        db_selection_panel.add(upper_panel, BorderLayout.NORTH);

        // Refresh reruns the current table's query and does nothing before a table has been
        // created.
        JButton requery_btn = new JButton(null, TableEdit.loadIcon("refresh.gif"));
        requery_btn.setDisabledIcon(TableEdit.loadIcon("loading.gif"));
        requery_btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The scroller is read when the button is clicked, so refresh always targets the
                // table currently shown.
                if (databaseSpreadsheetScroller != null) {
                    databaseSpreadsheetScroller.getTable().launchQuery();
                }
            }
        });

        JPanel requery_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        requery_pnl.add(requery_btn);
        upper_panel.add(requery_pnl);

        // One row per raw data record, reached through hybridization, image and raw data. Samples
        // and experiment are left-joined, so a missing sample gives null sample columns. "Raw Data
        // Id", "hyb id" and "exp id" are selected for acceptDatabaseSelection and hidden from view
        // later.
        String raw_data_qry = "SELECT e.ownerid as \"User/grp\", e.EXPTITLE as \"Exp\", h.HYBNAME as \"Hyb Name\", ard.DESCRIPTION as \"Description\"," +
        "h.labelname1 as \"Label 1\", s1.samplename as \"Sample 1\",h.labelname2 as \"Label 2\", s2.samplename as \"Sample 2\"," +
        "s1.sdtmStudyID AS \"StudyID 1\", s1.sdtmSubjectIDVar AS \"SubjectID 1 Type\", s1.subjectID AS \"SubjectID 1\", " +
        "s2.sdtmStudyID AS \"StudyID 2\", s2.sdtmSubjectIDVar AS \"SubjectID 2 Type\", s2.subjectID AS \"SubjectID 2\", " +
        "at.arraytypename as \"Array Type\", at.channels as \"Channels\"," +
        "ard.hasbackground as \"Background Present\",ard.ARRAYRAWDATAID as \"Raw Data Id\",h.hybid as \"hyb id\", e.expid as \"exp id\"\n" +
        "FROM HYBRIDIZATION h LEFT OUTER JOIN Sample s1 ON (s1.sampleid = h.sampleid1) LEFT OUTER JOIN Sample s2 ON (s2.sampleid = h.sampleid2) LEFT OUTER JOIN Exp e ON (e.expid = h.expid ) ," +
        " ARRAYTYPE at, IMAGE i, ARRAYRAWDATA ard " +
        "WHERE h.arraytypename = at.arraytypename AND h.HYBID = i.HYBID AND i.IMAGEID = ard.IMAGEID";

        // Adds the NORMALIZATION join, so a raw record yields one row per normalization;
        // Description joins the raw and normalization descriptions with " - ", and "Background
        // Present" is the constant 'N'.
        String norm_data_qry = "SELECT e.ownerid as \"User/grp\", e.EXPTITLE as \"Exp\", h.HYBNAME as \"Hyb Name\", ard.DESCRIPTION || ' - ' || n.normdescr as \"Description\"," +
        "h.labelname1 as \"Label 1\", s1.samplename as \"Sample 1\",h.labelname2 as \"Label 2\", s2.samplename as \"Sample 2\", " +
        "s1.sdtmStudyID AS \"StudyID 1\", s1.sdtmSubjectIDVar AS \"SubjectID 1 Type\", s1.subjectID AS \"SubjectID 1\", " +
        "s2.sdtmStudyID AS \"StudyID 2\", s2.sdtmSubjectIDVar AS \"SubjectID 2 Type\", s2.subjectID AS \"SubjectID 2\", " +
        "at.arraytypename as \"Array Type\", at.channels as \"Channels\"," +
        "'N' as \"Background Present\",n.NORMID as \"Norm Data Id\", n.NORMBYWHO, n.NORMDATE, n.NORMNOTES,h.hybid as \"hyb id\", e.expid as \"exp id\"\n" +
        "FROM HYBRIDIZATION h LEFT OUTER JOIN Sample s1 ON (s1.sampleid = h.sampleid1) LEFT OUTER JOIN Sample s2 ON (s2.sampleid = h.sampleid2) LEFT OUTER JOIN Exp e ON (e.expid = h.expid ) , ARRAYTYPE at, IMAGE i, ARRAYRAWDATA ard, NORMALIZATION n " +
        "WHERE h.arraytypename = at.arraytypename AND h.HYBID = i.HYBID AND i.IMAGEID = ard.IMAGEID AND ard.ARRAYRAWDATAID = n.ARRAYRAWDATAID";

        // Limits rows to experiments whose ids come from the desk's readable-experiments subquery
        // text.
        final String permissions_filter = "e.expid IN (" + ArrayTrackDesk.getSharedInstance().getReadableExpIdsQuery() + ")";

        // A channel filter applies only when the requirement is exactly 1 or 2; for example, 3 or
        // 6 adds no channel filter.
        final String channels_requirement_filter = channelsRequirement == 2 ? "at.channels = 2" :
                (channelsRequirement == 1 ? "at.channels = 1" : null);

        // Runs on every item event of either radio and rebuilds the table from the raw radio's
        // current state: the raw query if it is selected, otherwise the normalized query.
        ItemListener raw_vs_norm_listener = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                if (databaseSpreadsheetScroller != null) {
                    // Removing the old scroller keeps just one table in the CENTER region.
                    db_selection_panel.remove(databaseSpreadsheetScroller);
                }
                TableEdit te = null;
                if (dbRawDataRadio.isSelected()) {
                    // The manager's window display is switched off while the query table is added
                    // and configured, and switched back on just before the query launches.
                    ArrayTrackDesk.getSharedInstance().tblMgr.setManagingWindowDisplay(false);
                    databaseSpreadsheetScroller = ArrayTrackDesk.getSharedInstance().tblMgr.addQuery(raw_data_qry, "Select Raw Data Set(s)");

                    te = databaseSpreadsheetScroller.getTable();
                    // The id columns are removed only from the displayed column model;
                    // acceptDatabaseSelection finds them through the table model, so both queries
                    // must keep selecting them.
                    te.removeColumn(te.getColumn("Raw Data Id"));
                } else {
                    ArrayTrackDesk.getSharedInstance().tblMgr.setManagingWindowDisplay(false);
                    databaseSpreadsheetScroller = ArrayTrackDesk.getSharedInstance().tblMgr.addQuery(norm_data_qry, "Select Normalized Data Set(s)");

                    te = databaseSpreadsheetScroller.getTable();
                    te.removeColumn(te.getColumn("Norm Data Id"));
                }

                te.removeColumn(te.getColumn("exp id"));
                te.removeColumn(te.getColumn("hyb id"));
                // Every column still visible is capped at 150 pixels wide.
                for (int i = 0; i < te.getColumnCount(); i++) {
                    TableColumn action_col = te.getColumnModel().getColumn(i);
                    action_col.setMaxWidth(150);
                }
                // The permission filter and the optional channel filter are added before
                // launchQuery, so the first result already respects them.
                databaseSpreadsheetScroller.getTable().addNewFilter(permissions_filter);
                if (channels_requirement_filter != null) {
                    databaseSpreadsheetScroller.getTable().addNewFilter(channels_requirement_filter);
                }
                // Orders by the first three columns, which in both queries are "User/grp", "Exp"
                // and "Hyb Name", with true passed for each.
                databaseSpreadsheetScroller.getTable().setOrderByColumns(new int[] { 0, 1, 2 }, new boolean[] { true, true, true });

                ArrayTrackDesk.getSharedInstance().tblMgr.setManagingWindowDisplay(true);
                databaseSpreadsheetScroller.getTable().launchQuery();
                db_selection_panel.add(databaseSpreadsheetScroller, BorderLayout.CENTER);
                db_selection_panel.revalidate();
                db_selection_panel.repaint();
            }
        };
        dbRawDataRadio.addItemListener(raw_vs_norm_listener);
        dbNormalizedDataRadio.addItemListener(raw_vs_norm_listener);
        // Selecting the default radio fires the item listener, so the first query is built and
        // launched while the dialog is still being constructed.
        if (allow_raw) {
            dbRawDataRadio.setSelected(true);
        } else if (allow_normd) {
            dbNormalizedDataRadio.setSelected(true);
        }

        return db_selection_panel;
    }

    /**
     * Also reached through setVisible(true). It packs again on each showing so the layout fits the
     * current card contents, and clears wasAccepted; for a modal dialog, super.show() blocks until
     * dispose.
     */
    @Override
    public void show() {
        pack();
        wasAccepted = false;
        super.show();
    }

    public boolean wasAccepted() {
        return wasAccepted;
    }

    public DataSourceSelections getDataSourceSelections() {
        return dataSourceSelections;
    }

    /**
     * True only after the file radio has been clicked; the radio preselected in the constructor
     * does not count.
     */
    public boolean isFileSource() {
        if (selectionSourceType == 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isDatabaseSource() {
        if (selectionSourceType == 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 1 (file), 6 (database) or 0 when no source radio has been clicked yet.
     */
    public int sourceType() {
        return selectionSourceType;
    }

    /**
     * Returns null when nothing has been accepted or when the last accepted result came from the
     * database.
     */
    public FileColumnSelections getFileColumnSelections() {
        if (!(dataSourceSelections instanceof FileColumnSelections)) {
            return null;
        } else {
            return (FileColumnSelections) dataSourceSelections;
        }
    }

    /**
     * Returns null when nothing has been accepted or when the last accepted result came from a
     * file.
     */
    public DatabaseDataSelections getDatabaseDataSelections() {
        if (!(dataSourceSelections instanceof DatabaseDataSelections)) {
            return null;
        } else {
            return (DatabaseDataSelections) dataSourceSelections;
        }
    }

    /**
     * Handles the two source radios, which swap cards and record the source type, and the OK and
     * Cancel buttons.
     */
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        if (src == fromFileRadio) {
            cardLayout.show(cardLayoutPanel, "FILE");
            selectionSourceType = 1;
        } else if (src == fromDatabaseRadio) {
            cardLayout.show(cardLayoutPanel, "DATABASE");
            selectionSourceType = 6;
        } else if (src == okButton) {
            // The source is decided by the radio state, not by selectionSourceType, so a
            // preselected radio that was never clicked still works.
            if (fromFileRadio.isSelected()) {
                // A failed accept overwrites dataSourceSelections with null and beeps, leaving the
                // dialog open for correction.
                if ((dataSourceSelections = acceptFileSelection()) != null) {
                    wasAccepted = true;
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else {
                if ((dataSourceSelections = acceptDatabaseSelection()) != null) {
                    wasAccepted = true;
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
            if (wasAccepted) {
                // For a modal dialog, dispose ends the blocking show() in the caller, which then
                // reads wasAccepted() and the selections.
                if (isModal()) {
                    dispose();
                } else {
                    // modeless:
                    if (modelessAcceptListener != null) {
                        // The listener receives the shared event and can read
                        // getDataSourceSelections; unless the keep-open box is checked, the dialog
                        // then closes.
                        modelessAcceptListener.actionPerformed(modelessAcceptEvent);
                        if (!keepOpenUponAcceptCheck.isSelected()) {
                            dispose();
                        }
                    } else {
                        // With no listener attached, the accepted result is kept but the dialog
                        // stays open and only a warning is printed.
                        System.err.println("Warning: DataSourceSelectionDialog is modeless but no accept action has been attached.");
                    }
                }
            }
        } else if (src == cancelButton) {
            // Cancel closes without touching wasAccepted or the stored selections.
            dispose();
        }
    }

    /**
     * Returns null, which makes OK beep, when a required column is unassigned or the path field is
     * blank; a missing file also shows an error dialog.
     */
    protected FileColumnSelections acceptFileSelection() {
        String file_path = filePathText.getText().trim();
        if (!fileColChooserPanel.areRequiredFieldsAssigned() || file_path.length() <= 0) {
            return null;
        }
        // This is the chooser's file, which for Excel input is the temporary text copy and not the
        // path typed in the field.
        File sel_file = fileColChooserPanel.getFile();
        if (!sel_file.isFile()) {
            JOptionPane.showMessageDialog(focusFrame, "The file could not be found.", "File Not Found", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        FileColumnSelections file_col_choices = new FileColumnSelections();

        file_col_choices.textDataFile = sel_file;
        // Every known column is looked up, including ones not registered in this configuration
        // (such as coordinates when includeCoords is false); the chooser's answer for those is
        // stored as it is.
        file_col_choices.coords1Cix = fileColChooserPanel.getAssignedIndexForColumn(COORDS1_COL_DESCR);
        file_col_choices.coords2Cix = fileColChooserPanel.getAssignedIndexForColumn(COORDS2_COL_DESCR);
        file_col_choices.coords3Cix = fileColChooserPanel.getAssignedIndexForColumn(COORDS3_COL_DESCR);
        file_col_choices.coords4Cix = fileColChooserPanel.getAssignedIndexForColumn(COORDS4_COL_DESCR);
        file_col_choices.channel1Cix = fileColChooserPanel.getAssignedIndexForColumn(channel1Descr);
        // The channel labels stored are the descriptions given to the constructor.
        file_col_choices.channel1Label = channel1Descr;
        file_col_choices.background1Cix = fileColChooserPanel.getAssignedIndexForColumn(BG1_COL_DESCR);
        file_col_choices.channel2Cix = fileColChooserPanel.getAssignedIndexForColumn(channel2Descr);
        file_col_choices.channel2Label = channel2Descr;
        file_col_choices.background2Cix = fileColChooserPanel.getAssignedIndexForColumn(BG2_COL_DESCR);
        file_col_choices.flagCix = fileColChooserPanel.getAssignedIndexForColumn(FLAG_COL_DESCR);
        file_col_choices.geneIdCix = fileColChooserPanel.getAssignedIndexForColumn(GENE_COL_DESCR);
        file_col_choices.geneIdType = (String) geneIdTypeCombo.getSelectedItem();
        file_col_choices.pvalueCix = fileColChooserPanel.getAssignedIndexForColumn(PVAL_COL_DESCR);

        file_col_choices.fieldDelimiters = fileColChooserPanel.getFieldDelimiterString();

        return file_col_choices;
    }

    /**
     * Builds one descriptor per selected table row, reading values by table-model column,
     * including the id columns hidden from view. With no rows selected it still returns a
     * non-null, empty selection, so OK accepts.
     */
    protected DatabaseDataSelections acceptDatabaseSelection() {
        TableEdit te = databaseSpreadsheetScroller.getTable();
        DatabaseTableModel tmod = te.getModel();
        int[] sel_rixs = te.getSelectedRows();
        List<DbDataSetDescr> db_dset_descrs = new ArrayList<DbDataSetDescr>(sel_rixs.length);

        // 0 = raw data, 1 = normalized data
        int data_type = dbRawDataRadio.isSelected() ? 0 : 1;
        int id_mcix = tmod.findColumn(data_type == 0 ? "Raw Data Id" : "Norm Data Id");
        int description_mcix = tmod.findColumn("Description");
        int expid_mcix = tmod.findColumn("exp id");
        int expname_mcix = tmod.findColumn("Exp");
        int hybid_mcix = tmod.findColumn("hyb id");
        int hybname_mcix = tmod.findColumn("Hyb Name");
        int label1_mcix = tmod.findColumn("Label 1");
        int label2_mcix = tmod.findColumn("Label 2");
        int sample1_mcix = tmod.findColumn("Sample 1");
        int sample2_mcix = tmod.findColumn("Sample 2");
        int arraytype_mcix = tmod.findColumn("Array Type");
        int numch_mcix = tmod.findColumn("Channels");
        int has_bg_mcix = tmod.findColumn("Background Present");

        // Rows are visited from last to first, so selected rows [2, 5, 7] give descriptors in the
        // order 7, 5, 2.
        for (int i = sel_rixs.length - 1; i >= 0; i--) {
            int rix = sel_rixs[i];

            // Channels is read as a BigDecimal; a null count becomes -1.
            BigDecimal num_ch_bd = ((BigDecimal) tmod.getValueAt(rix, numch_mcix));
            int num_ch = (num_ch_bd != null ? num_ch_bd.intValue() : -1);

            String has_bg_str = (String) tmod.getValueAt(rix, has_bg_mcix);
            // Background counts only for raw data whose flag is "Y" in any case; normalized rows
            // always give false.
            boolean has_bg = data_type == 0 && has_bg_str != null && has_bg_str.toUpperCase().equals("Y");

            MultiLevelId ch1_sdtm_subjid = null, ch2_sdtm_subjid = null;
            // For channels 1 and 2, a subject id is built from "StudyID n", "SubjectID n Type" and
            // "SubjectID n". A missing type column defaults to "USUBJID", but any null part, for
            // example from a missing sample in the left join, leaves that channel's id null.
            for (int ch = 1; ch <= 2; ch++) {
                int ch_study_mcix = tmod.findColumn("StudyID " + ch);
                BigDecimal ch_studyid = (ch_study_mcix != -1 ? ((BigDecimal) tmod.getValueAt(rix, ch_study_mcix)) : null);
                int subjidvar_mcix = tmod.findColumn("SubjectID " + ch + " Type");
                String subjid_var = (subjidvar_mcix != -1 ? ((String) tmod.getValueAt(rix, subjidvar_mcix)) : "USUBJID");
                int subjidval_mcix = tmod.findColumn("SubjectID " + ch);
                String subjid_val = (subjidval_mcix != -1 ? ((String) tmod.getValueAt(rix, subjidval_mcix)) : null);
                if (ch_studyid != null && subjid_var != null && subjid_val != null) {
                    // The id combines the study number as a long with a single (variable, value)
                    // pair.
                    MultiLevelId subj_id = new MultiLevelId(ch_studyid.longValue(), Collections.singletonList(Pair.make(subjid_var, subjid_val)));
                    if (ch == 1) {
                        ch1_sdtm_subjid = subj_id;
                    } else {
                        ch2_sdtm_subjid = subj_id;
                    }
                }
            }

            // The data set id, experiment id and hybridization id are read as BigDecimal and
            // turned into longs; the fourth argument is always null.
            DbDataSetDescr db_dset_descr = new DbDataSetDescr(
                    ((BigDecimal) tmod.getValueAt(rix, id_mcix)).longValue(),
                    data_type,
                    (String) tmod.getValueAt(rix, description_mcix),
                    null,
                    ((BigDecimal) tmod.getValueAt(rix, expid_mcix)).longValue(),
                    (String) tmod.getValueAt(rix, expname_mcix),
                    ((BigDecimal) tmod.getValueAt(rix, hybid_mcix)).longValue(),
                    (String) tmod.getValueAt(rix, hybname_mcix),
                    (String) tmod.getValueAt(rix, label1_mcix),
                    (String) tmod.getValueAt(rix, label2_mcix),
                    (String) tmod.getValueAt(rix, sample1_mcix),
                    (String) tmod.getValueAt(rix, sample2_mcix),
                    ch1_sdtm_subjid,
                    ch2_sdtm_subjid,
                    (String) tmod.getValueAt(rix, arraytype_mcix),
                    num_ch,
                    has_bg);

            db_dset_descrs.add(db_dset_descr);
        }

        // Wraps the descriptors in the order they were built, that is, reverse selection order.
        return new DatabaseDataSelections(db_dset_descrs);
    }
}
