/*
 * Swing panel that shows the wizard's step names as a row of labels under a titled border and
 * highlights one step in blue. The constructor stores the steps and title, then builds the labels
 * from them. setHeaderHighlight finds the label by comparing its text with the stored step at the
 * given index.
 */
package NCTR.app.arraytrack.vs2.utilities.wizard;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WizardHeader extends JPanel{
	private LinkedList<String> headerText;
	private String title;
	
	public WizardHeader(String title, String[] headerSteps){
		this.title = title;
		this.headerText = new LinkedList<String>();
		
		if(headerSteps != null) {
			for(String s:headerSteps) {
				headerText.add(s);
			}
		}
		
		this.setHeader();
	}
	
	/**
	 * Rebuilds only the labels and border; the stored headerText and title stay as given to the
	 * constructor, so setHeader() and highlighting still use those.
	 */
	public void setHeader(String title, String[] headerSteps) {
		this.removeAll();
		
		if(headerSteps != null) {
			for(String s:headerSteps) {
				JLabel j = new JLabel(s);
				this.add(j);
			}
		}
		
        if(title != null)
        	this.setBorder(BorderFactory.createTitledBorder(title));
	}

	public void setHeader() {
		if(this.headerText != null) {
			String[] steps = new String[this.headerText.size()];
			int i=0;
			for(Object o:this.headerText.toArray()) {
				steps[i++] = (String)o;
			}
			this.setHeader(this.title, steps);
		}
	}
	
	/**
	 * Matching is by text, so steps with the same name turn blue together; when labels exist, an
	 * id outside 0..size-1 makes headerText.get throw IndexOutOfBoundsException.
	 */
	public void setHeaderHighlight(int id) {
		for(Component c:this.getComponents()) {
			if(c instanceof JLabel) {
				JLabel l = (JLabel)c;
				if(l.getText().equals(headerText.get(id)))
					l.setForeground(Color.BLUE);
				else
					l.setForeground(Color.BLACK);
			}
		}
	}
	
	public void setHeaderSize(int width, int height) {
		this.setPreferredSize(new Dimension(width, height));
		this.repaint();
	}
}
