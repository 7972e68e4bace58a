/*
 * Abstract base for one wizard page: a Swing panel that carries a page name, an optional titled
 * border and a link to its WizardSection. Subclasses supply the navigation, validation and config
 * hooks. The base only collects validation messages in a map keyed per input, so isValidUserInput
 * is true exactly while that map is empty, and getValidationMessage joins whatever is stored into
 * one text.
 */
package NCTR.app.arraytrack.vs2.utilities.wizard;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public abstract class WizardContentPanel extends JPanel 
{

	private String name;
    private String title;
    private WizardSection wizard_section;
    /**
     * Keyed storage means a second message under the same key replaces the first; HashMap
     * iteration order is unspecified, so joined messages come out in no fixed order.
     */
    private HashMap<String, String> msg_validation = new HashMap<String, String>();
    
    // Constructors
    public WizardContentPanel(String name, String title){
        this.name = name;
        this.title = title;
        // A null title leaves the panel with no border at all rather than an empty titled one.
        if(title != null){
        	this.setBorder(BorderFactory.createTitledBorder(title));
        }
    }
    
    /**
     * Same as the two-argument form but also binds the page to its section; the other constructor
     * leaves wizard_section null until setWizardSection is called.
     */
    public WizardContentPanel(String name, String title, WizardSection wizard_section){
        this.name = name;
        this.title = title;
        if(title != null){
     	   this.setBorder(BorderFactory.createTitledBorder(title));
        }
        this.wizard_section = wizard_section;
    }
    
    public void hidePanel(){
        this.setVisible(false);
    }
    
    public void showPanel(){
        this.setVisible(true);
    }
    
    public abstract void init();
    public abstract void goNext();
    public abstract void goBack();
    public abstract void goCommit();
    public abstract void goFocused();
    public abstract void goHide();
    public abstract void goUpdate();
    public abstract boolean doValidate();
    
    public abstract void loadConfig() throws Exception;
    public abstract void putConfig();

    public void addValidationMessage(String key, String msg){
    	msg_validation.put(key, msg);
    }
 
    /**
     * Removal goes by key alone; the msg argument plays no part.
     */
    public void removeValidationMessage(String key, String msg){
    	if(msg_validation != null)
    		msg_validation.remove(key); 
    }
 
    public void clearValidationMessage(){
    	if(msg_validation != null)
    		msg_validation.clear(); 
    }
    
    public boolean isValidUserInput(){
    	if(msg_validation == null) return true;
    	else return msg_validation.isEmpty();
    }
 
    /**
     * Each stored message is followed by CRLF, e.g. two messages "a" and "b" give "a\r\nb\r\n" in
     * map order.
     */
    public String getValidationMessage(){
    	String str = "";
    	if(msg_validation != null){
    		for(String key : msg_validation.keySet())
    			str += msg_validation.get(key) + "\r\n";
    		return str;
    	}
    	else
    		return str;
    }
    
    public void setPreferredSize(Dimension preferredSize) {
  	   super.setPreferredSize(preferredSize);
     }
    
     // Getter & Setters
     public WizardSection getWizardSection() {
  	   return wizard_section;
     }
    
     public void setWizardSection(WizardSection wizard_section) {
  	   this.wizard_section = wizard_section;
     }
     
     public String getPageName() {
  	   return name;
     }
    
     public void setPageName(String name) {
  	   this.name = name;
     }
     
     public String getTitle() {
  	   return title;
     }
    
     public void setTitle(String title) {
  	   this.title = title;
     }
}
