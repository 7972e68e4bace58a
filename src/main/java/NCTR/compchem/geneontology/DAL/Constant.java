/*
 * Holds shared string constants for the three GO term types and the tax ids of three species, and
 * converts a genome name to its tax id and back.
 */
package NCTR.compchem.geneontology.DAL;

public class Constant {
	
	public final static String MECULLUAR_PROCESS="3|%";
	public final static String CELLUAR_PROCESS="2|%";
	public final static String BIOLOGY_PROCESS="1|%";
	public final static String BIOLOGY_TERMTYPE="biological_process";
	public final static String CELLUAR_TERMTYPE="cellular_component";
	public final static String MECULLUAR_TERMTYPE="molecular_function";
	
	public final static int HUMAN_TAXID = 9606;    // Human tax ID
	public final static int MOUSE_TAXID = 10090;    // Mouse tax ID
	public final static int RAT_TAXID   = 10116;    // Rat tax ID
	
	// map the genome string to tax id
	public static int getTax_ID(String genome)
	{
		// 0 is returned for null or any unmatched name; matching ignores case, so "mouse" gives
		// 10090.
		int t =0;
		if(genome == null)
			return t;
		
		if(genome.equalsIgnoreCase("Human"))
			t = Constant.HUMAN_TAXID;
		else if(genome.equalsIgnoreCase("Mouse"))
			t = Constant.MOUSE_TAXID;
		else if(genome.equalsIgnoreCase("Rat"))
			t = Constant.RAT_TAXID;
		return t;
	}
	
	// tax id to genome
	public static String getGenome(int tax_id)
	{
		String _genome;
		// Any other id, 0 included, maps to "LocusAll", and getTax_ID("LocusAll") gives 0 back.
		if(tax_id == Constant.HUMAN_TAXID)
			_genome = "Human";
		else if(tax_id == Constant.MOUSE_TAXID)
			_genome = "Mouse";
		else if(tax_id == Constant.RAT_TAXID)
			_genome = "Rat";
		
		else
			_genome = "LocusAll";
			
		return _genome;
	}
	
}
