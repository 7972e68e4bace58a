/*
 * Builds a fixed caption-and-value form for one LTKB record and fills it from an LTKBRecord. The
 * constructor lays out a FormLayout grid in which column 3 holds right-aligned captions and column
 * 5 holds the matching values, with one record field per odd row and gap rows between. binding
 * then copies each getter's value into its component and recolours the DILI potential cell from
 * that text's prefix. The components are private and only these two methods touch them, so the
 * panel shows blank values until binding first receives a record; each later non-null call
 * replaces the text of every value component.
 */
package NCTR.app.arraytrack.vs2;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * Displays a single LTKB record.
 */
public class LTKBSingleRecordPanel extends JPanel {

    /**
     * These are the value components, and their names do not follow display order. txtHello shows
     * the brand name and textField the drug name. textField_5 shows DrugLabelRef in row 15, below
     * textField_6's severity score in row 13. textField_11 shows Route above textField_10's
     * DailyDose, and textField_12 is the SMILES text field rather than a label.
     */
    private JLabel txtHello;
    private JLabel textField_1;
    private JLabel textField_2;
    private JLabel textField_3;
    private JLabel textField_4;
    private JLabel textField_5;
    private JLabel textField_6;
    private JLabel textField_7;
    private JLabel textField_8;
    private JLabel textField_9;
    private JLabel textField_10;
    private JLabel textField_11;
    /**
     * A non-editable JTextField rather than a JLabel, so the user can select and copy the SMILES
     * string but cannot change it.
     */
    private JTextField textField_12;
    private JLabel textField_13;
    private JLabel textField_14;

    /**
     * The upper-case lbl_ fields are value components; the lower-case lbl fields further down are
     * their captions.
     */
    private JLabel lbl_LTKBID;
    
    private JLabel lbl_FORMULA;
    private JLabel lbl_MOLWEIGHT;

    private JLabel label;
    private JLabel textField;
    private Box horizontalBox;

        
    /**
     * These captions are kept as fields, unlike the earlier captions, which are locals in the
     * constructor.
     */
    private JLabel lblLtkbid;

    private JLabel lblformula;
    private JLabel lblmolweight;

    /**
     * These are backgrounds for the DILI potential cell, chosen in binding; defaultColor is set
     * only on the severity cell when it has no score. A colour shows only on a component made
     * opaque, which is why textField_2 and textField_6 call setOpaque(true).
     */
    Color green = new Color(217, 241, 230);
    Color yellow = new Color(237, 237, 180);
    Color red = new Color(237, 142, 190);
    Color defaultColor = new Color(238, 238, 238);

    public LTKBSingleRecordPanel() {
        // Column 1 is a default-width margin, column 3 the fixed 122px caption column and column 5
        // the 193dlu value column. Columns 2, 4 and 6 are related gaps, and column 7 is a trailing
        // column of at least 0dlu. Rows alternate between content (odd) and related gaps (even).
        // Row 1 is at least 13dlu and row 11 at least 27dlu; row 11 is the only growing row, so
        // extra height goes to the DILI description. The last row is a bottom margin of at least
        // 14dlu.
        setLayout(new FormLayout(
                new ColumnSpec[] {
                        FormFactory.DEFAULT_COLSPEC,
                        FormFactory.RELATED_GAP_COLSPEC,
                        ColumnSpec.decode("122px"),
                        FormFactory.RELATED_GAP_COLSPEC,
                        ColumnSpec.decode("193dlu"),
                        FormFactory.RELATED_GAP_COLSPEC,
                        ColumnSpec.decode("max(0dlu;default)"), },
                new RowSpec[] {
                        RowSpec.decode("max(13dlu;default)"),
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        RowSpec.decode("max(27dlu;default):grow"),
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.RELATED_GAP_ROWSPEC,
                        RowSpec.decode("max(14dlu;default)"), }));

        label = new JLabel("Drug Name");
        // Each constraint string reads column, row, horizontal alignment, vertical alignment, so
        // each caption sits right-aligned against the value column.
        add(label, "3, 1, right, default");

        textField = new JLabel("");
        // Top alignment keeps the text at the top edge when a cell is taller than one line, as in
        // the growing row 11; every value label below repeats this.
        textField.setVerticalAlignment(SwingConstants.TOP);
        // The lowered etched border makes each value cell look like a field; with null colours,
        // the border derives its highlight and shadow from the component.
        textField.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField, "5, 1, fill, fill");

