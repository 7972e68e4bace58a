/*
 * Reads molecules from an SDF file and computes 777 descriptors for each one by passing batches to
 * an external program on several worker threads, then hands the descriptor table to a second
 * external program whose report fills the table. readMol fills the shared tasks queue. The
 * dispatcher in doIt starts a createWorker thread whenever the queue has work and fewer than
 * m_CPUs workers run. Each worker writes its output into the shared results table, keyed by
 * read-in ID. The output thread waits for m_printAll, writes the finished descriptors to a file
 * and reloads them; its finished() then runs runClearMold2Result, runForest and reloadReport in
 * that order. The queue, worker set, results and flags are shared between threads under
 * synchronized blocks, and the reader and the dispatcher poll m_stop to wind a run down.
 */
package NCTR.app.arraytrack.vs2.LTKB.QSAR;

import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LTKB.LocalAppInstaller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A frame that is also the ActionListener for the Go and Stop buttons, told apart in
 * actionPerformed by their action commands.
 */
public class QSAR extends JFrame implements ActionListener {
  // Items
  // a) to be processed: Molecule representing a chemical unit to be analyzed
  Queue<Molecule> tasks=new LinkedList<>();
  // b) workers: threads assigned to compute the molecular fingerprint
  private int nCPUs=1; //default
  /**
   * Holds every worker thread that is running now. A worker is added before it starts and removes
   * itself in its finally block, so the size is the live count that the dispatcher compares with
   * m_CPUs and that isBusy tests.
   */
  private HashSet<SwingWorker> workers=new HashSet<>();
  // c) values: predicted values
  private Hashtable<Integer,Result> results=new Hashtable<>();
  // workers should be removed after their output are stores in temporary file
  // workers size show be less than CPUs
  
  private String  cmd_mold2;
  private String cmd_forest;
  /**
   * Next read-in ID to hand out; it starts at 1, so the table's row count is m_count-1.
   */
  private Integer m_count=1;
  
  RowSorter<TableModel> sortTable=null;
  MolTableModel m_model;
  Image imgStop;
  // global variables for temporil storage, plus thread-safe
  File oldPath=null;
  Integer m_CPUs=1;
  /**
   * Set once the reader has queued the last molecule or has failed. The dispatcher ends a run only
   * when this is true, the queue is empty and no worker is left.
   */
  Boolean m_noMolInFile=new Boolean(false);
  Boolean m_stop=new Boolean(false);
  /**
   * Raised by the dispatcher when a run ends or is stopped; the output thread reads it and resets
   * it to false in one step, then writes everything out.
   */
  Boolean m_printAll=new Boolean(false);
  /**
   * False while a run is in progress (six status and info columns) and true once results are
   * reloaded (descriptor columns only); MolTableModel picks its column layout from it.
   */
  Boolean m_Finished=new Boolean(false);
  boolean m_isOutMem=false;
  String m_Mol_ID="";
  String m_os="";
  long startTimeMs;
  int m_times=2; // multiplier applied to the CPU count to get the number of workers
  // files, input are mutually exclusive, and output are mutually exclusive
  // Gui components
  JTextField jtfInput, jtfReport;
  JFormattedTextField jtfCPUs;
  
  JPanel northP=new JPanel(new BorderLayout());
  JScrollPane scrollPane;
  JTable jtable;
  JLabel status;
  JButton jbtnInput, jbtnReport, doit, stop;
  
  static String file_output_mold2="output_mold2.txt";
  static String file_output_mold2_clear="output_mold2_clear.txt";  
  static String file_output_forest_report="output_prediction_report.txt";  
  static String file_model_name="modelName.csv";
  
  LocalAppInstaller local_app_inst=null;
  //////////////////////////////////////////////////////////////////
  class Result {
    public static final int VOID=-1;
    public static final int LOADED=0; 
    public static final int PROCESSING=1;
    public static final int SKIPPED=2;
    public static final int FINISHED=3;
    public static final int FAILED=4;
    /**
     * Marks a Result rebuilt from the saved descriptor file, whose value array holds the numbers
     * to show.
     */
    public static final int SHOWFINGERPRINT=5;
    
    int status=-1; 
    String user_id=null;
    String fingerprint=null;
    float[] value=null;
    
    public Result(int status, String userID) {
      this.status = status; 
      user_id=userID;
    }
    
    // setters
    public void setStatus(int status) {
      this.status=status;
    }
    
    public int getStatus() {
      return status;
    }
    
    public String getStatusString() {
      switch (status) {
        case LOADED: return "Loaded" ;
        case PROCESSING: return "Processing" ;
        case SKIPPED: return "Skipped" ;
        case FINISHED: return "Finished";
        case FAILED: return "Failed" ;
        default:return "";
      }
    }
    
    public String getUserID() {
      return user_id;
    }
    
    public String getFingerprint() {
      return fingerprint;
    }
    
    public void setFingerprint(String fingerprint) {
      this.fingerprint=fingerprint;
    }
    
    public void setValues(float[] val) {
      value=val;
    }
    
    /**
     * Maps a table column to a value. With 777 floats, indexes 2..778 read value[0..776] and
     * anything higher gives NaN. For a FINISHED row, index 3 reads the second tab field of the
     * output line, so the columns match the live layout in MolTableModel.getColumnName.
     */
    public Object getValueOf(int index) {
      // index start from 1
      if (index==1) 
        return user_id;
      else if (status==SHOWFINGERPRINT){
        if (value==null || index>=779) 
          return Float.NaN;
        else 
          return value[index-2];
      } else {
        if (index==2) {
          return getStatusString();
        }
        else if (status==FINISHED) {
          String[] strs=fingerprint.split("\t");
          // An output line with fewer than three fields has no data to show, so every column shows
          // the status text instead.
          if (strs.length<3) {
            return getStatusString();
          }
          else {
            return strs[index-2];
          }
        } else return getStatusString();
      }
    }
  }

