/*
 * Builds a modal dialog in which the user either fixes one k or gives a from/to range of k to
 * search. On Finish it fills a KnnParameters object from the base dialog's shared settings plus
 * these values, then hands it to KnnModel.doKNN. The two radio buttons switch which text fields
 * are enabled. Choosing the range forces the validation combo to "Leave-one-out" and locks it.
 * Entered values are checked to be integers between 3 and maxK, the number of assigned samples.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/* ---------------------------------------------- */
/* KnnParameterDialog class.     					*/
/* Parameter dialog for a KNN analysis: either a predefined k or
 * a dynamic search of k within a range.
 * */
/* ---------------------------------------------- */
class KnnParameterDialog extends ParameterDialog 
{
	// initial gui
	JRadioButton jRadioStatic, jRadioDynamic;
	JTextField jtf_k;
	JTextField jtf_from;
	JTextField jtf_to;
	int k = 5;
	int from = -1;
	int to = -1;
	/**
	 * Upper bound for any k. It is set once in the constructor from the assigned sample count and
	 * used by checkK.
	 */
	int maxK = 0;

	/** Constructs this Dialog and its k selection controls. */
	protected KnnParameterDialog(SampleAssignmentDialog sampleAssignmentDlg){
		super(sampleAssignmentDlg,"KNN Options", 0);	// set the super-class header

		// k can be at most the number of assigned samples
		maxK = m_sampleAssignmentDlg.getAssignedSamples();
		JPanel jp_Tmp = new JPanel(new GridBagLayout());
		jp_Tmp.setBorder(new TitledBorder(new EtchedBorder(), "Number of neighbors (k):"));
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		// The default k is capped at maxK. With 12 assigned samples the field shows "5"; with 4 it
		// shows "4".
		jtf_k = (maxK > 5 ? new JTextField("5") : new JTextField(String.valueOf(maxK)));
		jtf_k.addActionListener(this);
		jtf_k.addFocusListener(this);
		jtf_k.setPreferredSize(new Dimension(50,20));

		c.gridx = 0;
		c.gridy = 0;
		ButtonGroup bg = new ButtonGroup();
		jRadioStatic = new JRadioButton("Predefined:  ");
		bg.add(jRadioStatic);
		jRadioStatic.addActionListener(this);
		jRadioStatic.setSelected(true);
		jp_Tmp.add(jRadioStatic, c);
		c.gridx = 1;
		jp_Tmp.add(jtf_k, c);
		
		c.gridx = 0; c.gridy = 1; 
		jRadioDynamic = new JRadioButton("Dynamic search:  ");
		jRadioDynamic.addActionListener(this);
		jp_Tmp.add(jRadioDynamic, c);
		bg.add(jRadioDynamic);
		c.gridx = 1;
		JPanel radioContainer = new JPanel();
		jp_Tmp.add(radioContainer, c);
		radioContainer.add(new JLabel("  from  "));
		jtf_from = new JTextField("3");
		jtf_from.addActionListener(this);
		jtf_from.addFocusListener(this);
		jtf_from.setPreferredSize(new Dimension(50,20));
		// The range fields start disabled because the predefined radio button is selected at
		// first.
		jtf_from.setEnabled(false);
		radioContainer.add(jtf_from);
		radioContainer.add(new JLabel("  to  "));
		// The range end is capped like k. With maxK 7 it shows "7", while "from" stays at "3"
		// whatever maxK is.
		jtf_to = (maxK > 9 ? new JTextField("9") : new JTextField(String.valueOf(maxK)));
		jtf_to.addActionListener(this);
		jtf_to.addFocusListener(this);
		jtf_to.setPreferredSize(new Dimension(50,20));
		jtf_to.setEnabled(false);
		radioContainer.add(jtf_to);
		
		// reset grid bag constraints
		c.gridx = 0; c.gridy = 0; 
		
		// add panels
		this.getContentPane().add(jp_Tmp,BorderLayout.NORTH);
		repaint();
		
		// Being modal, the dialog blocks its caller until dispose() runs or the user closes it.
		this.setModal(true);
	}
	
	/** This is the event-handler for the menus and buttons of this dialog. */
	public void actionPerformed(ActionEvent e) {
		String cmd;
		// The base dialog handles every event before the KNN-specific branches below.
		super.actionPerformed(e);
		cmd = e.getActionCommand();	// get the command-string
		
		// Radio clicks are matched by event source, so they never reach the "Finish" command test.
		if(e.getSource().equals(jRadioDynamic)){
			// dynamic
			jtf_from.setEnabled(true);
			jtf_to.setEnabled(true);
			jtf_k.setEnabled(false);
			// The range search is paired with leave-one-out only. The combo is disabled so the
			// user cannot pick another method.
			jcb_methods.setSelectedItem("Leave-one-out");
			jcb_methods.setEnabled(false);
		}else if(e.getSource().equals(jRadioStatic)){
			// predefined
			jtf_from.setEnabled(false);
			jtf_to.setEnabled(false);
			jtf_k.setEnabled(true);
			jcb_methods.setEnabled(true);			
		}else// action depends on the command
		if(cmd.equals("Finish")) { 
			KnnParameters knnP;
			try {
				knnP = new KnnParameters();
				// This runs before setMethod(5), so in range mode the method written by the base
				// dialog is replaced.
				super.getParameters(knnP);
				if(jRadioStatic.isSelected()){
					knnP.setK(Integer.valueOf(jtf_k.getText()));
				}else{
					// dynamic mode
					handleJTextFieldInput(jtf_from);
					handleJTextFieldInput(jtf_to);
					knnP.setMethod(5);
					knnP.setFrom(Integer.valueOf(jtf_from.getText()));
					knnP.setTo(Integer.valueOf(jtf_to.getText()));
				}
				// The dialog is disposed only if building the parameters and starting the model
				// raised no exception.
				KnnModel.doKNN(knnP);
				dispose();
			} catch (Exception ex){
				// On failure the message is shown and the dialog stays open, so the user can
				// correct the input.
				JOptionPane.showMessageDialog(this,ex.getMessage());
				return;
				}
		} 
	}
	
	protected void handleJTextFieldInput(JTextField jtf){
		super.handleJTextFieldInput(jtf);
		String val = jtf.getText();
		int intVal = -1;
		try {
			// Text that does not parse shows an error and returns before any range check.
			intVal = Integer.parseInt(val);
		} catch (Exception ex){
			JOptionPane.showMessageDialog(this,"Enter a number please.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Fields are identified by reference. Each branch passes that field's stored default
		// together with the parsed value.
		if(jtf.equals(jtf_k)){
			// check for valid k
			checkK(k, intVal);
		}else
		if(jtf.equals(jtf_from)){
			// check for valid k
			checkK(from, intVal);
		}else
		if(jtf.equals(jtf_to)){
			// check for valid k
			checkK(to, intVal);
		}
	}
	
	void checkK(int oldVal, int newVal){
		// For example, with maxK 12, an entry of 2 or 20 shows "3 <= k <= 12".
		if(newVal < 3 || newVal > maxK){
			JOptionPane.showMessageDialog(this, "3 <= k <= " + String.valueOf(maxK), "Error" ,JOptionPane.ERROR_MESSAGE);
			return;
		}
		oldVal = newVal;
	}
	
}
