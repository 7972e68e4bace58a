/*
 * Holds one step of a wizard section: the name of the content page it shows, the header entry to
 * highlight and the footer placed beneath it. WizardSection keeps these in order and resolves the
 * page by name when it displays the step.
 */
package NCTR.app.arraytrack.vs2.utilities.wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
	Store the window info, such as the page name, header id, footer
	The window will be displayed in the context of a WizardSection
*/

public class WizardWindow implements ActionListener 
{
	private int headerID = -1;
	private String contentPageName;
	private WizardFooter footer;
	private WizardSection wizard_section;
	private Wizard.CLOSING_OPTION closing_option =  Wizard.CLOSING_OPTION.DISABLE_PROMPT_CONFIG;

	public WizardWindow(WizardSection wizard_section, String page_name, int header_id, WizardFooter footer)
	{
		contentPageName = page_name;
		headerID = header_id;
		this.footer = footer;
		// Only this constructor records an owning section; the other leaves it null.
		this.setWizardSection(wizard_section);
	}
	public WizardWindow(String page_name, int header_id, WizardButton[] navBtns)
	{
		contentPageName = page_name;
		headerID = header_id;
		// Each window gets its own new footer; buttons are installed only when an array is given.
		footer = new WizardFooter();
		if(navBtns != null)
			footer.setFooterButtons(navBtns);
	}
	
	public String getContentPageName()
	{
		return contentPageName;
	}
	public int getHeaderID()
	{
		return headerID;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		
	}
	public WizardFooter getFooter() 
	{
		return footer;
	}
	public void setFooter(WizardFooter footer) 
	{
		this.footer = footer;
	}
	public WizardSection getWizardSection() {
		return wizard_section;
	}
	public void setWizardSection(WizardSection wizard_section) {
		this.wizard_section = wizard_section;
	}

}