  //////////////////////////////////////////////////////////////////  
  class MolTableModel extends AbstractTableModel {
    public MolTableModel() {
    }
    
    public int getColumnCount() {
      boolean finished = false;
      synchronized (m_Finished) {
        finished = m_Finished.booleanValue();
      }
      // 779 is ReadIn_ID, USER_ID and 777 descriptors; 783 adds Status, two atom counts and CPU
      // time in front of them.
      if (finished) return 779; // ReadIn_ID, USER_ID, D001, ... D777
      else return 783; // ReadIn_ID, USER_ID, Status, atom #(H-D), atom #(H-A), CPU time (S)
    }
    
    public int getRowCount() {
      synchronized (m_count) {
      return m_count-1;
      }
    }
    
    public Object getValueAt(int rowIndex, int columnIndex) {
      if (columnIndex==0) {
        return rowIndex+1;
      }
      else {
        Result res=null;
        boolean finished = false;
        synchronized (m_Finished) {
          finished = m_Finished.booleanValue();
        }
        synchronized (results) {
          res=results.get(rowIndex+1);
        }
        // A missing entry during a run is shown as "Saved", and as NaN after reload.
        if (res==null) {
          if (finished) {
            return Float.NaN; // should not reach here if correctly processed
          }
          else {
            return new String("Saved");
          }
        }
        else {
          return res.getValueOf(columnIndex);
        }
      }
    }
    
    public String getColumnName(int columnIndex) {
      boolean finished = false;
      synchronized (m_Finished) {
        finished = m_Finished.booleanValue();
      }
      if (finished) {
        if (columnIndex==0) return "ReadIn_ID";
        else if (columnIndex==1) return "USER_ID";
        else return String.format("D%03d", columnIndex-1);
      }
      else {
        if (columnIndex==0) return "ReadIn_ID";
        else if (columnIndex==1) return "USER_ID";
        else if (columnIndex==2) return "Status";
        else if (columnIndex==3) return "atom #(H-D)";
        else if (columnIndex==4) return "atom #(H-A)";
        else if (columnIndex==5) return "CPU time (s)";
        else return String.format("D%03d", columnIndex-5);
      }
    }
    
    public Class getColumnClass(int columnndex) {
      if (columnndex==0) return Integer.class;
      else if (columnndex==1) return String.class;
      else {
        boolean finished = false;
        synchronized (m_Finished) {
          finished = m_Finished.booleanValue();
        }
        if (finished) {
          return Float.class;
        }
        else return String.class;
      }
    }
    
  }

  ////////////////////////////////////////////////////
  // a get around of the exception index out of range
  class ColumnModel extends DefaultTableColumnModel {
    public TableColumn getColumn(int columnIndex) {
      try {
        return super.getColumn(columnIndex);
      }
      catch (Exception ex) {
        return new TableColumn(1);
      }
    }
  }

  public QSAR(LocalAppInstaller local_app_installer) {
    super("QSAR");
    local_app_inst=local_app_installer;
    // The default CPU count shown in the field is the processor count the JVM reports.
    nCPUs=Runtime.getRuntime().availableProcessors();
    String osName = System.getProperty("os.name");
    String osType="Other";
    // Any OS name containing "win", in any case, gives the WIN flag passed to the descriptor
    // program.
    if (osName.toLowerCase().indexOf("win")>=0) {
      osType="WIN";
    }

/////////////////////////////////////////////////
    cmd_mold2= "\""+getFilePathAtLocalQSAR("Mold2.exe")+"\" -c JAVA -os " + osType + " -o ";   

    jtfInput=new JTextField();
    // Any edit of the input path clears the chosen ID tag, so a new file needs a new tag choice in
    // doIt.
    jtfInput.getDocument().addDocumentListener(new DocumentListener() {
      @Override public void changedUpdate(DocumentEvent e) {
        m_Mol_ID="";
      }
      @Override public void removeUpdate(DocumentEvent e) {
        m_Mol_ID="";
      }
      @Override public void insertUpdate(DocumentEvent e) {
        m_Mol_ID="";
      }
    });
    
    String reportPath = getFilePathAtLocalApp(file_output_forest_report);
    jtfReport=new JTextField(reportPath);

    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // On closing during a run, raises the stop flag and then blocks the closing handler,
        // polling every millisecond, until the queue is empty and every worker has removed itself.
        if (isBusy(false)) {
          synchronized (m_stop) {
            m_stop=true;
          }
        }
        while (isBusy(false)) {
          try {
            Thread.currentThread().sleep(1);
          }
          catch (Exception ex) {
          }
        }
      }
    });

    Container contentPane = getContentPane();

    contentPane.add(createOptionControls(this), BorderLayout.CENTER);
    // Display the window.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The frame is 75% of the screen width, with a 4:3 ratio; for example, a 1920-pixel-wide
    // screen gives 1440 x 1080.
    int width = (int)(0.75*screenSize.getWidth());
    int height = (int)(0.75*width);
    setSize(width, height);
    setLocationRelativeTo(null);
    setExtendedState(getExtendedState());
    setVisible(true);
  }
