/*
 * Label holding two icons loaded through ImageIcons: start shows the second, stop restores the
 * first, each repainting and revalidating so the swap appears at once.
 */
package NCTR.compchem.pathart.pathway;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class animatedLabel extends JLabel {
 ImageIcon iconstatic;
 ImageIcon iconanimated;
  public animatedLabel(String strBut1, String strBut2) {
    iconstatic = ImageIcons.getIcon(strBut1);
    iconanimated = ImageIcons.getIcon(strBut2);
    setIcon(iconstatic);
    setForeground(Color.white);
  }
  public void   start() {
   setIcon(iconanimated);
   repaint();
   revalidate();
  }

  public void   stop() {
   setIcon(iconstatic);
   repaint();
   revalidate();
  }

}
