/*
 * Swaps between an idle button and a busy button with an icon, both of the given size: start shows
 * the busy one and stop restores the idle one. getButton returns only the idle button, so
 * listeners are attached there.
 */
package NCTR.compchem.geneontology;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class animatedButton extends JPanel
{
    JButton but1, but2;

    public animatedButton(String strBut1, String strBut2, ImageIcon icon, Dimension size)
    {
        but2 = new JButton(strBut2, icon);
        but2.setPreferredSize(size);
        but2.setName("goffa.searching");

        but1 = new JButton(strBut1);
        but1.setPreferredSize(size);
        but1.setName("goffa.search");
        add(but1);
    }

    public void start()
    {
        remove(but1);
        add(but2);
        repaint();
        revalidate();
    }

    public void stop()
    {
        remove(but2);
        add(but1);
        repaint();
        revalidate();
    }

    public JButton getButton()
    {
        return but1;
    }
}
