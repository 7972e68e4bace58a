/*
 * Modal genome picker: three check boxes keep a three-slot selection array in step with the genome
 * names, OK closes only when at least one slot is filled, and Cancel sets a flag. Because the
 * dialog is modal and shown from the constructor, construction blocks until it closes, after which
 * getSelections turns the array into an organism_name filter clause.
 */
package NCTR.compchem.pathart.pathway;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class genomeDialog extends JDialog {
 public String[] selection;
 public String[] genome={"Homo sapiens", "Mus musculus","Rattus norvegicus"};
 boolean cancel=false;
 public static void main(String[] args) {
  new genomeDialog();
 }
 /**
  * Returns an empty string after Cancel; otherwise slot 0 opens the clause and each nonempty later
  * slot adds an or term, so Human plus Rat gives " (organism_name='Homo sapiens' or
  * organism_name='Rattus norvegicus') ".
  */
 public String getSelections() {
  if(cancel) return "";
  String tmp=" (organism_name='";
  for(int i=0; i<3; i++)
   {
    if(i==0) tmp+=selection[i]+"'";
    else if(!selection[i].equals("")) tmp+=" or organism_name='"+selection[i]+"'";
   }
   tmp+=") ";
   return tmp;
 }
 public genomeDialog() {
  // A null owner with modal set to true makes setVisible below block the caller until a button
  // calls dispose.
  super((Frame)null, "Select genome", true);
  selection=new String[3];
  selection[0]="Homo sapiens";
  selection[1]="";
  selection[2]="";

  Box big=Box.createVerticalBox();
  JPanel panel=new JPanel(new GridLayout(1,2));
  Box boxradio=Box.createHorizontalBox();

  panel.setBorder(new TitledBorder(new EtchedBorder(), "Select genome"));
  JCheckBox rbutton=new JCheckBox("Human", true);
  rbutton.addActionListener(new checkBoxListener());
  boxradio.add(rbutton);
  boxradio.add(Box.createHorizontalStrut(20));
  rbutton=new JCheckBox("Mouse");
  rbutton.addActionListener(new checkBoxListener());
  panel.add(rbutton);
  boxradio.add(rbutton);
  boxradio.add(Box.createHorizontalStrut(20));
  rbutton=new JCheckBox("Rat");
  rbutton.addActionListener(new checkBoxListener());
  boxradio.add(rbutton);
  panel.add(boxradio);
  big.add(panel);
  JPanel P = new JPanel();
  JButton Ok=new JButton("OK");
  Ok.addActionListener(new buttonListener(0));
  P.add(Ok);
  JButton Cancel=new JButton("Cancel");
  Cancel.addActionListener(new buttonListener(1));
  P.add(Cancel);

  Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
  setLocation(screenSize.width/3, screenSize.height/3);
  getContentPane().add(big, BorderLayout.CENTER);
  getContentPane().add(P, BorderLayout.SOUTH);
  pack();
  setResizable(false);
  setVisible(true);
 }
 class checkBoxListener implements ActionListener {
  public void actionPerformed(ActionEvent e) {
    JCheckBox box=(JCheckBox)e.getSource();
    int id=0;
    String text=box.getText();
    boolean sel=box.isSelected();
    if(text.equals("Human")) id=0;
    if(text.equals("Mouse")) id=1;
    if(text.equals("Rat")) id=2;
    // A checked box stores the genome name in its slot and an unchecked one stores the empty
    // string, which the OK check and getSelections treat as not chosen.
    if(sel)selection[id]=genome[id];
    else selection[id]="";
  }
 }
  class buttonListener implements ActionListener {
   int id;
   public buttonListener(int id) {this.id=id;}
   public void actionPerformed(ActionEvent e) {
    boolean none=false;
    int cc=0;
    switch(id) {
      case 0:
       for(int i=0; i<3; i++)
         if(selection[i].equals("")) cc++;
       // When all three slots are empty, the error is shown and the method returns without
       // dispose, so the dialog stays open.
       if(cc==3) {
         JOptionPane.showMessageDialog(null, "Please select at least one genome", "Selection error", 
                       JOptionPane.ERROR_MESSAGE);
         return;
        }
        dispose();
        break;
      case 1:
        cancel=true;
        dispose();
        break;
     }
   }
  }
}
