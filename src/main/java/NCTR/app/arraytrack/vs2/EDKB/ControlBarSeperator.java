/*
 * A separator whose preferred size is its parent's current width with a fixed 20-pixel height.
 */
package NCTR.app.arraytrack.vs2.EDKB;

import java.awt.Dimension;

import javax.swing.JSeparator;

class ControlBarSeperator extends JSeparator
{
	public ControlBarSeperator()
	{
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension dim = getParent().getSize();

		dim.height = 20;
		return dim;
	}
}
