/*
 * Abstract wizard page panel like WizardContentPanel but tied to a WizardSectionEx, the section
 * type that WizardEx manages. It keeps a page name, an optional titled border and a per-key map of
 * validation messages. Subclasses implement the navigation, validation and config hooks, while
 * this base reports the page as valid only when no messages remain and can join them into one
 * text.
 */
package NCTR.app.arraytrack.vs2.utilities.wizard;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public abstract class WizardContentPanelEx extends JPanel 
{

	private String name;
    private String title;
    private WizardSectionEx wizard_section;
    /**
     * One message per key: adding under an existing key overwrites it, and HashMap gives no fixed
     * order when messages are joined.
     */
    private HashMap<String, String> msg_validation = new HashMap<String, String>();
    
    // Constructors
    public WizardContentPanelEx(String name, String title){
        this.name = name;
        this.title = title;
        // Without a title no border is set.
        if(title != null){
        	this.setBorder(BorderFactory.createTitledBorder(title));
        }
    }
    
    /**
     * Also links the page to its section; with the two-argument constructor the section stays null
     * until setWizardSection.
     */
    public WizardContentPanelEx(String name, String title, WizardSectionEx wizard_section){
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
     * Only the key is used to decide what to remove; msg is not read.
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
     * Messages are concatenated each followed by CRLF, so "x" and "y" become "x\r\ny\r\n" in map
     * order.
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
     public WizardSectionEx getWizardSection() {
  	   return wizard_section;
     }
    
     public void setWizardSection(WizardSectionEx wizard_section) {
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
