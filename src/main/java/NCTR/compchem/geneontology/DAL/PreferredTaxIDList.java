/*
 * Builds a Swing panel with one radio button per preferred taxon taken from a TaxTree, grouped so
 * only one can be selected, plus a "More..." button that opens a dialog holding a TaxTreeTest
 * panel. The constructor must load the list before initComponents, which sizes the button array
 * from it and then arranges everything with a GroupLayout. main builds the frame on the Swing
 * event thread.
 */
package NCTR.compchem.geneontology.DAL;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

public class PreferredTaxIDList extends JPanel {

	private TaxTree myTaxTree = null;
	private ArrayList<Taxonomy> tPreferredList = null;

	// Variables declaration - do not modify
	private JLabel jLabelPromot;
	private JLabel jLabelSelectedTaxID;
	private JButton jButton1;
	/**
	 * Parallel to tPreferredList: button i shows the name of entry i, and its tooltip adds the tax
	 * id.
	 */
	private JRadioButton[] jRadioButtonList;

	/** Creates new form PreferredTaxIDList */
	public PreferredTaxIDList() {
		myTaxTree = new TaxTree();
		tPreferredList = myTaxTree.getPreferredTaxList();

		initComponents();
	}

	private void initComponents() {

		jRadioButtonList = new JRadioButton[tPreferredList.size()];
		for (int i = 0; i < tPreferredList.size(); i++) {
			Taxonomy theTax = tPreferredList.get(i);
			jRadioButtonList[i] = new JRadioButton();
			jRadioButtonList[i].setText(theTax.getTaxName());
			jRadioButtonList[i].setToolTipText(theTax.getTaxName() + ":"
					+ theTax.getTaxID());
		}
		// The list must hold at least one taxon, since the first button is selected
		// unconditionally.
		jRadioButtonList[0].setSelected(true);
		jButton1 = new JButton();
		jButton1.setText("More...");

		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < tPreferredList.size(); i++) {
			group.add(jRadioButtonList[i]);
		}

		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		setLayout();
	}

	private void setLayout() {
		GroupLayout layout = new GroupLayout(this);
		// Calls the inherited setLayout(LayoutManager); this class's own setLayout() takes no
		// argument.
		setLayout(layout);

		GroupLayout.ParallelGroup hGroup = layout
				.createParallelGroup(GroupLayout.Alignment.LEADING);

		for (int i = 0; i < tPreferredList.size(); i++) {
			hGroup.addComponent(jRadioButtonList[i]);
		}
		hGroup.addGap(21, 21, 21).addComponent(jButton1);

		// Horizontally, all components share one left-aligned column after a 10 px indent, with a
		// container gap on the right that can stretch.
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						layout.createSequentialGroup().addGap(10, 10, 10)
								.addGroup(hGroup)
								.addContainerGap(119, Short.MAX_VALUE)));

		GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();
		for (int i = 0; i < tPreferredList.size(); i++) {
			// Vertically, the buttons stack top to bottom with an unrelated-size gap after each,
			// then "More..." at a preferred 23 px height and a 22 px bottom gap.
			vGroup.addComponent(jRadioButtonList[i]).addPreferredGap(
					LayoutStyle.ComponentPlacement.UNRELATED);
		}

		vGroup.addComponent(jButton1, GroupLayout.DEFAULT_SIZE, 23,
				Short.MAX_VALUE).addGap(22, 22, 22);
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(vGroup));
	}

	private void jButton1ActionPerformed(ActionEvent evt) {

		JDialog jg = new JDialog();
		// Disposing on close frees only this dialog and leaves the panel's window open.
		jg.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		jg.add(new TaxTreeTest());
		jg.pack();
		jg.setVisible(true);

	}

	private static void createAndShowGUI() {
		JFrame jg = new JFrame();
		jg.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		jg.add(new PreferredTaxIDList());
		jg.pack();
		jg.setVisible(true);

	}

	public static void main(String args[]) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

}
