package NCTR.app.arraytrack.vs2.analysis.clustering;

/**
 * A view whose selected genes can be searched in the libraries (GeneSearchMenu).
 */
public interface GenesSelectable
{
	/**
	 * The labels of the genes selected in the view; empty when none is selected.
	 */
	public String[] getSelectedGenes();
}
