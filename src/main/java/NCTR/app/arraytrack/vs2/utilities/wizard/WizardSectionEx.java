/*
 * Runs one wizard section for WizardEx as an ordered list of WizardWindowEx steps, each naming a
 * content page, a header entry and a footer. Pages are registered with putPage and matched to
 * windows by name. The cursor curWinIndex is shared by display, hide, next and back, and each
 * display replaces the frame's contents with the header, the current page and the window's footer.
 * Header and wizard must be set before sizing or displaying.
 */
package NCTR.app.arraytrack.vs2.utilities.wizard;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;

public class WizardSectionEx extends JPanel 
{
	private String					section_name 	= "The Wizard Section";
	private JPanel 					headerPane 		= new JPanel();
	private JPanel 					contentsPane 	= new JPanel();
	private JPanel 					footerPane 		= new JPanel();

	private WizardHeader			header;
	private WizardFooter			footer;
	
	/**
	 * Position of the shown window in pagesWindow; -1 means none is current, and getCurPageID then
	 * returns -1.
	 */
	private int curWinIndex = -1;
	/**
	 * Registered pages, looked up by name; this order does not follow the window order, and one
	 * page may back several windows.
	 */
	private ArrayList<WizardContentPanelEx> contentPages = new ArrayList<WizardContentPanelEx>();
	/**
	 * The section's steps in display order, walked by next and back.
	 */
	private ArrayList<WizardWindowEx> pagesWindow = new ArrayList<WizardWindowEx>();
	/**
	 * When true, every display writes the shown page's name into the wizard's configuration.
	 */
	private boolean config_enabled = true;
	
	private WizardEx wizard = null;

	public WizardSectionEx(WizardEx wizard, String name)
	{
		this.wizard = wizard;

		this.section_name = name;
	}
	

	public void setHeaderSize(int width, int height)
	{
		// The header is sized 10 pixels under its pane on each axis, e.g. a 500x60 pane gets a
		// 490x50 header; a header must be set first.
		getHeader().setHeaderSize(width - 10, height - 10);
		headerPane.setPreferredSize(new Dimension(width, height));
		// Revalidating makes the layout use the new preferred size straight away.
		headerPane.revalidate();
		headerPane.repaint();
	}
	
	public void setContentSize(int width, int height)
	{
		contentsPane.setPreferredSize(new Dimension(width, height ));
	}
	public void setFooterSize(int width, int height)
	{
		footerPane.setPreferredSize(new Dimension(width, height ));
	}
	
	public JPanel getHeaderPane() 
	{
		return headerPane;
	}

	public void setHeaderPane(WizardHeader header) 
	{
		// Removing the old child first leaves a single header in the pane.
		headerPane.removeAll();
		headerPane.add(header);
	}

	public JPanel getContentsPane() 
	{
		return contentsPane;
	}

	public void setContentsPane(JPanel contentPane) 
	{
		contentsPane.removeAll();
		contentsPane.add(contentPane);
	}

	public JPanel getFooterPane() 
	{
		return footerPane;
	}

	public void setFooterPane(WizardFooter footerPane) 
	{
		this.footerPane.removeAll();
		this.footerPane.add(footerPane);
	}

	public WizardHeader getHeader() 
	{
		return header;
	}

	public void setHeader(WizardHeader header) 
	{
		this.header = header;
	}

	public WizardFooter getFooter() 
	{
		return footer;
	}

	public void setFooter(WizardFooter footer) 
	{
		this.footer = footer;
	}

	public String getSectionName() 
	{
		return section_name;
	}

	public void setSectionName(String section_name) 
	{
		this.section_name = section_name;
	}
	
	public WizardEx getWizard() 
	{
		return wizard;
	}

	public void setWizard(WizardEx wizard) 
	{
		this.wizard = wizard;
	}

	
	public WizardContentPanelEx getCurPage()
	{
		return getPage(getCurPageID());
	}
	public WizardContentPanelEx getPage(int id)
	{
		
		// The id is unboxed to an int index and must be within the page list.
		return contentPages.get(new Integer(id));
	}
	public void setContentPagesSize(int width, int height)
	{
		Iterator<WizardContentPanelEx> it = contentPages.iterator();
		while(it.hasNext())
		{
			it.next().setPreferredSize(new Dimension( width, height));
		}
	}
	public void putPage(WizardContentPanelEx wcp)
	{		
		contentPages.add(wcp);
		// Links the page back to this section.
		wcp.setWizardSection(this);
	}
	public int indexOfPage(WizardContentPanelEx wcp)
	{
		int i = -1;
		if(contentPages.contains(wcp))
			i = contentPages.indexOf(wcp);
		return i;	
	}
	public int indexOfPage(String page_name)
	{
		int i = -1;
		for(WizardContentPanelEx wcp : contentPages)
		{
			// Case is ignored and the scan runs to the end, so among duplicate names the last page
			// is returned.
			if(wcp.getPageName().toLowerCase().equalsIgnoreCase(page_name))
				i = contentPages.indexOf(wcp);
		}
		return i;	
	}

