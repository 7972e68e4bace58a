/*
 * Shows one drug record, read only, as a two-column Swing form built with a JGoodies FormLayout.
 * Caption labels sit in column 3 and value widgets in column 5, on odd rows with gap rows between
 * them. The constructor builds every widget once. binding then copies a record's getter values
 * into those widgets and sets the background colors of the DILI potential and severity fields.
 * Call binding again each time the record shown should change; passing null leaves the previous
 * values on screen.
 */
package NCTR.app.arraytrack.vs2.LTKB;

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

public class LTKBNewSingleRecordPanel extends JPanel {
	/**
	 * Holds the brand name, which binding fills from getBrandName.
	 */
	private JLabel txtHello;
	private JLabel txtCas;
	private JLabel txtDiliPotential;
	private JLabel txtDiliLabelSections;
	private JLabel txtDiliDescription;
	private JLabel txtDiliSeverityScore;
	private JLabel txtDrugLabelRef;
	private JLabel txtTherapeuticCategory;
	private JLabel txtVendor;
	private JLabel txtFdaApprovalDate;
	private JLabel txtRoute;
	private JLabel txtDailyDose;
	/**
	 * Unlike the other value widgets this is a JTextField, made non-editable in the constructor,
	 * so the SMILES text can be selected inside the field.
	 */
	private JTextField txtSmiles;
	private JLabel txtDrugBankId;
	private JLabel txtCid;
	private JLabel lbl_LTKBID;
	private JLabel lbl_FORMULA;

	private JLabel lbl_MOLWEIGHT;

	private JLabel lblDrugName;
	private JLabel txtDrugName;
	/**
	 * Placed empty in column 6 of the severity row; nothing is ever added to it.
	 */
	private Box horizontalBox;
	private JLabel lblLtkbid;
	private JLabel lblformula;
	private JLabel lblmolweight;
	
    /**
     * binding uses red for a DILI potential starting with "Most", yellow for one starting with
     * "Less" and green for any other. defaultColor is used when the severity score is null.
     */
    Color green = new Color(217,241,230);
    Color yellow = new Color(237, 237, 180);
    Color red = new Color(237, 142, 190);
    Color defaultColor = new Color(238,238,238);

