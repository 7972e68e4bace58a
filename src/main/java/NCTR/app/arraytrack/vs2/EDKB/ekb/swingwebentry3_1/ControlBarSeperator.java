package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

import java.awt.Dimension;

import javax.swing.JSeparator;

/*******************************************************************************
 * Convenience class for auto-sizing the seperator: it takes its parent's width
 * and a fixed height of 20.
 ******************************************************************************/
class ControlBarSeperator
    extends JSeparator
{

    public ControlBarSeperator()
    {
        super();
    }

    /**
     * The width is recomputed from the parent on every layout, so a parent must already be set.
     * getSize returns a new Dimension, so the height change does not touch the parent.
     */
    public Dimension getPreferredSize()
    {
        Dimension dim = getParent().getSize();
        dim.height = 20;
        return dim;
    }
}
