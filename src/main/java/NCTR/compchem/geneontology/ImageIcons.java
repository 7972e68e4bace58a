/*
 * Loads an ImageIcon by file name from this package's images folder on the class path.
 */
package NCTR.compchem.geneontology;

import javax.swing.ImageIcon;

public class ImageIcons
{
	static	ClassLoader	classLoader = ImageIcons.class.getClassLoader();

	public	static	ImageIcon	getIcon(String sImage)
	{
		if (classLoader == null) System.out.println( "null class");
		return new ImageIcon(classLoader.getResource("NCTR/compchem/geneontology/images/"+sImage));
	}
}
