/*
 * Swing front end that refreshes the GOFFA library tables in an Oracle schema: the user picks one
 * update task with a radio button, the right pane shows that task's steps, and the GO button runs
 * it. Each task is an inner upd_Task subclass whose execute method writes a start line, posts to a
 * progress dialog, calls one or more stored procedures (or DataUpdater, or the validator) with the
 * static schema_name and conn_str, then writes a finish line. Start and finish lines go both to
 * the file logger and to the on-screen log panel. Radio listeners store the chosen type in
 * cur_upd_task and display_Task_Panel turns it into a task object for the title panel; the run
 * listener then executes the task object held by task_Title_Panel. The constructor must set up the
 * log file before buildupFrame creates the panels that every task writes to.
 */
package NCTR.compchem.geneontology.update;

import NCTR.app.arraytrack.vs2.Utils;
import NCTR.compchem.geneontology.ImageIcons;
import NCTR.compchem.geneontology.ProgressDialog_GOFFA;
import NCTR.compchem.geneontology.animatedButton;
import NCTR.compchem.geneontology.searchGeneOntologyData;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Main window; it also owns the shared state (logger, connection settings, progress dialog,
 * selected task) that the non-static inner task classes reach through the enclosing instance.
 */
public class GoffaLibDataUpd extends JFrame implements WindowListener {


    /**
     * Looked up by name, so every Logger.getLogger("logToFile") call in the JVM returns this same
     * object; file handlers added by set_Log_File accumulate on it.
     */
    protected static Logger logger = Logger.getLogger("logToFile");

    /**
     * Created lazily by getProgressDialog and reset to null by closeProgbarClient, so each task
     * run normally gets a new dialog.
     */
    protected ProgressDialog_GOFFA prog_dlg;

    /**
     * Both values are computed once at class load; main picks between them by OS and appends "log"
     * to form the log folder.
     */
    protected static String data_dir_linux = System.getProperty("java.io.tmpdir") + java.io.File.separator;
    protected static String data_dir_win = System.getProperty("java.io.tmpdir");

    /**
     * Key prefixes for GOFFA library system properties; the shown code reads only the ARRAYTYPE
     * keys below.
     */
    public static final String GOFFA_LIB_TBL_KEY = "GOFFA.Lib.Table.";
    public static final String GOFFA_LIB_RDCOUNT_KEY = "GOFFA.Lib.RecordsCount.";
    public static final String GOFFA_LIB_VW_KEY = "GOFFA.Lib.View.";
    public static final String GOFFA_LIB_FUNC_KEY = "GOFFA.Lib.Function.";
    public static final String GOFFA_LIB_IDX_KEY = "GOFFA.Lib.Index.";
    public static final String GOFFA_LIB_PERM_KEY = "GOFFA.Lib.Permission.";

    // ArrayType specification related keys
    public static final String GOFFA_LIB_TBL_ARRAYTYPE_KEY = "GOFFA.Lib.Table.ARRAYTYPE";
    public static final String GOFFA_LIB_RDCOUNT_ARRAYTYPE_KEY = "GOFFA.Lib.RecordsCount.ARRAYTYPE";
    public static final String GOFFA_LIB_IDX_ARRAYTYPE_KEY = "GOFFA.Lib.Index.ARRAYTYPE";
    public static final String GOFFA_LIB_PERM_ARRAYTYPE_KEY = "GOFFA.Lib.Permission.ARRAYTYPE";
    /**
     * Read once at class load from -D system properties, falling back to the literal defaults when
     * a property is absent; the constructor prints all three values.
     */
    public static String GOFFA_LIB_TBL_ARRAYTYPE = System.getProperty(GOFFA_LIB_TBL_ARRAYTYPE_KEY, "ARRAYTYPE");
    public static String GOFFA_LIB_IDX_ARRAYTYPE = System.getProperty(GOFFA_LIB_IDX_ARRAYTYPE_KEY, "1");
    public static String GOFFA_LIB_PERM_ARRAYTYPE = System.getProperty(GOFFA_LIB_PERM_ARRAYTYPE_KEY, "R");


    /**
     * Starts as ALL to match the radio button that buildupFrame preselects, because setSelected
     * does not fire the button's action listener.
     */
    UPD_TASK_TYPE cur_upd_task = UPD_TASK_TYPE.ALL;

    //split pane divider locations
    int DIVIDE;
    /**
     * Both are set in buildupFrame to one sixth of the screen height (DIVIDE) and width
     * (BIGDIVIDE) and used as pixel divider positions.
     */
    int BIGDIVIDE;

    //task title panel
    task_Title_Panel taskTitlePane;
    //log panel
    scrollable_Log_Panel scrollPaneLog;

    //global frame //
    protected static GoffaLibDataUpd GOFrame;

    JSplitPane splitPaneRT;


    animatedButton searchButton;


    searchGeneOntologyData searchGO = null;


    /**
     * Overwritten by the constructor, so tasks use the connection passed on the command line;
     * being static, a second frame would change it for the first frame too.
     */
    protected static String conn_str = "jdbc:oracle:thin:USER/PASSWORD@dbhost.example:1521:SID";
    protected static String schema_name = "GENEBANK";

    /**
     * Stores the schema and connection for all tasks, opens the log file, then builds and shows
     * the frame. If the log file cannot be created, it shows an error and returns before any panel
     * exists.
     */
    public GoffaLibDataUpd(String schema, String str_conn, String log_file_dir) {
        super();

        // Static assignment: every task reads these fields at execute time, not at construction
        // time.
        schema_name = schema;
        conn_str = str_conn;

        System.out.println("GOFFA_LIB_TBL_ARRAYTYPE = " + GOFFA_LIB_TBL_ARRAYTYPE);
        System.out.println("GOFFA_LIB_IDX_ARRAYTYPE = " + GOFFA_LIB_IDX_ARRAYTYPE);
        System.out.println("GOFFA_LIB_PERM_ARRAYTYPE = " + GOFFA_LIB_PERM_ARRAYTYPE);

        // A SecurityException is only printed and construction goes on; an IOException (null
        // folder or mkdirs failure) aborts before buildupFrame.
        try {
            set_Log_File(log_file_dir);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error to create log:\n" + e.getMessage());
            return;
        }


        // Must run before the log append below, because scrollPaneLog is created inside
        // buildupFrame.
        buildupFrame();

        addWindowListener(this);

        // Written to both sinks: the file handler attached above and the on-screen log panel.
        String msg = "GOFFA Library Data Updating Start Over......";
        logger.info(msg);
        scrollPaneLog.append_log(msg, true);
    }

