/*
 * Swing panel holding an ordered list of wizard buttons. setFooterButtons only records the list,
 * so nothing changes on screen until updateFooter clears the panel, re-adds each button in order,
 * makes it visible and lays the panel out again.
 */
package NCTR.app.arraytrack.vs2.utilities.wizard;

import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.JPanel;

public class WizardFooter extends JPanel
{
	private LinkedList<WizardButton> buttons = new LinkedList<WizardButton>(); 
	
	public WizardFooter(){
	}
	
	public WizardFooter(WizardButton[] btns){
		this.setFooterButtons(btns);
	}
	
	public void setFooterButtons(WizardButton[] btns) {
		buttons.clear();
		if(btns != null) {
			for(WizardButton b:btns) {
				buttons.add(b);
			}
		}
	}
	
	/**
	 * Returns the last button whose name equals btn_name, or null if none matches.
	 */
	public WizardButton getWizardButtonByName(String btn_name){
		WizardButton btn = null;
		for(WizardButton b : buttons) {
			if(b.getButtonName().equals(btn_name))
				btn = b;
		}
		return btn;
	}
	
	public void updateFooter() {
		this.removeAll();

		for(WizardButton b:buttons) {
			this.add(b);
			b.setVisible(true);
		}
		
		this.revalidate();
		this.repaint();
	}
	
	public void setFooterSize(int width, int height) {
		this.setPreferredSize(new Dimension(width, height));
		this.repaint();
	}
}
