package NCTR.compchem.geneontology.DAL;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class GoTermMap {
	// key = goTerm_id; value = GoTerm
	HashMap<Integer, GoTerm> goTermMap ;
	int termCount = 0;
	public GoTermMap()
	{
		goTermMap = new HashMap<Integer, GoTerm>();
		
	}
	
	public void addGoTerm(GoTerm g)
	{
		goTermMap.put(g.getGoTerm_id(), g);
	}
	
	public GoTerm getGoTerm(int i)
	{
		// Returns null for an id that was not loaded.
		return goTermMap.get(new Integer(i));
	}
	
	// Retrieve the GoTreemap from DB
	public void retrieveMap(int tax_id)
	{	clean();
		try {
			DataAccess ds = new DataAccess();
			ResultSet rs = ds.getAllGoTerm(tax_id);
			while(rs.next())
			{
				// Counts rows read, so it can exceed the map size when ids repeat.
				++termCount;
				// construct the GoTerm by GoTermId, name, acc, genecount
				addGoTerm(new GoTerm(rs.getInt(1), rs.getString(3), rs.getString(4), rs.getInt(2)));
			}
		} catch (SQLException ex) {
			clean();
			ex.printStackTrace();
		}	
	}
	
	public int getTermCount()
	{
		return termCount;
	}
	
	// Clean the caching when called
	public void clean()
	{
		goTermMap.clear();
		termCount = 0;
	}

}