	/**
	 * Create the panel.
	 */
	public LTKBNewSingleRecordPanel() {
		// Columns 1 and 7 stay empty, column 3 is a fixed 122px caption column and column 5 a
		// 193dlu value column. Row 11 is at least 27dlu and takes any extra height, so the
		// multi-line description grows there. Even rows are related gaps and hold no widgets.
		setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("122px"),
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("193dlu"),
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("max(0dlu;default)"),},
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
				RowSpec.decode("max(14dlu;default)"),}));

		lblDrugName = new JLabel("Drug Name");
		// Constraints read column, row, horizontal alignment, vertical alignment. Right alignment
		// pushes each caption against its value cell.
		add(lblDrugName, "3, 1, right, default");

		txtDrugName = new JLabel("");
		// With the fill constraint the label spans the whole cell, so TOP keeps the text at the
		// top edge when the cell is taller than one line. The lowered etched border makes the
		// label look like an input field.
		txtDrugName.setVerticalAlignment(SwingConstants.TOP);
		txtDrugName.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtDrugName, "5, 1, fill, fill");
	
		
		JLabel lblBrandName = new JLabel("Brand Name");
		add(lblBrandName, "3, 3, right, default");

		txtHello = new JLabel();
		txtHello.setVerticalAlignment(SwingConstants.TOP);
		txtHello.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtHello, "5, 3, fill, fill");

		JLabel lblCas = new JLabel("CAS#");
		add(lblCas, "3, 5, right, default");

		txtCas = new JLabel();
		txtCas.setVerticalAlignment(SwingConstants.TOP);
		txtCas.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtCas, "5, 5, fill, fill");

		JLabel lblDiliPotential = new JLabel("DILI Potential");
		add(lblDiliPotential, "3, 7, right, default");

		txtDiliPotential = new JLabel();
		// A JLabel is transparent by default, so without setOpaque(true) the background set in
		// binding would not be painted.
		txtDiliPotential.setOpaque(true);
		txtDiliPotential.setVerticalAlignment(SwingConstants.TOP);
		txtDiliPotential.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtDiliPotential, "5, 7, fill, fill");

		JLabel lblDiliLabelSections = new JLabel("DILI Label Sections");
		add(lblDiliLabelSections, "3, 9, right, center");

		txtDiliLabelSections = new JLabel();
		txtDiliLabelSections.setVerticalAlignment(SwingConstants.TOP);
		txtDiliLabelSections.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtDiliLabelSections, "5, 9, fill, fill");

		// The HTML table splits the caption over two lines, and "top" lines it up with the top of
		// the taller description cell.
		JLabel lblDiliDescriptionIn = new JLabel("<html><table><tr><td>DILI Description</td></tr><tr><td>in Labels</td></tr></table></html>");
		add(lblDiliDescriptionIn, "3, 11, right, top");

		txtDiliDescription = new JLabel();
		txtDiliDescription.setVerticalAlignment(SwingConstants.TOP);
		txtDiliDescription.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtDiliDescription, "5, 11, fill, fill");

		JLabel lblDiliSeverityScore = new JLabel("DILI Severity Score");
		add(lblDiliSeverityScore, "3, 13, right, default");

		txtDiliSeverityScore = new JLabel();
		// Opaque for the same reason as the DILI potential label, so defaultColor shows when the
		// score is null.
		txtDiliSeverityScore.setOpaque(true);
		txtDiliSeverityScore.setVerticalAlignment(SwingConstants.TOP);
		txtDiliSeverityScore.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		// The horizontal "default" gives this label its preferred width instead of the full column
		// width used by the other values.
		add(txtDiliSeverityScore, "5, 13, default, fill");
		
		horizontalBox = Box.createHorizontalBox();
		add(horizontalBox, "6, 13");

		JLabel lblDrugLabelRef = new JLabel("DrugLabelRef");
		add(lblDrugLabelRef, "3, 15, right, default");

		txtDrugLabelRef = new JLabel();
		txtDrugLabelRef.setVerticalAlignment(SwingConstants.TOP);
		txtDrugLabelRef.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtDrugLabelRef, "5, 15, fill, fill");

		JLabel lblTherapeuticCategory = new JLabel("Therapeutic Category");
		add(lblTherapeuticCategory, "3, 17, right, default");

		txtTherapeuticCategory = new JLabel();
		txtTherapeuticCategory.setVerticalAlignment(SwingConstants.TOP);
		txtTherapeuticCategory.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtTherapeuticCategory, "5, 17, fill, fill");

		JLabel lblVendor = new JLabel("Vendor");
		add(lblVendor, "3, 19, right, default");

		txtVendor = new JLabel();
		txtVendor.setVerticalAlignment(SwingConstants.TOP);
		txtVendor.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtVendor, "5, 19, fill, fill");

		JLabel lblFdaApprovalDate = new JLabel("FDA Approval Date");
		add(lblFdaApprovalDate, "3, 21, right, default");

		txtFdaApprovalDate = new JLabel();
		txtFdaApprovalDate.setVerticalAlignment(SwingConstants.TOP);
		txtFdaApprovalDate.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtFdaApprovalDate, "5, 21, fill, fill");

		JLabel lblRoute = new JLabel("Route");
		add(lblRoute, "3, 23, right, default");

		txtRoute = new JLabel();
		txtRoute.setVerticalAlignment(SwingConstants.TOP);
		txtRoute.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtRoute, "5, 23, fill, fill");

		JLabel lblDailyDose = new JLabel("DailyDose");
		add(lblDailyDose, "3, 25, right, default");

		txtDailyDose = new JLabel();
		txtDailyDose.setVerticalAlignment(SwingConstants.TOP);
		txtDailyDose.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtDailyDose, "5, 25, fill, fill");

		JLabel lblSmiles = new JLabel("SMILES");
		add(lblSmiles, "3, 27, right, default");

		txtSmiles = new JTextField();
		// Non-editable keeps the field display-only while still allowing text selection.
		txtSmiles.setEditable(false);
		txtSmiles.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtSmiles, "5, 27, fill, fill");

		JLabel lblDrugBankId = new JLabel("DrugBankID");
		add(lblDrugBankId, "3, 29, right, default");

		txtDrugBankId = new JLabel();
		txtDrugBankId.setVerticalAlignment(SwingConstants.TOP);
		txtDrugBankId.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtDrugBankId, "5, 29, fill, fill");

		JLabel lblCid = new JLabel("CID");
		add(lblCid, "3, 31, right, default");

		txtCid = new JLabel();
		txtCid.setVerticalAlignment(SwingConstants.TOP);
		txtCid.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtCid, "5, 31, fill, fill");
		
		lblLtkbid = new JLabel("LTKBID");
		add(lblLtkbid, "3, 33, right, default");

		lbl_LTKBID = new JLabel("");
		lbl_LTKBID.setVerticalAlignment(SwingConstants.TOP);
		lbl_LTKBID.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(lbl_LTKBID, "5, 33, fill, fill");
		
		lblformula = new JLabel("Formula");
		add(lblformula,  "3, 35,right,default");

		lbl_FORMULA = new JLabel("");
		lbl_FORMULA.setVerticalAlignment(SwingConstants.TOP);
		lbl_FORMULA.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(lbl_FORMULA, "5, 35, fill, fill");
		
		lblmolweight = new JLabel("Molecular Weight");
		add(lblmolweight, "3, 37,right,default");

		lbl_MOLWEIGHT = new JLabel("");
		lbl_MOLWEIGHT.setVerticalAlignment(SwingConstants.TOP);
		lbl_MOLWEIGHT.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(lbl_MOLWEIGHT, "5, 37, fill, fill");

	}
	/**
	 * Copies each getter of aRow into its matching widget. getDiliPotential and getLtkbid must be
	 * non-null, because the code calls startsWith and toString on them directly. The other string
	 * getters are passed straight to setText.
	 */
	public void binding(LTKBNewRecord aRow) {
		if (aRow != null) {
			txtDrugName.setText(aRow.getDrugName());
			txtHello.setText(aRow.getBrandName());
			txtCas.setText(aRow.getCas());

			txtDiliPotential.setText(aRow.getDiliPotential());
			// The prefix checks are case-sensitive and run in order. "Most…" gives red, "Less…"
			// gives yellow, and a value such as "most…" or an empty string falls through to green.
			if (aRow.getDiliPotential().startsWith("Most")){
				txtDiliPotential.setBackground(red);
			}else if (aRow.getDiliPotential().startsWith("Less"))
			{
				txtDiliPotential.setBackground(yellow);
			}else
			{
				txtDiliPotential.setBackground(green);
			}
			
			txtDiliLabelSections.setText(aRow.getDiliLabelSections());
			// Wrapping the text in HTML lets the JLabel wrap long descriptions within the growing
			// row. String concatenation turns a null description into the visible text "null".
			txtDiliDescription.setText("<HTML>"+aRow.getDiliDescriptionInLabeling()+"</HTML>");
			// The non-null branch sets no color, so the severity background keeps whatever it had
			// before, such as defaultColor from an earlier null score.
			if(aRow.getDiliSeverityScore()!=null)
			{
				txtDiliSeverityScore.setText(aRow.getDiliSeverityScore().toString());
			}
			else
			{
				txtDiliSeverityScore.setText("");
				txtDiliSeverityScore.setBackground(defaultColor);
			}

			txtDrugLabelRef.setText(aRow.getDruglabelref());
			
			txtTherapeuticCategory.setText(aRow.getTherapeuticCategory());
			txtVendor.setText(aRow.getVendor());
			txtFdaApprovalDate.setText(aRow.getFdaApprovalDate());
			txtRoute.setText(aRow.getRoute());
			txtDailyDose.setText(aRow.getDailydose());
			// Setting the text also replaces any selection the user made in the previous record's
			// SMILES.
			txtSmiles.setText(aRow.getSmiles());
			txtDrugBankId.setText(aRow.getDrugbankid());
			txtCid.setText(aRow.getCid());

			lbl_FORMULA.setText(aRow.getFormula());
			lbl_MOLWEIGHT.setText(aRow.getMolweight());
			// The formula and weight are set before the id, so if getLtkbid is null they already
			// show the new record while the id still shows the old one.
			lbl_LTKBID.setText(aRow.getLtkbid().toString());
			
		}
	}

}
