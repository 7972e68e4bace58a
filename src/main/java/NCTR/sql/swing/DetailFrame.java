/*
 * Builds a frame whose content pane holds one left-aligned panel with a separator and three combo
 * boxes, titled Compound, Reference and Treatment.
 */
package NCTR.sql.swing;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

/** A frame with combo boxes used to search the study related tables
*/
class DetailFrame extends JFrame {
    public DetailFrame () {
        // The leading empty string gives a blank first choice ahead of the compound search fields.
        JComboBox cmpd_combo = new JComboBox(new String[] {"","compound name","cas_number",
                    "nci_number", "formula", "smile"});

        JComboBox ref_combo = new JComboBox();
        JComboBox trt_combo = new JComboBox();
        JComboBox dose_combo = new JComboBox();
        JComboBox sac_combo = new JComboBox();

        JPanel endpoint_search_panel = new JPanel();
        endpoint_search_panel.add(new JSeparator());
        ((FlowLayout)(endpoint_search_panel).getLayout()).setAlignment(FlowLayout.LEFT);

        endpoint_search_panel.add(cmpd_combo);
        cmpd_combo.setBorder(new TitledBorder("Compound"));

        // The reference and treatment boxes are created with no items.
        endpoint_search_panel.add(ref_combo);
        ref_combo.setBorder(new TitledBorder("Reference"));
        endpoint_search_panel.add(trt_combo);
        trt_combo.setBorder(new TitledBorder("Treatment"));

        Container content = getContentPane();
        content.setLayout(new GridBagLayout());

        // Added with default GridBagLayout constraints, so the panel sits centred.
        content.add(endpoint_search_panel);
        // The frame is neither sized nor shown here.
        this.validate();
    }
}
