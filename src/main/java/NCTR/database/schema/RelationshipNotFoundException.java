/*
 * Checked exception that carries a source name and a target name, read back through its two
 * getters.
 */
package NCTR.database.schema;

public class RelationshipNotFoundException extends Exception
{
	String srcName, tgtName;
	
	public RelationshipNotFoundException(String src, String tgt)
	{ 
		srcName = src; 
		tgtName = tgt;
	}

	public String getSourceName()
	{ return srcName; }

	public String getTargetName()
	{ return tgtName; }
}
