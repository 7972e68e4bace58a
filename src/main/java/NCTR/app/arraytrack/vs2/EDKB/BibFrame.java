/*
 * Shows one bibliographic reference in a read-only window: seven non-editable text fields, each
 * inside its own titled, blue-bordered panel, stacked top to bottom above two buttons. Callers
 * fill the fields through the setter methods and pass the reference's number through setRefNum.
 * Both buttons share one listener, which picks a table name from the button that fired. If a
 * reference number has been set, the listener opens a TextChildBrowser owned by this frame for
 * that table and number. Until setRefNum is called, the buttons do nothing.
 */
package NCTR.app.arraytrack.vs2.EDKB;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class BibFrame extends JFrame 
{
		JTextField titleField;
		JTextField labField;
		JTextField authorField;
		JTextField publisherField;
		JTextField volField;
		JTextField pageField;
		JTextField pubdateField;
		JTextArea abtArea;
		/**
		 * Holds -1 until setRefNum stores a value; while it is -1 the Notes and Abstracts buttons
		 * open nothing.
		 */
		private int refNum = -1;
		
	public BibFrame()
	{
		super("Reference");
		setSize(500, 580);
		
		// A vertical BoxLayout stacks the children in the order they are added below, so the order
		// of the add calls sets the on-screen order.
		Panel contentPanel = new Panel();	
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));	
		setContentPane(contentPanel);
		
		//set border style
		Font titleFont = new Font("Arial", Font.BOLD, 12); 
		Color titleColor = Color.black;
		Color dark_blue = Color.blue.darker();		
		
		//title_panel
		JPanel title_panel = new JPanel();		
		// Each section repeats this pattern: a titled line border with a bold caption at the top
		// left, a 320x70 preferred size, and one read-only text field.
		title_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue ), 
												"TITLE",
												TitledBorder.LEFT,
												TitledBorder.TOP,
												titleFont, 
												titleColor)); //titled border, left-aligned, on the top				
		title_panel.setPreferredSize(new Dimension(320, 70));
		titleField = new JTextField();
		// Fields are display-only; their text comes only from the setters below.
		titleField.setEditable(false);
		title_panel.add(titleField);
		
		//lab_panel
		JPanel lab_panel = new JPanel();		
		lab_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue ), 
												"LAB",
												TitledBorder.LEFT,TitledBorder.TOP, titleFont, titleColor ));							
		lab_panel.setPreferredSize(new Dimension(320, 70));
		labField = new JTextField();
		labField.setEditable(false);
		lab_panel.add(labField);
		
		//author_panel
		JPanel author_panel = new JPanel();
		author_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue ),
												  "AUTHOR",
												  TitledBorder.LEFT,
												  TitledBorder.TOP, titleFont, titleColor ));	
		author_panel.setPreferredSize(new Dimension(320, 70));
		authorField = new JTextField();
		authorField.setEditable(false);
		author_panel.add(authorField);	
		
		//publish_panel
		JPanel publisher_panel = new JPanel();
		publisher_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue ),
												  "PUBLISHER",
												  TitledBorder.LEFT,
												  TitledBorder.TOP, titleFont, titleColor ));	
		publisher_panel.setPreferredSize(new Dimension(320, 70));
		publisherField = new JTextField();
		publisherField.setEditable(false);
		publisher_panel.add(publisherField);
		
		//vol_panel
		JPanel vol_panel = new JPanel();
		vol_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue ),
												  "VOLUME",
												  TitledBorder.LEFT,
												  TitledBorder.TOP, titleFont, titleColor ));	
		vol_panel.setPreferredSize(new Dimension(320, 70));
		volField = new JTextField();
		volField.setEditable(false);
		vol_panel.add(volField);
		
		//page_panel
		JPanel page_panel = new JPanel();
		page_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue ),
												  "PAGE",
												  TitledBorder.LEFT,
												  TitledBorder.TOP, titleFont, titleColor ));	
		page_panel.setPreferredSize(new Dimension(320, 70));
		pageField = new JTextField();
		pageField.setEditable(false);
		page_panel.add(pageField);
		
		//publication_date panel
		JPanel pubdate_panel = new JPanel();
		pubdate_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue ),
													 "PUBLICATION-DATE",
														TitledBorder.LEFT,
														TitledBorder.TOP, titleFont, titleColor ));	
		
			pubdate_panel.setPreferredSize(new Dimension(320, 70));
			pubdateField = new JTextField();
			pubdateField.setEditable(false);
			pubdate_panel.add(pubdateField);	
		
		JButton notes_button = new JButton("Notes"); 
		JButton abstract_button = new JButton("Abstracts");
		
		// Add order puts the seven field panels first, then Abstracts above Notes.
		contentPanel.add(title_panel);
		contentPanel.add(lab_panel);
		contentPanel.add(author_panel);
		contentPanel.add(publisher_panel);
		contentPanel.add(vol_panel);
		contentPanel.add(page_panel);
		contentPanel.add(pubdate_panel);
		contentPanel.add(abstract_button);
		contentPanel.add(notes_button);
		
		
		// One listener serves both buttons; the event source decides which table is shown.
		ActionListener notes_abstract_al =  new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				
				String table_name = null;
				// The source is compared by identity, so any source other than the Notes button,
				// including the Abstracts button, maps to "Abstract".
				if(ae.getSource() == notes_button)
		    	{
		    		table_name = "Notes";
		    	}
				else 
				{
					table_name = "Abstract";
				}
				
				// Guards against opening a browser before a reference number has been supplied.
				if(refNum != -1)
				{
					// BibFrame.this is needed because plain this here would mean the anonymous
					// listener. Each click builds a new browser.
					TextChildBrowser na_dlg = new TextChildBrowser(BibFrame.this, table_name, true, refNum, true);
					na_dlg.setVisible(true);
				}	
				
			}				
		};
		
		notes_button.addActionListener(notes_abstract_al);
		abstract_button.addActionListener(notes_abstract_al);
		
	}
	
	/**
	 * Overrides JFrame.setTitle, so calling setTitle changes the TITLE field's text, not the
	 * window caption; the caption stays "Reference" from the constructor.
	 */
	@Override
	public void setTitle(String t)
	{
		titleField.setText(t);
	}
	
	public void setLab(String t)
	{
		labField.setText(t);
	}
	public void setAuthor(String t)
	{
		authorField.setText(t);
	}
	
	public void setPublisher(String t)
	{
		publisherField.setText(t);
	}
	
	public void setVol(String t)
	{
		volField.setText(t);
	}
	
	public void setPage(String t)
	{
		pageField.setText(t);
	}
	public void setPubdate(String t)
	{
		pubdateField.setText(t);
	}
	public void setAbt(String t)
	{
		abtArea.setText(t);
	}
	
	/**
	 * Any value other than -1 enables the Notes and Abstracts buttons.
	 */
	public void setRefNum(int refNumber)
	{
		refNum = refNumber;
	}

}
