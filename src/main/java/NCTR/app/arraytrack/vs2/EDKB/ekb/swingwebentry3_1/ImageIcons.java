/*
 * Static helpers that load GIF icons as classpath resources under the shared images folder, using
 * this class's own class loader. Each call builds a new ImageIcon. getCircleIcon forms the file
 * name from its argument, so 3 gives circle_3.gif, and the four numbered wrappers fix that
 * argument at 1 through 4.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

import javax.swing.ImageIcon;

public class ImageIcons {
    /**
     * Resolved once when the class loads and shared by every getter; resource paths are given
     * relative to the classpath root.
     */
    static ClassLoader classLoader = ImageIcons.class.getClassLoader();

    public static ImageIcon getEDKBIcon() {
        return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/edkb.gif"));
    }

    public static ImageIcon getCircleIcon(int num) {
        return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/circle_" + num + ".gif"));
    }

    public static ImageIcon getCircle1Icon() {
        return getCircleIcon(1);
    }

    public static ImageIcon getCircle2Icon() {
        return getCircleIcon(2);
    }

    public static ImageIcon getCircle3Icon() {
        return getCircleIcon(3);
    }

    public static ImageIcon getCircle4Icon() {
        return getCircleIcon(4);
    }

    public static ImageIcon getKeggIcon() {
        ImageIcon keggIcon = new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/kegg.gif"));
        return keggIcon;
    }

    public static ImageIcon getGAPIcon() {
        ImageIcon gapIcon = new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/gap.gif"));
        return gapIcon;
    }
}