//////////////////////////////////////////////
  // call back to check: if the QSAR is busy?
  private boolean isBusy(boolean showMsg) {
    // Busy means either molecules are still queued or a worker thread is still registered.
    boolean isBusy=false;
    synchronized (tasks) {
      if (tasks.size() > 0) {
        isBusy = true;
      }
    }
    synchronized (workers) {
      if (workers.size()>0) {
        isBusy=true;
      }
    }

    if (showMsg && isBusy) {
      JOptionPane.showMessageDialog(this, "A task is under process, please try later!");
    }
    return isBusy;
  }

  /////////////////////////////////////////////
  // Call back called by those buttons
  // parameters: a) the text field, b) mol to sdf file
  private boolean getFile(JTextField jtf, boolean hasExt) {
    // The chooser opens in the folder of the last chosen file; oldPath is updated only when the
    // user approves a file.
    JFileChooser fc = new JFileChooser(oldPath);
    if (hasExt) {
      fc.setFileFilter(new MolFileFilter());
    }
    int returnVal = fc.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fc.getSelectedFile();
      oldPath = file.getParentFile();
      jtf.setText(file.getAbsolutePath());
      return true;
    }
    else return false;
  }
  
  // get install dir
  private String getFilePathAtLocalQSAR(String file_name) {
    // Program and model files live in the installer's app folder.
    return local_app_inst.getLocalAppDir().getAbsolutePath() + File.separatorChar + file_name;
  }
  
  private String getFilePathAtLocalApp(String file_name) {
    // Output and report files go in the user's local home folder instead.
    return LocalAppInstaller.getLocalHomeDir().getAbsolutePath() + File.separatorChar + file_name;
  }
  
  // create the layout of those components
  protected JComponent createOptionControls(JFrame frame) {
    // West, center and east panels hold the labels, text fields and Browse buttons in matching
    // rows; the run buttons and About sit below them.
    JPanel all=new JPanel(new BorderLayout());
    int hgap=5, vgap=6;
    JPanel westP=new JPanel(new GridLayout(4,-1,hgap,vgap));
    JPanel centerP=new JPanel(new GridLayout(4,-1,hgap,vgap));
    JPanel eastP=new JPanel(new GridLayout(4,-1,hgap,vgap));
    JPanel southP=new JPanel(new BorderLayout());

    all.add(westP, BorderLayout.WEST);
    all.add(eastP, BorderLayout.EAST);
    all.add(centerP, BorderLayout.CENTER);
    all.add(southP, BorderLayout.SOUTH);
    northP.add(all, BorderLayout.NORTH);
    
    JLabel label1 = new JLabel("  Input SDF file: ", JLabel.RIGHT);
    Dimension size=new Dimension(200, 25);
    
    jtfInput.setPreferredSize(size);
    jbtnInput=new JButton("Browse ...");
    jbtnInput.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A newly browsed input file clears the previous ID tag choice.
        if (getFile(jtfInput, true)) m_Mol_ID="";
      }
    });
    
    JLabel label3 = new JLabel("Report file: ", JLabel.RIGHT);
    jtfReport.setPreferredSize(size);
    jbtnReport=new JButton("Browse ...");
    jbtnReport.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        getFile(jtfReport, false);
      }
    });

    Dimension bnSize=new Dimension(36,36);
    doit = new JButton(ImageIcons.getLTKB_Pred_GO_Icon()); 
    doit.setActionCommand("Go!");
    doit.addActionListener(this);
    doit.setPreferredSize(bnSize);
    JPanel jpn=new JPanel();
    southP.add(jpn, BorderLayout.EAST);
    jpn.add(doit);
    
    stop = new JButton(ImageIcons.getLTKB_Pred_Stop_Icon());
    stop.setActionCommand("Stop");
    jpn.add(stop);
    stop.addActionListener(this);
    // Stop starts disabled; setButtonStatus turns it on only while a run is active.
    stop.setEnabled(false);
    
    JButton abt=new JButton("About ...");
    southP.add(abt, BorderLayout.WEST);
    jpn.add(abt);
    abt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JEditorPane pane = new JEditorPane("text/html", 
            "<html><body><br>Version: 2.0.0</br><br>Build: v20110127_1011</br>" +
            "<br></br>" +
            "<br>&#169; Copyright Acme Labs</br>" +
            "<br>Acme Agency, 2008 - 2012</br>" +
            "<br></br>" +
            "<br>Please cite the paper:</br>" +
            "<br>&nbsp &nbsp Doe J, Roe R, Poe M</br>" +
            "<br>&nbsp &nbsp Mold(2), molecular descriptors from 2D structures for chemoinformatics and toxicoinformatics</br>" +
            "<br>&nbsp &nbsp J Chem Inf Model. 2008 Jul;48(7):1337-44.</br>" +
            "<br>For more information, visit:</br>" +
            "<br><a href='http://www.acme.example/tools/Mold2'>" +
            "<FONT color=\"#000099\"><U>http://www.acme.example/tools/Mold2" +
            "<U></FONT></a></br>" +
            "</body></html>");
       pane.setEditable(false);
       pane.addHyperlinkListener(new HyperlinkListener() {
         public void hyperlinkUpdate(HyperlinkEvent e) {
           // Only a clicked link opens the system browser, and only if the desktop supports
           // browsing; failures are ignored.
           if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
             try {
               Desktop desktop=Desktop.getDesktop();
               if (desktop.isSupported(Desktop.Action.BROWSE)) {
                 desktop.browse(e.getURL().toURI());
               }
             }
             catch (Exception ex) {
             }
           }
         }
       });
       JOptionPane.showMessageDialog(frame,
           pane,
           "About QSAR",
           JOptionPane.INFORMATION_MESSAGE);
      }
    });
    
    stop.setPreferredSize(bnSize);
    status=new JLabel("", JLabel.LEFT);
    status.setPreferredSize(new Dimension(400, 25));
    jpn=new JPanel(new BorderLayout());
    jpn.setBorder(BorderFactory.createEtchedBorder());
    jpn.add(status, BorderLayout.WEST);
    northP.add(jpn, BorderLayout.SOUTH);
    
    DefaultTableModel dtm = new DefaultTableModel();
    ColumnModel cm = new ColumnModel();

    // The table starts empty; finished() in the output thread later puts the report table in its
    // place.
    jtable = new JTable(dtm,cm);
    jtable.createDefaultColumnsFromModel();
    scrollPane = new JScrollPane(jtable);
    northP.add(scrollPane, BorderLayout.CENTER);

    jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    jtable.getTableHeader().setReorderingAllowed(false);
    sortTable = new TableRowSorter<>(dtm);
      
    westP.add(label1);
    westP.add(label3);
    westP.add(new JLabel(" # of CPUs: ", JLabel.RIGHT));
    centerP.add(jtfInput);
    centerP.add(jtfReport);
    
    NumberFormat format=NumberFormat.getNumberInstance();
    // The CPU field accepts whole numbers only; doIt reads the parsed value.
    format.setParseIntegerOnly(true);
    jtfCPUs=new JFormattedTextField(format);
    jtfCPUs.setValue(nCPUs);

    jpn=new JPanel(new BorderLayout());
    jtfCPUs.setPreferredSize(new Dimension(80, 25));
    jpn.add(jtfCPUs, BorderLayout.WEST);
    centerP.add(jpn);

    eastP.add(jbtnInput);
    eastP.add(jbtnReport);
    return northP;
  }
  
  public void actionPerformed(ActionEvent e) {
    String command=e.getActionCommand();
    if (command.equals("Go!")) {
      doIt();
    }
    else {
      if (command.equals("Stop")) {
        synchronized (m_stop) {
          m_stop=true;
        }
      }
    }
  }

  ////////////////////////////////////////////////////////////
  // create the data provider: read in chemical unit from a file
  // add the molecule into a list of molecule: populate the "tasks"
  private void readMol() {
    // Producer thread: it reads the SDF file in rounds and feeds the tasks queue while holding it
    // to a bounded size, until the file ends or a stop is requested.
    SwingWorker worker=new SwingWorker() {
      public Object construct() {
        try {
          SdfFile sdf=new SdfFile();
          while (true) {
            File file=new File(jtfInput.getText());
            // When the file can't be read, the user may pick another; choosing one restarts the
            // loop, while cancelling raises the stop flag.
            if (!file.canRead()) {
              JOptionPane.showMessageDialog(QSAR.this,
                  "Can not read input file:\n    "+jtfInput.getText()+"\n\nPlease select a SDF file");
              if (getFile(jtfInput, true)) {
                continue;
              }
              else {
                synchronized (m_stop) {
                  m_stop=true;
                }
              }
            }
            if (sdf.openSDfile(jtfInput.getText())) {
              boolean flag=false;
              sdf.setIDTag(m_Mol_ID);
              while (true) {
                // check if stop feature is activated
                synchronized (m_stop) {
                  flag = m_stop;
                }
                // On stop, queued molecules are dropped so that the dispatcher and isBusy see an
                // empty queue.
                if (flag) {
                  synchronized(tasks) {
                    tasks.clear();
                  }
                  synchronized (status) {
                    status.setText("Stopped");
                  }
                  return new String("Interrupt");
                }
                // check if it has capability to add more entry
                synchronized (tasks) {
                  // Backpressure: the queue is kept below 200 entries per worker slot. For
                  // example, m_CPUs = 8 allows up to 1600 queued molecules before reading pauses.
                  flag = tasks.size() < 200 * m_CPUs.intValue();
                }
                if (!flag) {
                  wait(50); // wait for the completion of the current workers
                }
                else {
                  flag = false;
                  for (int i = 0; i < 200; i++) {
                    if (sdf.hasNext()) {
                      try {
                        Molecule mol = sdf.getNextMolecule();
                        // The molecule and its Result share the same read-in ID, which is how
                        // worker output is matched back to a row.
                        mol.m_ID = m_count;
                        synchronized (tasks) {
                          tasks.add(mol);
                        }
                        synchronized (results) {
                          results.put(m_count++, new Result(Result.LOADED, mol.m_FieldName));
                        }
                      }
                      catch (IOException ex) {
                        synchronized (results) {
                          // A molecule that fails to parse still uses up an ID, as a SKIPPED
                          // entry, so later IDs stay in file order.
                          results.put(m_count++, new Result(Result.SKIPPED, "NA"));
                        }
                        System.out.println(ex.getMessage()+" Skip...");
                      }
                    }
                    else { // break and return the task since all molecules in the file has been added to queue
                      synchronized (m_noMolInFile) {
                        m_noMolInFile=true;
                        flag=true;
                      }
                      break;
                    }
                  }
                  if (flag) {
                    synchronized (m_noMolInFile) {
                      m_noMolInFile=true;
                    }
                    return new String("Done");
                  }
                }
              }
            }
            break;
          }
        }
        catch (Exception ex) {
          // Any failure also marks the file as exhausted, so the dispatcher can finish instead of
          // waiting forever.
          synchronized (m_noMolInFile) {
            m_noMolInFile=true;
          }
          ex.printStackTrace();
        }
        return new String("Done");
      }
      
      public void finished() {
      }
    };
    worker.start();
  }
  
  // Call back invoked by the doIt()
  // create a list of worker, which are running by independent process ...
  private void createWorker() {
    // Each worker takes one batch from the queue, runs the external program on it, records each
    // output line in results and then requeues or fails whatever came back without output.
    SwingWorker worker=new SwingWorker() {
      public Object construct() {
        ArrayList<String> fingerprint=new ArrayList<>();
        ArrayList<Molecule> mols=new ArrayList<>();
        try {
          // get the task ready, by loading the molecule data into workers queue
          synchronized (tasks) {
            // First-try molecules (m_times 0) are batched together, up to 100. A molecule being
            // retried runs alone: it is taken only if the batch is still empty, and otherwise it
            // goes back to the end of the queue.
            while (tasks.size()>0 && mols.size()<100) {
              Molecule mol=tasks.poll();
              if (mol!=null) {
                if (mol.m_times<=0) {
                  mols.add(mol);
                }
                else {
                  if (mols.size()==0) {
                    mols.add(mol);
                    break;
                  }
                  else {
                    tasks.add(mol);
                  }
                }
              }
            }
          }
          if (mols.size()>0) {
            // mark the molecules in the results with PROCESSING status
            synchronized (results) {
              for (Molecule mol: mols) {
                Result res=results.get(mol.m_ID);
                if (res!=null) {
                  res.setStatus(Result.PROCESSING);
                }
              }
            }
            File file = File.createTempFile("Mold2", "");
            String valCmd=cmd_mold2+"\""+file.getCanonicalPath()+"\"";
            System.out.println("valCmd="+valCmd);
            // The command is split into separate arguments so that quoted paths with spaces stay
            // whole.
            Process p = Runtime.getRuntime().exec(splitCommand(valCmd));
            // Registers the process on the worker so the dispatcher can destroy it on stop.
            setExternalProcess(p);
            DataOutputStream out = new DataOutputStream(p.getOutputStream());
            PrintWriter w = new PrintWriter(out);
            // Molecules are written to the program's standard input in reverse batch order; the
            // third argument is true for each one except the last written (k == 0).
            for (int k=mols.size()-1; k>=0; k--) {
              mols.get(k).print(w, true, (k>0));
            }
            w.close();
            out.close();
            // The output file is read only after the program exits, so it is complete.
            p.waitFor();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
              line.trim();
              fingerprint.add(line);
            }
            reader.close();
            file.delete();
          }
        }
        catch (Exception e) {
          // unprocessed molecules are requeued or marked failed below
        }
        finally {
          // process those outputs, retrieve them based on their IDs
          for (int i = fingerprint.size()-1; i>=0; i--) {
            String out=fingerprint.get(i);
            int pos=out.indexOf('\t');
            // Each output line starts with the read-in ID followed by a tab; the rest of the line
            // becomes the fingerprint.
            if (pos>0) {
              int id=Integer.parseInt(out.substring(0, pos));
              synchronized(results) {
                Result res=results.get(id);
                if (res!=null) {
                  res.setStatus(Result.FINISHED);
                  res.setFingerprint(out.substring(pos+1));
                }
              }
              // remove the ones in the mols that have been processed
              for (int j=mols.size()-1; j>=0; j--) {
                if (mols.get(j).m_ID==id) {
                  mols.remove(j);
                }
              }
            }
          }
          // try a few time for mols that has not been processed
          if (mols.size()>0) {
            for (int i=mols.size()-1; i>=0; i--) {
              Molecule mol=mols.get(i);
              mol.m_times++;
              if (mol.m_times<3) {
                boolean flag;
                synchronized (m_stop) {
                  flag = m_stop;
                }
                synchronized (results) {
                  Result res=results.get(mol.m_ID);
                  if (res!=null) res.setStatus(Result.LOADED);
                }                
                // After a stop, the molecule is set back to LOADED but not requeued, so the queue
                // can drain.
                if (!flag) {
                  synchronized(tasks) {
                    tasks.add(mol);
                  }
                }
              }
              else {
                synchronized (results) {
                  Result res=results.get(mol.m_ID);
                  res.setStatus(Result.FAILED);
                }
              }
            }
          }
          synchronized (workers) {
            // Removing itself in finally frees the slot for the dispatcher even when the batch
            // threw.
            workers.remove(this);
          }
        }
        // The worker is not in the running status any more, remove it from global variable workers
        return new String("Done");
      }
      
      public void finished() {
      }
    };
    synchronized (workers) {
      workers.add(worker);
    }
    worker.start();
  }
  
  // reload data in report 
  private void reloadReport(File file) {
    // Loads the tab-separated report into a new JTable, using the first line as column titles and
    // every other line as a row.
    int nMols=0;
    Vector<Vector<String>> vec_data=new Vector<>();
    Vector<String> vec_title=new Vector<>();
    try {
      BufferedReader in=new BufferedReader(new FileReader(file));
      boolean is_header_line=true;
      synchronized (m_Finished) {
        m_Finished=new Boolean(true);
      }
      String line;
      while ((line = in.readLine()) != null) {
        String[] str_vals=line.split("\t");
        Vector<String> vec_vals=new Vector<>();
        for (String s:str_vals) {
          vec_vals.addElement(s);
        }
        if (is_header_line) {
          vec_title.addAll(vec_vals);
          is_header_line=false;
        } else {
          vec_data.add(vec_vals);
        }  
      }
      in.close();
      System.out.println("vec_title="+vec_title);
      jtable=new JTable(vec_data, vec_title);
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    catch (OutOfMemoryError err) {
      m_isOutMem=true;
      synchronized (results) {
        // On running out of memory, keeps only the first third of the IDs; for example, 3000
        // entries keep IDs 1..1000.
        nMols=results.size()/3;
        Iterator<Integer> keySetItr = results.keySet().iterator();
        while(keySetItr.hasNext()) {
          Integer x=keySetItr.next();
          if (x.intValue()>nMols) keySetItr.remove();
        }
      }
    }
    finally {
      synchronized (m_count) {
        // On a normal load nMols stays 0, so m_count becomes 1.
        m_count=nMols+1;
      }
      if (m_isOutMem) JOptionPane.showMessageDialog(this, 
          "The output data is too large, only part of it is loaded!");
    }
  }
  
  // reload data
  private void reloadAllRecords(File file) {
    // Rebuilds results from the descriptor file, one line per molecule: the ID, the user ID, then
    // 777 numbers. It then rewrites the same file in ID order with numbers rounded to three
    // decimals.
    int nMols=0;
    try {
      BufferedReader in=new BufferedReader(new FileReader(file));
      in.readLine(); //title
      synchronized (m_count) {
        m_count=1;
      }
      synchronized (results) {
        results.clear();
      }
      String line;
      synchronized (m_Finished) {
        m_Finished=new Boolean(true);
      }
      synchronized (results) {
        while ((line=in.readLine())!=null) {
          int pos=line.indexOf("\t");
          int id=Integer.parseInt(line.substring(0,pos).trim());
          if (id>nMols) nMols=id;
          int p2=line.indexOf("\t", pos+1);
          Result res=new Result(Result.SHOWFINGERPRINT, line.substring(pos+1,p2));
          String[] strs=line.substring(p2+1).split("\t"); 
          float[] val=new float[777];
          int i=0;
          for (String token:strs) {
            val[i++]=Float.parseFloat(token);
          }
          res.setValues(val);
          results.put(id, res);
          // More than 10000 records are sent down the same truncating path as a real out-of-memory
          // error.
          if (results.size()>10000) { // more than 10000 records are treated as too large
            throw new OutOfMemoryError();
          }
        }
      }
      // The reader is closed before the same path is reopened for writing.
      in.close();
      file=new File(getFilePathAtLocalApp(file_output_mold2));
      BufferedWriter out=new BufferedWriter(new FileWriter(file));      
      out.write("ReadIn_ID\tUSER_ID");
      for (int i=1; i<778; i++) {
        out.write(String.format("\tD%03d", i));
      }
      synchronized (results) {
        // "#.###" keeps at most three decimals; for example, 1.23456 prints as 1.235 and 2.0
        // prints as 2.
        DecimalFormat df = new DecimalFormat("#.###");
        // IDs run 1..nMols, and IDs with no entry, such as skipped molecules, are left out.
        for (int i=1; i<=nMols; i++) {
          Result res=results.get(i);
          if (res!=null) {
            out.write("\n"+i+"\t"+res.getUserID());
            for (float val: res.value) {
              out.write("\t"+df.format(val));
            }
          }
        }
      }
      out.close();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    catch (OutOfMemoryError err) {
      m_isOutMem=true;
      synchronized (results) {
        nMols=results.size()/3;
        Iterator<Integer> keySetItr = results.keySet().iterator();
        while(keySetItr.hasNext()) {
          Integer x=keySetItr.next();
          if (x.intValue()>nMols) keySetItr.remove();
        }
      }
    }
    finally {
      synchronized (m_count) {
        m_count=nMols+1;
      }
      if (m_isOutMem) JOptionPane.showMessageDialog(this, 
          "The output data is too large, only part of it is loaded!");
    }
  }
  
  //////////////////////////////////////////////////////
  private void createOutputThread() {
    // Output thread: it opens the descriptor file and the report, then polls every 100 ms until
    // m_printAll is raised.
    SwingWorker worker=new SwingWorker() {
      BufferedWriter out=null;
      BufferedWriter report=null;
      File fileOut=null, fileReport=null;
      
      public Object construct() {
        boolean flag;
        while (true) {
          try {
            fileOut=new File(getFilePathAtLocalApp(file_output_mold2));
            // Opening the descriptor file is retried, with a message shown each time, until it
            // succeeds.
            out=new BufferedWriter(new FileWriter(fileOut));
            out.write("ReadIn_ID\tUSER_ID");
            for (int i=1; i<778; i++) {
              out.write(String.format("\tD%03d", i));
            }
            break;
          }
          catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(QSAR.this, ex.getMessage());
          }
        }
        while (true) {
          try {
            fileReport=new File(jtfReport.getText());
            report=new BufferedWriter(new FileWriter(fileReport));
          } catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(QSAR.this, ex.getMessage());
            // If the report path can't be opened, the user picks another. Cancelling raises stop
            // and then tries the same path again.
            if (getFile(jtfReport, false)) continue;
            else synchronized (m_stop) { // pressed cancel, stop all process
              m_stop = true;
              continue;
            }
          }
          while (true) {
            try {
              synchronized (m_printAll) {
                flag=m_printAll;
                m_printAll=false;
              }
              if (flag) {
                synchronized (results) {
                  Iterator<Integer> keySetItr = results.keySet().iterator();
                  while(keySetItr.hasNext()) {
                    Integer x = keySetItr.next();
                    Result res=results.get(x);
                    switch (res.getStatus()) {
                      case Result.SKIPPED:
                        System.out.println(x+"\t"+res.getUserID()+"\tSkipped");
                        break;
                      case Result.FINISHED:
                        String[] vals=res.getFingerprint().split("\t");
                        // For a finished line, field 0 equal to "1" is logged as "Subgroup
                        // deleted", field 3 is logged as well, and fields from index 4 on are the
                        // descriptors written to the file.
                        String deletePart = (vals[0].equals("1") ? "\tSubgroup deleted" : "\tOk");
                        System.out.println(x+"\t"+res.getUserID()+deletePart+"\t"+vals[3]);
                        out.write("\n"+x+"\t"+res.getUserID());
                        for (int i=4; i<vals.length; i++) {
                          out.write("\t"+vals[i]);
                        }
                        break;
                      case Result.FAILED:
                        System.out.println(x+"\t"+res.getUserID()+"\tFailed");
                      break;
                    }
                  }
                }
                DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
                Date date = new Date();
                System.out.println("The finish time is: "+dateFormat.format(date));
                out.close();
                synchronized(tasks) {
                  tasks.clear();
                }
                // Reloading reorders the rows by ID and switches the table to descriptor columns.
                reloadAllRecords(fileOut);
                return "Done";
              }
              boolean changed=false;
              int runN=0;
              synchronized (tasks) {
                // runN counts results still in flight: the queued molecules plus 100 for each
                // running worker.
                runN += tasks.size();
              }
              synchronized (workers) {
                runN += workers.size()*100;
              }
              synchronized (results) {
                if (results.size()-runN>2000) {
                  Iterator<Integer> keySetItr = results.keySet().iterator();
                  while(keySetItr.hasNext()) {
                    Integer x = keySetItr.next();
                    Result result=results.get(x);
                  }
                  changed=true;
                }
              }
              wait(100);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      }
      
      // Runs only after construct returns, so the three post-processing steps see a closed,
      // reloaded descriptor file.
      public void finished() {
        System.out.println("mold2 output finished...");
        runClearMold2Result();
        runForest();
        System.out.println("forest output finished...");
        reloadReport(fileReport);
        System.out.println("reloadReport finished...");
        jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // A new scroll pane wraps the JTable that reloadReport created, replacing the old one in
        // the panel.
        northP.remove(scrollPane);
        scrollPane=new JScrollPane(jtable);
        System.out.println("jtable row="+jtable.getRowCount()+", col="+jtable.getColumnCount());
        northP.add(scrollPane, BorderLayout.CENTER);
        northP.revalidate();
        northP.repaint();
        repaint();
      }
    };
    worker.start();
  }

  //////////////////////////////////////////////////////////
  // call back invoked by doit button
  private void doIt() {
    SdfFile sdf=new SdfFile();
    if (sdf.openSDfile(jtfInput.getText())) {
      // Offers the ID tags found in the file, sorted, with "None" first; cancelling the dialog
      // aborts the run.
      HashMap<String, String> tags=sdf.getIDTags();
      ArrayList<String> tagList = new ArrayList<>(tags.keySet());
      Collections.sort(tagList);
      tagList.add(0, "None");
      Object selectedValue = 
          JOptionPane.showInputDialog(this,
          "Choose a molecule ID tag:",
          "Choose a Molecule ID tag",
          JOptionPane.INFORMATION_MESSAGE,
          null,
          tagList.toArray(),
          "None"); 

      if (selectedValue == null) 
        return;
      else {
        m_Mol_ID = selectedValue.toString();
        // The chosen tag's value is stored in a static field of SdfFile, where the reader picks it
        // up.
        if (m_Mol_ID.equals("None")) SdfFile.m_startTag="";
        else SdfFile.m_startTag = tags.get(selectedValue);
      }
      startTimeMs = System.currentTimeMillis();
      if (isBusy(true)) return;
      if (jtfInput.getText().trim().equals("")) {
        JOptionPane.showMessageDialog(this, "Please select a mol file or sdf file");
        return;
      } else if (jtfReport.getText().trim().equals("")) {
        JOptionPane.showMessageDialog(this, "Please select a file for report");
        return;
      }
      // disable feature button and start the divison of molecules
      setButtonStatus(false);
      synchronized (m_Finished) {
        m_Finished=new Boolean(false);
      }
      synchronized (m_noMolInFile) {
        m_noMolInFile=false;
      }
      synchronized (m_stop) {
        m_stop=false;
      }
      // The worker limit is m_times times the entered CPU count; for example, 4 entered gives 8
      // workers. A result of 0 or less falls back to nCPUs, which is not multiplied.
      m_CPUs=m_times*Integer.parseInt(jtfCPUs.getValue().toString());
      if (m_CPUs<=0) m_CPUs=nCPUs;
      synchronized (m_printAll) {
        m_printAll=false;
      }
      synchronized (results) {
        results.clear();
      }
      synchronized (m_count) {
        m_count=1;
      }
      m_isOutMem=false;
      readMol();
      // now begin to load the molecule for processing
      SwingWorker worker=new SwingWorker() {
        // Dispatcher: it starts workers while there is work and a free slot, and ends once the
        // file is exhausted, the queue is empty and no worker remains.
        public Object construct() {
          boolean flag;
          int nWorkers=0, nW=0;
          while (true) {
            synchronized (m_stop) {
              flag = m_stop;
            }
            if (flag) {
              synchronized (workers) {
                for (SwingWorker worker:workers) {
                  // On stop, each worker's external process is killed and the thread interrupted
                  // before the set is cleared.
                  Process p=worker.getExternalProcess();
                  if (p!=null) p.destroy();
                  worker.interrupt();
                }
                workers.clear();
              }
              synchronized (m_printAll) {
                // Raising m_printAll lets the output thread write whatever finished before the
                // stop.
                m_printAll=true;
              }
              synchronized (status) {
                status.setText("Stopped");
              }
              setButtonStatus(true);
              return new String("Interrupt");
            }
            synchronized (tasks) {
              flag = tasks.size() > 0;
            }
            if (flag) {
              synchronized (workers) {
                flag = workers.size() < m_CPUs.intValue();
              }
            }
            
            if (flag) {
              createWorker();
            }
            else {
              synchronized (m_noMolInFile) {
                flag=m_noMolInFile;
              }
              if (flag) {
                synchronized (tasks) {
                  flag = tasks.size()==0;
                }
              }
              synchronized (workers) {
                nW=workers.size();
              }
              // While workers run, the loop cannot end; the status text changes only when the
              // worker count changes.
              if (nW>0) {
                flag=false;
                if (nW != nWorkers) {
                  String msg=nW > 1 ? " ongoing processes" : " ongoing process";
                  synchronized (status) {
                    status.setText(nW + msg);
                    nWorkers=nW;
                  }
                }
                wait(100);                
              }
              if (flag) {
                break;
              }
            }
          }
          synchronized (m_printAll) {
            m_printAll=true;
          }
          // Despite the name, the elapsed time is in whole seconds.
          long taskTimeMs=(System.currentTimeMillis()-startTimeMs)/1000;
          synchronized (status) {
            status.setText("Finished in "+taskTimeMs+" seconds");
          }
          setButtonStatus(true);
          return new String("Done");
        }
        
        public void finished() {
        }
      };
      worker.start();

      // create thread for output
      createOutputThread();
    }
    else {
      JOptionPane.showMessageDialog(this, "Can not open the sdf file");
    }
  }
////////////////////////////////////////////////////////////////////
  private void setButtonStatus(boolean status) {
    jtfInput.setEnabled(status);
    jtfReport.setEnabled(status);
    jbtnInput.setEnabled(status);

    jbtnReport.setEnabled(status); 
    doit.setEnabled(status);
    jtfCPUs.setEnabled(status);
    // Stop is enabled exactly when the other controls are disabled.
    stop.setEnabled(!status);
  }
  
  protected static Image createFDImage() {
    // Draws a 16 x 16 black square with a small red circle near the top centre.
    BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    Graphics g = bi.getGraphics();
    g.setColor(Color.BLACK);
    g.fillRect(0,0,15,15);
    g.setColor(Color.RED);
    g.fillOval(5,3,6, 6);
    g.dispose();
    return bi;
  }
  
  // loads a PNG resource located next to this class
  protected static ImageIcon getImage_old(String name) {
    URL imgURL = QSAR.class.getResource(name+".png");
    // Returns null when no PNG with that name sits next to this class.
    if (imgURL != null) {
      return new ImageIcon(imgURL);
    }
    else return null;
  }
  
  ///////////////////////////////////////////////////////////////
  public static void createAndShowGUI(JFrame owner, Connection conn) {
    try {
      // Uses the cross-platform look with decorated frames and dialogs.
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
      JFrame.setDefaultLookAndFeelDecorated(true);
      JDialog.setDefaultLookAndFeelDecorated(true);
      LocalAppInstaller installer=new LocalAppInstaller("QSAR", "1.0", conn);
      // Runs the installer first when the app files are not yet present locally.
      if (!installer.isLocalAppInstalled()) {
        System.out.println("Install QSAR model...");
        installer.launchInstaller(owner);
      }
      // The constructor shows the window itself, so nothing more is done with the reference.
      QSAR app = new QSAR(installer);
    } catch(Exception e) {
      System.out.println("Error launching QSAR...");
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
  }
  
  /**
   * Writes a copy of the descriptor file that keeps only the columns whose header appears in the
   * model-name CSV, renamed to the mapped names. For example, if only D001 and D005 are mapped,
   * the output has those two columns, taken from positions 2 and 6 of each line.
   */
  public void runClearMold2Result(){
    try {
      Map<String, String> model_name_map = loadMapFromCSVFile(getFilePathAtLocalQSAR(QSAR.file_model_name));
      PrintWriter pwriter = new PrintWriter(new BufferedWriter(new FileWriter(getFilePathAtLocalApp(QSAR.file_output_mold2_clear))));
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getFilePathAtLocalApp(QSAR.file_output_mold2)),"ISO-8859-1"));
      String line = null;
      StringBuilder out_line=new StringBuilder();
      boolean head_line = true;
      List<Integer> head_idxs = new ArrayList<Integer>();
      while ((line = reader.readLine()) != null) {
        String[] item = line.split("\t");
        out_line.delete(0, out_line.length());
        if (item == null || item.length < 1) {
          throw new IllegalArgumentException("Invalid data line:" + line);
        }
        for (int i = 0; i < item.length; i++) {
          String s = item[i];
          if (head_line) { //head line
            if(model_name_map.containsKey(s)){
              head_idxs.add(i);
              out_line.append(model_name_map.get(s)).append("\t");
            }
          } else if (head_idxs.contains(i)) {
            out_line.append(s).append("\t");  
          }
        }
        // Drops the trailing tab. If no header matched, the builder is empty and substring(0, -1)
        // throws, which the catch below reports.
        String str_out_line=out_line.substring(0, out_line.length()-1)+"\n";
        System.out.print(str_out_line);
        pwriter.write(str_out_line);
        head_line = false;
      }
      reader.close();
      pwriter.flush();
      pwriter.close();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }    
  }

  /**
   * Skips the header line and maps the first comma field to the second; extra fields are ignored,
   * a duplicate key keeps the last value, and a line with fewer than two fields throws
   * IllegalArgumentException.
   */
  public static Map<String, String> loadMapFromCSVFile(String data_file) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(data_file),"ISO-8859-1"));
    String line = reader.readLine(); // head
    HashMap<String, String> map = new HashMap<String, String>();
    while ((line = reader.readLine()) != null) {
      String[] item = line.split(",");
      if (item == null || item.length < 2) {
        throw new IllegalArgumentException("Invalid CSV line:" + line);
      }
      map.put(item[0], item[1]);
    }
    reader.close();
    return map;
  }
  
  // Splits a command line into its words, a word in double quotes keeping its spaces, so that the
  // quoted program and file paths also run where the quotes are not removed by the system.
  static String[] splitCommand(String cmd) {
    ArrayList<String> words=new ArrayList<>();
    // For example, "\"C:\\a b\\x.exe\" -o \"f g\"" gives three words: C:\a b\x.exe, -o and f g,
    // with the quotes removed.
    java.util.regex.Matcher m=java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(cmd);
    while (m.find()) {
      words.add(m.group(1)!=null ? m.group(1) : m.group(2));
    }
    return words.toArray(new String[0]);
  }

  public void runForest() {
    try {
      String tag_report_start = "ReadIn_ID";
      String tag_report_end = "Finished";
      // Runs the prediction program on the column-filtered descriptor file with the model file
      // from the app folder.
      String cmd = "\"" + getFilePathAtLocalQSAR("forest_pred.exe") + 
          "\" \"" + getFilePathAtLocalApp(QSAR.file_output_mold2_clear) + 
          "\" 3 \"" + getFilePathAtLocalQSAR("LTKBAll_0.mdl") + 
          "\" > eTest.txt";
      Process p = Runtime.getRuntime().exec(splitCommand(cmd));
      InputStream lsOut = p.getInputStream();
      InputStreamReader streamReader = new InputStreamReader(lsOut);
      BufferedReader in = new BufferedReader(streamReader);
      PrintWriter pwriter = new PrintWriter(new BufferedWriter(new FileWriter(this.jtfReport.getText())));
      String line;
      boolean is_report = false;
      while ((line = in.readLine()) != null) {
        System.out.println(line);
        // Copies to the report the lines from the first one containing ReadIn_ID up to, but not
        // including, the next one containing Finished. A line containing both is not copied, and a
        // later ReadIn_ID line starts copying again.
        if (!is_report && line.indexOf(tag_report_start) >= 0) {
          is_report = true;
        }
        if (is_report && line.indexOf(tag_report_end) >= 0) {
          is_report = false;
        }
        if (is_report) {
          pwriter.println(line);
        }
      }
      pwriter.flush();
      pwriter.close();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
