/*
 * Builds a list of significant genes from a table of pathway results and saves it to a file or to
 * a database experiment after asking the user for the details. getUniqueGeneList filters the table
 * rows by a p value cutoff and dedups genes by locus id. getUserInputForGeneList shows a modal
 * dialog, recounting the genes whenever the cutoff field loses focus, and returns the validated
 * choices as a string map. promptCreateSignificantGeneListAsync runs the dialog, rebuilds the list
 * with the confirmed cutoff and hands it, with the map, to
 * SignificanceTestResults.saveGeneListWithUserInputs.
 */
package NCTR.compchem.kegg;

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
import javax.swing.table.AbstractTableModel;

public class CreateSignificantGeneListFromPathway{
	// Collects the unique genes of all rows whose p value (last column) does not exceed the cutoff
	public static List<SpotGeneIds> getUniqueGeneList(AbstractTableModel atm, String pVString){
		// If the cutoff text does not parse, pValue stays -1, so every row with a p of 0 or more
		// is skipped and the result is empty.
		double pValue = -1;
		try{
			pValue = Double.parseDouble(pVString);
		} catch(Exception e){System.out.println("p value cutoff must be a double");} 
		
		int rows = atm.getRowCount();
		ArrayList<String> name = new ArrayList();
		ArrayList<String> locusID = new ArrayList();
		
		for(int i=0; i<rows; i++){
			// Column 0 of each row is an Object[] of JLabels, one per gene; the p value is read
			// from the last column by its toString.
			Object[] mdata = (Object[])atm.getValueAt(i, 0);
			double p = Double.parseDouble(atm.getValueAt(i, atm.getColumnCount()-1).toString());
			if(p > pValue) continue;
			for(int k=0; k<mdata.length; k++){
				JLabel lb = (JLabel) mdata[k];
				String tmp = lb.getText();
				// the string looks like this:   rpf (b2097)
				int index = tmp.indexOf("(");
				// For "rpf (b2097)" the index is 4, so gname is "rpf " with its trailing space and
				// locus is substring(5, 10), "b2097".
				String gname = tmp.substring(0, index);
				String locus = tmp.substring(index+1, tmp.length()-1);				
				
				boolean bAdd = true;
				// Genes are deduped by locus only, with a linear scan, so the first name seen for
				// a locus is kept.
				for(int j=0; j<locusID.size(); j++) {
					if(((String)locusID.get(j)).equals(locus)) {bAdd = false; break;}
				}
				
				if(bAdd){
				    name.add(gname);
				    locusID.add(locus);
				}
			}
		}
		
		List<SpotGeneIds> geneids_list = new ArrayList<SpotGeneIds>();
		// Both branches return the same list, so callers get an empty list, never null, when no
		// row passes.
		if(locusID.size()>0) {
			for(int i=0; i<locusID.size(); i++) {
				SpotGeneIds geneids = new SpotGeneIds();
				// index 4 holds the gene name, index 2 the locus id
				geneids.set(4,name.get(i));
				geneids.set(2, locusID.get(i));
				geneids_list.add(geneids);
			}
			return geneids_list;
		}
		else {System.out.println("There is no gene that match the p value");} 
		return geneids_list;
	}
	/**
	 * Loops on a modal dialog until the input is valid. A file save returns FILEPATH and PCUTOFF.
	 * A database save returns LISTNAME, GROUPNAME, EXPID, DESCRIPTION and PCUTOFF. Cancel, closing
	 * the dialog or an SQLException returns null.
	 */
	private static Map<String,String> getUserInputForGeneList(final JFrame parent, final AbstractTableModel atm){
		Map<String,String> ret = new HashMap<String,String>();
		try {
			Map<String,Long> permissible_exp_ids_by_name = ArrayTrackDesk.getSharedInstance().getExpIdsByNameEnablingGenelistCreation();
			List<String> permissible_exp_names = new ArrayList<String>(permissible_exp_ids_by_name.keySet());
            Collections.sort(permissible_exp_names);
  
            final JTextField cutoff_text = new JTextField("0.01", 10);
            final JLabel geneNumber = new JLabel();
            // Fills the gene count for the default cutoff of 0.01 before the dialog first opens.
            List<SpotGeneIds> geneListTmp = getUniqueGeneList(atm, cutoff_text.getText().trim());
            geneNumber.setText(String.valueOf(geneListTmp.size()));
            
			final JComboBox exp_choice_combo = new JComboBox(permissible_exp_names.toArray());
			// "--void" at index 0 is a placeholder that the OK check rejects, so an experiment
			// must be picked explicitly.
			exp_choice_combo.insertItemAt("--void",0);
			exp_choice_combo.setSelectedIndex(0);
		
			final JTextField genelist_name_text = new JTextField(20);
			final JTextField genelist_group_text = new JTextField(15);
	
			//filter gene list			
			cutoff_text.addFocusListener(new FocusListener(){
				public void focusGained(FocusEvent e) { }
				// The parse is a validity check only; on bad text the message is shown and the
				// count label keeps its previous value.
				public void focusLost(FocusEvent e){
					try{double tmp = Double.parseDouble(cutoff_text.getText());
						List<SpotGeneIds> geneListTmp = getUniqueGeneList(atm, cutoff_text.getText().trim());
						if(geneListTmp.size() == 0)
							JOptionPane.showMessageDialog(parent,"p-value cutoff is too small, all genes are filtered!","Gene list cutoff information", JOptionPane.INFORMATION_MESSAGE);
						geneNumber.setText(String.valueOf(geneListTmp.size()));
					}catch(Exception ex){
						JOptionPane.showMessageDialog(parent,"Enter a proper p-value","Gene list cutoff information", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
			
			final JRadioButton toDB = new JRadioButton("Save to database");
			final JRadioButton toFile = new JRadioButton("Save to file");
			final JTextField filePath = new JTextField(20);
			final JButton jbBrowser = new JButton("Browse");									
			
			JPanel entry_pnl = new JPanel(new BorderLayout());
			// With rows set to -1, GridLayout takes its row count from the number of components,
			// so each label and field pair that is added forms one row.
			final JPanel grid_pnl = new JPanel(new GridLayout(-1,2));
			
			final JPanel combPnl = new JPanel(new BorderLayout());
			final JPanel grid_pnl2 = new JPanel(new GridLayout(-1,1));
			// The blank labels are spacers that push the two radio buttons down the single column
			// beside grid_pnl.
			grid_pnl2.add(new JLabel()); grid_pnl2.add(new JLabel()); grid_pnl2.add(toDB); grid_pnl2.add(new JLabel());    
			grid_pnl2.add(new JLabel()); grid_pnl2.add(toFile);
			combPnl.add(grid_pnl2, BorderLayout.WEST);			
			combPnl.add(grid_pnl, BorderLayout.EAST);
			
			grid_pnl.add(new JLabel("Number of genes:   ",JLabel.RIGHT)); 
			grid_pnl.add(geneNumber); 
			geneNumber.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			
			grid_pnl.add(new JLabel("Cutoff of p value:   ",JLabel.RIGHT)); 
			grid_pnl.add(cutoff_text); 
			cutoff_text.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			
			final JLabel saveInExpLabel = new JLabel("Save into experiment:   ",JLabel.RIGHT);
			grid_pnl.add(saveInExpLabel);
			grid_pnl.add(exp_choice_combo);
			final JLabel geneListNameLabel = new JLabel("Gene list name:   ",JLabel.RIGHT);
			grid_pnl.add(geneListNameLabel);
			grid_pnl.add(genelist_name_text);
			genelist_name_text.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			final JLabel underSubFolderLabel = new JLabel("Under gene list subfolder (optional): ",JLabel.RIGHT);
			grid_pnl.add(underSubFolderLabel);
			grid_pnl.add(genelist_group_text);
			genelist_group_text.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			
			
			
			JPanel jpnl_browser = new JPanel(new BorderLayout());
			jpnl_browser.add(jbBrowser, BorderLayout.EAST);
			// The Browse button takes the label column of the last row and filePath takes the
			// value column.
			grid_pnl.add(jpnl_browser);
			grid_pnl.add(filePath);
			entry_pnl.add(combPnl, BorderLayout.CENTER);
			
			final JTextArea description_text = new JTextArea(20,10);
			final JScrollPane description_scroller = new JScrollPane(description_text);
			description_scroller.setPreferredSize(new Dimension(100,100));
			description_scroller.setBorder(BorderFactory.createTitledBorder("Description"));
			entry_pnl.add(description_scroller,BorderLayout.SOUTH);
				
			// Switching to database mode enables the experiment, name, folder and description
			// inputs and disables the file path and Browse button; the file listener below does
			// the reverse.
			toDB.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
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
				public void actionPerformed(ActionEvent e){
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
			// With no experiment that allows gene list creation, file mode is forced and the
			// database radio button is disabled, so only a file save is possible.
			if(permissible_exp_ids_by_name.size()==0){ 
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
			else{ 
				toDB.setSelected(true);		
				filePath.setEnabled(false);
				jbBrowser.setEnabled(false);
			}
			// The group makes the two radio buttons mutually exclusive.
			bg.add(toDB); 
		    bg.add(toFile);	
		
		jbBrowser.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// The chooser opens in the desktop's file browsing directory; the chosen path
					// only fills filePath, and nothing is written here.
					JFileChooser dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir() );
					dlg.setDialogTitle("Save Gene List");
					if(dlg.showDialog(parent,"Ok")==JFileChooser.APPROVE_OPTION){
					    File f = dlg.getSelectedFile();
					    if(f != null) filePath.setText(f.getPath());
					}					
				}
			}
		);
		
		
			// Each failed check shows a message and continues, which reshows the same panel with
			// the user's entries intact.
			while(true) {
				int button_pressed = JOptionPane.showConfirmDialog(parent,entry_pnl,"Create Gene List",JOptionPane.OK_CANCEL_OPTION);			
				if(button_pressed == JOptionPane.CANCEL_OPTION) return null; 					
				// This also covers the window being closed, which returns CLOSED_OPTION.
				if(button_pressed != JOptionPane.OK_OPTION) return null;
	
				// The list is rebuilt from the current field text so the empty check uses the
				// cutoff as it stands when OK is pressed.
				List<SpotGeneIds> geneList = getUniqueGeneList(atm, cutoff_text.getText().trim());
				if(geneList.size() == 0) 
				{
					JOptionPane.showMessageDialog(parent,"Do not have any gene in the list","Gene list cutoff information", JOptionPane.INFORMATION_MESSAGE);
					continue;
				}
					
				// A file save needs only the path and cutoff; the database fields are not read.
				if(toFile.isSelected()) {
					if(filePath.getText().trim().equals("")) 
					{
						JOptionPane.showMessageDialog(parent,"You must provide a local file name.","Canceled!!", JOptionPane.INFORMATION_MESSAGE);
						continue;
					}						
												
					ret.put("FILEPATH", filePath.getText().trim());	
					ret.put("PCUTOFF", cutoff_text.getText().trim() );
					return ret;				
				}

				String genelist_name = genelist_name_text.getText().trim();
				String exp_name=(String)exp_choice_combo.getSelectedItem();
				if(exp_name.equals("--void")){ 
					JOptionPane.showMessageDialog(parent,"You must select an experiment name.","Canceled!!!", JOptionPane.INFORMATION_MESSAGE);
					continue;
				}
				// The null test on exp_name comes after equals has already been called on it.
				if((genelist_name.length()==0) || (exp_name==null)){
					String missing_item = genelist_name.length()==0? "a gene list name": "an experiment in which to save the genelist";
					JOptionPane.showMessageDialog(parent,"You must provide "+missing_item+": no action taken.",
	                              		"Canceled!!", JOptionPane.INFORMATION_MESSAGE);
					continue;
				}	
	
				ret.put("LISTNAME", genelist_name);
				ret.put("GROUPNAME", genelist_group_text.getText().trim());
				// exp_name is one of the map's keys because the combo items came from that key set
				// and "--void" was rejected above.
				ret.put("EXPID", String.valueOf( permissible_exp_ids_by_name.get(exp_name).longValue()));
				// The user's name in upper case and the current time are appended in brackets
				// before quotes are escaped, e.g. "text [NAME - date]".
				ret.put("DESCRIPTION",Utils.escapeQuotes(description_text.getText().trim()+" ["+ArrayTrackDesk.getSharedInstance().getUserNameUpper()+" - "+new Date()+"]"));
				ret.put("PCUTOFF", cutoff_text.getText().trim() );
				return ret;
			}
			
		}catch(SQLException se){se.printStackTrace();}
		return null;
	}
	
	/**
	 * Runs on the caller's thread and blocks until the dialog is closed; it returns with nothing
	 * saved if the input is null.
	 */
	public static void promptCreateSignificantGeneListAsync(final JFrame parent,AbstractTableModel atm){
		Map<String,String> input = getUserInputForGeneList(parent, atm);
		
		if (input == null) return;
		
		// The genes are filtered again with the confirmed PCUTOFF string, so the saved list
		// matches the count the user saw for that cutoff.
		List<SpotGeneIds> geneList = getUniqueGeneList(atm, input.get("PCUTOFF"));
		
		List<ISignificanceTestResult> test_results = new ArrayList<ISignificanceTestResult>();
		for (SpotGeneIds gene_ids : geneList)
			test_results.add(gene_ids.asSignificanceTestResult());

		// The input map travels along with the results, and its keys tell whether a FILEPATH or
		// database entries were given.
		SignificanceTestResults.saveGeneListWithUserInputs(test_results,input);
	}		

}
