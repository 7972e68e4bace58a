/*
 * Asks the user through a modal genome dialog which of three genomes to use, then starts one
 * ConnectPathwayMapInterface per ticked genome with the given names and connection string,
 * optionally passing fold-change values.
 */
package NCTR.compchem.kegg.compoundPathway;

public class CompoundPathwayMap {
	String genome="";	
	public CompoundPathwayMap (String[] gene_names,String connection){				
			genomeDialog gdialog=new genomeDialog();			
			if (!gdialog.cancel){
				// Each non-empty slot starts its own run, so ticking human and rat builds two
				// interfaces, with genome set to "hsa" then "rno"; genome ends holding the last
				// code used.
				if (!gdialog.selection[0].equals("")) {
					genome="hsa";
					new ConnectPathwayMapInterface(gene_names,genome,connection);						
				}
				if (!gdialog.selection[1].equals("")) {
					genome="mmu";					
					new ConnectPathwayMapInterface(gene_names,genome,connection);
				}
				if (!gdialog.selection[2].equals("")) {
					genome="rno";					
					new ConnectPathwayMapInterface(gene_names,genome,connection);
				}
			}			
	}
	
	/**
	 * Same flow as the constructor above, with foldChange passed on to each interface.
	 */
	public CompoundPathwayMap (String[] gene_names,String connection, double[] foldChange){				
		genomeDialog gdialog=new genomeDialog();			
		if (!gdialog.cancel){
			if (!gdialog.selection[0].equals("")) {
				genome="hsa";
				new ConnectPathwayMapInterface(gene_names,genome,connection, foldChange);						
			}
			if (!gdialog.selection[1].equals("")) {
				genome="mmu";					
				new ConnectPathwayMapInterface(gene_names,genome,connection, foldChange);
			}
			if (!gdialog.selection[2].equals("")) {
				genome="rno";					
				new ConnectPathwayMapInterface(gene_names,genome,connection, foldChange);
			}
		}			
}
}