    /**
     * Creates the folder if needed and attaches a FileHandler to the shared logger that writes to
     * a new time-stamped file. A null folder throws IOException instead of falling back to the
     * working directory.
     */
    public void set_Log_File(String log_file_dir)
            throws SecurityException, IOException {
        if (log_file_dir != null) {
            // Make folder if not existed
            File parentDir = new File(log_file_dir);
            // mkdirs creates any missing parent folders too; a false result is turned into an
            // IOException so the constructor can report it.
            if (!parentDir.exists()){
                if (!parentDir.mkdirs()){
                    throw new IOException("Create log file error.");
                }
            }
            //log_file
            String DATE_FORMAT_NOW = "yyyy_MM_dd_HH_mm_ss";
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
            // With log_file_dir "/tmp/log" the path becomes
            // "/tmp/log/goffa_lib_upd_log_<yyyy_MM_dd_HH_mm_ss>.txt"; at one-second resolution,
            // two runs within the same second produce the same name.
            String log_file_path = log_file_dir + File.separatorChar +
                    "goffa_lib_upd_log_" + sdf.format(cal.getTime()) + ".txt";
            System.out.println("Log file=" + log_file_path);
            FileHandler logFile = new FileHandler(
                    log_file_path);
            logFile.setFormatter(new SimpleFormatter());
            // Sets only the handler level; the logger itself keeps its inherited level, which
            // decides which records reach this handler.
            logFile.setLevel(Level.FINEST);

            // Handlers are added, never removed, so constructing a second frame would make each
            // message appear in both files.
            logger.addHandler(logFile);//set up to log to file
        } else {
            throw new IOException("Cannot find log file path.");
        }
    }

