package NCTR.util;

import java.util.Vector;

/**
 * Error filter that checks each string against a list of
 *	pattern triggers.
 *
 * @see OStreamPatternTrigger
 */
public class PatternErrorFilter extends ErrorFilter
{
	Vector list;

	int next = 0;

	public PatternErrorFilter()
	{
		debugFlag = true;
		list = new Vector();
	}

	public void addPattern( OStreamPatternTrigger p )
	{
		list.addElement( p );
	}

	protected void check( String s )
	{
		// iterate over the list picking off the first
		//	pattern that matches, then break out of
		//	the loop
		for( int i=0, found=0; found == 0 && i < list.size(); i++ )
		{
			if( ((OStreamPatternTrigger)(list.elementAt( i ))).
				check( s ) )
				found = 1;	// force exit out of loop
		}
	}

};