	public int getCurPageID()
	{
		// Finds the current window's page by name; returns -1 for an out-of-range cursor or a null
		// slot.
		if(curWinIndex >= 0 && curWinIndex < pagesWindow.size() && pagesWindow.get(curWinIndex) != null )
			return indexOfPage(pagesWindow.get(curWinIndex).getContentPageName());
		return -1;
	}

	public void clearPages()
	{
		contentPages.clear();
	}
	
	public WizardWindowEx getWindow(int id)
	{
		if(id >= 0 && id < pagesWindow.size() )
			return pagesWindow.get(id);
		return null;
	}
    
    public void addWindow(String page_name)
    {
        // Uses header entry 0 and a footer with no buttons.
        pagesWindow.add( new WizardWindowEx(page_name, 0, null));
    }
    public void addWindow(String page_name, int header_id, WizardButton[] navBtns)
    {
        pagesWindow.add( new WizardWindowEx(page_name, header_id, navBtns));
    }
	public void addWindow(WizardSectionEx wizard_section, String page_name, int header_id, WizardFooter footer)
	{
		pagesWindow.add( new WizardWindowEx(wizard_section, page_name, header_id, footer));
	}
	public void insert2Window(String[] ix, int start, int[] header_ids, WizardButton[] btns)
	{
	    // Returns without change for null or mismatched arrays or a start outside 0..size; start
	    // equal to size appends.
	    if(ix == null || header_ids == null || ix.length != header_ids.length || start < 0 || start > pagesWindow.size())
	        return;
	    
	    for(int i = 0; i < ix.length; i++)
	    {
	        // Incrementing start keeps the inserted windows in array order, all sharing the one
	        // button array; e.g. [P,Q] with R,S at 0 gives [R,S,P,Q].
	        pagesWindow.add(start++, new WizardWindowEx( ix[i], header_ids[i], btns) );
	    }
	}
	public void insertBeforeWindow(String[] ixi, String page_name, int[] header_ids, WizardButton[] btns)
	{
	    insert2Window(ixi, indexOfPageByWindow(page_name), header_ids, btns);
	}
    public void insertAfterWindow(String[] ixi, String page_name, int[] header_ids, WizardButton[] btns)
	{
	    // An absent name yields -1 here, so the windows are put at the front; insertBeforeWindow
	    // passes -1 then, which insert2Window rejects.
	    insert2Window(ixi, indexOfPageByWindow(page_name)+1, header_ids, btns);
	}
    public int indexOfPageByWindow(String pageName)
    {
        int i = 0;
        boolean hasFound = false;
        for(; i < pagesWindow.size(); i++)
        {
            if(pagesWindow.get(i) != null)
            {
                // Case-sensitive and first match wins, unlike the page lookups, which ignore case.
                if( pagesWindow.get(i).getContentPageName().equals(pageName))
                {
                    hasFound = true;
                    break;
                }
            }
        }
        if(hasFound)
            return i;
        
        return -1;
    }
	public void removeFromWindow(String[] pageNames)
	{
	    if(pageNames != null)
	    {
	        for(String s : pageNames)
	        {
	            // At most one window goes per name, the first match; names not found are ignored.
	            int i = indexOfPageByWindow(s);
	            if(i > -1)
	                pagesWindow.remove(i);
	        }
	    }
	}
	public void clearWindows()
	{
		pagesWindow.clear();
	}
	public void hideCurWindow()
	{
		hideWindow(curWinIndex);
	}
	
