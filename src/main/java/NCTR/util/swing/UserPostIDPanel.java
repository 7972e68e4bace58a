/*
 * Collects pasted text in a wrapping text area and lets the user choose which characters split it.
 * The choices are seven preselected checkboxes plus an optional free-text field enabled by the
 * Others box. getDelimiters turns the checked boxes into one string of delimiter characters, in
 * the form StringTokenizer takes.
 */
package NCTR.util.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class UserPostIDPanel extends JPanel {

	ArrayList delimCksList;
	JCheckBox other_ck;
	JTextField other_tf;
	JTextArea postArea;

	public UserPostIDPanel() {
		// The "\n" and "\t" labels show a backslash sequence as plain text; getDelimiters maps
		// them, and "Space", to the real characters.
		String[] delim = new String[] {"\\n", "Space", "\\t", ":", ";", ",", "/"};
		delimCksList = new ArrayList(20);

		JPanel d_panel = new JPanel();
		// Four columns, so the seven boxes take two rows.
		d_panel.setLayout(new GridLayout(0,4));
		for(int i=0; i<delim.length; i++) {
			JCheckBox ch = new JCheckBox(delim[i], true);
			delimCksList.add(ch);
			d_panel.add(ch);
		}

		other_ck = new JCheckBox("Others");
		other_tf = new JTextField(20);
		other_tf.setEnabled(false);
		other_ck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if(other_ck.isSelected()) other_tf.setEnabled(true);
				else other_tf.setEnabled(false);
			}
		});

		JPanel other_panel = new JPanel();
		other_panel.add(other_ck);
		other_panel.add(other_tf);

		JPanel opt_p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		opt_p.add(new JLabel("Delimiters Option (check all applied)"));
		JPanel delimPanel = new JPanel();
		delimPanel.setLayout(new BoxLayout(delimPanel, BoxLayout.Y_AXIS));
		delimPanel.add(opt_p);
		delimPanel.add(d_panel);
		delimPanel.add(other_panel);

		postArea = new JTextArea();
		postArea.setLineWrap(true);
		postArea.setWrapStyleWord(true);
		JScrollPane postScrollPane = new JScrollPane(postArea);
		postScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		postScrollPane.setPreferredSize(new Dimension(100,200));
		postScrollPane.setMinimumSize(new Dimension(100,200));

		setLayout(new BorderLayout());
		add(delimPanel, BorderLayout.SOUTH);
		add(postScrollPane, BorderLayout.CENTER);
	}

	public String getText() {
		return postArea.getText();
	}

	public void setText(String s) {
		postArea.setText(s);
	}

	public String getDelimiters() {
		String dels = "";
		for(Iterator it=delimCksList.iterator(); it.hasNext(); ) {
			JCheckBox jc = (JCheckBox)(it.next());
			String jcname = jc.getText();
			if(jc.isSelected()) {
				// With every box checked and Others off, the result is newline, space, tab, then
				// ":;,/". Labels other than the three special ones are added as they read.
				if(jcname.equals("Space")) dels += " ";
				else if(jcname.startsWith("\\t")) dels += "\t";
				else if(jcname.startsWith("\\n")) dels += "\n";
				else dels += jcname;
			}
		}
		// Each character of the Others text becomes a further delimiter when that box is selected.
		dels += other_ck.isSelected()?other_tf.getText():"";
System.out.println("del="+dels);
		return dels;
	}

}
