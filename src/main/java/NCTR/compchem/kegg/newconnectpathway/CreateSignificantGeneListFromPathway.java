/*
 * Builds a gene list from a pathway result table and saves it, either to a file or into an
 * experiment. Each table row holds an array of gene labels in its first column and a p-value in
 * its last column. getUniqueGeneList keeps genes from rows at or below a p-value cutoff and drops
 * repeated locus IDs. getUserInputForGeneList shows a modal form that keeps the gene count current
 * and checks the save target. promptCreateSignificantGeneListAsync then rebuilds the list from the
 * chosen cutoff and hands it to the save routine with the form values.
 */
package NCTR.compchem.kegg.newconnectpathway;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.SignificanceTestResults;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class CreateSignificantGeneListFromPathway {

	/**
	 * Returns one SpotGeneIds per distinct locus found in qualifying rows, in first-seen order, or
	 * an empty list when no row qualifies.
	 */
	public static List<SpotGeneIds> getUniqueGeneList(AbstractTableModel atm, String pVString){
		  // If the cutoff text does not parse, pValue stays -1, so any row whose p-value is above
		  // -1 is skipped.
		  double pValue = -1;
		  try{
			  pValue = Double.parseDouble(pVString); 
		  }catch(Exception e){
			  System.out.println("p value cutoff must be a double");
		  }
		  
	  	  int rows = atm.getRowCount();
	  	  ArrayList<String> name = new ArrayList<String>();
	  	  ArrayList<String> locusID = new ArrayList<String>();
	  	  
		  for (int i = 0; i < rows; i++) {
			  // Column 0 is cast to an Object[] of JLabels, and the p-value is parsed from the
			  // last column's text, so any other cell type throws.
			  Object[] mdata = (Object[])atm.getValueAt(i, 0);
			  double p=Double.parseDouble(atm.getValueAt(i, atm.getColumnCount()-1).toString());
			  // The test is strictly greater-than, so with a cutoff of 0.01 a row with p = 0.01 is
			  // kept and one with p = 0.02 is skipped.
			  if (p>pValue){
				  continue;
			  }
			  
			  for (int k=0; k<mdata.length; k++){
				  // label text has the form "name(locus)"
				  JLabel lb=(JLabel)mdata[k];
				  String tmp=lb.getText();
				  // For "TP53(7157)", index is 4, so gname is "TP53" and locus is "7157"; the last
				  // character is dropped unchecked, and text without "(" makes substring(0, -1)
				  // throw.
				  int index = tmp.indexOf("(");
				  String gname = tmp.substring(0,index);
				  String locus = tmp.substring(index+1,tmp.length()-1);
				  
				  boolean bAdd = true;
				  // Duplicates are found by a linear scan over locus IDs only, so when a locus
				  // repeats, the name seen first is the one kept.
				  for(int j=0; j<locusID.size(); j++){
					  String tmpname = locusID.get(j);
					  if(tmpname.equals(locus)){
						  bAdd = false;
						  break;
					  }
				  }
				  
				  if(bAdd){
					  name.add(gname);
					  locusID.add(locus);
				  }
				  
				
			  }		
		  }
			
		  	List<SpotGeneIds> geneids_list = new ArrayList<SpotGeneIds>();
		  
			if(locusID.size()>0){
				// name and locusID are parallel lists, so index i pairs a gene name with its
				// locus.
				for(int i=0; i<locusID.size(); i++){
					SpotGeneIds geneids = new SpotGeneIds();
					geneids.set(4, name.get(i));
					geneids.set(2, locusID.get(i));
					
					geneids_list.add(geneids);
				}
			}else{
				System.out.println("There is no gene that match the p value");
			}
			
			return geneids_list;
		
	}
	
	
	/**
	 * Returns a map of the form values, or null on cancel, on closing the dialog or on a database
	 * error; the same modal dialog is shown again until the input is valid.
	 */
	private static Map<String, String> getUserInputForGeneList(final JFrame parent, final AbstractTableModel atm) {
        Map<String, String> ret = new HashMap<String, String>();
        try {
      	    // Loading the experiment names is what can throw the SQLException caught at the end;
      	    // an empty map forces file mode further down.
      	    final Map<String, Long> permissible_exp_ids_by_name = ArrayTrackDesk.getSharedInstance().getExpIdsByNameEnablingGenelistCreation();
      	    final List<String> permissible_exp_names = new ArrayList<String>(permissible_exp_ids_by_name.keySet());
    	    Collections.sort(permissible_exp_names);

      	    final JTextField cutoff_text = new JTextField("0.01", 10); // initially
      	    final JLabel geneNumber = new JLabel();
      	    
      		// The gene count starts from the default cutoff of 0.01 so the label is filled before
      		// the dialog first appears.
      		List<SpotGeneIds> geneListTmp = getUniqueGeneList(atm, cutoff_text.getText().trim());
      		geneNumber.setText(String.valueOf(geneListTmp.size()));
      		
      	    final JComboBox exp_choice_combo = new JComboBox(permissible_exp_names.toArray());
      	    // "--void" is a placeholder at index 0, selected first so that OK cannot save into an
      	    // experiment the user did not pick.
      	    exp_choice_combo.insertItemAt("--void",0);
      	    exp_choice_combo.setSelectedIndex(0); //avoid having a silent default
      	    final JTextField genelist_name_text = new JTextField(20);
      	    final JTextField genelist_group_text = new JTextField(15);

      	    
      	    // On leaving the cutoff field, the count is recomputed; unparsable text or an empty
      	    // result only shows a message and does not block the dialog.
      	    cutoff_text.addFocusListener(new FocusListener()
	      		{
	      			public void focusGained(FocusEvent e){}
	      			public void focusLost(FocusEvent e){
	      				try
	      				{
	      				 Double.parseDouble(cutoff_text.getText());
	      		      		List<SpotGeneIds> geneListTmp = getUniqueGeneList(atm, cutoff_text.getText().trim());
	      		      		if(geneListTmp.size()==0){
	      		      			JOptionPane.showMessageDialog(parent,
	      		      	    		    "p-value cutoff is too small, all genes are filtered!", "Gene list cutoff information",
	      		      	    		   JOptionPane.INFORMATION_MESSAGE);
	      		      		}
	      		      		geneNumber.setText(String.valueOf(geneListTmp.size()));
	      			    }
	      			   catch (Exception ex)
	      			    {
	      			      JOptionPane.showMessageDialog(parent,
	      	      	    		    "Enter a proper p-value", "Gene list cutoff information",
	      	      	    		   JOptionPane.INFORMATION_MESSAGE);
	      			    }
	      				
	      			}
	      			
	      		});
      	    
      	    final JRadioButton toDB=new JRadioButton("Save to database",false);
			final JRadioButton toFile=new JRadioButton("Save to file",false);
			final JTextField filePath=new JTextField(20);
			final JButton jbBrowser=new JButton("Browse");
			

      	    JPanel entry_pnl = new JPanel(new BorderLayout());
      	    // Because the row count is not positive, GridLayout derives the number of rows from
      	    // the two columns, giving six rows here.
      	    JPanel grid_pnl=new JPanel(new GridLayout(-1, 2));
      	    
      	  final JPanel combPnl=new JPanel(new BorderLayout());
  		final JPanel grid_pnl2=new JPanel(new GridLayout(-1, 1));
  		// The blank labels place toDB in the third slot and toFile in the sixth, beside the
  		// experiment row and the browse and path row of grid_pnl.
  		grid_pnl2.add(new JLabel());
  		grid_pnl2.add(new JLabel());
  		grid_pnl2.add(toDB);
  		grid_pnl2.add(new JLabel());
  		grid_pnl2.add(new JLabel());
  		grid_pnl2.add(toFile);
  		combPnl.add(grid_pnl2, BorderLayout.WEST);
  		combPnl.add(grid_pnl, BorderLayout.EAST);

      	    grid_pnl.add(new JLabel("Number of genes:   ", SwingConstants.RIGHT));
      	    grid_pnl.add(geneNumber);
      	    geneNumber.setAlignmentX(0);
      	    
      	    grid_pnl.add(new JLabel("Cutoff of p value:   ", SwingConstants.RIGHT));
      	    grid_pnl.add(cutoff_text);
      	    cutoff_text.setAlignmentX(0);

      	    final JLabel saveInExpLabel=new JLabel("Save into experiment:   ", SwingConstants.RIGHT);
      	    grid_pnl.add(saveInExpLabel);
      	    grid_pnl.add(exp_choice_combo);
      	    final JLabel geneListNameLabel=new JLabel("Gene list name:   ", SwingConstants.RIGHT);
      	    grid_pnl.add(geneListNameLabel);
      	    grid_pnl.add(genelist_name_text);
      	    genelist_name_text.setAlignmentX(0);
      	    final JLabel underSubFolderLabel=new JLabel("Under gene list subfolder (optional): ", SwingConstants.RIGHT);
      	    grid_pnl.add(underSubFolderLabel);
      	    grid_pnl.add(genelist_group_text);
      	    genelist_group_text.setAlignmentX(0);
      	    
      	    JPanel jpnl_browser=new JPanel(new BorderLayout());
  			jpnl_browser.add(jbBrowser, BorderLayout.EAST);
  			grid_pnl.add(jpnl_browser);
  			grid_pnl.add(filePath);

      	    entry_pnl.add(combPnl, BorderLayout.CENTER);
      	    
      	    final JTextArea description_text = new JTextArea(20, 10);
      	    final JScrollPane description_scroller = new JScrollPane(description_text);
      	    description_scroller.setPreferredSize(new Dimension(100,100));
      	    description_scroller.setBorder(BorderFactory.createTitledBorder("Description"));
      	    entry_pnl.add(description_scroller, BorderLayout.SOUTH);
      	    
      	 // The two radio listeners are mirror images: database mode enables the experiment, name,
      	 // subfolder and description inputs and disables the file path and Browse button, and file
      	 // mode does the reverse.
      	 toDB.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					exp_choice_combo.setEnabled(true);
			      	 genelist_name_text.setEnabled(true);
			      	 genelist_group_text.setEnabled(true);
			      	 description_text.setEnabled(true);
			     	 underSubFolderLabel.setEnabled(true);
			     	 geneListNameLabel.setEnabled(true);
			     	saveInExpLabel.setEnabled(true);
			     	description_scroller.setVisible(true);
			     	 filePath.setEnabled(false);
			     	 jbBrowser.setEnabled(false);
				}
	      		});
	      		
	      		toFile.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					exp_choice_combo.setEnabled(false);
			      	 genelist_name_text.setEnabled(false);
			      	 genelist_group_text.setEnabled(false);
			      	 description_text.setEnabled(false);
			     	 underSubFolderLabel.setEnabled(false);
			     	 geneListNameLabel.setEnabled(false);
			     	saveInExpLabel.setEnabled(false);
			     	description_scroller.setVisible(false);
			     	 filePath.setEnabled(true);
			     	 jbBrowser.setEnabled(true);
				}
	      		});
	      		
	      		
	      		ButtonGroup bg = new ButtonGroup();
				// With no permitted experiments, file mode is preselected and database mode cannot
				// be chosen; otherwise database mode is the default.
				if(permissible_exp_ids_by_name.size()==0)
				{
					toFile.setSelected(true);
					toDB.setEnabled(false);
					
					exp_choice_combo.setEnabled(false);
			      	 genelist_name_text.setEnabled(false);
			      	 genelist_group_text.setEnabled(false);
			      	 description_text.setEnabled(false);
			     	 underSubFolderLabel.setEnabled(false);
			     	 geneListNameLabel.setEnabled(false);
			     	saveInExpLabel.setEnabled(false);
			     	description_scroller.setVisible(false);
				
				}
				else
				{
					toDB.setSelected(true);
					filePath.setEnabled(false);
					jbBrowser.setEnabled(false);
				}
				bg.add(toDB);
				bg.add(toFile);
				
				jbBrowser.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent arg0) {
						// Browse only fills the path field from the chooser's selection;
						// cancelling the chooser leaves the field unchanged.
						JFileChooser dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
						dlg.setDialogTitle("Save Gene List");
						
						if (dlg.showDialog(parent, "Ok") != JFileChooser.APPROVE_OPTION)
							return;
						File f = dlg.getSelectedFile();
						if(f==null)
							return;
						
						filePath.setText(f.getPath());
					}
		      		});
      	    
      	    while (true) {
	      	    // Every validation failure below shows a message and uses continue to show the
	      	    // same panel again with the user's entries still in place.
	      	    final int choice = JOptionPane.showConfirmDialog(parent, entry_pnl, "Create Gene List", JOptionPane.OK_CANCEL_OPTION);
	      	    if (choice == JOptionPane.CANCEL_OPTION) {
	      	    	return null;
	      	    } else if (choice == JOptionPane.OK_OPTION) {
	      	    	
	      	    	// The list is rebuilt from the current cutoff text, because the focus listener
	      	    	// may not have run since the last edit.
	      	    	List<SpotGeneIds> geneList = getUniqueGeneList(atm, cutoff_text.getText().trim());
	      	    	if(geneList.size()==0){
	      	    		JOptionPane.showMessageDialog(parent,
	      	    		    "Do not have any gene in the list", "Gene list cutoff information",
	      	    		   JOptionPane.INFORMATION_MESSAGE);
	      	    		continue;
	      	    	}
	      	    	
	      	    	

	    			// File mode needs only a non-blank path, and its map holds just FILEPATH and
	    			// PCUTOFF.
	    			if(toFile.isSelected())
	    			{
	    				if(filePath.getText().trim().equals("")){
	    					JOptionPane.showMessageDialog(parent, "You must provide a local file name.", "Canceled!!", JOptionPane.INFORMATION_MESSAGE);
	    					continue;
	    				}
	    				ret.put("FILEPATH", filePath.getText().trim());
	    				ret.put("PCUTOFF",  cutoff_text.getText().trim());	
	    				return ret; //return after saving params
	    			}
	    			
	      	    	
	      	 
		      	    String genelist_name = genelist_name_text.getText().trim();
					String exp_name = (String)exp_choice_combo.getSelectedItem();
					// Database mode rejects the placeholder entry before checking the list name.
					if(exp_name.equals("--void")){
						JOptionPane.showMessageDialog(parent, "You must select an experiment name.", "Canceled!!!", JOptionPane.INFORMATION_MESSAGE);
		      	    	continue; 
					}
					
					// On success the map gets LISTNAME, GROUPNAME, EXPID, DESCRIPTION and PCUTOFF,
					// and break leads to return ret.
					if (genelist_name.length() != 0 && exp_name != null)
		      	    {
						ret.put("LISTNAME", genelist_name);
						ret.put("GROUPNAME", genelist_group_text.getText().trim());
						// EXPID is looked up by the chosen name in the map that filled the combo,
						// so the name always has an entry.
						ret.put("EXPID", String.valueOf(permissible_exp_ids_by_name.get(exp_name).longValue()));
						// The user name in upper case and the current date are appended to the
						// description in brackets, and quotes are escaped with Utils.escapeQuotes.
						ret.put("DESCRIPTION", Utils.escapeQuotes(description_text.getText().trim()
		    				+ " [" + ArrayTrackDesk.getSharedInstance().getUserNameUpper() + " - " + ( new Date()) + "]"));
		    				ret.put("PCUTOFF",  cutoff_text.getText().trim());	
		      	    	break; 
		    		}
		      	    // Reached when the list name is blank; the dialog is then shown again.
		      	    String missing_item = genelist_name.length() == 0 ? "a gene list name" : "an experiment in which to save the genelist";
		      	    JOptionPane.showMessageDialog(parent, "You must provide " + missing_item + ": no action taken.", "Canceled!!", JOptionPane.INFORMATION_MESSAGE);
	      	    } else {
	      	    	// Any other result, such as closing the dialog window, is treated as a cancel.
	      	    	return null;
	      	    }
      	    }
      	    return ret;
        }
        catch (SQLException se) {
      	    se.printStackTrace();
      	    return null;
        }
    }

	
	
	/**
	 * Runs on the calling thread: it waits for the modal form, then rebuilds the gene list with
	 * the saved PCUTOFF string and passes both the results and the form map to
	 * SignificanceTestResults.
	 */
	public static void promptCreateSignificantGeneListAsync(final JFrame parent, final AbstractTableModel atm) {
		 final Map<String, String> input = getUserInputForGeneList(parent, atm);
		 if (input == null) {
	  	 return;
		 }
		 List<SpotGeneIds> geneList = getUniqueGeneList(atm, input.get("PCUTOFF"));
		 List<ISignificanceTestResult> test_results = new ArrayList<ISignificanceTestResult>();
		
		 for (SpotGeneIds gene_ids : geneList) {
			 // Each gene's IDs are converted with asSignificanceTestResult, since the save routine
			 // takes ISignificanceTestResult values.
			 test_results.add(gene_ids.asSignificanceTestResult());
		 }
		 
		 SignificanceTestResults.saveGeneListWithUserInputs(test_results, input);
		
	}
	
	
}