	public void displayCurWindow()
	{
		// Requires the cursor to be a valid window index.
		WizardWindowEx ww = pagesWindow.get(this.curWinIndex);
		if(ww != null)
		{
			WizardContentPanelEx wcp = getCurPage();
			if(wcp != null)
			{
				// The three panes are filled from the page, the shared header and the window's own
				// footer, then stacked into the frame top to bottom.
				this.setContentsPane(wcp);
				this.setHeaderPane(header);
				this.setFooterPane(ww.getFooter());
				
				wizard.getContentPane().removeAll();
				wizard.getContentPane().add(getHeaderPane());
				wizard.getContentPane().add(getContentsPane());
				wizard.getContentPane().add(getFooterPane());
				
				// Highlights the window's header entry and refreshes its footer before the page is
				// shown.
				getHeader().setHeaderHighlight(ww.getHeaderID());
				ww.getFooter().updateFooter();
				
				wcp.showPanel();
				wcp.goFocused();
				
				wizard.validate();
				wizard.repaint();
				
				// pack fits the frame to the preferred sizes the size methods set.
				wizard.pack();
			}
			// Saves the page name under the current-page key.
			if(this.isConfigEnabled())
				wizard.setConfigItem(WIZARD_CONFIG_KEYS.CurPageName, wcp.getPageName());
		}
	}
	public void nextWindow()
	{
		WizardWindowEx ww = pagesWindow.get(curWinIndex);
		if(ww != null)
		{
			WizardContentPanelEx wcp = getCurPage();
			if(wcp != null)
			{
				// goNext is called first; only a true doValidate hides this window and advances,
				// otherwise the page remains.
				wcp.goNext();
				if(wcp.doValidate())
				{
					hideCurWindow();
					// Wraps to the first window after the last, e.g. index 4 of 5 becomes 5 % 5 =
					// 0.
					this.curWinIndex = ++curWinIndex % pagesWindow.size();
					displayCurWindow();
				}
			}
		}
	}

	public void backWindow()
	{
		// Hiding happens before goBack, and going back skips validation.
		hideCurWindow();
		
		WizardWindowEx ww = pagesWindow.get(curWinIndex);
		if(ww != null)
		{
			WizardContentPanelEx wcp = getCurPage();
			if(wcp != null)
				wcp.goBack();
		}
		this.curWinIndex = --curWinIndex % pagesWindow.size();
		displayCurWindow();
	}
	public void displayWindow(int winIndex)
	{
		// Hides the old window before moving the cursor so its page is notified.
		hideCurWindow();
		this.curWinIndex = winIndex;
		displayCurWindow();
	}

    public void displayWindow(String pageName)
    {
        // Finds the window by exact, case-sensitive name.
        displayWindow(indexOfPageByWindow(pageName));
    }

    public void hideWindow(int winIndex)
	{
		WizardWindowEx ww = pagesWindow.get(winIndex);
		if(ww != null)
		{
			// The page notified is the current page, resolved through the cursor.
			WizardContentPanelEx wcp = getCurPage();
			if(wcp != null)
			{
				wcp.hidePanel();	
				wcp.goHide();
			}
			// Empties all three panes ahead of the next display.
			this.contentsPane.removeAll();
			this.footerPane.removeAll();
			this.headerPane.removeAll();
		}
		
		validate();
		repaint();
	}

	public void hideWindow(String pageName)
	{
		hideWindow(indexOfPageByWindow(pageName));
	}
	
	public int getCurWinIndex()
	{
		return curWinIndex;
	}

	public int getWinIndexByPageName(String pageName)
	{
		int id = -1;
		for (int i = 0; i < pagesWindow.size(); i++)
		{
			WizardWindowEx ww = this.getWindow(i);
			// Case is ignored and the last matching window wins, unlike indexOfPageByWindow.
			if( ww != null && ww.getContentPageName().equalsIgnoreCase(pageName))
				id = i;
		}
	
		return id;
	}
	
	public void setCurWinIndex(int curWinIndex)
	{
		this.curWinIndex = curWinIndex;
	}
	
	//-------- Configuration -----
	
	protected void putConfig()
	{
		// Goes in window order, so a page used by two windows is saved twice and a page with no
		// window is not saved.
		for(WizardWindowEx ww : pagesWindow)
		{				
			WizardContentPanelEx wcp = this.getPage(indexOfPage(ww.getContentPageName()));
			if(wcp != null)
			{
				wcp.putConfig();
			}
		}
	}

	public void loadConfig(String page_name) throws Exception
	{
		// Loads the single page with this name, ignoring case.
		WizardContentPanelEx wcp = this.getPage(indexOfPage(page_name));
		if(wcp != null)
		{
			wcp.loadConfig();
		}
	}
	public void loadConfig() throws Exception
	{		
		for(WizardWindowEx ww : pagesWindow)
		{
			WizardContentPanelEx wcp = this.getPage(indexOfPage(ww.getContentPageName()));
			if(wcp != null)
			{
				wcp.loadConfig();
			}
		}
	}
	public boolean isConfigEnabled() {
		return config_enabled;
	}


	public void setConfigEnabled(boolean config_enabled) {
		this.config_enabled = config_enabled;
	}
	
	
}
