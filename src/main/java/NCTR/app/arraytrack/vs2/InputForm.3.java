package NCTR.app.arraytrack.vs2;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Printable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameListener;

/**
 * Internal frame form whose section has two channel tabs, each with a sample and a label picker,
 * plus shared labeling who, when and QC-note fields.
 */
public class InputForm
    extends JInternalFrame
    implements ActionListener,
    InternalFrameListener, Printable {
  ArrayList listCombo;
  JTabbedPane labelTabbedPane;
  JPanel label1Panel;
  JPanel label2Panel;
  String ownerName;
  JButton sample1EditButton;
  JButton sample2EditButton;
  JComboBox labelName1Combo;
  JComboBox labelName2Combo;
  JTextField whoLabelField;
  JTextField whenLabelField;
  JTextArea labelNoteText;
  JComboBox sampleName1Combo;
  JComboBox sampleName2Combo;

  ActionListener new_item_launcher;
  ActionListener sampleNameComboActionListener;

  public static final String SELECT = "--Select--";
  public static final String NEW = "--New";

  public String getOwnerName() {
    return this.ownerName;
  }

  /**
   * Appends each distinct non-null ownerid in ascending order after whatever the combo already
   * holds. On SQLException it only prints the message, and rows added before the failure stay in
   * the combo.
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
   * Builds the sample and label section and assigns the combo, field and button members, so those
   * members are null until this runs.
   */
  JPanel setLabelingPanel() {
    // One GridBagLayout and one constraints object are shared by all three panels. setConstraints
    // stores a copy per component, so anchor and gridwidth must be set again before each call.
    // Each row pairs an EAST label with gridwidth 1 and a WEST cell with REMAINDER, which ends the
    // row.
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

    sampleName1Combo = new JComboBox();
    sampleName1Combo.setName("sampleName1");
    // SampleItem.SELECT must stay at index 0, because the sample listener resets to index 0 after
    // opening the form.
    sampleName1Combo.addItem(SampleItem.SELECT);
    sampleName1Combo.addItem(SampleItem.NEW);
    sampleName1Combo.setPreferredSize(new Dimension(170, 25));

    sample1EditButton = new JButton("View/Edit");
    sample1EditButton.setToolTipText("click this button to view or edit sample information");
    // actionPerformed tells the two View/Edit buttons apart by these commands.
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

    labelName1Combo = new JComboBox();
    labelName1Combo.setName("label");
    // listCombo is not created here, so it must exist before this method runs or this add throws a
    // NullPointerException.
    listCombo.add(labelName1Combo);
    // These literals equal SELECT and NEW, and equal string literals are the same interned object,
    // so == checks against those constants still match.
    labelName1Combo.addItem("--Select--");
    labelName1Combo.addItem("--New");
    // new_item_launcher is read at this point. It must be assigned before this method runs,
    // because a later assignment does not reach these combos.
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
        // Identity comparison is enough here because the combos were seeded with the
        // SampleItem.NEW object itself. Resetting to index 0 moves the combo back to
        // SampleItem.SELECT so it does not stay on the "new" entry. That reset fires this listener
        // again, but the selection is then SELECT, so it does not recurse.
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

}
