/*
 * A combo box whose drop-down list can scroll sideways, so items wider than the box can be read.
 * Each constructor installs HScrollJComboBoxUI, whose popup uses a scroll pane with a horizontal
 * bar.
 */
package NCTR.app.arraytrack.vs2.utilities;

import javax.swing.JComboBox;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

public class HScrollableJComboBox extends JComboBox {

    public HScrollableJComboBox() {
        super();
        // Installed after super(), so it replaces the look-and-feel default. A later updateUI
        // call, such as on a look-and-feel change, installs the default UI again.
        this.setUI(new HScrollJComboBoxUI());
    }
    public HScrollableJComboBox(Object[] items) {
        super(items);
        this.setUI(new HScrollJComboBoxUI());
    }    

    
    public class HScrollJComboBoxUI extends BasicComboBoxUI {
        protected ComboPopup createPopup() {
            BasicComboPopup popup = new BasicComboPopup(comboBox) {
                // Built with both bars set to ALWAYS so that a horizontal bar is created. The
                // horizontal policy is then relaxed to AS_NEEDED, while the vertical bar stays
                // always shown.
                protected JScrollPane createScroller() {
                    JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                    if (scrollPane.getHorizontalScrollBar() == null) {
                      scrollPane.setHorizontalScrollBar(new JScrollBar(JScrollBar.HORIZONTAL));

                    }
                    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    return scrollPane;
                }
            };

            return popup;
            
        }
    }

}