        JLabel label_1 = new JLabel("Brand Name");
        add(label_1, "3, 3, right, default");

        txtHello = new JLabel();
        txtHello.setVerticalAlignment(SwingConstants.TOP);
        txtHello.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(txtHello, "5, 3, fill, fill");

        JLabel label_2 = new JLabel("CAS#");
        add(label_2, "3, 5, right, default");

        textField_1 = new JLabel();
        textField_1.setVerticalAlignment(SwingConstants.TOP);
        textField_1.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_1, "5, 5, fill, fill");

        JLabel label_3 = new JLabel("DILI Potential");
        add(label_3, "3, 7, right, default");

        textField_2 = new JLabel();
        // Opaque so the background set in binding is painted; a JLabel is transparent by default
        // and does not paint its background.
        textField_2.setOpaque(true);
        textField_2.setVerticalAlignment(SwingConstants.TOP);
        textField_2.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_2, "5, 7, fill, fill");

        JLabel label_4 = new JLabel("DILI Label Sections");
        add(label_4, "3, 9, right, center");

        textField_3 = new JLabel();
        textField_3.setVerticalAlignment(SwingConstants.TOP);
        textField_3.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_3, "5, 9, fill, fill");

        // The HTML table splits the caption over two lines inside the 122px caption column.
        JLabel lblDiliDescriptionIn = new JLabel(
                "<html><table><tr><td>DILI Description</td></tr><tr><td>in Labels</td></tr></table></html>");
        // Top-aligned, unlike the other captions, so it lines up with the first line of the taller
        // description cell.
        add(lblDiliDescriptionIn, "3, 11, right, top");

        textField_4 = new JLabel();
        textField_4.setVerticalAlignment(SwingConstants.TOP);
        textField_4.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_4, "5, 11, fill, fill");

        JLabel label_6 = new JLabel("DILI Severity Score");
        add(label_6, "3, 13, right, default");

        textField_6 = new JLabel();
        // Opaque for the same reason as textField_2, so that defaultColor is painted when the
        // score is missing.
        textField_6.setOpaque(true);
        textField_6.setVerticalAlignment(SwingConstants.TOP);
        textField_6.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        // Its horizontal alignment is default rather than fill; this is the only value cell placed
        // this way.
        add(textField_6, "5, 13, default, fill");

        horizontalBox = Box.createHorizontalBox();
        add(horizontalBox, "6, 13");

        JLabel label_14 = new JLabel("DrugLabelRef");
        add(label_14, "3, 15, right, default");

        textField_5 = new JLabel();
        textField_5.setVerticalAlignment(SwingConstants.TOP);
        textField_5.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_5, "5, 15, fill, fill");

        JLabel label_7 = new JLabel("Therapeutic Category");
        add(label_7, "3, 17, right, default");

        textField_7 = new JLabel();
        textField_7.setVerticalAlignment(SwingConstants.TOP);
        textField_7.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_7, "5, 17, fill, fill");

        JLabel label_8 = new JLabel("Vendor");
        add(label_8, "3, 19, right, default");

        textField_8 = new JLabel();
        textField_8.setVerticalAlignment(SwingConstants.TOP);
        textField_8.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_8, "5, 19, fill, fill");

        JLabel label_9 = new JLabel("FDA Approval Date");
        add(label_9, "3, 21, right, default");

        textField_9 = new JLabel();
        textField_9.setVerticalAlignment(SwingConstants.TOP);
        textField_9.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_9, "5, 21, fill, fill");

        JLabel label_10 = new JLabel("Route");
        add(label_10, "3, 23, right, default");

        textField_11 = new JLabel();
        textField_11.setVerticalAlignment(SwingConstants.TOP);
        textField_11.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_11, "5, 23, fill, fill");

        JLabel label_15 = new JLabel("DailyDose");
        add(label_15, "3, 25, right, default");

        textField_10 = new JLabel();
        textField_10.setVerticalAlignment(SwingConstants.TOP);
        textField_10.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_10, "5, 25, fill, fill");

        JLabel label_11 = new JLabel("SMILES");
        add(label_11, "3, 27, right, default");

        textField_12 = new JTextField();
        textField_12.setEditable(false);
        textField_12.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_12, "5, 27, fill, fill");

        JLabel label_12 = new JLabel("DrugBankID");
        add(label_12, "3, 29, right, default");

        textField_13 = new JLabel();
        textField_13.setVerticalAlignment(SwingConstants.TOP);
        textField_13.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_13, "5, 29, fill, fill");

        JLabel label_13 = new JLabel("CID");
        add(label_13, "3, 31, right, default");

        textField_14 = new JLabel();
        textField_14.setVerticalAlignment(SwingConstants.TOP);
        textField_14.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(textField_14, "5, 31, fill, fill");
        
        lblLtkbid = new JLabel("LTKBID");
        add(lblLtkbid, "3, 33, right, default");
        
        lbl_LTKBID = new JLabel("");
        lbl_LTKBID.setVerticalAlignment(SwingConstants.TOP);
        lbl_LTKBID.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(lbl_LTKBID, "5, 33, fill, fill");
        

        lblformula = new JLabel("Formula");
        add(lblformula, "3, 35,right,default");
        
        lbl_FORMULA = new JLabel("");
        lbl_FORMULA.setVerticalAlignment(SwingConstants.TOP);
        lbl_FORMULA.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null,
                null));
        add(lbl_FORMULA, "5, 35, fill, fill");
        
        lblmolweight = new JLabel("Molecular Weight");
        add(lblmolweight, "3, 37,right,default");
        
        lbl_MOLWEIGHT = new JLabel("");
        lbl_MOLWEIGHT.setVerticalAlignment(SwingConstants.TOP);
        lbl_MOLWEIGHT.setBorder(new EtchedBorder(EtchedBorder.LOWERED,  null, null));
        add(lbl_MOLWEIGHT, "5, 37, fill, fill");

    }

    /**
     * Set values on the display fields
     * 
     * @param aRow the record to show; null leaves the fields unchanged
     */
    public void binding(LTKBRecord aRow) {
        if (aRow != null) {
            textField.setText(aRow.getDrugName());
            txtHello.setText(aRow.getBrandName());
            textField_1.setText(aRow.getCas());
            textField_2.setText(aRow.getDiliPotential());
            // A case-sensitive prefix test, checked in order. A value starting "Most" turns the
            // cell red and one starting "Less" turns it yellow. Anything else, including "most" in
            // lower case or an empty string, turns it green.
            if (aRow.getDiliPotential().startsWith("Most")) {
                textField_2.setBackground(red);
            } else if (aRow.getDiliPotential().startsWith("Less")) {
                textField_2.setBackground(yellow);
            } else {
                textField_2.setBackground(green);
            }
            textField_3.setText(aRow.getDiliLabelSections());
            // Wrapping the text in <HTML> tags makes the JLabel render it as HTML. Tags inside the
            // description are interpreted, and long text can wrap within the 193dlu column instead
            // of being cut short.
            textField_4
                    .setText(new StringBuilder()
                            .append("<HTML>")
                            .append(aRow.getDiliDescriptionInLabeling())
                            .append("</HTML>").toString());
            // A present score is shown as its decimal text, so 3 becomes "3". A null score clears
            // the text and restores defaultColor on the opaque cell.
            if (aRow.getDiliSeverityScore() != null) {
                aRow.getDiliSeverityScore().intValue();
                textField_6.setText(aRow.getDiliSeverityScore().toString());
            } else {
                textField_6.setText("");
                textField_6.setBackground(defaultColor);
            }
            textField_5.setText(aRow.getDruglabelref());
            textField_7.setText(aRow.getTherapeuticCategory());
            textField_8.setText(aRow.getVendor());
            textField_9.setText(aRow.getFdaApprovalDate());
            textField_11.setText(aRow.getRoute());
            textField_10.setText(aRow.getDailydose());
            textField_12.setText(aRow.getSmiles());
            textField_13.setText(aRow.getDrugbankid());
            textField_14.setText(aRow.getCid());
            
            // Formula and weight are strings and are set unchanged; only the id below needs
            // converting from an Integer.
            lbl_FORMULA.setText(aRow.getFormula());
            lbl_MOLWEIGHT.setText(aRow.getMolweight());
            // toString() turns the Integer id into its decimal text, so 1234 becomes "1234".
            lbl_LTKBID.setText(aRow.getLtkbid().toString());
        }
    }
}
