/*
 * Builds the dialog content that getIDType shows: a combo box of the usable ID columns with
 * LOCUSID preselected, and six manufacturer radio buttons in one group. The buttons are enabled
 * when the chosen column is GEN_ID_MFR or GENE MFR ID and disabled otherwise. Listeners keep the
 * public fields idType and manufactureID current, and getIDType reads both after the dialog
 * closes.
 */
package NCTR.compchem.ingenuity;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

class ipaGeneIDTypePanel extends JPanel {
  /**
   * Name of the selected ID column, read by getIDType; it stays null if construction fails.
   */
  public String idType = null;
  /**
   * Text of the selected manufacturer button, such as Affymetrix, or null while the buttons are
   * disabled; getIDType maps it to the IPA type in preference to idType.
   */
  public String manufactureID = null;
  private ButtonGroup buttonGroup = new ButtonGroup();
  private final JPanel panel_1 = new JPanel();
  private final JLabel label = new JLabel();
  private JComboBox comboBox = null;
  private final JPanel panel_2 = new JPanel();
  private final JPanel panel_3 = new JPanel();
  private final JRadioButton affymetrixRadioButton = new JRadioButton();
  private final JRadioButton abiRadioButton = new JRadioButton();
  private final JRadioButton illuminaRadioButton = new JRadioButton();
  private final JRadioButton agilentRadioButton = new JRadioButton();
  private final JRadioButton affymetrixSnpRadioButton_1 = new JRadioButton();
  private final JRadioButton geHealthcareRadioButton = new JRadioButton();

  public ipaGeneIDTypePanel(Object[] idList) {
    try {
      comboBox = new JComboBox(idList);
      // Preselection happens before jbInit adds the listener, so no listener runs and idType is
      // assigned directly below. If several names read LOCUSID, the last one wins.
      for(int i = 0; i < idList.length; i++)
        if(idList[i].toString().toUpperCase().equals("LOCUSID"))
          comboBox.setSelectedIndex(i);
      jbInit();
      idType = (String)comboBox.getSelectedItem();
    }
    catch(Throwable e) {
      // On any failure the panel may be only partly built and idType can stay null, which
      // getIDType treats as no choice.
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    add(panel_1, BorderLayout.CENTER);
    panel_1.setLayout(new BorderLayout());
    panel_1.add(panel_2, BorderLayout.NORTH);
    panel_2.add(label);
    label.setText("Select a gene ID column:");
    panel_2.add(comboBox);
    comboBox.addActionListener(new ComboBoxActionListener());
    panel_1.add(panel_3, BorderLayout.CENTER);
    panel_3.setBorder(new TitledBorder(null, "Manufacture ID", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,null, null));
    panel_3.add(abiRadioButton);
    abiRadioButton.addActionListener(new AbiRadioButtonActionListener());
    buttonGroup.add(abiRadioButton);
    abiRadioButton.setText("Abi");
    panel_3.add(affymetrixRadioButton);
    // Affymetrix starts selected, so enabling the buttons without a click yields Affymetrix as
    // manufactureID.
    affymetrixRadioButton.setSelected(true);
    affymetrixRadioButton.addActionListener(new AbiRadioButtonActionListener());
    buttonGroup.add(affymetrixRadioButton);
    affymetrixRadioButton.setText("Affymetrix");
    panel_3.add(affymetrixSnpRadioButton_1);
    buttonGroup.add(affymetrixSnpRadioButton_1);
    affymetrixSnpRadioButton_1.setText("Affymetrix SNP");
    affymetrixSnpRadioButton_1.addActionListener(new AbiRadioButtonActionListener());
    panel_3.add(agilentRadioButton);
    buttonGroup.add(agilentRadioButton);
    agilentRadioButton.setText("Agilent");
    agilentRadioButton.addActionListener(new AbiRadioButtonActionListener());
    panel_3.add(illuminaRadioButton);
    buttonGroup.add(illuminaRadioButton);
    illuminaRadioButton.setText("Illumina");
    illuminaRadioButton.addActionListener(new AbiRadioButtonActionListener());
    panel_3.add(geHealthcareRadioButton);
    buttonGroup.add(geHealthcareRadioButton);
    geHealthcareRadioButton.setText("GE Healthcare");
    geHealthcareRadioButton.addActionListener(new AbiRadioButtonActionListener());
    System.out.println(comboBox.getSelectedItem());
    // This runs after all six buttons are in panel_3, so enableRadioBtn visits each one and picks
    // up the preselected button.
    if(!comboBox.getSelectedItem().equals("GEN_ID_MFR")
      && !comboBox.getSelectedItem().equals("GENE MFR ID"))
      enableRadioBtn(false);
    else
      enableRadioBtn(true);
  }

  private class ComboBoxActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      comboBox_actionPerformed(e);
    }
  }

  private class AbiRadioButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      abiRadioButton_actionPerformed(e);
    }
  }

  /**
   * Enables or disables every component of panel_3 and casts each to JRadioButton, so panel_3 must
   * hold only radio buttons. While enabling, it records the selected button's text; disabling
   * clears manufactureID, so getIDType falls back to the column name.
   */
  protected void enableRadioBtn(boolean status) {
    for(int i = 0; i < panel_3.getComponentCount(); i++){
      panel_3.getComponent(i).setEnabled(status);
      if(((JRadioButton)panel_3.getComponent(i)).isSelected())
        manufactureID = ((JRadioButton)panel_3.getComponent(i)).getText();
    }
    if(!status)
      manufactureID = null;
  }

  /**
   * Runs on every combo selection and keeps idType and the button state in step, comparing the
   * name in upper case.
   */
  protected void comboBox_actionPerformed(ActionEvent e) {
    idType = (String)comboBox.getSelectedItem();
    if(idType.toUpperCase().equals("GEN_ID_MFR") || idType.toUpperCase().equals("GENE MFR ID"))
      enableRadioBtn(true);
    else
      enableRadioBtn(false);
  }

  /**
   * One listener class serves all six buttons. The clicked button's text becomes manufactureID;
   * for example GE Healthcare, which mapToIPAID turns into codelink.
   */
  protected void abiRadioButton_actionPerformed(ActionEvent e) {
    manufactureID = ((JRadioButton)e.getSource()).getText();
  }
}
