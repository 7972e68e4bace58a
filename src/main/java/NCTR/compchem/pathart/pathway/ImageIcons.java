/*
 * Loads icons from the NCTR/compchem/pathart/images/ folder on the classpath through this class's
 * class loader, so callers pass only a file name such as "up.gif".
 */
package NCTR.compchem.pathart.pathway;

import javax.swing.ImageIcon;

public class ImageIcons {

  static ClassLoader classLoader = ImageIcons.class.getClassLoader();

  public static ImageIcon getIcon( String sImage )
  {
    if( classLoader == null )
       System.out.println( "null class");

    return new javax.swing.ImageIcon(classLoader.getResource("NCTR/compchem/pathart/images/" + sImage));
  }
}
