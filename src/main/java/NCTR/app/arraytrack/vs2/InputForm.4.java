package NCTR.app.arraytrack.vs2;

import java.awt.Color;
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
import java.awt.print.Printable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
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
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.PopupMenuListener;

public class InputForm extends JInternalFrame
  implements ActionListener, InternalFrameListener, Printable {
  ArrayTrackDesk atdesk;
  JInternalFrame inframe;
  InputForm inputForm;
  ArrayList listCombo;
  boolean formUpdated;
  JPanel labelPanel;
  JTabbedPane labelTabbedPane;
  JPanel label2Panel;
  JPanel dataPanel;
  
  
  Font titleFont = new Font("Helvetica", Font.BOLD, 16);
  Color titleColor = Color.black;
  
  JComboBox expNameCombo;
  JRadioButton oneChanelCheckBox, twoChanelCheckBox;
  long expID;
  
  
  JEditorPane new_array_pane;
  JComboBox hybNameCombo, array4HybCombo, arrayUsedCountCombo, scanCombo, arraynuminslideCombo;
  JTextField arrayTypeIdField, whoHybField, whenHybField,whoScanField ,whenScanField;
  JTextArea hybNotesText, scanNoteText;
  JComboBox anaSwCombo;
  
  
  JButton importDataButton;
  ActionListener new_item_launcher;
  ActionListener hybNameComboActionListener;
  PopupMenuListener comboPopupMenuListener;
  
  HashMap hybNameIdMap;
  
  /* For hyb panel: builds the hybridization section of the form (the
   * hybridization selector with its save/delete buttons, the hybridization,
   * array and scanning detail panels) and the listeners that respond to them. */
  JPanel setHybPanel() {
    JPanel hybBorderPanel = new JPanel();
    TitledBorder hybTB = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "");
    hybTB.setTitleFont(titleFont);
    hybTB.setTitleColor(titleColor);
    hybBorderPanel.setBorder(hybTB);
    
    JPanel hybKeyPanel = new JPanel();
    
    JSeparator s3 = new JSeparator(JSeparator.HORIZONTAL);
    s3.setPreferredSize(new Dimension(700,10));
    
    JPanel hybPanel = new JPanel();
    hybPanel.setLayout(new GridLayout(1,1));
    JPanel array_label_Panel = new JPanel();
    array_label_Panel.setLayout(new GridLayout(1,1));
    JPanel arrayPanel = new JPanel();
    JPanel hybProPanel = new JPanel();
    JPanel scanPanel = new JPanel();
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
    
    hybNameComboActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent ie) {
        JComboBox o = (JComboBox) ie.getSource();
        String s = (String) o.getSelectedItem();
        if (s.equals("--New")) {
          String exp_name = ( (ExpItem) expNameCombo.getSelectedItem()).getExpName();
          long exp_id = ( (ExpItem) expNameCombo.getSelectedItem()).getExpId();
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
                hybNameIdMap.put(key, new Long(-1));
              }
              importDataButton.setEnabled(false);
            }

          } else {
            o.setSelectedIndex(0);
          }
          updateDataTree(-1);
        } else if (s.equals("--Select--")) {
          // nothing selected
        } else {
          long hyb_id = (Long)hybNameIdMap.get(s);
          clearHybForm(false);
          loadHybToForm(hyb_id);
          importDataButton.setEnabled(atdesk.canUserUpdate(expID));
          formUpdated = false;
        }
        
        formUpdated = false;
      }
    };
    
    hybNameCombo.addPopupMenuListener(comboPopupMenuListener);
    hybNameCombo.addActionListener(hybNameComboActionListener);
    
    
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
    
    c.gridheight = 3;
    c.anchor = GridBagConstraints.CENTER;
    gridbag.setConstraints(scanNoteScrollPane, c);
    scanPanel.add(scanNoteScrollPane);
    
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


}
