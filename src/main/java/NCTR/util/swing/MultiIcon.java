/*
 * Paints several icons as one row, left to right; the row's width is the sum of their widths and
 * its height the tallest icon's height.
 */
package NCTR.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * An icon made of several icons painted side by side, left to right, vertically centered.
 */
public class MultiIcon implements Icon {
    private final List<Icon> icons = new ArrayList<Icon>();

    public MultiIcon() {
    }

    public MultiIcon(List<? extends Icon> icons) {
	this.icons.addAll(icons);
    }

    public void addIcon(Icon icon) {
	icons.add(icon);
    }

    public int getIconWidth() {
	int w = 0;
	for (Icon icon : icons)
	    w += icon.getIconWidth();
	return w;
    }

    public int getIconHeight() {
	int h = 0;
	for (Icon icon : icons)
	    h = Math.max(h, icon.getIconHeight());
	return h;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
	int h = getIconHeight();
	for (Icon icon : icons) {
	    // Centers each icon vertically: in a row 16 high, an 8-high icon is drawn 4 below y, and
	    // an odd gap such as 7 is rounded down to 3.
	    icon.paintIcon(c, g, x, y + (h - icon.getIconHeight()) / 2);
	    x += icon.getIconWidth();
	}
    }
}
