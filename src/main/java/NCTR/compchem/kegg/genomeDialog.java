/*
 * Modal Swing dialog that lets the user tick any of three genomes, human, mouse and rat, recording
 * "hsa", "mmu" or "rno" in the matching selection slot and an empty string when unticked. The
 * constructor blocks until the dialog closes, after which the caller reads selection and the
 * cancel flag.
 */
package NCTR.compchem.kegg;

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
	/**
	 * Codes by index; checkBoxListener copies genome[id] into selection[id] when a box is ticked.
	 */
	String[] genome={"hsa","mmu","rno"};
	public boolean cancel=false;;
	
	public static void main(String args[]){
		new genomeDialog();
	}
	
	public genomeDialog(){
		super((Frame)null,"Select genome",true);
		
		selection=new String[3];
		// Default state: only human chosen, consistent with the Human check box starting ticked.
		selection[0]="hsa";
		selection[1]="";
		selection[2]="";
		
		Box big=Box.createVerticalBox();
		JPanel panel=new JPanel(new GridLayout(1,2));
		Box boxradio=Box.createHorizontalBox();		
		panel.setBorder(new TitledBorder(new EtchedBorder(),"Select genome"));
		
		JCheckBox rbutton=new JCheckBox("Human",true);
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
		JPanel p=new JPanel();
		JButton ok=new JButton("OK");					
			ok.addActionListener(new buttonListener(0));
		p.add(ok);
		
		JButton cancel=new JButton("Cancel");					
			cancel.addActionListener(new buttonListener(1));
		p.add(cancel);
		
		Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation(screenSize.width/3,screenSize.height/3);
		
		getContentPane().add(big,BorderLayout.CENTER);
		getContentPane().add(p,BorderLayout.SOUTH);
		
		pack();
		this.setResizable(false);
		this.setVisible(true);	
		
	}
	
	class checkBoxListener implements ActionListener{
		public void actionPerformed(ActionEvent e){						
			JCheckBox box=(JCheckBox)e.getSource();
			// Label text decides the slot, e.g. ticking Rat gives id 2 and stores "rno"; a label
			// change here must match the check box text.
			int id=0;
			String text=box.getText();			
			boolean sel=box.isSelected();
			
			if (text.equals("Human"))
				id=0;
			if (text.equals("Mouse"))
				id=1;	
			if (text.equals("Rat"))
				id=2;		
		
			if (sel) 
				selection[id]=genome[id];		
			else
				selection[id]="";
		}		
	}
	
	class buttonListener implements ActionListener{
		int id;		
		public buttonListener(int id){
			this.id=id;			
		}
		public void actionPerformed(ActionEvent e){	
			boolean none=false;
			int cc=0;
			switch(id){
				case 0:
				// Counts unticked slots; if all three are empty an error message appears and the
				// method returns without disposing, keeping the dialog up.
				for (int i=0;i<3;i++)
					if (selection[i].equals("")) 						
						cc++;
				if (cc==selection.length) {										
					JOptionPane.showMessageDialog(null, "Please select at least one genome", "Selection error", JOptionPane.ERROR_MESSAGE);	
					return;					
				}				
			    dispose();				
				break;
				// Only the Cancel button sets cancel to true; closing the window frame returns
				// with cancel still false and the current selection unchanged.
				case 1:	
				cancel=true;
				dispose();
				break;		
			}
		}
	}
}