    /**
     * Builds the layout: a left pane with one radio button per UPD_TASK_TYPE plus the GO button,
     * and a right split pane with the task title panel above the log panel. It also adds the About
     * menu and makes the frame visible.
     */
    void buildupFrame() {
        ImageIcon icon = null;
        //use screen size //
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Example: on a 1920x1080 screen the frame is 1620x880, BIGDIVIDE is 320 and DIVIDE is
        // 180.
        setBounds(0, 0, screenSize.width - 300, screenSize.height - 200);
        //sets some size for bigdivide and divide //
        BIGDIVIDE = screenSize.width / 6;
        DIVIDE = screenSize.height / 6;


        // task selection radio buttons
        JPanel sel_task_panel = new JPanel();
        // Vertical BoxLayout stacks one row per task; each radio button sits in its own
        // left-aligned FlowLayout panel so the labels line up on the left edge.
        sel_task_panel.setLayout(new BoxLayout(sel_task_panel, BoxLayout.Y_AXIS));

        sel_task_panel.setBorder(new TitledBorder(new EtchedBorder(), "Select task to run"));
        JRadioButton rbtn_task;
        // The group keeps at most one task selected; each button gets its own listener bound to
        // one enum value, which is how the choice reaches cur_upd_task.
        ButtonGroup radio_grp_sel_tasks = new ButtonGroup();

        rbtn_task = new JRadioButton("Update GO_GENE2GO");
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.GO_GENE2GO));
        JPanel jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);

        rbtn_task = new JRadioButton("CREATE GOCODE");
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.CREATE_GOCODE));
        jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);

        rbtn_task = new JRadioButton("Update GO_TERM2GOCODE");
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.GO_TERM2GOCODE));
        jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);

        rbtn_task = new JRadioButton("Update MV_GO_COMBINE_ALL_LOCUSALL");
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.GO_COMBINE_ALL_LOCUSALL));
        jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);

        rbtn_task = new JRadioButton("Update GO_GENE2GO_2");
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.GO_GENE2GO_2));
        jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);

        rbtn_task = new JRadioButton("Update GO_GENECOUNT");
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.GO_GENECOUNT));
        jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);

        rbtn_task = new JRadioButton("Update GO_COMBINE_ALL_HUMORA");
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.GO_COMBINE_ALL_HU_MO_RA));
        jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);

        rbtn_task = new JRadioButton("Update UPD_GO_GENECOUNT4ARRAY");
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.GO_GENECOUNT4ARRAY));
        jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);

        rbtn_task = new JRadioButton("Update GO_COMBINE_ALL_IPI_HUMORA");
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.GO_COMBINE_ALL_IPI_HU_MO_RA));
        jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);

        rbtn_task = new JRadioButton("Update UPD_GO_GENECOUNT_HUMORA_IPI");
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.GO_GENECOUNT4IPI));
        jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);

        // Created already selected, so ALL is the starting choice, matching the initial value of
        // cur_upd_task.
        rbtn_task = new JRadioButton("Run updating tasks all at once", true);
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.ALL));
        jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);
        // Programmatic selection fires no ActionEvent, so the listener is not called here;
        // cur_upd_task keeps its field initializer value.
        rbtn_task.setSelected(true);

        // Also constructed as selected, but ButtonGroup.add deselects a selected button when the
        // group already has a selection, so ALL stays the chosen one.
        rbtn_task = new JRadioButton("Verify data and DB objects", true);
        radio_grp_sel_tasks.add(rbtn_task);
        //
        rbtn_task.addActionListener(new sel_Task_RadioListener(UPD_TASK_TYPE.VERIFY));
        jp_rbgrp_task = new JPanel();
        jp_rbgrp_task.setLayout(new FlowLayout(FlowLayout.LEFT));
        jp_rbgrp_task.add(rbtn_task);
        sel_task_panel.add(jp_rbgrp_task);


        //button panel
        JPanel buttonPanel = new JPanel();


        //run button, animated while a task is running
        icon = ImageIcons.getIcon("planet_2.gif");
        // The wrapper shows "GO" when idle and "Running ..." with the animated icon; the run
        // listener is attached to the inner JButton, not to the wrapper.
        searchButton = new animatedButton("GO", "Running ...", icon, new Dimension(140, 30));

        JButton proteinBut = searchButton.getButton();
        proteinBut.addActionListener(new run_Upd_Listener());
        buttonPanel.add(searchButton);
        JPanel LEFTPANEL = new JPanel(new BorderLayout());
        //Adding all the components in leftpanel
        LEFTPANEL.add(sel_task_panel, BorderLayout.NORTH);
        LEFTPANEL.add(buttonPanel, BorderLayout.SOUTH);

        //task title on top of the right side, log below it
        taskTitlePane = new task_Title_Panel(new upd_TASK_ALL());
        // The title panel starts with an upd_TASK_ALL instance so its step list matches the
        // preselected radio button.
        scrollPaneLog = new scrollable_Log_Panel();
        splitPaneRT = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, taskTitlePane, scrollPaneLog);
        // Pixel positions are accepted before the frame is shown; the true flag makes the panes
        // redraw continuously while the divider is dragged.
        splitPaneRT.setDividerLocation(DIVIDE);
        splitPaneRT.setOneTouchExpandable(true);

        //BIG SPLIT PANE LEFT TO RIGHT
        JSplitPane BIGSPLITPANE = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, LEFTPANEL, splitPaneRT);
        BIGSPLITPANE.setDividerLocation(BIGDIVIDE);
        BIGSPLITPANE.setOneTouchExpandable(true);

        String title = "GOFFA Library Data Updating";
        setTitle(title);

        // Renders the initial task's text; display_Task_Panel calls it again after every selection
        // change.
        taskTitlePane.set_text();

        getContentPane().add(BIGSPLITPANE, BorderLayout.CENTER);

        JMenuBar menuBar = new JMenuBar();
        JMenu aboutMenu = new JMenu("About");
        aboutMenu.setMnemonic(KeyEvent.VK_A);
        System.out.println("Add menu about....");
        menuBar.add(aboutMenu);


        // Add About Menu items here.
        JMenuItem about_at_mi = new JMenuItem("About GOFFA Lib Data Updating");
        about_at_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(getRootPane(), "Version: 3.5.0\n", "GOFFA", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        aboutMenu.add(about_at_mi);

        setJMenuBar(menuBar);
        ImageIcon faceicon = ImageIcons.getIcon("GOthumbnail.gif");
        setIconImage(faceicon.getImage());
        // Closing the frame ends the JVM, so the empty window listener methods need not handle
        // shutdown.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // Called last, after every component and the menu bar are in place, so the frame is laid
        // out once with its final content.
        setVisible(true);

    }

    /**
     * Returns the cached dialog, creating it on first use. The title is applied only at creation,
     * so later calls with a different title still get the existing dialog.
     */
    private ProgressDialog_GOFFA getProgressDialog(String title) {

        if (prog_dlg == null) {
            prog_dlg = new ProgressDialog_GOFFA(this, title, false, 2000l, 720000l, true);
        }
        return prog_dlg;
    }

    /**
     * The frame registers itself as listener in the constructor, but none of the window events
     * need handling; closing is covered by EXIT_ON_CLOSE.
     */
    public void windowOpened(WindowEvent e) {

    }

    public void windowClosing(WindowEvent e) {

    }

    public void windowClosed(WindowEvent e) {

    }

    public void windowIconified(WindowEvent e) {

    }

    public void windowDeiconified(WindowEvent e) {

    }

    public void windowActivated(WindowEvent e) {

    }

    public void windowDeactivated(WindowEvent e) {

    }

    /**
     * Maps the selected task type to a new task object and hands it to the title panel, then
     * refreshes the text. All twelve UPD_TASK_TYPE constants have a case, so every radio button
     * changes the shown steps.
     */
    private void display_Task_Panel(UPD_TASK_TYPE task_id) {
        switch (task_id) {
            case ALL:
                taskTitlePane.set_task(new upd_TASK_ALL());
                break;
            case VERIFY:
                taskTitlePane.set_task(new upd_TASK_VERIFY());
                break;
            case GO_GENE2GO:
                taskTitlePane.set_task(new upd_GO_GENE2GO());
                break;
            case GO_GENE2GO_2:
                taskTitlePane.set_task(new upd_GO_GENE2GO_2());
                break;
            case CREATE_GOCODE:
                taskTitlePane.set_task(new upd_GOCODE());
                break;
            case GO_TERM2GOCODE:
                taskTitlePane.set_task(new upd_GO_TERM2GOCODE());
                break;
            case GO_COMBINE_ALL_LOCUSALL:
                taskTitlePane.set_task(new upd_GO_COMBINE_ALL_LOCUSALL());
                break;
            case GO_COMBINE_ALL_HU_MO_RA:
                taskTitlePane.set_task(new upd_GO_COMBINE_ALL_HU_MO_RA());
                break;
            case GO_COMBINE_ALL_IPI_HU_MO_RA:
                taskTitlePane.set_task(new upd_GO_COMBINE_ALL_IPI_HU_MO_RA());
                break;
            case GO_GENECOUNT:
                taskTitlePane.set_task(new upd_GO_GENECOUNT());
                break;
            case GO_GENECOUNT4ARRAY:
                taskTitlePane.set_task(new upd_GO_GENECOUNT_ARRAYTYPE());
                break;
            case GO_GENECOUNT4IPI:
                taskTitlePane.set_task(new upd_GO_GENECOUNT_IPI());
                break;
        }
        // Runs after set_task so the title panel redraws from the task object it now holds.
        taskTitlePane.set_text();

    }

    /**
     * One constant per radio button; ALL is both the initial selection and the value the run
     * listener refuses to execute.
     */
    enum UPD_TASK_TYPE {
        ALL, VERIFY, GO_GENE2GO, GO_GENE2GO_2,
        CREATE_GOCODE, GO_TERM2GOCODE, GO_COMBINE_ALL_LOCUSALL, GO_COMBINE_ALL_HU_MO_RA, GO_COMBINE_ALL_IPI_HU_MO_RA,
        GO_GENECOUNT, GO_GENECOUNT4ARRAY, GO_GENECOUNT4IPI
    }


    ;

    /**
     * Normalizes os.name: "Windows 10" gives "windows", "Mac OS X" gives "mac", and a name
     * matching none of the three checks, such as "SunOS", comes back lowercased as "sunos".
     */
    public static String getOsName() {
        String os = System.getProperty("os.name").toLowerCase();
        // Checked in order windows, linux, mac; the first substring match wins.
        if (os.indexOf("windows") > -1) {
            os = "windows";
        } else if (os.indexOf("linux") > -1) {
            os = "linux";
        } else if (os.indexOf("mac") > -1) {
            os = "mac";
        }
        return os;
    }

    /**
     * Posts the text to the cached progress dialog, creating the dialog on first use within a
     * task.
     */
    private void callProgbarClient(String msg, boolean with_timer) {
        getProgressDialog("Goffa Lib Data Updating").post_message(msg);
    }

    /**
     * Clearing prog_dlg after close makes the next getProgressDialog call build a new dialog
     * rather than reuse a closed one.
     */
    private void closeProgbarClient() {
        getProgressDialog("Goffa Lib Data Updating").close();
        prog_dlg = null;
    }


    private void callProgbarClient() throws IOException, InterruptedException {
        //bring up a new window in another JVM
        String dir = System.getProperty("user.dir") + File.separatorChar + "libs" + File.separatorChar + "progbar.jar";
        System.out.println("current dir = " + dir);
        String[] cmd = {"java", "-jar", dir};

        Process p = Runtime.getRuntime().exec(cmd);
        OutputStream outputStream = p.getOutputStream();
        PrintStream printStream = new PrintStream(outputStream);
        printStream.println("call from server..");
        printStream.flush();

        for (int i = 0; i < 10; i++) {
            printStream.println("call:" + i);
            printStream.flush();

            try {
                Thread.sleep(2000l);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        printStream.println("Destory.....");
        printStream.flush();
        printStream.close();

        BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String line;
        while ((line = error.readLine()) != null)
            System.out.println(line);
        error.close();
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        while ((line = input.readLine()) != null)
            System.out.println(line);
        input.close();


    }

    /**
     * Expects the schema name as args[0] and the connection string as args[1]; with fewer
     * arguments the array access throws ArrayIndexOutOfBoundsException before the frame is built.
     */
    public static void main(String args[]) {
        System.out.println("Starting GOFFA Library Data Updating...");

        // Both candidates name java.io.tmpdir (which ends with a separator on Windows), so the
        // OS check picks the same directory either way.
        String data_dir = getOsName().equalsIgnoreCase("windows") ? data_dir_win : data_dir_linux;
        // Example: with a java.io.tmpdir of "/tmp" on Linux, data_dir is "/tmp/" and the log
        // folder is "/tmp/log", which set_Log_File creates if missing.
        String log_file_dir = data_dir + "log";
        // Shown before construction because building the frame (log file, icons, layout) takes
        // noticeable time; it is disposed once the constructor returns.
        Window splash_win = Utils.showModelessMessageWindow(null, "Starting GOFFA Library Data Updating ....");

        // Construction also makes the frame visible, so no further call is needed to show it.
        new GoffaLibDataUpd(args[0], args[1], log_file_dir);
        // destroy window
        splash_win.dispose();

    }

    /**
     * Base of every update task: subclasses fill task_list with their step lines for the title
     * panel, set expected_time_cost, and do the work in execute. Being a non-static inner class,
     * each task reaches the frame's logger, log panel and connection fields directly.
     */
    abstract class upd_Task {
        /**
         * -1 means not set; every shown subclass constructor replaces it with its own
         * expt_time_cost.
         */
        long expected_time_cost = -1;
        long cur_time_cost = -1;
        String[] task_list;

        abstract void execute();
    }


    private class upd_DataFile extends upd_Task {
        public upd_DataFile() {
            super();
        }

        void execute() {
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //upd_GOCODE
    /////////////////////////////////////////////////////////////////////////////
    private class upd_GOCODE extends upd_Task {

        /**
         * Declared static, which is allowed in this inner class only because it is a compile-time
         * constant.
         */
        public static final String task_title = "CREATE GOCODE";
        public final String[] task_desc = {"Create GOCODE",
                "Load GO_CODE to GO_TERM2GOCODE"
        };
        /**
         * 30 * 60 = 1800, counted in seconds as the comment implies.
         */
        public static final long expt_time_cost = 30 * 60; // 30 Minutes

        /**
         * task_list points at this instance's task_desc array, so the title panel lists exactly
         * these steps.
         */
        public upd_GOCODE() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;

        }

        /**
         * Runs DataUpdater.generateGoCode instead of a stored procedure; SQL and IO failures are
         * shown to the user in a dialog, and the finish line is logged in every case.
         */
        void execute() {
            String msg = "Execute: CREATE GOCODE";
            logger.info("Execute: CREATE GOCODE");
            scrollPaneLog.append_log(msg, true);
            // DataUpdater takes its settings as an args array in the same order main receives
            // them: schema first, then connection string.
            String args[] = new String[2];
            args[0] = schema_name;
            args[1] = conn_str;
            DataUpdater du = new DataUpdater(args);
            try {
                // If generateGoCode throws, the close call below is skipped, so prog_dlg keeps the
                // open dialog and the next task's getProgressDialog returns that same dialog.
                callProgbarClient(msg, true);
                du.generateGoCode();
                closeProgbarClient();

            } catch (SQLException e) {
                // rootPane is the enclosing frame's root pane, so the error dialog is centred on
                // the main window.
                JOptionPane.showMessageDialog(rootPane, "Create GOCODE error:" + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(rootPane, "Create GOCODE error:" + e.getMessage());
                e.printStackTrace();
            }

            msg = "Finished: CREATE GOCODE";
            logger.info(msg);
            scrollPaneLog.append_log(msg, true);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //upd_GO_COMBINE_ALL_HU_MO_RA
    /////////////////////////////////////////////////////////////////////////////
    private class upd_GO_COMBINE_ALL_HU_MO_RA extends upd_Task {
        /**
         * The titles and step lines of these tasks only feed the title panel; what runs is decided
         * by the sql string and execute.
         */
        public static final String task_title = "Update GO_COMBINE_ALL_HUMORA";
        public final String[] task_desc = {"Truncate UPD_GO_COMBINE_ALL_HUMAN",
                "Update UPD_GO_COMBINE_ALL_HUMAN",
                "Truncate UPD_GO_COMBINE_ALL_MOUSE",
                "Update UPD_GO_COMBINE_ALL_MOUSE",
                "Truncate UPD_GO_COMBINE_ALL_RAT",
                "Update UPD_GO_COMBINE_ALL_RAT",
        };

        /**
         * Given without a unit comment, unlike the minute-based values in the other tasks.
         */
        public static final long expt_time_cost = 4000;

        /**
         * JDBC call escape for a stored procedure with two bind parameters; it is handed to
         * ProceduresManager together with schema_name, conn_str and 0.
         */
        String sql = "{call PKG_GO_COMBINE_ALL_HUMORA.UPD_SP_GO_COMBINE_ALL_HUMORA(?,?)}";

        public upd_GO_COMBINE_ALL_HU_MO_RA() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;

        }

        /**
         * Shows the start message in the progress dialog, runs one stored procedure, replaces the
         * message with a success or error line, then closes the dialog. An SQLException is only
         * printed, and the finish line is logged either way.
         */
        void execute() {
            String msg = "Execute: Update GO_COMBINE_ALL_HUMORA";
            logger.info("Execute: Update GO_COMBINE_ALL_HUMORA");
            scrollPaneLog.append_log(msg, true);
            try {

                callProgbarClient(msg, true);
                // A negative return is treated as a database error and zero or more as success;
                // for example 0 posts "Completed successfully" and -1 posts "Error running".
                int err_code = ProceduresManager.callOracleStoredProc_INOUT_Parameter(schema_name, conn_str, sql, 0);
                if (err_code < 0) {
                    //Oracle error
                    callProgbarClient("Error running: Update GO_COMBINE_ALL_HUMORA", false);
                } else {
                    callProgbarClient("Completed successfully: Update GO_COMBINE_ALL_HUMORA", false);
                }
                // Skipped when the call throws SQLException, so in that case the dialog remains
                // open and cached in prog_dlg.
                closeProgbarClient();
            } catch (SQLException e) {
                e.printStackTrace();

            }
            msg = "Finished: Update GO_COMBINE_ALL_HUMORA";
            logger.info(msg);
            scrollPaneLog.append_log(msg, true);


        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //upd_GO_COMBINE_ALL_IPI_HU_MO_RA
    /////////////////////////////////////////////////////////////////////////////
    private class upd_GO_COMBINE_ALL_IPI_HU_MO_RA extends upd_Task {
        /**
         * The first task_desc line is a note rather than a step; it is shown in the title panel to
         * remind the user that the IPI data must be loaded before this task runs.
         */
        public static final String task_title = "Update GO_COMBINE_ALL_IPI_HUMORA";
        public final String[] task_desc = {"Note: IPI data from Arraytrack should exist and be updated before processing the following steps.",
                "Truncate UPD_GO_COMBINE_ALL_IPI_HUMAN",
                "Update UPD_GO_COMBINE_ALL_IPI_HUMAN",
                "Truncate UPD_GO_COMBINE_ALL_IPI_MOUSE",
                "Update UPD_GO_COMBINE_ALL_IPI_MOUSE",
                "Truncate UPD_GO_COMBINE_ALL_IPI_RAT",
                "Update UPD_GO_COMBINE_ALL_IPI_RAT",
        };

        public static final long expt_time_cost = 4000;

        /**
         * One procedure call covers all six listed truncate and update steps; the Java side issues
         * no per-organism calls here.
         */
        String sql = "{call PKG_GO_IPI_HUMORA.UPD_SP_IPI_FROM_ARRAYTRACK(?,?)}";

        public upd_GO_COMBINE_ALL_IPI_HU_MO_RA() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;

        }

        /**
         * Same flow as the other single-procedure tasks: start message, one procedure call, status
         * message by the sign of the result, close, finish log line.
         */
        void execute() {
            String msg = "Execute: Update GO_COMBINE_ALL_IPI_HUMORA";
            logger.info("Execute: Update GO_COMBINE_ALL_IPI_HUMORA");
            scrollPaneLog.append_log(msg, true);
            try {

                callProgbarClient(msg, true);
                int err_code = ProceduresManager.callOracleStoredProc_INOUT_Parameter(schema_name, conn_str, sql, 0);
                if (err_code < 0) {
                    //Oracle error
                    callProgbarClient("Error running: Update GO_COMBINE_ALL_IPI_HUMORA", false);
                } else {
                    callProgbarClient("Completed successfully: Update GO_COMBINE_ALL_IPI_HUMORA", false);
                }
                closeProgbarClient();
            } catch (SQLException e) {
                e.printStackTrace();

            }
            msg = "Finished: Update GO_COMBINE_ALL_IPI_HUMORA";
            logger.info(msg);
            scrollPaneLog.append_log(msg, true);


        }
    }


    /////////////////////////////////////////////////////////////////////////////
    //upd_GO_COMBINE_ALL_LOCUSALL
    /////////////////////////////////////////////////////////////////////////////
    private class upd_GO_COMBINE_ALL_LOCUSALL extends upd_Task {
        /**
         * The refresh is a single procedure call that the listed truncate and update steps
         * describe.
         */
        public static final String task_title = "Update MV_GO_COMBINE_ALL_LOCUSALL";
        public final String[] task_desc = {"Truncate MV_GO_COMBINE_ALL_LOCUSALL",
                "Update MV_GO_COMBINE_ALL_LOCUSALL"
        };
        /**
         * 25 * 60 = 1500, counted in seconds as the comment implies.
         */
        public static final long expt_time_cost = 25 * 60; // 25 Minutes

        /**
         * Passed to ProceduresManager with the same schema, connection and 0 as every other
         * procedure task.
         */
        String sql = "{call PKG_MV_GO_COMBINE_ALL_LOCUSALL.UPD_SP_GO_COMBINE_ALL_LOCUSALL(?,?)}";

        public upd_GO_COMBINE_ALL_LOCUSALL() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;

        }

        void execute() {
            String msg = "Execute: Update MV_GO_COMBINE_ALL_LOCUSALL";
            logger.info("Execute: Update MV_GO_COMBINE_ALL_LOCUSALL");
            scrollPaneLog.append_log(msg, true);
            try {

                callProgbarClient(msg, true);
                int err_code = ProceduresManager.callOracleStoredProc_INOUT_Parameter(schema_name, conn_str, sql, 0);
                if (err_code < 0) {
                    //Oracle error
                    callProgbarClient("Error running: Update MV_GO_COMBINE_ALL_LOCUSALL", false);
                } else {
                    callProgbarClient("Completed successfully: Update MV_GO_COMBINE_ALL_LOCUSALL", false);
                }
                closeProgbarClient();
            } catch (SQLException e) {
                e.printStackTrace();

            }
            msg = "Finished: Update MV_GO_COMBINE_ALL_LOCUSALL";
            logger.info(msg);
            scrollPaneLog.append_log(msg, true);


        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //upd_GO_GENE2GO
    /////////////////////////////////////////////////////////////////////////////
    private class upd_GO_GENE2GO extends upd_Task {
        /**
         * Smallest expected cost of the procedure tasks together with GO_TERM2GOCODE; both use
         * 200.
         */
        public static final String task_title = "Update GO_GENE2GO";
        public final String[] task_desc = {"Truncate GO_GENE2GO",
                "Update GO_GENE2GO"
        };
        public static final long expt_time_cost = 200;

        String sql = "{call PKG_GO_GENE2GO.UPD_SP_GO_GENE2GO(?,?)}";

        public upd_GO_GENE2GO() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;

        }

        /**
         * Single procedure call with the shared status handling; a negative result only changes
         * the dialog text, and the finish line is logged regardless.
         */
        void execute() {
            String msg = "Execute: Update GO_GENE2GO";
            logger.info("Execute: Update GO_GENE2GO");
            scrollPaneLog.append_log(msg, true);
            try {

                callProgbarClient(msg, true);
                int err_code = ProceduresManager.callOracleStoredProc_INOUT_Parameter(schema_name, conn_str, sql, 0);
                if (err_code < 0) {
                    //Oracle error
                    callProgbarClient("Error running: Update GO_GENE2GO", false);
                } else {
                    callProgbarClient("Completed successfully: Update GO_GENE2GO", false);
                }
                closeProgbarClient();
            } catch (SQLException e) {
                e.printStackTrace();

            }
            msg = "Finished: Update GO_GENE2GO";
            logger.info(msg);
            scrollPaneLog.append_log(msg, true);


        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //upd_GO_GENE2GO_2
    /////////////////////////////////////////////////////////////////////////////
    private class upd_GO_GENE2GO_2 extends upd_Task {
        /**
         * Separate from upd_GO_GENE2GO: it calls its own package procedure and has its own radio
         * button.
         */
        public static final String task_title = "Update GO_GENE2GO_2";
        public final String[] task_desc = {"Truncate GO_GENE2GO_2",
                "Update GO_GENE2GO_2"
        };
        /**
         * 58 * 60 + 20 = 3500, counted in seconds as the comment implies.
         */
        public static final long expt_time_cost = 58 * 60 + 20; // 58 Minutes 20 seconds

        String sql = "{call PKG_GO_GENE2GO_2.UPD_SP_GO_GENE2GO_2(?,?)}";

        public upd_GO_GENE2GO_2() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;

        }

        void execute() {
            String msg = "Execute: Update GO_GENE2GO_2";
            logger.info("Execute: Update GO_GENE2GO_2");
            scrollPaneLog.append_log(msg, true);
            try {

                callProgbarClient(msg, true);
                int err_code = ProceduresManager.callOracleStoredProc_INOUT_Parameter(schema_name, conn_str, sql, 0);
                if (err_code < 0) {
                    //Oracle error
                    callProgbarClient("Error running: Update GO_GENE2GO_2", false);
                } else {
                    callProgbarClient("Completed successfully: Update GO_GENE2GO_2", false);
                }
                closeProgbarClient();
            } catch (SQLException e) {
                e.printStackTrace();

            }
            msg = "Finished: Update GO_GENE2GO_2";
            logger.info(msg);
            scrollPaneLog.append_log(msg, true);


        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //upd_GO_GENECOUNT
    /////////////////////////////////////////////////////////////////////////////
    private class upd_GO_GENECOUNT extends upd_Task {
        public static final String task_title = "Update GO_GENECOUNT";
        /**
         * Ten step lines shown in the title panel; they describe work done inside the single
         * procedure below, not separate Java calls.
         */
        public final String[] task_desc = {"Truncate GO_GENECOUNT_0",
                "Update GO_GENECOUNT_0",
                "Truncate GO_GENECOUNT_9606",
                "Update GO_GENECOUNT_9606",
                "Truncate GO_GENECOUNT_10090",
                "Update GO_GENECOUNT_10090",
                "Truncate GO_GENECOUNT_10116",
                "Update GO_GENECOUNT_10116",
                "Truncate GO_GENECOUNT",
                "Update GO_GENECOUNT"
        };
        public static final long expt_time_cost = 4000;

        /**
         * One procedure performs all ten listed steps; the dialog shows only one combined success
         * or error line for them.
         */
        String sql = "{call PKG_GO_GENECOUNT.UPD_SP_GO_GENECOUNT(?,?)}";


        public upd_GO_GENECOUNT() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;

        }

        void execute() {
            String msg = "Execute: Update GO_GENECOUNT";
            logger.info("Execute: Update GO_GENECOUNT");
            scrollPaneLog.append_log(msg, true);
            try {

                callProgbarClient(msg, true);
                int err_code = ProceduresManager.callOracleStoredProc_INOUT_Parameter(schema_name, conn_str, sql, 0);
                if (err_code < 0) {
                    //Oracle error
                    callProgbarClient("Error running: Update GO_GENECOUNT", false);
                } else {
                    callProgbarClient("Completed successfully: Update GO_GENECOUNT", false);
                }
                closeProgbarClient();
            } catch (SQLException e) {
                e.printStackTrace();

            }
            msg = "Finished: Update GO_GENECOUNT";
            logger.info(msg);
            scrollPaneLog.append_log(msg, true);


        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //upd_GO_GENECOUNT_4ARRAY
    /////////////////////////////////////////////////////////////////////////////
    private class upd_GO_GENECOUNT_ARRAYTYPE extends upd_Task {
        /**
         * Selected by the GO_GENECOUNT4ARRAY radio button; the class name and task title differ
         * but refer to the same task.
         */
        public static final String task_title = "Update UPD_GO_GENECOUNT4ARRAY";
        public final String[] task_desc = {
                "Truncate UPD_GO_GENECOUNT4ARRAY",
                "Update UPD_GO_GENECOUNT4ARRAY"
        };
        /**
         * 50 * 60 = 3000, counted in seconds as the comment implies.
         */
        public static final long expt_time_cost = 50 * 60; // 50 Minutes

        String sql = "{call PKG_GO_GENECOUNT_ARRAYTYPE.UPD_SP_GO_GENECOUNT4ARRAY(?,?)}";


        public upd_GO_GENECOUNT_ARRAYTYPE() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;

        }

        /**
         * Same single-procedure flow as the other procedure tasks, here calling the ARRAYTYPE
         * package procedure.
         */
        void execute() {
            String msg = "Execute: Update UPD_GO_GENECOUNT4ARRAY";
            logger.info("Execute: Update UPD_GO_GENECOUNT4ARRAY");
            scrollPaneLog.append_log(msg, true);
            try {

                callProgbarClient(msg, true);
                int err_code = ProceduresManager.callOracleStoredProc_INOUT_Parameter(schema_name, conn_str, sql, 0);
                if (err_code < 0) {
                    //Oracle error
                    callProgbarClient("Error running: Update UPD_GO_GENECOUNT4ARRAY", false);
                } else {
                    callProgbarClient("Completed successfully: Update UPD_GO_GENECOUNT4ARRAY", false);
                }
                closeProgbarClient();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            msg = "Finished: Update UPD_GO_GENECOUNT4ARRAY";
            logger.info(msg);
            scrollPaneLog.append_log(msg, true);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //upd_GO_GENECOUNT_IPI for Humora
    /////////////////////////////////////////////////////////////////////////////
    private class upd_GO_GENECOUNT_IPI extends upd_Task {
        /**
         * Unlike the other procedure tasks, this one issues three separate procedure calls, one
         * per organism.
         */
        public static final String task_title = "Update UPD_GO_GENECOUNT_HUMORA_IPI";
        public final String[] task_desc = {
                "Truncate UPD_GO_GENECOUNT_HUMAN_IPI",
                "Update UPD_GO_GENECOUNT_HUMAN_IPI",
                "Truncate UPD_GO_GENECOUNT_MOUSE_IPI",
                "Update UPD_GO_GENECOUNT_MOUSE_IPI",
                "Truncate UPD_GO_GENECOUNT_RAT_IPI",
                "Update UPD_GO_GENECOUNT_RAT_IPI"
        };
        /**
         * 50 * 60 = 3000 seconds for all three calls together.
         */
        public static final long expt_time_cost = 50 * 60; // 50 Minutes

        // one stored procedure per organism: human, mouse, rat
        String sql_hu = "{call PKG_GO_GENECOUNT_IPI.UPD_SP_GO_GENECOUNT4IPI_HU(?,?)}";
        String sql_mo = "{call PKG_GO_GENECOUNT_IPI.UPD_SP_GO_GENECOUNT4IPI_MO(?,?)}";
        String sql_ra = "{call PKG_GO_GENECOUNT_IPI.UPD_SP_GO_GENECOUNT4IPI_RA(?,?)}";


        public upd_GO_GENECOUNT_IPI() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;

        }

        /**
         * Runs the human, mouse and rat procedures in that order, each with its own progress
         * dialog that is opened, updated and closed. All three post the same status text, so the
         * dialog does not say which organism finished.
         */
        void execute() {
            String msg = "Execute: Update UPD_GO_GENECOUNT_HUMORA_IPI";
            logger.info("Execute: Update UPD_GO_GENECOUNT_HUMORA_IPI");
            scrollPaneLog.append_log(msg, true);
            try {

                callProgbarClient(msg, true);
                // A negative result here only changes the dialog text; the mouse and rat calls
                // still run.
                int err_code = ProceduresManager.callOracleStoredProc_INOUT_Parameter(schema_name, conn_str, sql_hu, 0);
                if (err_code < 0) {
                    //Oracle error
                    callProgbarClient("Error running: Update UPD_GO_GENECOUNT_HUMORA_IPI", false);
                } else {
                    callProgbarClient("Completed successfully: Update UPD_GO_GENECOUNT_HUMORA_IPI", false);
                }
                closeProgbarClient();

                // Reopens a dialog because closeProgbarClient just cleared prog_dlg;
                // getProgressDialog builds a new one.
                callProgbarClient(msg, true);
                err_code = ProceduresManager.callOracleStoredProc_INOUT_Parameter(schema_name, conn_str, sql_mo, 0);
                if (err_code < 0) {
                    //Oracle error
                    callProgbarClient("Error running: Update UPD_GO_GENECOUNT_HUMORA_IPI", false);
                } else {
                    callProgbarClient("Completed successfully: Update UPD_GO_GENECOUNT_HUMORA_IPI", false);
                }
                closeProgbarClient();

                // Third and last call; reached only if neither earlier call threw, since one
                // SQLException jumps straight to the catch.
                callProgbarClient(msg, true);
                err_code = ProceduresManager.callOracleStoredProc_INOUT_Parameter(schema_name, conn_str, sql_ra, 0);
                if (err_code < 0) {
                    //Oracle error
                    callProgbarClient("Error running: Update UPD_GO_GENECOUNT_HUMORA_IPI", false);
                } else {
                    callProgbarClient("Completed successfully: Update UPD_GO_GENECOUNT_HUMORA_IPI", false);
                }
                closeProgbarClient();

            } catch (SQLException e) {
                // Any remaining organism calls are skipped after an exception, but the finish line
                // below is still logged.
                e.printStackTrace();
            }
            msg = "Finished: Update UPD_GO_GENECOUNT_HUMORA_IPI";
            logger.info(msg);
            scrollPaneLog.append_log(msg, true);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //upd_GO_TERM2GOCODE
    /////////////////////////////////////////////////////////////////////////////
    private class upd_GO_TERM2GOCODE extends upd_Task {
        /**
         * Both the radio label and this title name GO_TERM2GOCODE; CREATE GOCODE is a different
         * task that loads into the same table.
         */
        public static final String task_title = "Update GO_TERM2GOCODE";
        public final String[] task_desc = {"Truncate GO_TERM2GOCODE",
                "Update GO_TERM2GOCODE"
        };
        public static final long expt_time_cost = 200;

        /**
         * One procedure call covers both listed steps.
         */
        String sql = "{call PKG_GO_TERM2GOCODE.UPD_SP_GO_TERM2GOCODE(?,?)}";

        public upd_GO_TERM2GOCODE() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;

        }

        void execute() {
            String msg = "Execute: Update GO_TERM2GOCODE";
            logger.info("Execute: Update GO_TERM2GOCODE");
            scrollPaneLog.append_log(msg, true);
            try {

                callProgbarClient(msg, true);
                int err_code = ProceduresManager.callOracleStoredProc_INOUT_Parameter(schema_name, conn_str, sql, 0);
                if (err_code < 0) {
                    //Oracle error
                    callProgbarClient("Error running: Update GO_TERM2GOCODE", false);
                } else {
                    callProgbarClient("Completed successfully: Update GO_TERM2GOCODE", false);
                }
                closeProgbarClient();
            } catch (SQLException e) {
                e.printStackTrace();

            }
            msg = "Finished: Update GO_TERM2GOCODE";
            logger.info(msg);
            scrollPaneLog.append_log(msg, true);

        }
    }


    /////////////////////////////////////////////////////////////////////////////
    //upd_TASK_ALL
    /////////////////////////////////////////////////////////////////////////////
    private class upd_TASK_ALL extends upd_Task {
        /**
         * Used as the title panel's initial and ALL-selected content; the run listener shows "No
         * Task Selected" for ALL instead of executing it.
         */
        public static final String task_title = "Run updating tasks all at once";
        public final String[] task_desc = {
                "Truncate ALL tables",
                "Update All tables"
        };
        /**
         * Given without a unit comment, unlike the minute-based values in several other tasks.
         */
        public static final long expt_time_cost = 20000;

        public upd_TASK_ALL() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;

        }

        void execute() {
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //upd_TASK_VERIFY
    /////////////////////////////////////////////////////////////////////////////
    private class upd_TASK_VERIFY extends upd_Task {
        /**
         * Lists the verification areas in the title panel.
         */
        public static final String task_title = "Verify data and DB objects";
        public final String[] task_desc = {
                "Verify ALL tables",
                "Verify ALL views",
                "Verify ALL indexes",
                "Verify ALL functions",
                "Verify ALL priviledges"
        };
        public static final long expt_time_cost = 2000;

        public upd_TASK_VERIFY() {
            super();
            task_list = task_desc;
            expected_time_cost = expt_time_cost;
        }

        /**
         * Creates a validator and runs the record count check before the index count check; it
         * shows no progress dialog and writes no start or finish lines here.
         */
        void execute() {

            GoffaLibDataValidator gldv = new GoffaLibDataValidator();
            gldv.checkRecordsCount();
            gldv.checkIndexCount();

        }
    }

    //when a radio button is selected, show the task panel of the corresponding task
    class sel_Task_RadioListener implements ActionListener {
        /**
         * Fixed per radio button at construction; each button has its own listener instance.
         */
        private UPD_TASK_TYPE task_id;

        public sel_Task_RadioListener(UPD_TASK_TYPE sel_task_id) {
            task_id = sel_task_id;
        }

        /**
         * Records the choice for the run listener, prints it to the console, and rebuilds the
         * title panel for the selected task.
         */
        public void actionPerformed(java.awt.event.ActionEvent e) {
            cur_upd_task = task_id;
            System.out.println("cur_upd_task=" + cur_upd_task);
            display_Task_Panel(cur_upd_task);

        }
    }

    /**
     * Attached to the GO button; decides from cur_upd_task whether to run anything.
     */
    class run_Upd_Listener implements ActionListener {

        public run_Upd_Listener() {

        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            System.out.println("Cur_task=" + cur_upd_task);
            // All twelve enum constants are handled: ALL only shows a message, and the other
            // eleven fall through to one execute call.
            switch (cur_upd_task) {
                case ALL:
                    // Shown as an information message; nothing is executed while the ALL radio
                    // button is selected.
                    JOptionPane.showMessageDialog(GoffaLibDataUpd.this.getParent(), "No Task Selected", "No input", JOptionPane.INFORMATION_MESSAGE);
                    break;
                case VERIFY:
                case GO_GENE2GO:
                case GO_GENE2GO_2:
                case CREATE_GOCODE:
                case GO_TERM2GOCODE:
                case GO_COMBINE_ALL_LOCUSALL:
                case GO_COMBINE_ALL_HU_MO_RA:
                case GO_COMBINE_ALL_IPI_HU_MO_RA:
                case GO_GENECOUNT:
                case GO_GENECOUNT4ARRAY:
                case GO_GENECOUNT4IPI:
                    // Executes the task object reached through task_Title_Panel's static
                    // Cur_Pane.Cur_Task rather than creating one from cur_upd_task; execute runs
                    // inside this listener, so the call returns only when the task's work is done.
                    task_Title_Panel.Cur_Pane.Cur_Task.execute();
                    break;

            }
        }
    }


}
