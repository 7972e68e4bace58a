/*
 * Runs a multi-page Swing wizard that creates a SimpleTox experiment record and then imports its
 * array data files. The wizard either starts fresh or restores an earlier session from a config
 * file. The outer dialog builds one WizardSection per mode and fills the active one with pages:
 * cover, user group, experiment name, SimpleTox table preview, data folder, and an optional
 * protocol page. Every page reads and writes the shared `exp` and `simpleTox` fields, so the owner
 * chosen on one page feeds the experiment query on the next, and the table path chosen in the
 * preview feeds the import. The cover page's Next button can swap those shared objects for new
 * ones and rebuild the pages and windows, which resets all downstream state.
 */
package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ArrayTypeImportWizard;
import NCTR.app.arraytrack.vs2.BrowserLauncher;
import NCTR.app.arraytrack.vs2.ChipLibraryTableAction;
import NCTR.app.arraytrack.vs2.DatabaseContentsTree;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.bioc.ClientRCelProcessor;
import NCTR.app.arraytrack.vs2.importing.FFImporter;
import NCTR.app.arraytrack.vs2.utilities.JComboBoxWithComplexItems;
import NCTR.app.arraytrack.vs2.utilities.LinkedButton;
import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.app.arraytrack.vs2.utilities.wizard.WIZARD_CONFIG_KEYS;
import NCTR.app.arraytrack.vs2.utilities.wizard.Wizard;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardButton;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardContentPanel;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardFooter;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardHeader;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardSection;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardWindow;
import NCTR.util.FileFormatException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class ExpWizard extends Wizard{
    /**
     * Progress labels handed to every section's WizardHeader; there are five entries, from the
     * start page up to the import step.
     */
    static final String[] headerSteps = {
            "Start:  ",
            "1. User Group    ",
            "2. Experiment    ",
            "3. SimpleTox Table    ",
            "4. Import    "};
    /**
     * Decides which section setContentPages and initWindowPages build. The constructor may
     * override it, and the cover page's radio buttons reassign it before the next rebuild.
     */
    WizardSectionsType wizardStatus = WizardSectionsType.NewExp;
    WizardButton backBtn = new WizardButton(1, "Back", null);
    WizardButton nextBtn = new WizardButton(2, "Next", "Next");
    WizardButton coverNextBtn = new WizardButton(2, "Next", "Next");
    WizardButton cancelBtn = new WizardButton(3, "Cancel", "Cancel");
    WizardButton saveBtn = new WizardButton(4, "Save", null);
    WizardButton finishBtn = new WizardButton(6,"Finish",null);
    /**
     * Its initial label is replaced at runtime, because the data folder page installs its own
     * import action on this button with setAction.
     */
    WizardButton importBtn = new WizardButton(0, "Unknown", "Save&Import");

    private WizardSection sectionNewExp, sectionNewExpByConfig, sectionCoverPageOnly;
    /**
     * Shared by all inner pages: the preview page stores the spreadsheet path and loaded table
     * here, and the data folder page records the import status here.
     */
    SimpleTox simpleTox = new SimpleTox();
    /**
     * An EXPID of -1 marks an experiment not yet saved to the database. Several checks below test
     * EXPID < 0 or > 0 to tell a new experiment from an existing one.
     */
    Experiment exp = new Experiment(-1, null, null);

    /**
     * Kept as a field rather than built inside setContentPages, so the same cover page instance,
     * with its config_loaded flag, is reused every time the pages are rebuilt.
     */
    coverPage p_cover = new coverPage(pageNames.CoverPage.toString());

    /**
     * Base dialog size used by setSize, by the preview page's fixed preferred size and by the
     * protocol scroller. With these values the content area works out to 700 x 480.
     */
    static int dialog_Width = 800;
    static int dialog_Height = 600;
    static int dialog_Indent = 100;

    public static final String SELECT = "--Select--";
    public static final String NEW = "--New";

    Window loading_splash_window;

    /**
     * The atDesk argument is not read; the parent is always the shared desk instance. The
     * construction order matters: sections must be registered before headers and footers are
     * attached to them, and pages must exist before initWindowPages looks them up by name.
     */
    public ExpWizard(ArrayTrackDesk atDesk, WizardSectionsType section) {
        super(ArrayTrackDesk.getSharedInstance(), "SimpleTox Experiment Wizard", false);
        if (section != null){
            wizardStatus = section;
        }

        // All three sections are created and registered, but setContentPages only fills the one
        // that matches wizardStatus.
        sectionNewExp = new WizardSection(this, "NewExp");
        sectionNewExpByConfig = new WizardSection(this, "NewExpByConfig");
        sectionCoverPageOnly = new WizardSection(this, "CoverPageOnly");

        addWizardSection(sectionNewExp);
        addWizardSection(sectionNewExpByConfig);
        addWizardSection(sectionCoverPageOnly);

        setPreferredSize(new Dimension(dialog_Width, dialog_Height));

        setHeaders();
        setContentPages();
        setButtons();
        setFooters();
        initWindowPages();

        pack();

        // Selects the section again after pack, so the first window shown belongs to the mode
        // chosen at construction.
        setCurWizardSection(wizardStatus.toString());
        getCurWizardSection().setCurWinIndex(0);
        getCurWizardSection().displayCurWindow();	// Default display first window when initial

    }

    private void setHeaders(){
        for(WizardSection ws: this.getWizardSections())
            ws.setHeader(new WizardHeader("Progress", headerSteps));
    }

    /**
     * Only NewExp, NewExpByConfig and CoverPageOnly get pages here; any other WizardSectionsType
     * value reaches the default branch and adds nothing. Clearing before putPage lets the cover
     * page call this again when it resets the session.
     */
    private void setContentPages(){
        switch(wizardStatus){
            case NewExp:
                setCurWizardSection(WizardSectionsType.NewExp.toString());
                sectionNewExp.clearPages();

                // The protocol page is added as a page but is not given a window in
                // initWindowPages; expNamePage.showProtocolPage inserts it into the window
                // sequence only when the user ticks the protocols box.
                sectionNewExp.putPage(p_cover);

                userGroupPage p_username = new userGroupPage(pageNames.UserGroupPage.toString());
                sectionNewExp.putPage(p_username); //Get exp user name

                expNamePage p_expname = new expNamePage(pageNames.ExpNamePage.toString());      //Get exp name and check exp
                sectionNewExp.putPage(p_expname);

                sectionNewExp.putPage(new importReviewPage(pageNames.ImportReviewPage.toString()));      //choose SimpleTox table

                dataFolderPage p_datafolder = new dataFolderPage(pageNames.DataFolderPage.toString(), sectionNewExp);
                sectionNewExp.putPage(p_datafolder);                       //assign datafile folder and import

                protocolPage p_protocol = new protocolPage(pageNames.ProtocolPage.toString());    //upload Protocols
                sectionNewExp.putPage(p_protocol);
                break;
            case NewExpByConfig:
                setCurWizardSection(WizardSectionsType.NewExpByConfig.toString());
                sectionNewExpByConfig.clearPages();

                sectionNewExpByConfig.putPage(p_cover);

                userGroupPage p_username_byconfig = new userGroupPage(pageNames.UserGroupPage.toString());
                sectionNewExpByConfig.putPage(p_username_byconfig); //Get exp user name

                expNamePage p_expname_byconfig = new expNamePage(pageNames.ExpNamePage.toString());      //Get exp name and check exp
                sectionNewExpByConfig.putPage(p_expname_byconfig);

                sectionNewExpByConfig.putPage(new importReviewPage(pageNames.ImportReviewPage.toString()));      //choose SimpleTox table

                dataFolderPage p_datafolder_byconfig = new dataFolderPage(pageNames.DataFolderPage.toString(), sectionNewExpByConfig);
                sectionNewExpByConfig.putPage(p_datafolder_byconfig);                       //assign datafile folder and import

                protocolPage p_protocol_byconfig = new protocolPage(pageNames.ProtocolPage.toString());    //upload Protocols
                sectionNewExpByConfig.putPage(p_protocol_byconfig);
                break;
            // Here only the cover page is added; execution falls through to default, which just
            // breaks.
            case CoverPageOnly:
                setCurWizardSection(WizardSectionsType.CoverPageOnly.toString());

                sectionCoverPageOnly.clearPages();
                sectionCoverPageOnly.putPage(p_cover);
            default:
                break;
        }
    }

    private void setFooters(){
        for(WizardSection ws: this.getWizardSections())
            ws.setFooter(new WizardFooter());
    }

    /**
     * coverNextBtn is not registered here because the cover page attaches its own listener.
     * saveBtn and importBtn get their behaviour through setAction on the pages.
     */
    private void setButtons(){
        nextBtn.addActionListener(this);
        backBtn.addActionListener(this);
        cancelBtn.addActionListener(this);
        finishBtn.addActionListener(this);
    }

    /**
     * Maps page names to window positions and footer buttons for the active section. For NewExp,
     * window 0 is the cover (Next only), 1 is the user group (Back, Next, Cancel), 2 is the
     * experiment name (adds Save), 3 is the table preview (Back, Next, Cancel) and 4 is the data
     * folder (Back, Save&Import, Cancel).
     */
    private void initWindowPages(){
        WizardButton[] btns0 = {coverNextBtn};
        WizardButton[] btns1 = {backBtn, nextBtn, cancelBtn};
        WizardButton[] btns2 = {backBtn, nextBtn, saveBtn, cancelBtn};
        WizardButton[] btns3 = {backBtn, nextBtn, saveBtn};
        WizardButton[] btns4 = { backBtn, importBtn, cancelBtn};
        WizardSection ws = getCurWizardSection();
        Utils.println_debug("Init window pages...." + wizardStatus.toString() + ", curWizardSection=" + ws.getSectionName());
        switch (wizardStatus){
            case NewExp:
                sectionNewExp.clearWindows();
                sectionNewExp.addWindow(sectionNewExp, pageNames.CoverPage.toString(), 0, new WizardFooter(btns0));
                sectionNewExp.addWindow(sectionNewExp, pageNames.UserGroupPage.toString(), 1, new WizardFooter(btns1));
                sectionNewExp.addWindow(sectionNewExp, pageNames.ExpNamePage.toString(), 2, new WizardFooter(btns2));
                sectionNewExp.addWindow(sectionNewExp, pageNames.ImportReviewPage.toString(), 3, new WizardFooter(btns1));		// choose simpleTox import file;
                sectionNewExp.addWindow(sectionNewExp, pageNames.DataFolderPage.toString(), 4, new WizardFooter(btns4));

                // In a fresh session each page is reset through init(). The config branch below
                // instead calls loadConfig on each page, which fills the fields from the saved
                // session.
                sectionNewExp.getPage(sectionNewExp.indexOfPage(pageNames.CoverPage.toString())).init();
                sectionNewExp.getPage(sectionNewExp.indexOfPage(pageNames.UserGroupPage.toString())).init();
                sectionNewExp.getPage(sectionNewExp.indexOfPage(pageNames.ExpNamePage.toString())).init();
                sectionNewExp.getPage(sectionNewExp.indexOfPage(pageNames.ImportReviewPage.toString())).init();
                sectionNewExp.getPage(sectionNewExp.indexOfPage(pageNames.DataFolderPage.toString())).init();
                sectionNewExp.getPage(sectionNewExp.indexOfPage(pageNames.ProtocolPage.toString())).init();

                if (ws != null)
                    ws.setCurWinIndex(0);
                break;
            case NewExpByConfig:
                sectionNewExpByConfig.clearWindows();
                sectionNewExpByConfig.addWindow(sectionNewExpByConfig, pageNames.CoverPage.toString(), 0, new WizardFooter(btns0));
                sectionNewExpByConfig.addWindow(sectionNewExpByConfig, pageNames.UserGroupPage.toString(), 1, new WizardFooter(btns1));
                sectionNewExpByConfig.addWindow(sectionNewExpByConfig, pageNames.ExpNamePage.toString(), 2, new WizardFooter(btns2));
                sectionNewExpByConfig.addWindow(sectionNewExpByConfig, pageNames.ImportReviewPage.toString(), 3, new WizardFooter(btns1));		// choose simpleTox import file
                sectionNewExpByConfig.addWindow(sectionNewExpByConfig, pageNames.DataFolderPage.toString(), 4, new WizardFooter(btns4));

                // loadConfig runs in page order, and later pages depend on earlier ones: the cover
                // page loads `exp` from the database by its saved ID, and the name page then reads
                // that experiment's title back into its text field.
                try{
                    sectionNewExpByConfig.loadConfig(pageNames.CoverPage.toString());
                    sectionNewExpByConfig.loadConfig(pageNames.UserGroupPage.toString());
                    sectionNewExpByConfig.loadConfig(pageNames.ExpNamePage.toString());
                    sectionNewExpByConfig.loadConfig(pageNames.ImportReviewPage.toString());
                    sectionNewExpByConfig.loadConfig(pageNames.DataFolderPage.toString());
                    sectionNewExpByConfig.loadConfig(pageNames.ProtocolPage.toString());

                    ws = getCurWizardSection();
                    if(ws != null)
                        ws.setCurWinIndex(ws.getWinIndexByPageName(getConfigItem(WIZARD_CONFIG_KEYS.CurPageName)));
                } catch (Exception e1) {
                    // A failed load, such as a missing or bad experiment ID or a database error,
                    // shows the message and returns before the windows are hidden and the current
                    // one redisplayed.
                    JOptionPane.showMessageDialog(getContentPane(), "Load session error:\r\n" + e1.getMessage());

                    return;
                }
                break;
            case CoverPageOnly:
                sectionCoverPageOnly.clearWindows();
                sectionCoverPageOnly.addWindow(sectionCoverPageOnly, pageNames.CoverPage.toString(), 0, new WizardFooter(btns0));
                // With only the cover window present, its Next button is disabled, so the user can
                // read the cover but cannot advance.
                btns0[0].setEnabled(false);
                if (ws != null)
                    ws.setCurWinIndex(0);
                break;
            default:
                break;
        }
        hideAllWindows();
        setSize();
        ws.displayCurWindow();
    }

    /**
     * Header and content sizes derive from the base dialog size. With 800 x 600 and an indent of
     * 100, the header is 780 x 60, the content 700 x 480, the pages 700 x 440 and the footer 700 x
     * 50.
     */
    private void setSize(){
        getCurWizardSection().setHeaderSize(dialog_Width - 20, 60);
        getCurWizardSection().setContentSize(dialog_Width - dialog_Indent, dialog_Height - 120);
        getCurWizardSection().setContentPagesSize(dialog_Width - dialog_Indent, dialog_Height - 160);
        getCurWizardSection().setFooterSize(dialog_Width - dialog_Indent, 50);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getActionCommand().equalsIgnoreCase("Next_Button_Cmd"))
            getCurWizardSection().nextWindow();
        else if(e.getActionCommand().equalsIgnoreCase("Back_Button_Cmd"))
            getCurWizardSection().backWindow();
        else if(e.getActionCommand().equalsIgnoreCase("Cancel_Button_Cmd"))
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        else if(e.getActionCommand().equalsIgnoreCase("Finish_Button_Cmd")){
            Utils.println_debug("cmd FINISHED!");
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        }
    }

    /**
     * Section identifiers; their toString values double as the WizardSection names registered in
     * the constructor and passed to setCurWizardSection.
     */
    public static enum WizardSectionsType { NewExp, UPDATE, DELETE, ADMIN, NewExpByConfig, CoverPageOnly};    // add new exp or update existing exp
    /**
     * Page identifiers; their toString values are the keys used by putPage, addWindow, indexOfPage
     * and loadConfig.
     */
    private static enum pageNames { CoverPage, UserGroupPage, ExpNamePage, ExpReviewPage, UploadPage, StandardizePage, 			// pages of SimpleToxImport
        ImportReviewPage, DataFolderPage, ExpAdditionalInfoPage, ProtocolPage, 
        ArrayTypePage, PlatformPage,							// pages of create ArrayType
        DeleteExpPage, ExpAdminPage 							// pages of ADMIN experiment
    }

    //////////////////////////////////////////////////////////////////
    //---------------- Inner classes of wizard pages ----------------//
    //////////////////////////////////////////////////////////////////
    private class coverPage extends WizardContentPanel {
        /**
         * Static text for the cover page's radio buttons and instruction labels.
         */
        static final String msg_new_exp = "Create a new experiment";
        static final String msg_new_exp1 = "You need two things before you can create a new experiment using SimpleTox:";
        static final String msg_new_exp2 = "1. Create a SimpleTox table describing the experiment and containing the names of the data files.";
        static final String msg_new_exp3 = "<html><body>2. If you are uploading data from a custom microarray for the first time, you may need"+
                "<br>to create an Array Type in ArrayTrack's Chip Library (most commercial microarrays are " +
                "<br>already present, e.g. a complete collection of human, rat, and  mouse Affymetrix array types)." +
                "</body></html>";

        static final String msg_learn_more = "Learn more  >";
        static final String msg_open_config = "Load previous session from file (*.econf)";
        static final String msg_clear_config = "Clear the session information loaded by file";

        /**
         * Groups the two radio buttons so that only one mode, a new experiment or a loaded
         * session, is selected at a time.
         */
        ButtonGroup jbg;
        final JRadioButton jrb_new_exp = new JRadioButton(msg_new_exp, true);
        final JRadioButton jrb_config_exp = new JRadioButton(msg_open_config);

        JPanel jp_radio_buttons = new JPanel();
        JPanel jp_new_exp_rb = new JPanel();
        JPanel jp_config_exp_rb = new JPanel();

        JPanel jp_main = new JPanel();
        JPanel jp_new_exp = new JPanel();
        JPanel jp_config_exp = new JPanel();

        JPanel jp_lb1 = new JPanel();
        JPanel jp_lb2 = new JPanel();

        /**
         * Resource links shown on the cover page; each one opens a document or tool through the
         * listeners registered below.
         */
        LinkedButton jlb_st_tutorial = new LinkedButton("SimpleTox Tutorial", "", "");
        LinkedButton jlb_st_example = new LinkedButton("Example", "", "");
        LinkedButton jlb_st_template = new LinkedButton("SimpleTox Template", "", "");
        LinkedButton jlb_st_annotation = new LinkedButton("SimpleTox Annotation", "", "");

        LinkedButton jlb_atype_manual = new LinkedButton("ArrayType user's manual", "", "");
        LinkedButton jlb_atype_new = new LinkedButton("Create a new ArrayType", "", "");
        LinkedButton jlb_atype_chiplib = new LinkedButton("Check existing ArrayTypes", "", "");

        /**
         * Records whether a session file has been loaded. Because this page instance survives
         * rebuilds, the flag persists when the content pages are recreated.
         */
        boolean config_loaded = false;

        LinkedButton jlb_lmore1 = new LinkedButton(msg_learn_more, "", "");
        LinkedButton jlb_lmore2 = new LinkedButton(msg_learn_more, "", "");

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        /**
         * The cover page's validation result, returned by doValidate; the Next handler sets it
         * from the outcome of the clear or open config prompt.
         */
        boolean isInputValid  = true;

        public coverPage(String name) {
            super(name, "Start");

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            add(jp_radio_buttons);
            add(jp_main);

            // The GridBagLayout and constraints object are shared with jp_new_exp below; each add
            // call passes constraints, and the constraints object is mutated between calls to
            // place each component.
            jp_radio_buttons.setLayout(gridbag);

            JLabel lab_new_exp1 = new JLabel(msg_new_exp1);
            JLabel lab_new_exp2 = new JLabel(msg_new_exp2);
            JLabel lab_new_exp3 = new JLabel(msg_new_exp3);

            jp_new_exp_rb.add(jrb_new_exp);
            jp_config_exp_rb.add(jrb_config_exp);

            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.LINE_START;
            // REMAINDER ends the grid row after each radio-button panel, so the two options stack
            // vertically.
            c.gridwidth = GridBagConstraints.REMAINDER;

            jp_radio_buttons.add(jp_new_exp_rb, c);
            jp_radio_buttons.add(jp_config_exp_rb, c);

            jbg = new ButtonGroup();
            jbg.add(jrb_new_exp);
            jbg.add(jrb_config_exp);

            jrb_new_exp.setSelected(true);

            jp_lb1.add(jlb_st_tutorial);
            jp_lb1.add(jlb_st_example);
            jp_lb1.add(jlb_st_annotation);
            // The extra link rows start hidden; the two "Learn more" links toggle them.
            jp_lb1.setVisible(false);

            jp_lb2.add(jlb_atype_new);
            jp_lb2.add(jlb_atype_manual);
            jp_lb2.setVisible(false);

            jp_new_exp.setLayout(gridbag);

            // The heading spans four columns in row 0; the text and link rows below start at
            // column 1, which indents them under it.
            c.gridwidth = 4;
            c.gridx = 0;
            c.gridy = 0;
            lab_new_exp1.setForeground(Color.BLUE);
            lab_new_exp1.setFont(new Font("Times New Roman", 1, 16));
            jp_new_exp.add(lab_new_exp1, c);

            c.gridx = 1;
            c.gridy = 1;
            jp_new_exp.add(lab_new_exp2, c);

            c.gridwidth = 1;
            c.gridx = 1;
            c.gridy = 2;
            jp_new_exp.add(jlb_st_template, c);

            c.gridx = 3;
            c.gridy = 2;
            jp_new_exp.add(jlb_lmore1, c);

            c.gridwidth = 4;
            c.gridx = 1;
            c.gridy = 3;
            jp_new_exp.add(jp_lb1, c);

            c.gridx = 1;
            c.gridy = 4;
            jp_new_exp.add(lab_new_exp3, c);

            c.gridwidth = 1;
            c.gridy = 5;
            jp_new_exp.add(jlb_atype_chiplib, c);

            c.gridx = 3;
            jp_new_exp.add(jlb_lmore2, c);

            c.gridwidth = 4;
            c.gridx = 1;
            c.gridy = 6;
            jp_new_exp.add(jp_lb2, c);

            jp_main.add(jp_new_exp);

            init();

            addActionListeners();
        }

        public void init(){

        }

        private void addActionListeners(){
            // For a new experiment, a previously loaded session must first be cleared; the
            // prompt's answer sets isInputValid before nextWindow is called. For a session load,
            // the user is prompted to open a config file until one is loaded and valid, and only
            // then does the next press advance.
            coverNextBtn.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    if( wizardStatus.equals(WizardSectionsType.NewExp)){
                        if (config_loaded){
                            isInputValid = promptClearConfig();
                            // clear config when the session file were
                            // previous loaded, and then goesToNext page
                            if(isInputValid){
                                // Fresh SimpleTox and Experiment objects are created before
                                // setContentPages and initWindowPages, so the rebuilt pages start
                                // without the session's experiment or file paths.
                                config_loaded = false;
                                simpleTox = new SimpleTox();
                                exp = new Experiment(-1, null, null);
                                setContentPages();
                                initWindowPages();
                            }
                        }else
                            isInputValid = true;

                        // Called in both outcomes of the clear prompt; isInputValid, which
                        // doValidate returns, carries whether the step may proceed.
                        getCurWizardSection().nextWindow();

                    } else if(wizardStatus.equals(WizardSectionsType.NewExpByConfig)){
                        if(config_loaded && isConfigValid()){     // config file has loaded and valid.
                            isInputValid = true;
                            getCurWizardSection().nextWindow();
                        }else{
                            // On success, initWindowPages below calls loadConfig on every page of
                            // the config section, which fills the new `exp` and `simpleTox` from
                            // the file.
                            isInputValid = promptOpenConfig();  // go through the open config file process
                            if(isInputValid){
                                config_loaded = true;
                                simpleTox = new SimpleTox();
                                exp = new Experiment(-1, null, null);

                                setContentPages();
                                initWindowPages();
                            }
                        }
                    }
                }
            });

            // Switching the radio button only changes wizardStatus and the visible panel; the
            // sections are rebuilt the next time the cover's Next button is pressed.
            jrb_new_exp.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    if(jrb_new_exp.isSelected()){
                        wizardStatus = WizardSectionsType.NewExp;

                        jp_main.removeAll();
                        jp_main.add(jp_new_exp);

                        revalidate();
                        repaint();
                    }
                }
            });

            jrb_config_exp.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    if(jrb_config_exp.isSelected()){
                        wizardStatus = WizardSectionsType.NewExpByConfig;

                        // The config option shows no extra panel; the file is chosen through the
                        // prompt on Next.
                        jp_main.removeAll();

                        revalidate();
                        repaint();
                    }
                }
            });

            jlb_st_tutorial.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    openURL("http://downloads.example/webstart/arraytrack/Tutorials/Tutorial%2013-Simple%20Tox%20Format.pdf");
                }
            });

            jlb_st_example.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    openURL("http://downloads.example/webstart/arraytrack/download/Simple_ToxFormat_3.4.xls");
                }
            });

            jlb_st_template.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    openURL("http://downloads.example/webstart/arraytrack/download/Simple_ToxTemplate_3.4.xls");
                }
            });

            jlb_st_annotation.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    openURL("http://downloads.example/webstart/arraytrack/download/SimpleTox%20annotationFinal3.xls");
                }
            });

            jlb_atype_manual.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    openURL("http://downloads.example/webstart/arraytrack/Tutorials/create%20array%20type.pdf");
                }
            });

            jlb_atype_new.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // Opens the separate ArrayType creation wizard; this wizard stays open
                    // alongside it.
                    new ArrayTypeImportWizard();
                }
            });

            jlb_atype_chiplib.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    ChipLibraryTableAction ps = new ChipLibraryTableAction(false, ArrayTrackDesk.getSharedInstance().getConnectionHandler());
                    // Calling actionPerformed with a null event runs the chip library action
                    // directly, without a button event.
                    ps.actionPerformed(null);
                }
            });

            jlb_lmore1.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    if (jp_lb1.isVisible())
                        jp_lb1.setVisible(false);
                    else
                        jp_lb1.setVisible(true);
                }
            });

            jlb_lmore2.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    if (jp_lb2.isVisible())
                        jp_lb2.setVisible(false);
                    else
                        jp_lb2.setVisible(true);
                }
            });
        }

        public void goBack() {

        }

        public void goCommit() {

        }

        public void goNext() {

        }

        public void goFocused() {
            setClosingOption(CLOSING_OPTION.DISABLE_PROMPT_CLOSING);
        }

        public boolean doValidate() {
            return isInputValid;
        }

        public void goHide() {

        }

        public void goUpdate() {
        }

        @Override
        public void loadConfig() throws Exception {
            // Long.parseLong throws NumberFormatException when the ExpID item is absent or not
            // numeric. That exception is not caught here, so it propagates to initWindowPages and
            // is shown as a session load error.
            String exp_id = getConfigItem(WIZARD_CONFIG_KEYS.ExpID);
            exp.setEXPID(Long.parseLong(exp_id));

            try {
                exp.loadExpFromDB(ArrayTrackDesk.getSharedInstance().getNewConnection());

                isInputValid = true;
                return;
            } catch (SQLException e){
                isInputValid = false;
                setConfigValid(false);
                throw new Exception("Cannot load experiment, please verify the information in your file is valid");
            }
        }

        @Override
        public void putConfig() {
            // Only the mode is saved from this page; the experiment ID is saved by the name page
            // through putExpToConfig.
            setConfigItem(WIZARD_CONFIG_KEYS.WizardStatus, wizardStatus.toString());
        }

    }

    private class dataFolderPage extends WizardContentPanel {
        /**
         * Text for the import page's title and status messages: waiting to import, import failed,
         * import succeeded, and no table uploaded yet.
         */
        static final String desc1 = "Assign data folder then click 'Import' to start import: ";
        static final String desc2 = "<html><body>(If data importing does not finish successfully.<br>you can import the files by right-clicking on the<br>experiment name in the database panel to the left<br>and selecting 'Batch Import Data -- SimpleTox')</body></html>";
        static final String desc4 = "<html><body><font size=5 color=blue>Data importing failed, please check with the detailed import log<br>and import it later under the experiment tree node on the<br> database panel of the left side</font></body></html>";
        static final String desc5 = "<html><body><font size=5 color=blue>Data importing finished successfully, <br>click 'Finish' button to close the wizard<br></font></body></html>";
        static final String desc6 = "<html><body><font color=blue>Please upload your SimpleTox format Excel file at previous page before <br> assign data folder below then click 'Import' to start import: </font></body></html>";
        static final String desc_btn_new_exp = "Import";
        static final String desc_btn_existing_exp = "Import";

        JLabel lab_title = new JLabel(desc1);
        JEditorPane p_msg = new JEditorPane();
        /**
         * Labels of the two chooser fields; the same strings are used as keys in every setFilePath
         * and getFilePath call on files_dlg.
         */
        String[] files_to_choose = {"Hybridizations File", "Data Files Directory"};
        MultipleFileChooserSimpleTox files_dlg;
        JPanel pnl_mfchooser = new JPanel();
        /**
         * When ticked, the import runs with a batch size of -1 instead of 200; see
         * promptDoFFImport.
         */
        JCheckBox ck_batch_size = new JCheckBox("Get more detailed error log (this option will slow down importing speed)");
        ActionListener al_files_dlg;
        AbstractAction al_import;
        /**
         * True while the current experiment is not yet in the database. It is set on focus and
         * cleared once the Import action has saved the experiment.
         */
        boolean isExpNewCreated = false;

        public dataFolderPage(String name, WizardSection wizard_section) {
            super(name, "Data Import", wizard_section);

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            JPanel jp_title = new JPanel();
            add(jp_title);
            jp_title.add(lab_title);

            add(pnl_mfchooser);

            JPanel jp_batch_opt = new JPanel();
            jp_batch_opt.add(ck_batch_size);
            add(jp_batch_opt);

            JPanel jp_msg = new JPanel();
            p_msg.setContentType("text/html");
            p_msg.setOpaque(false);
            p_msg.setText(desc2);
            jp_msg.add(p_msg);
            add(jp_msg);

            // init() must run before addActionListeners, because init creates files_dlg and the
            // listener setup dereferences it.
            init();

            addActionListeners();
        }

        private void addActionListeners(){
            // Reacts only to the chooser's IMPORTING_DONE command. It records F or T in simpleTox,
            // switches the message and footer, and on success leaves only Finish in the footer of
            // the current window.
            al_files_dlg = new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    if (e.getActionCommand().equalsIgnoreCase("IMPORTING_DONE")){
                        boolean result = files_dlg.isImportingSucc();
                        Utils.println_debug("Get event from MultipleFileChooserSimpleTox:" + files_dlg.isImportingSucc());

                        if (!result){
                            simpleTox.setIsImportingDone(SimpleTox.IMPORTING_STATUS.F);
                            updateUIImportingFailed();
                        }else{
                            simpleTox.setIsImportingDone(SimpleTox.IMPORTING_STATUS.T);
                            updateUIImportingSucceed();

                            WizardWindow ww = getWizardSection().getWindow(getWizardSection().getCurWinIndex());
                            if (ww != null){
                                WizardButton[] btns = {finishBtn};
                                ww.getFooter().setFooterButtons(btns);
                                ww.getFooter().updateFooter();
                            }
                        }
                        // The chooser is reset after every outcome, so a failed import can be
                        // retried from the same page.
                        files_dlg.setParamsBeforeImporting();
                    }
                }
            };
            // The chooser instance is reused across inits, so existing listeners are cleared
            // first; otherwise each rebuild would add another copy of this handler.
            files_dlg.actionListeners.clear();
            files_dlg.addActionListener(al_files_dlg);

            // Both label constants hold the same text, so the button reads the same whether or not
            // the experiment still has to be created.
            al_import = new AbstractAction(isExpNewCreated ? desc_btn_new_exp : desc_btn_existing_exp){
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Import requires a table path that is set and points to an existing file.
                        // Otherwise both chooser fields are blanked and the user is sent back to
                        // the preview page.
                        if (simpleTox.SpreadSheet.filePath == null || simpleTox.SpreadSheet.filePath.length() < 1 || !new File(simpleTox.SpreadSheet.filePath).exists()){
                            files_dlg.setFilePath("Hybridizations File", "");
                            files_dlg.setFilePath("Data Files Directory", "");
                            throw new Exception("File path not assigned.");
                        }
                        files_dlg.setFilePath("Hybridizations File", simpleTox.SpreadSheet.filePath);
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please upload a valid SimpleTox table in previous page.\n", "Invalid File", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }

                    updateUIImportingNotDone();

                    // An experiment that already exists may only receive data while it is empty;
                    // isEmptyExp shows its own message and returns false for a non-empty one.
                    if (!isExpNewCreated){
                        try {
                            if (!isEmptyExp())
                                return;
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                            JOptionPane.showMessageDialog((Component) e.getSource(), "Sorry, database accee error, data cannot be imported for this experiment.", "Database error", JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                    }else{
                        // save the new experiment before importing into it
                        Connection conn_exp = null;
                        // A new experiment is saved in its own transaction before any data is
                        // imported into it. Clearing isExpNewCreated right after the save means a
                        // second press of Import will not create the experiment again.
                        try {
                            conn_exp = ArrayTrackDesk.getSharedInstance().getNewConnection();
                            conn_exp.setAutoCommit(false);
                            exp.saveExpNew(conn_exp);
                            isExpNewCreated = false;
                            conn_exp.commit();
                            conn_exp.setAutoCommit(true);
                            conn_exp.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            if (conn_exp != null){
                                try {
                                    // Rollback is attempted only when a connection was obtained;
                                    // any failure, including one from saveExpNew, stops the
                                    // import.
                                    conn_exp.rollback();
                                } catch (SQLException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            JOptionPane.showMessageDialog((Component) e.getSource(), "Error saving the experiment.", "Error", JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                    }

                    promptDoFFImport(exp.getEXPID());
                }
            };

            if (al_import != null){
                importBtn.removeActionListener(al_import);
                al_import.setEnabled(true);
                importBtn.setAction(al_import);
            }
        }

        /**
         * Does nothing when the chooser reports it was cancelled. new File(null) throws
         * NullPointerException, so an unset chooser path lands in the catch and shows the file
         * error.
         */
        private void promptDoFFImport(long expid){
            if (!files_dlg.wasCancelled()){
                File hybs_file = null;
                File data_files_dir = null;
                try {
                    hybs_file = new File(files_dlg.getFilePath("Hybridizations File"));
                    data_files_dir = new File(files_dlg.getFilePath("Data Files Directory"));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(getContentPane(), "Error reading the data files, please check.", "File error", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                Dialog dlg = getWizardSection().getWizard();
                int batch_import_size = ck_batch_size.isSelected() ? -1 : 200;    // -1 imports one by one for a detailed error log

                // The importer runs with the wizard dialog as parent and the normal scaling target
                // from ClientRCelProcessor. Failure and success are passed back to files_dlg as
                // action commands "false" and "true"; a cancel is ignored.
                FFImporter.promptLaunchFFImporter(dlg, expid, hybs_file, data_files_dir, ClientRCelProcessor.getNormalScalingTarget(), new FFImporter.ImportEvent.Listener(){
                    public void importCanceled() {
                    }

                    public void importFailed() {
                        files_dlg.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "false"));
                    }

                    public void importSucceeded() {
                        files_dlg.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "true"));
                    }
                }, batch_import_size);
            }
        }

        public void init(){
            // The chooser is built once with an "xls" filter for the hybridizations file and null
            // for the directory field; later inits only clear its fields.
            if (files_dlg == null)
                files_dlg = new MultipleFileChooserSimpleTox(files_to_choose, new String[]{"xls", null});
            else
                files_dlg.clearFields();

            pnl_mfchooser.removeAll();
            pnl_mfchooser.add(files_dlg);

            updateUIImportingNotDone();

            revalidate();
            repaint();
            pack();
        }

        /**
         * On failure the import buttons stay available, and closing the dialog again offers to
         * save the session config.
         */
        private void updateUIImportingFailed(){
            p_msg.setText(desc4);
            WizardButton[] btns = {backBtn, importBtn, cancelBtn};
            setFooterButtons(btns);
            setClosingOption(CLOSING_OPTION.ENABLE_PROMPT_CONFIG);
        }

        /**
         * On success the footer is reduced to Finish, the close prompt is turned off, and the
         * database tree selects the hybridizations of this experiment's ID.
         */
        private void updateUIImportingSucceed(){
            p_msg.setText(desc5);
            WizardButton[] btns = {finishBtn};
            setFooterButtons(btns);
            setClosingOption(CLOSING_OPTION.DISABLE_PROMPT_CLOSING);

            Set<Long> exp_ids = new HashSet<Long>();
            exp_ids.add(exp.getEXPID());
            DatabaseContentsTree tree = ArrayTrackDesk.getSharedInstance().getDatabaseContentsTree();
            tree.clearSelection();
            tree.selectHybsInExps(exp_ids);
        }

        private void updateUIImportingNotDone(){
            p_msg.setText(desc2);
            WizardButton[] btns = {backBtn, importBtn, cancelBtn};
            setFooterButtons(btns);
            setClosingOption(CLOSING_OPTION.ENABLE_PROMPT_CONFIG);
        }

        /**
         * Looks up this page's own window index; -1 means the page is not currently a window in
         * its section, and the footer is left alone.
         */
        private void setFooterButtons(WizardButton[] btns){
            int id = getWizardSection().getWinIndexByPageName(getPageName());
            if (id < 0)
                return;

            WizardWindow ww = getWizardSection().getWindow(id);
            if (ww != null){
                ww.getFooter().setFooterButtons(btns);
                ww.getFooter().updateFooter();
            }
        }

        @Override
        public void goBack() {
        }

        @Override
        public void goCommit() {
        }

        @Override
        public void goNext() {
        }

        @Override
        public void goFocused() {
            // Every time the page gains focus, the chooser fields are refilled from the table
            // path: the table file goes into the hybridizations field, and its parent folder
            // becomes the default data directory.
            setClosingOption(CLOSING_OPTION.ENABLE_PROMPT_CONFIG);

            if (simpleTox.SpreadSheet.filePath == null)
                Utils.println_debug("goFocus: HYBS_FILE_LABEL=NULL");
            else
                Utils.println_debug("goFocus: HYBS_FILE_LABEL=" + simpleTox.SpreadSheet.filePath + ", DATA_FILES_DIR_LABEL=" + new File(simpleTox.SpreadSheet.filePath).getParent());

            if (simpleTox.SpreadSheet.filePath != null && simpleTox.SpreadSheet.filePath.length() >= 1 && new File(simpleTox.SpreadSheet.filePath).exists()){
                files_dlg.setFilePath("Hybridizations File", simpleTox.SpreadSheet.filePath);
                files_dlg.setFilePath("Data Files Directory", new File(simpleTox.SpreadSheet.filePath).getParent());
                lab_title.setText(desc1);
            }else{
                files_dlg.setFilePath("Hybridizations File", "");
                files_dlg.setFilePath("Data Files Directory", "");
                lab_title.setText(desc6);
            }

            try {
                // Decides whether Import must save a new experiment first. If the database check
                // fails, the previous value is kept.
                if (!exp.isExpInDB())
                    isExpNewCreated = true;
                else
                    isExpNewCreated = false;
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (al_import != null)
                al_import.putValue(AbstractAction.NAME, isExpNewCreated ? desc_btn_new_exp : desc_btn_existing_exp);
        }

        @Override
        public boolean doValidate() {
            return true;
        }

        @Override
        public void goHide() {
        }

        @Override
        public void goUpdate() {
        }

        /**
         * Runs after the preview page's loadConfig has read the same SimpleToxTableFilePath item.
         * A saved path is applied to the chooser only if it still exists on disk.
         */
        @Override
        public void loadConfig() {
            simpleTox.SpreadSheet.filePath = getConfigItem(WIZARD_CONFIG_KEYS.SimpleToxTableFilePath);
            if (simpleTox.SpreadSheet.filePath != null && new File(simpleTox.SpreadSheet.filePath).exists())
                files_dlg.setFilePath("Hybridizations File", simpleTox.SpreadSheet.filePath);

            simpleTox.dataFilePath = getConfigItem(WIZARD_CONFIG_KEYS.DataFilePath);
            if (simpleTox.dataFilePath != null && new File(simpleTox.dataFilePath).exists())
                files_dlg.setFilePath("Data Files Directory", simpleTox.dataFilePath);

            // Restores the import outcome. T or F, ignoring case, restores the matching UI; any
            // other non-null value shows the not-done state; a missing item leaves the status at N
            // without touching the UI.
            String impDone = getConfigItem(WIZARD_CONFIG_KEYS.IsImportingDone);
            SimpleTox.IMPORTING_STATUS isImpDone = SimpleTox.IMPORTING_STATUS.N;
            if (impDone != null){
                if (impDone.equalsIgnoreCase(SimpleTox.IMPORTING_STATUS.F.toString())){
                    isImpDone = SimpleTox.IMPORTING_STATUS.F;
                    updateUIImportingFailed();
                }else if (impDone.equalsIgnoreCase(SimpleTox.IMPORTING_STATUS.T.toString())){
                    isImpDone = SimpleTox.IMPORTING_STATUS.T;
                    updateUIImportingSucceed();
                }else
                    updateUIImportingNotDone();
            }
            simpleTox.setIsImportingDone(isImpDone);
        }

        @Override
        public void putConfig() {
            // Saves the data folder as it stands in the chooser, which may differ from the folder
            // derived from the table path.
            setConfigItem(WIZARD_CONFIG_KEYS.DataFilePath, files_dlg.getFilePath("Data Files Directory"));
            setConfigItem(WIZARD_CONFIG_KEYS.IsImportingDone, simpleTox.getIsImportingDone().toString());
        }
    }

    /**
     * A user group is stored as the experiment's OWNERID, and existing groups are read from the
     * OWNERID column of the EXP table.
     */
    private class userGroupPage extends WizardContentPanel {   // owner - a user of each given experiment
        static final String desc = "Select a User Group to associate your Experiment with:";
        static final String desc1 = "(e.g., jWilliams_Liver; John_Lab; ...)";
        String notes = "<html><font color=blue><UL><LI>A User Group contains a collection of experiments and thus provides"+
                "<br> a convenient way to organize a set of similar experiments. "+
                "<br>For example, jWilliams_Liver indicates John Williams created this User Group"+
                "<br> for study of liver toxicity.</UL></font></html>";
        /**
         * Key under which the last used group is saved in the user preferences;
         * setCurrentUserSelected uses it as a fallback.
         */
        static final String key_cur_usergroup = "CurUserGroup";

        JRadioButton jrb_existing_user;
        JComboBox jcb_usergroup;
        JPanel jp_existing_user = new JPanel(new FlowLayout());
        JRadioButton jrb2;
        JTextField tf1;
        JPanel p_new_user = new JPanel(new FlowLayout());

        ButtonGroup jbg;

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        public userGroupPage(String name) {
            super(name, "User Group");

            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0, 4, 10, 0);

            setLayout(gridbag);

            JLabel lab1 = new JLabel(desc);
            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy = 0;
            add(lab1, c );

            jrb_existing_user = new JRadioButton("Select an existing User Group", true);
            jcb_usergroup = new JComboBox();

            // A database error while loading the groups is only printed, leaving the combo with
            // just the "--Select--" entry.
            try {
                loadUserGroupName();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy = 1;
            jp_existing_user.add(jrb_existing_user);
            jp_existing_user.add(jcb_usergroup);
            add(jp_existing_user, c );

            jrb2 = new JRadioButton("Create a new User Group");
            tf1 = new JTextField(10);
            tf1.setText("");
            JLabel eg_group_label = new JLabel("(e.g., jWilliams_Liver; John_Lab; ...)");
            c.gridwidth = 3;
            c.gridx = 0;
            c.gridy = 2;
            p_new_user.add(jrb2);
            p_new_user.add(tf1);
            p_new_user.add(eg_group_label);
            add(p_new_user, c );

            JLabel notes_label = new JLabel(notes);
            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy = 3;
            add(notes_label, c );

            jbg = new ButtonGroup();
            jbg.add(jrb_existing_user);
            jbg.add(jrb2);

            setAlignmentX(Component.LEFT_ALIGNMENT);

            validate();
            repaint();
            pack();

            init();
            addActionListeners();
        }

        /**
         * Index 0 is always the "--Select--" placeholder, which is why the lookups below treat
         * index 0 as "not found". Only owner IDs of experiments readable by the logged-in user are
         * loaded; the user name fills the parameter of the readable-IDs subquery.
         */
        private void loadUserGroupName() throws SQLException{
            jcb_usergroup.removeAllItems();

            jcb_usergroup.addItem("--Select--");

            String where_cond = " expid IN (" + 
                    ArrayTrackDesk.getSharedInstance().getUserParameterizedReadableExpIdsQuery() +
                    ") ";

            Object [] where_param_vals = { ArrayTrackDesk.getSharedInstance().getUserNameUpper() };

            JComboBoxWithComplexItems.LoadJComboxItems(jcb_usergroup, ArrayTrackDesk.getSharedInstance().getNewConnection(), "EXP e", "OWNERID" , where_cond, where_param_vals, true);

            jcb_usergroup.revalidate();
            jcb_usergroup.repaint();
        }

        public void init(){
            // doClick selects the existing-group radio through its normal action path, rather than
            // just setting the model.
            jrb_existing_user.doClick();

            setCurrentUserSelected();
        }

        /**
         * The first available source wins: the experiment's owner, then the logged-in user name,
         * then the saved preference. A source that is set but not found in the combo leaves the
         * placeholder selected; later sources are not tried.
         */
        private void setCurrentUserSelected(){
            int idx = 0;    // a user chose from existing user group by default

            if (exp != null && exp.getOWNERID() != null){
                int i1 = getIndexForComboItem(jcb_usergroup, exp.getOWNERID());
                if (i1 > 0)
                    idx = i1;   //user selected from existing group
            }else if (ArrayTrackDesk.getSharedInstance().getUserNameUpper() != null){   // read current user name from database connection info
                String curug = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
                int i1 = getIndexForComboItem(jcb_usergroup, curug);
                if (i1 > 0)
                    idx = i1;   //user selected from existing group
            }else if(ArrayTrackDesk.getSharedInstance().getUserPref(key_cur_usergroup, null) != null){
                String curug = ArrayTrackDesk.getSharedInstance().getUserPref(key_cur_usergroup, null);
                int i1 = getIndexForComboItem(jcb_usergroup, curug);
                if (i1 > 0)
                    idx = i1;   //user selected from existing group
            }

            Utils.println_debug("Get current user:" + jcb_usergroup.getItemAt(idx));

            jcb_usergroup.setSelectedIndex(idx);
        }

        /**
         * Case-insensitive match against each entry cast to String; returns 0, the placeholder,
         * when nothing matches. For example, "jdoe" matches an entry "JDOE" at index 3 and returns
         * 3.
         */
        private int getIndexForComboItem(JComboBox jbox, String item){
            int idx = 0;
            for(int i = 0; i< jbox.getItemCount(); i++)
                if(item.equalsIgnoreCase( (String) jbox.getItemAt(i))){
                    idx = i;
                    break;
                }
            return idx;
        }

        private void addActionListeners(){
            // Giving focus to a field selects its radio button, so the choice that doValidate and
            // goNext read follows whichever field the user touched last.
            tf1.addFocusListener(new FocusListener(){
                @Override
                public void focusGained(FocusEvent e) {
                    jrb2.doClick();
                }

                @Override
                public void focusLost(FocusEvent e) {
                }});

            jcb_usergroup.addFocusListener(new FocusListener(){
                @Override
                public void focusGained(FocusEvent e) {
                    jrb_existing_user.doClick();
                }

                @Override
                public void focusLost(FocusEvent e) {
                }});
        }

        @Override
        public void goBack() {

        }

        @Override
        public void goCommit() {

        }

        @Override
        public void goNext() {
            // A new group's name is trimmed and uppercased, so "john_lab " becomes "JOHN_LAB". If
            // the existing-group radio is selected with the placeholder, OWNERID is left
            // unchanged, but doValidate rejects that case anyway.
            if(jbg.getSelection() == jrb_existing_user.getModel()){
                if (jcb_usergroup.getSelectedIndex() > 0){  //existing an user group
                    exp.setOWNERID(jcb_usergroup.getSelectedItem().toString().toUpperCase());
                }
            }else{
                exp.setOWNERID(tf1.getText().trim().toUpperCase());
            }
        }

        public void goFocused() {
            setClosingOption(CLOSING_OPTION.DISABLE_PROMPT_CLOSING);

            try {
                // An experiment already in the database keeps its owner: the controls are locked
                // to it. Otherwise they are unlocked and the default selection is computed again.
                if (exp!=null && exp.isExpInDB()){
                    jcb_usergroup.setSelectedItem(exp.getOWNERID());
                    jcb_usergroup.setEnabled(false);
                    jrb_existing_user.setEnabled(false);
                    jrb2.setEnabled(false);
                    tf1.setEnabled(false);
                }else{
                    jcb_usergroup.setEnabled(true);
                    jrb_existing_user.setEnabled(true);
                    jrb2.setEnabled(true);
                    tf1.setEnabled(true);
                    setCurrentUserSelected();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        public boolean doValidate() {
            if(jbg.getSelection() == jrb_existing_user.getModel() && jcb_usergroup.getSelectedIndex() == 0){
                JOptionPane.showMessageDialog(this, "Please select an existing User Group.");
                return false;
            }
            if(jbg.getSelection() == jrb2.getModel() && tf1.getText().trim().isEmpty() ){
                JOptionPane.showMessageDialog(this, "Please input User Group.");
                return false;
            }
            return true;
        }

        public void goHide() {
            // Remembers the chosen owner as the user preference, so the next wizard session starts
            // with this group selected.
            ArrayTrackDesk.getSharedInstance().setUserPref(key_cur_usergroup, exp.getOWNERID());
        }

        public void goUpdate() {
            try {
                // Reloads the group list, for example after promptSaveExp has created an
                // experiment under a new group.
                loadUserGroupName();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            revalidate();
            repaint();
        }

        @Override
        public void loadConfig() {
            String uname = getConfigItem(WIZARD_CONFIG_KEYS.UserName);

            if (uname != null){
                // The saved name is selected in uppercase; if the combo's selected index is below
                // 1, the name is put in the new-group field instead.
                jcb_usergroup.setSelectedItem(uname.toUpperCase());
                if (jcb_usergroup.getSelectedIndex() < 1){
                    jrb2.setSelected(true);
                    tf1.setText(uname);
                }else
                    jrb_existing_user.setSelected(true);
            }
        }

        @Override
        public void putConfig() {
        }

    }

    private class expNamePage extends WizardContentPanel {
        static final String desc = "The name of the experiment to associate your data with:";
        static final String notes = "<html><font color=blue><UL><LI>Experiment Name can be any text. We recommend that you choose "+
                "<br> a descriptive name.</UL></font></html>";
        static final String desc_example = "(e.g., myexp; Rat treated with drug; ...)";
        static final String desc_ptc = "Attach protocols (Optional)";
        static final String msg_dup_expname = "Can't assign duplicate experiment names.";
        /**
         * Messages for duplicate names, for the refusal to save a new experiment early, and for
         * saving.
         */
        static final String msg_dup_expname_same_usergroup = "The experiment already exists under current user group, \r\n do you want to reload the exp information?";
        static final String msg_not_save_new_exp = "Changes to the new experiment will be saved to DB later on when it is created.";
        static final String prompt_saving = "The experiment will be saved to Database";

        static final String new_exp_name = "Input a new experiment name";
        static final String sel_exp_name = "Select an existing experiment";
        static final String sel_exp_name2 = "Or pick an existing experiment name";

        /**
         * Rows returned by the last loadExpNameCombo. Each combo item is a list whose element 1 is
         * EXPID and element 2 is OWNERID, as read by the handlers below.
         */
        Vector<ArrayList> al_exp;
        JPanel jp_existing_exp = new JPanel(new FlowLayout());
        JPanel jp_existing_exp2 = new JPanel(new FlowLayout());
        JLabel lab_existing_exp = new JLabel(sel_exp_name2);
        JComboBox jcb_expname = new JComboBox();
        JButton btn_sel_exp = new JButton("Select");

        JPanel jp_new_exp = new JPanel();
        JLabel lab_new_exp = new JLabel(new_exp_name);
        JLabel lab_egname = new JLabel(desc_example);
        JTextField tf_expname = new JTextField(10);

        JTextArea jta_expdesc = new JTextArea();
        JPanel jp_expdesc = new JPanel();
        JCheckBox jckProtocol = new JCheckBox(desc_ptc, false);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        /**
         * Next free grid row; each add in the constructor takes and increments it, so the
         * components stack in the order they are added.
         */
        int gb_y = 0; //grid bag layout current y position

        /**
         * Tracks the protocol checkbox. The second flag prevents the protocol window from being
         * inserted twice.
         */
        boolean showAdditionalExpInfo = false;      // show exp additional info JPanel
        boolean hasAdditionalExpInfoShown = false;  // was shown exp additional info JPanel
        boolean isInputValid  = true;
        boolean isExpExisting = true;

        public expNamePage(String name) {
            super(name, "Experiment Name");

            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0, 4, 10, 0);

            setLayout(gridbag);

            JLabel lab1 = new JLabel( desc);
            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy = gb_y++;
            add(lab1, c );

            tf_expname.setText("");
            c.gridwidth = 3;
            c.gridx = 0;
            c.gridy = gb_y++;
            jp_new_exp.add(lab_new_exp);
            jp_new_exp.add(tf_expname);
            jp_new_exp.add(lab_egname);
            add(jp_new_exp, c );

            c.gridwidth = 2;
            c.gridx = 0;
            c.gridy = gb_y++;
            // This panel holding the experiment combo is not added to the page; it is the message
            // body of the "Select" confirm dialog.
            jp_existing_exp2.add(jcb_expname);

            jp_existing_exp.add(lab_existing_exp);
            add(jp_existing_exp, c );

            jp_existing_exp.add(btn_sel_exp);
            btn_sel_exp.setFont(new Font("Times New Roman", 3, 12));


            JLabel lab_notes = new JLabel(notes);
            c.gridwidth = 2;
            c.gridx = 0;
            c.gridy = gb_y++;
            add(lab_notes, c );

            c.gridx = 0;
            c.gridy = gb_y++;
            add(Box.createVerticalStrut(10), c);

            jp_expdesc.setToolTipText("Brief description of your experiment");

            JLabel lab_expdesc = new JLabel("Experiment Description:\r\n (Optional)");
            jp_expdesc.add(lab_expdesc);

            jta_expdesc.setLineWrap(true);
            jta_expdesc.setWrapStyleWord(true);

            JScrollPane expNoteScrollPane = new JScrollPane(jta_expdesc);
            expNoteScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            expNoteScrollPane.setPreferredSize(new Dimension(250, 50));
            expNoteScrollPane.setMaximumSize(new Dimension(250, 50));

            jp_expdesc.add(expNoteScrollPane);

            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy = gb_y++;
            add(jp_expdesc, c );

            c.gridx = 0;
            c.gridy = gb_y++;
            add(Box.createVerticalStrut(20), c);

            c.gridwidth = GridBagConstraints.REMAINDER;
            c.gridx = 0;
            c.gridy = gb_y++;
            add(jckProtocol, c);

            setAlignmentX(Component.LEFT_ALIGNMENT);

            validate();
            repaint();
            pack();

            init();

            addActionListeners();
        }

        public void init(){
            if(showAdditionalExpInfo)
            {jckProtocol.doClick(); hasAdditionalExpInfoShown = true;}

            tf_expname.setText("");
            isInputValid = true;
            jckProtocol.setSelected(false);
        }

        /**
         * Lists only experiments owned by the current group, readable by the user and with no rows
         * in the sample table, that is, experiments still empty and able to take an import. The
         * parameters follow the placeholders: the owner first, then the user name for the
         * subquery.
         */
        private void loadExpNameCombo() throws SQLException {
            jcb_expname.removeAllItems();
            jcb_expname.addItem(SELECT);

            String fields[] = {"EXPTITLE", "EXPID", "OWNERID"};
            String str_where = "ownerid = ? AND expid IN (" + 
                    ArrayTrackDesk.getSharedInstance().getUserParameterizedReadableExpIdsQuery() +
                    ") " +
                    " AND not exists (SELECT 1 FROM sample s WHERE s.expid=e.EXPID)";

            Object [] where_param_vals = {exp.getOWNERID(), ArrayTrackDesk.getSharedInstance().getUserNameUpper() };

            al_exp = JComboBoxWithComplexItems.LoadJComboxItems(jcb_expname, ArrayTrackDesk.getSharedInstance().getNewConnection(), "EXP e", fields, str_where, where_param_vals, "EXPTITLE", true);
        }

        private void setCurrentExpSelected(){
            jcb_expname.setSelectedIndex(getExpIndexByNameUnderCurUserGroup());
        }

        /**
         * Looks the typed title up among the listed experiments. If it is found, the experiment is
         * loaded by that ID and its stored description replaces the text area.
         */
        private void setExpInfo(){
            int i = getExpIndexByNameUnderCurUserGroup(); // assume the exp and usergroup info in config are valid
            if(i>0){
                ArrayList al = (ArrayList) jcb_expname.getItemAt(i);
                exp.setEXPID(Long.parseLong(al.get(1).toString()));

                try {
                    exp.loadExpFromDB(ArrayTrackDesk.getSharedInstance().getNewConnection());
                    jta_expdesc.setText(exp.getDESCRIPTION());
                } catch (SQLException e1) {
                    JOptionPane.showMessageDialog(this, "Error loading the exp message.");
                    e1.printStackTrace();
                }
            }
        }

        /**
         * Copies the form into `exp` and sets isInputValid. An empty name fails. A name matching a
         * listed experiment loads that experiment unless it is already the current one. A name
         * that is unlisted but used elsewhere in the database fails as a duplicate. Any other name
         * resets EXPID to -1, marking a new experiment.
         */
        private void checkUserInput(){       // Copy input value to exp
            if(tf_expname.getText().isEmpty()){
                JOptionPane.showMessageDialog(this, "Please input experiment name.");
                isInputValid = false;
                return;
            }

            exp.setEXPTITLE(tf_expname.getText().trim());

            // check duplication of experiment name under current user group
            int i = getExpIndexByNameUnderCurUserGroup();
            // Example: the combo holds the placeholder, "Liver1" with ID 42 and "Kidney" with ID
            // 7. The user types "liver1" while EXPID is -1. The name index is 1, the ID index is 0
            // because EXPID is not positive, so they differ and experiment 42 is loaded.
            if(i > 0){     // Duplicate name
                if(i != getExpIndexByIDUnderCurUserGroup()){
                    setExpInfo();   // overwrite description

                    isInputValid = true;   // don't return, so the description can be read in
                }
            }else if(exp.isDupNameInDB()){ //check exp name in DATABASE
                JOptionPane.showMessageDialog(getRootPane(), msg_dup_expname, "Duplicate ID", JOptionPane.WARNING_MESSAGE);
                isInputValid = false;
            } else{
                exp.setEXPID(-1);
                isInputValid = true;
            }

            // Get Description info
            if (jta_expdesc.getText() != null)
                exp.setDESCRIPTION(jta_expdesc.getText());
        }

        /**
         * Compares the title against each item's string form, ignoring case, starting after the
         * placeholder; returns 0 when there is no title or no match.
         */
        private int getExpIndexByNameUnderCurUserGroup(){
            int idx = 0;
            if(exp.getEXPTITLE() != null)
                for(int i = 1; i< jcb_expname.getItemCount(); i++ )
                    if(exp.getEXPTITLE().equalsIgnoreCase( jcb_expname.getItemAt(i).toString() ) ){
                        idx = i;
                        break;
                    }
            return idx;
        }

        /**
         * Matches EXPID against element 1 of each item; returns 0 for an unsaved experiment, where
         * EXPID is 0 or less, or when there is no match.
         */
        private int getExpIndexByIDUnderCurUserGroup(){
            int idx = 0;
            if(exp.getEXPID() > 0)
                for(int i = 1; i< jcb_expname.getItemCount(); i++ ){
                    ArrayList al = (ArrayList) jcb_expname.getItemAt(i);
                    if(exp.getEXPID() == Long.parseLong(al.get(1).toString())){
                        idx = i;
                        break;
                    }
                }
            return idx;
        }

        private void addActionListeners(){
            // add handler for exp select from a list
            btn_sel_exp.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    try {
                        loadExpNameCombo();
                    } catch (SQLException e2) {
                        e2.printStackTrace();
                    }

                    if ( JOptionPane.showConfirmDialog((Component) e.getSource(), jp_existing_exp2, sel_exp_name, JOptionPane.OK_CANCEL_OPTION) ==JOptionPane.OK_OPTION ){
                        // OK with the placeholder still selected drops any previously chosen
                        // experiment by resetting EXPID to -1.
                        if (jcb_expname.getSelectedIndex() <= 0){   // User Cancel or no selection
                            exp.setEXPID(-1);
                            return;
                        }

                        try{
                            ArrayList al = (ArrayList) jcb_expname.getSelectedItem();
                            exp.setEXPTITLE(al.toString());
                            exp.setEXPID(Long.parseLong(al.get(1).toString()));
                            exp.setOWNERID(al.get(2).toString());

                            tf_expname.setText(exp.getEXPTITLE());
                            exp.loadExpFromDB(ArrayTrackDesk.getSharedInstance().getNewConnection());
                            jta_expdesc.setText(exp.getDESCRIPTION());
                        } catch (SQLException e1) {
                            JOptionPane.showMessageDialog((Component) e.getSource(), "Error loading the exp message.");
                            exp.setEXPID(-1);
                            e1.printStackTrace();
                        }
                    }
                }
            });

            jckProtocol.setAction(new AbstractAction(desc_ptc){
                public void actionPerformed(ActionEvent e) {
                    // remember whether the protocol page should be shown
                    showAdditionalExpInfo = jckProtocol.isSelected();
                }
            });

            // saveBtn is shared by all windows, so each new instance of this page replaces its
            // action. A new experiment is not saved here; it is saved later, either by the Import
            // action or by promptSaveExp.
            saveBtn.setAction(new AbstractAction("Save"){
                public void actionPerformed(ActionEvent e) {
                    checkUserInput();  // Verify current exp

                    if (exp.getEXPID() < 0)
                    {JOptionPane.showMessageDialog(getRootPane(), msg_not_save_new_exp, "Create New Exp", JOptionPane.WARNING_MESSAGE); return;}

                    if(!ArrayTrackDesk.getSharedInstance().canUserUpdate(exp.getEXPID())){
                        JOptionPane.showMessageDialog((Component) e.getSource(), "You do not have write permission on the selected experiment.\nThe experiment owner must grant you write permission on the experiment before importing data into it.",
                                "Insufficient Privileges", JOptionPane.INFORMATION_MESSAGE);
                    }
                    else
                        promptSaveExp(null);   // Save current exp
                }
            });
        }

        /**
         * Inserts the protocol page as window 3, right after the name window, with header step
         * index 2, when the box is newly ticked; it is removed again when the box is cleared. For
         * example, with the box ticked, windows 3 and 4 move to 4 and 5.
         */
        private void showProtocolPage(){
            String[] pages = {pageNames.ProtocolPage.toString()};
            int[] headers = {2};

            WizardSection ws = getWizardSection();
            if (ws != null)
                if(showAdditionalExpInfo && (!hasAdditionalExpInfoShown)){
                    WizardButton[] btns = {backBtn, nextBtn, saveBtn};
                    ws.insert2Window(pages, 3, headers, btns);
                    hasAdditionalExpInfoShown = true;
                }else if(!showAdditionalExpInfo){
                    ws.removeFromWindow(pages);
                    hasAdditionalExpInfoShown = false;
                }
        }

        @Override
        public void goBack() {
        }

        @Override
        public void goCommit() {
        }

        @Override
        public void goNext() {
            // The window sequence is adjusted before validation, so the next move follows the
            // protocol choice. When the protocol page is shown, the empty-experiment check is left
            // to that page's goNext.
            showProtocolPage();
            isInputValid = true;
            checkUserInput();      // copy values to exp

            try {   // check empty experiment
                if (!showAdditionalExpInfo)
                    if (!isEmptyExp())
                        isInputValid = false;
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Error reading the experiment information.", "Database access error", JOptionPane.INFORMATION_MESSAGE);
                e.printStackTrace();
                isInputValid = false;
            }
        }

        @Override
        public void goFocused() {
            setClosingOption(CLOSING_OPTION.ENABLE_PROMPT_CONFIG);

            try {
                // Refreshed on every focus, so the list matches the owner just chosen on the group
                // page.
                loadExpNameCombo();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public boolean doValidate() {
            return isInputValid;
        }

        @Override
        public void goHide() {
        }

        @Override
        public void goUpdate() {

        }

        @Override
        public void loadConfig() {
            // Relies on the cover page's loadConfig having already loaded `exp`, including its
            // title, from the database.
            String ename = exp.getEXPTITLE();
            if (ename != null)
                tf_expname.setText(ename);
        }

        @Override
        public void putConfig() {
            putExpToConfig();
        }
    }

    private class importReviewPage extends WizardContentPanel{
        /**
         * Instruction text for the preview page; desc2, desc3 and the experiment title and owner
         * are combined into the second line.
         */
        static final String desc1_upload = "Upload an Excel file in SimpleTox format summarizing your data ";
        static final String desc4_upload = "              Upload file:";

        static final String desc1 = "You are importing the data summarized in the SimpleTox table.";
        static final String desc2 = " for Experiment ";
        static final String desc3 =  " under User Group ";
        static final String desc4 = " If this is correct, click the Browse button to upload your SimpleTox table.";

        static final String desc5 = "<html><body><font color=blue>Your SimpleTox file is shown above. Please review the information and ensure that <br>it is correct. If not, please correct your SimpleTox file and repeat the previous step.</font></body></html>";

        JScrollPane scrollPane = new JScrollPane(new JTable());
        JLabel labTitle1;
        JLabel labTitle2;
        JLabel labTitle3;
        JLabel labTitle;
        JLabel msg_file_shown = new JLabel(desc5);

        LinkedButton jlb1;

        /**
         * The chooser keeps its last directory in memory only; defaultPath also seeds the path
         * text field.
         */
        final StatefulFileChooser file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory, null);
        JButton jb1;
        JTextField tf1;
        JPanel browsePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JPanel msgPanel = new JPanel();

        public importReviewPage(String name){
            super(name, "Preview");

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            labTitle1 = new JLabel(desc1);
            add(labTitle1);

            labTitle2 = new JLabel(desc2);
            add(labTitle2);

            labTitle3 = new JLabel(desc3);
            add(labTitle3);

            JLabel lab3 = new JLabel(desc4_upload);
            jb1 = new JButton("Browse");

            tf1 = new JTextField(file_dlg.defaultPath, 20);

            browsePanel.add(lab3);
            browsePanel.add(tf1);
            browsePanel.add(Box.createHorizontalStrut(5));
            browsePanel.add(jb1);
            add(browsePanel);
            add(scrollPane, BorderLayout.CENTER);

            init();
            
            addActionListeners();
        }

        private void addActionListeners(){
            jb1.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    if (file_dlg.showOpenDialog( ArrayTrackDesk.getSharedInstance() )==JFileChooser.APPROVE_OPTION) {
                        try {
                            // The canonical path is stored in simpleTox, where the data folder
                            // page later reads it as the hybridizations file and derives the
                            // default data directory from it.
                            final String p = file_dlg.getSelectedFile().getCanonicalPath();
                            setFilePathTextField(p);

                            simpleTox.SpreadSheet.filePath  = p;

                            loadSimpleToxTable();
                        } catch (Exception ex) {
                            // On any load error the review hint is blanked, so the user is not
                            // told to review a table that did not load.
                            msg_file_shown.setText("");
                            JOptionPane.showMessageDialog(getContentPane(), "Error loading simpleTox table.");
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }

        public void init(){
            tf1.setText(file_dlg.defaultPath);

            labTitle1.setText(desc1_upload);
            labTitle1.setToolTipText(desc1);

            labTitle2.setText(" for Experiment \"" + exp.getEXPTITLE() + "\" " + desc3 + "\"" + exp.getOWNERID() + "\".");

            labTitle3.setText("");

            // Replaces the table view with an empty one and adds the message panel after it, so a
            // rebuilt page shows no table from a previous session.
            remove(scrollPane);
            scrollPane = new JScrollPane(new JTable());  //clear SPREADSHEET scrollPane
            add(scrollPane, BorderLayout.CENTER);
            add(msgPanel);
            msgPanel.add(msg_file_shown);
            msg_file_shown.setText("");

            revalidate();
            repaint();
            pack();
        }

        private void setFilePathTextField(String text) {
            tf1.setText(text);
            browsePanel.revalidate();
            browsePanel.repaint();
        }

        private void loadSimpleToxTable() throws IOException, FileFormatException{
            // A new spreadsheet object is built from the stored path and parsed. The scroll pane
            // and message panel are removed and re-added, so the message stays below the new table
            // in the box layout.
            simpleTox.SpreadSheet = new SimpleToxSpreadSheet(simpleTox.SpreadSheet.filePath);
            simpleTox.SpreadSheet.loadFile();

            remove(scrollPane);
            remove(msgPanel);

            JTable table = simpleTox.SpreadSheet.toJTable(1);
            // Automatic resizing is off, so wide tables scroll horizontally instead of squeezing
            // their columns.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            scrollPane = new JScrollPane(table);
            add(scrollPane, BorderLayout.CENTER);
            add(msgPanel);
            msg_file_shown.setText(desc5);

            revalidate();
            repaint();
            pack();
        }
        @Override
        public void goBack() {
        }

        @Override
        public void goCommit() {
        }

        @Override
        public void goNext() {
            // Only warns about a bad path; doValidate returns true, so this warning alone does not
            // stop the move to the next window.
            if ( simpleTox.SpreadSheet.filePath == null || simpleTox.SpreadSheet.filePath.length() < 1 || !new File(simpleTox.SpreadSheet.filePath).exists() )
                JOptionPane.showMessageDialog(this, "Invalid file path, please assign a valid file path.");
        }

        @Override
        public void goFocused() {
            setClosingOption(CLOSING_OPTION.ENABLE_PROMPT_CONFIG);

            labTitle1.setText(desc1_upload);
            labTitle1.setToolTipText(desc1);

            labTitle2.setText(" for Experiment \"" + exp.getEXPTITLE() + "\" " + desc3 + "\"" + exp.getOWNERID() + "\".");

            labTitle3.setText("");
        }

        /**
         * Ignores the requested size and fixes the page at the base dialog size minus margins, 780
         * x 440 with the current values.
         */
        public void setPreferredSize(Dimension preSize){
            super.setPreferredSize(new Dimension(dialog_Width - 20, dialog_Height - 160));
        }

        @Override
        public boolean doValidate() {
            return true;
        }

        @Override
        public void goHide() {

        }

        @Override
        public void goUpdate() {

        }

        @Override
        public void loadConfig() {
            String hybFilePath = getConfigItem(WIZARD_CONFIG_KEYS.SimpleToxTableFilePath);

            // A saved path is used only if the file still exists. Parse errors are printed and
            // leave the preview empty.
            if (hybFilePath != null && new File(hybFilePath).exists()){
                if (simpleTox == null)
                    simpleTox = new SimpleTox();
                simpleTox.SpreadSheet.filePath = hybFilePath;

                tf1.setText(hybFilePath);

                try {
                    loadSimpleToxTable();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (FileFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void putConfig() {
            // Saves the path of the table currently loaded, which the data folder page's
            // loadConfig reads back under the same key.
            setConfigItem(WIZARD_CONFIG_KEYS.SimpleToxTableFilePath, simpleTox.SpreadSheet.filePath);
        }

    }

    private class protocolPage extends WizardContentPanel{
        static final String desc = "Any protocol you wish to upload?";
        static final String prompt_saving = "The experiment will be saved to Database";

        LinkedButton jlb1;

        /**
         * Rows are laid out in a GridBagLayout inside a scroll pane; each protocol adds a label
         * cell and a panel that ends the row.
         */
        JPanel ptc_pane = new JPanel();//holds panels of protocol panel
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JScrollPane msg_scroller;

        boolean isInputValid  = true;

        public protocolPage(String name){
            super(name, "Protocols");

            ptc_pane.setLayout(gridbag);
            c.fill = GridBagConstraints.BOTH;
            msg_scroller =  new JScrollPane(ptc_pane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            msg_scroller.setPreferredSize( new Dimension(dialog_Width - 220, dialog_Height - 260));
            add(msg_scroller, BorderLayout.CENTER);

            jlb1 = new LinkedButton("Add additional protocols", "", "");
            jlb1.setOpaque(false);
            add(jlb1);

            init();

            addActionListeners();
        }

        /**
         * Shows one row for each PROTOCOL_TYPE value, with no file assigned.
         */
        public void init() {
            ptc_pane.removeAll();

            addDefaultProtocolsToPanel();

            revalidate();
            repaint();
            pack();
        }

        private void addActionListeners(){
            jlb1.addActionListener(new ActionListener(){

                public void actionPerformed(ActionEvent e) { // add new protocol
                    // Blank or cancelled input adds no row; a non-empty name is used as both the
                    // protocol type and its display name.
                    String newItem = JOptionPane.showInternalInputDialog(getContentPane(), "New Protocol Type:");
                    if (newItem != null && newItem.trim().length() > 0) {
                        addProtocolToPanel(newItem, newItem);
                        revalidate();
                        repaint();
                        pack();
                    } else
                        JOptionPane.showMessageDialog(getContentPane(), "Invalid protocol.");
                } 
            });
        }

        @Override
        public void goBack() {
        }

        @Override
        public void goCommit() {

        }

        @Override
        public void goNext() {
            //check empty experiment, don't save exp here.
            try {
                // The protocol page is the last step before the data folder page, so an experiment
                // that already holds data is refused here, before importing.
                if (!isEmptyExp())
                    isInputValid = false;
                else
                    isInputValid = true;
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Error reading the experiment information.", "Database access error", JOptionPane.INFORMATION_MESSAGE);
                e.printStackTrace();
                isInputValid = false;
            }
        }

        @Override
        public void goFocused() {
            // Each time the page gains focus, `exp` is reset to the default protocols, loaded from
            // the database, and the rows are rebuilt from the result. Files picked earlier through
            // Import are therefore dropped.
            setClosingOption(CLOSING_OPTION.DISABLE_PROMPT_CONFIG);

            addDefaultProtocolsToExp();

            try {
                exp.loadProtocols(ArrayTrackDesk.getSharedInstance().getNewConnection());
            } catch (SQLException e) {
                e.printStackTrace();
            }

            goUpdate();
        }

        @Override
        public boolean doValidate() {
            return isInputValid;
        }

        @Override
        public void goHide() {

        }

        @Override
        public void goUpdate() {
            ptc_pane.removeAll();

            for(Protocol p: exp.getProtocols())
                addProtocolToPanel(p);

            revalidate();
            repaint();
            pack();
        }

        //------------- loadConfig and putConfig--------------
        public void loadConfig() {
            addDefaultProtocolsToExp();
            if (exp != null)
                try {
                    exp.loadProtocols(ArrayTrackDesk.getSharedInstance().getNewConnection());
                    goUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }

        public void putConfig() {

        }

        //------------- add protocols to exp and panel--------------
        private void addNewProtocolToExp(String ptc_type, String newPtcName, String newPtcFileName, File newPtcFile, String ptc_desc){
            // A protocol without a saved experiment gets -1 as its experiment ID, matching the
            // unsaved-experiment marker used elsewhere.
            Protocol ptc = new Protocol(-1, (exp == null)? -1:exp.getEXPID(), ptc_type, newPtcName, newPtcFileName, newPtcFile, ptc_desc);

            if (exp != null)
                exp.addProtocol(ptc);
        }

        /**
         * Clears the experiment's protocols and adds one per PROTOCOL_TYPE, with no file; the
         * lowercase enum name becomes the type.
         */
        private void addDefaultProtocolsToExp() {
            if (exp != null)
                exp.getProtocols().clear();     // remove old protocols
            for(int i = 0; i< Protocol.PROTOCOL_TYPE.values().length; i++){
                Protocol.PROTOCOL_TYPE ptc = Protocol.PROTOCOL_TYPE.values()[i];
                addNewProtocolToExp(ptc.toString().toLowerCase(), ptc.displayedName(), null, null, ptc.displayedName());
            }
        }

        public void addProtocolToPanel(String ptc_type, String ptc_name){
            Protocol ptc = new Protocol(-1, (exp == null)? -1:exp.getEXPID(), ptc_type, ptc_name, null, null, ptc_name);
            addProtocolToPanel(ptc);
        }

        /**
         * The label takes one grid cell; the field and buttons panel uses REMAINDER, so each
         * protocol occupies exactly one row.
         */
        public void addProtocolToPanel(final Protocol ptc){         // add a protocol row into panel

            c.fill = GridBagConstraints.BOTH;
            c.anchor = GridBagConstraints.LINE_START;
            c.gridwidth = 1;
            
            //---------------------------Creation of JComponent--------------------------//
            JLabel newPtcLabel = new JLabel(ptc.getProtocolName() + ":");
            gridbag.setConstraints(newPtcLabel, c);

            final TF_FilePath importPtcField = new TF_FilePath(8, "Please use 'Import' or 'Export' button to browse the file path");

            JButton importPtcButton = new JButton("Import" , ImageIcons.getDatabaseImportIcon());
            importPtcButton.setToolTipText("uploading " + ptc.getProtocolType().toUpperCase() + " protocol file into database");
            JButton exportPtcButton = new JButton("Export" , ImageIcons.getDatabaseExportIcon());
            exportPtcButton.setToolTipText("downloading " + ptc.getProtocolType().toUpperCase() + " protocol file from database");

            JPanel new_ptc_panel = new JPanel();
            new_ptc_panel.add(importPtcField);
            new_ptc_panel.add(importPtcButton);
            new_ptc_panel.add(exportPtcButton);
            // Only a protocol already stored, with a positive ID, shows its file name; new rows
            // start blank.
            if (ptc.getProtocolID() > 0)
                importPtcField.setText(ptc.getFileName());

            c.anchor = GridBagConstraints.LINE_END;
            c.gridwidth = GridBagConstraints.REMAINDER;
            gridbag.setConstraints(new_ptc_panel, c);

            ptc_pane.add(newPtcLabel);
            ptc_pane.add(new_ptc_panel);

            //---------------------------Interactions-----------------------------------//
            importPtcButton.addActionListener(new ActionListener(){            
                public void actionPerformed(ActionEvent e) {			//event handler for import protocol button
                    File importPtcFile;
                    JFileChooser file_dlg = new JFileChooser();
                    file_dlg.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
                    file_dlg.setDialogTitle("Select Protocol Document File for Importing");

                    if(file_dlg.showOpenDialog((Component) e.getSource()) == JFileChooser.APPROVE_OPTION){
                        importPtcFile = file_dlg.getSelectedFile();
                        String importPtcFileName = importPtcFile.getName();
                        importPtcField.setText(importPtcFileName);

                        // Records the chosen file as a new protocol of the same type on `exp`;
                        // only the file name, not the full path, is shown in the field.
                        addNewProtocolToExp(ptc.getProtocolType(), ptc.getProtocolName(), importPtcFileName, importPtcFile, ptc.getDesc());
                    }
                }});

            exportPtcButton.addActionListener(new ActionListener(){            
                public void actionPerformed(ActionEvent e) {
                    if(exp != null){
                        // Export looks the protocol up on `exp` by type and does nothing when none
                        // is found.
                        Protocol p = exp.getProtocol(ptc.getProtocolType());
                        if(p!=null){
                            try {
                                p.exportProtocol(ArrayTrackDesk.getSharedInstance().getNewConnection(), getContentPane());
                            } catch (SQLException e1) {
                                JOptionPane.showMessageDialog(getContentPane(), "Export protocol document error, file does not exist in Database");
                                e1.printStackTrace();
                            } catch (Exception e1) {
                                JOptionPane.showMessageDialog(getContentPane(), "Export protocol document error, protocol or file does not exist");
                                e1.printStackTrace();
                            }
                        }
                    }
                }});
        }

        private void addDefaultProtocolsToPanel() {
            // add protocol UI
            for(int i = 0; i< Protocol.PROTOCOL_TYPE.values().length; i++){
                Protocol.PROTOCOL_TYPE ptc = Protocol.PROTOCOL_TYPE.values()[i];
                addProtocolToPanel(ptc.toString().toLowerCase(), ptc.displayedName());
            }
        }

        /**
         * Warns when the user types into the path field directly, since paths are meant to come
         * from the Import button.
         */
        public class TF_FilePath extends JTextField{
            private JTextField jtf;
            private boolean isTextInput = false;
            String msg = "";

            public TF_FilePath(int column, String message) {
                super(column);

                jtf = this;
                msg = message;

                //UndoableEditListener to detect whether added text       
                final UndoableEditListener ueListener = new UndoableEditListener(){

                    public void undoableEditHappened(UndoableEditEvent e) {
                        isTextInput = true;
                    }
                };

                //FocusListener to detect gain focus and loss focus event
                this.addFocusListener(new FocusListener(){
                    // The edit listener is attached only while the field has focus, so setText
                    // calls made from the Import button's handler do not count as typing.
                    public void focusGained(FocusEvent e) {
                        isTextInput = false;

                        jtf.getDocument().addUndoableEditListener( ueListener);
                    }
                    public void focusLost(FocusEvent e) {
                        if(isTextInput)
                            JOptionPane.showMessageDialog(getRootPane(), msg);

                        jtf.getDocument().removeUndoableEditListener(ueListener);
                    }});
            }
        }
    }

    //*****************************************************************************************************
    ///////////////////////////////////////		UTILITIES	-----------------------------------
    //*****************************************************************************************************
    public static void openURL(String url)
    {
        // A null URL is turned into an exception here, so it produces the same error dialog as a
        // launch failure.
        try
        {
            if(url == null)
                throw new Exception("URL is empty");
            BrowserLauncher.openURL(url);
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Error trying to open browser: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Saves the current experiment, asking first only when a non-empty message is given. opt
     * starts at 0, the OK option, so a null message saves at once. Returns true only if the save
     * succeeded.
     */
    protected boolean promptSaveExp(String msg){
        boolean ret = false;
        int opt  = 0;

        if(msg != null && msg.length() > 0)
            opt = JOptionPane.showConfirmDialog(this, msg, "Save experiment to DB", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

        if(opt==0){
            loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),"Saving experiment....");

            try {
                // A new experiment is inserted, after which the group list, the database tree and
                // the tree selection are refreshed. An existing experiment is updated in place.
                if (exp.getEXPID() <0){
                    exp.saveExpNew(ArrayTrackDesk.getSharedInstance().getNewConnection());

                    getCurWizardSection().getPage(getCurWizardSection().indexOfPage(pageNames.UserGroupPage.toString())).goUpdate();
                    ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();

                    HashSet sel_tree_nodes = new HashSet();
                    sel_tree_nodes.add(exp.getEXPID());

                    ArrayTrackDesk.getSharedInstance().getDatabaseContentsTree().clearSelection();
                    ArrayTrackDesk.getSharedInstance().getDatabaseContentsTree().selectExp(sel_tree_nodes);

                }else
                    exp.updateExp(ArrayTrackDesk.getSharedInstance().getNewConnection());

                // Closed here so the success dialog is not covered; the finally block closes it
                // again on failure.
                loading_splash_window.dispose();

                JOptionPane.showMessageDialog(this, "Successfully saved the experiment " + exp.getEXPTITLE() + "\r\n into the " + exp.getOWNERID() + " UserGroup");

                ret = true;
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Error save the experiment:\r\n" + exp.getEXPTITLE() + " ( " + exp.getEXPID() + " )", "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
            }finally{
                if (loading_splash_window != null)
                    loading_splash_window.dispose();
            }
        }

        return ret;
    }

    /**
     * Returns true when the experiment has no data yet. When it already has data, the user is told
     * to use batch import instead and false is returned.
     */
    protected boolean isEmptyExp() throws SQLException{
        if (!exp.isExpEmpty()){
            JOptionPane.showMessageDialog(this, "Sorry, you cannot import data here for this experiment which already has some other datasets.\r\nPlease use 'Batch Import Data - SimpleTox' under the experiment popup menu in the database tree node.", "Experiment is not empty", JOptionPane.INFORMATION_MESSAGE);

            return false;
        }

        return true;
    }

    /**
     * Writes the experiment ID and owner, which the cover page and group page loadConfig methods
     * read back.
     */
    protected void putExpToConfig(){
        setConfigItem(WIZARD_CONFIG_KEYS.ExpID, Long.toString(exp.getEXPID()));
        setConfigItem(WIZARD_CONFIG_KEYS.UserName, exp.OWNERID);
    }

    /**
     * Offers the logged-in user, who may not create experiments, a way to ask for an account by
     * e-mail. The link button and the first option both open the mail client.
     */
    public static void showReadOnlyUserMessage(Component parent) {
        final String msg = "<html><body>The user currently logged on has no privileges to create an experiment.<br>Please contact customer support:<br>  <a href='mailto:contact.person@helpdesk.example'>support@helpdesk.example</a><br></body></html>";
        final String[] opts = {
                "Request a new account",
                "Don't request" };

        final String msg_email = "Opening E-mail Client....";
        final String email_addr = "mailto:support@helpdesk.example";

        JPanel jep = new JPanel();
        LinkedButton lbtn = new LinkedButton("Apply for a new user", msg, "");
        lbtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A short notice is shown while the mail client starts and is disposed after a
                // 20-second pause inside the queued task.
                final Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),msg_email);
                openURL(email_addr);

                SwingUtilities.invokeLater ( new Runnable()
                {
                    public void run ()
                    {
                        try {
                            Thread.sleep(20000);
                            loading_splash_window.dispose();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }});
        jep.add(lbtn);

        int n = JOptionPane.showOptionDialog(parent,jep,"Apply for a new user", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, opts, opts[0]);

        // YES_OPTION matches index 0, the first entry in opts, so choosing the request option
        // opens the mail client.
        if(n == JOptionPane.YES_OPTION){
            final Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),msg_email);
            openURL(email_addr);

            SwingUtilities.invokeLater ( new Runnable()
            {
                public void run ()
                {
                    try {
                        Thread.sleep(20000);
                        loading_splash_window.dispose();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
