/*
 * A modal dialog that lets the user pick one or more of three genomes: human, mouse and rat.
 * selection holds the chosen code at the same index as in genome, or "" when that box is
 * unchecked. The constructor blocks at setVisible until OK or Cancel disposes the dialog, and
 * after that callers read selection and cancel.
 */
package NCTR.compchem.kegg.newconnectpathway;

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

public class genomeDialog extends JDialog{

	/**
	 * Starts as {"hsa", "", ""} to match the Human box, which is checked at the start.
	 */
	public String [] selection;
	String [] genome = {"hsa", "mmu", "rno"};
	/**
	 * Set only by Cancel; closing the window leaves it false.
	 */
	public boolean cancel = false;
	
	public static void main(String[] args){
		new genomeDialog();
	}
	
	public genomeDialog(){
		// The dialog is modal and has no owner frame, so it blocks its caller until it is
		// disposed.
		super((Frame)null, "Select genome", true);
		
		selection = new String[3];
		selection[0]="hsa";
		selection[1]="";
		selection[2]="";
		
		Box big = Box.createVerticalBox();
		JPanel panel = new JPanel(new GridLayout(1,2));
		Box boxradio =Box.createHorizontalBox();
        panel.setBorder( new TitledBorder( new EtchedBorder(), "Select genome" ) );
		
        JCheckBox rbutton = new JCheckBox("Human", true);
		rbutton.addActionListener(new checkBoxListener());
		boxradio.add(rbutton);
		
		boxradio.add(Box.createHorizontalStrut(20));
		
		rbutton = new JCheckBox("Mouse");
		rbutton.addActionListener(new checkBoxListener());
		panel.add(rbutton);
		boxradio.add(rbutton);
		
		boxradio.add(Box.createHorizontalStrut(20));
		
		rbutton = new JCheckBox("Rat");
		rbutton.addActionListener(new checkBoxListener());
		boxradio.add(rbutton);	
		panel.add(boxradio);
		
		big.add(panel);
		
		JPanel p = new JPanel();
		JButton ok = new JButton("OK");
		ok.addActionListener(new buttonListener(0));
		p.add(ok);
		
		JButton cancel = new JButton("Cancel");
		// The local variable named cancel is the button; the inner listener's assignment targets
		// the boolean field.
		cancel.addActionListener(new buttonListener(1));
		p.add(cancel);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((int) screenSize.width / 3,
				(int) screenSize.height / 3);                    
		 
		getContentPane().add(big, BorderLayout.CENTER);
		getContentPane().add(p, BorderLayout.SOUTH);
		
		this.pack();
		setResizable(false);
		setVisible(true);
	}
	
	class checkBoxListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			// The index is chosen from the box label, so renaming a box without updating these
			// checks would write to index 0.
			JCheckBox box=(JCheckBox)e.getSource();
			int id = 0;
			String text = box.getText();
			boolean sel = box.isSelected();

			if(text.equals("Human"))
			  id = 0;			
			if(text.equals("Mouse"))
			  id = 1;
			if(text.equals("Rat"))
			  id = 2;
			
		    if(sel){
		    	selection[id]=genome[id];
		    }else{
		    	selection[id]="";
		    }
		}
	}
	
	class buttonListener implements ActionListener{
		int id;
		public buttonListener(int id){
			this.id = id;
		}
		public void actionPerformed(ActionEvent e){
			boolean none=false;
			int cc=0;
		
			switch(id){
			case 0:
				// OK counts empty entries, and if all three are empty it keeps the dialog open
				// with an error message.
				for(int i=0; i<3; i++){
					if(selection[i].equals(""))
						cc++;
				}
		      	if(cc==3){
		      		JOptionPane.showMessageDialog(null,
		      		"Please select at least one genome",
		            "Selection error",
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
