/*
 * Read-only detail panel for one EDKBNewRecord, laid out as a FormLayout grid. Captions sit in
 * column 3 and values in column 5, one field per odd row, with gap rows between them. The
 * constructor builds all nineteen caption/value pairs with empty values. binding then copies a
 * record's fields into the value components and colours the DILI potential cell and, when the
 * score is absent, the severity cell. binding can be called again for another record; each call
 * overwrites the texts, but a non-null severity score leaves that cell's background as it was.
 */
package NCTR.app.arraytrack.vs2.EDKB;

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

public class EDKBNewSingleRecordPanel extends JPanel {
	/**
	 * Shows the brand name (row 3).
	 */
	private JLabel txtHello;
	private JLabel casValue;
	private JLabel diliPotentialValue;
	private JLabel diliLabelSectionsValue;
	private JLabel diliDescriptionValue;
	private JLabel druglabelrefValue;
	private JLabel diliSeverityScoreValue;
	private JLabel therapeuticCategoryValue;
	private JLabel vendorValue;
	private JLabel fdaApprovalDateValue;
	private JLabel dailydoseValue;
	private JLabel routeValue;
	private JTextField smilesField;
	private JLabel drugbankidValue;
	private JLabel cidValue;
	/**
	 * lbl_LTKBID, lbl_FORMULA and lbl_MOLWEIGHT show values, while lblLtkbid, lblformula and
	 * lblmolweight are their captions.
	 */
	private JLabel lbl_LTKBID;
	private JLabel lbl_FORMULA;
	private JLabel lbl_MOLWEIGHT;
	/**
	 * label is the "Drug Name" caption, and textField is the JLabel that shows the drug name in
	 * row 1.
	 */
	private JLabel label;
	private JLabel textField;
	/**
	 * An empty box placed in the gap column beside the severity score.
	 */
	private Box horizontalBox;
	private JLabel lblLtkbid;
	private JLabel lblformula;
	private JLabel lblmolweight;
	/**
	 * Red, yellow and green colour the DILI potential cell. defaultColor is the grey used when the
	 * severity score is null.
	 */
	Color green = new Color(217, 241, 230);
	Color yellow = new Color(237, 237, 180);
	Color red = new Color(237, 142, 190);
	Color defaultColor = new Color(238, 238, 238);
	
	public EDKBNewSingleRecordPanel() {
		// Seven columns: 1 at default width, gaps at 2, 4 and 6, captions in fixed 122px column 3,
		// values in 193dlu column 5, and column 7 at least 0dlu. Thirty-seven rows: odd rows hold
		// fields and even rows are gaps. Row 11 (description) is at least 27dlu and takes spare
		// height, row 1 is at least 13dlu, and row 37 is at least 14dlu.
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
				RowSpec.decode("max(14dlu;default)"),}));
		
		label = new JLabel("Drug Name");
		// Constraint strings read "column, row, horizontal alignment, vertical alignment"; here
		// the caption sits right-aligned against its value.
		add(label, "3, 1, right, default");
		
		textField = new JLabel("");
		textField.setVerticalAlignment(SwingConstants.TOP);
		textField.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(textField, "5, 1, fill, fill");
		
		JLabel brandNameLabel = new JLabel("Brand Name");
		add(brandNameLabel, "3, 3, right, default");
		
		txtHello = new JLabel();
		txtHello.setVerticalAlignment(SwingConstants.TOP);
		txtHello.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtHello, "5, 3, fill, fill");
		
		JLabel casLabel = new JLabel("CAS#");
		add(casLabel, "3, 5, right, default");
		
		casValue = new JLabel();
		casValue.setVerticalAlignment(SwingConstants.TOP);
		casValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(casValue, "5, 5, fill, fill");
		
		JLabel diliPotentialLabel = new JLabel("DILI Potential");
		add(diliPotentialLabel, "3, 7, right, default");
		
		diliPotentialValue = new JLabel();
		// JLabel is non-opaque by default, so without this the background colour set in binding
		// would not be painted. The severity cell does the same below.
		diliPotentialValue.setOpaque(true);
		diliPotentialValue.setVerticalAlignment(SwingConstants.TOP);
		diliPotentialValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(diliPotentialValue, "5, 7, fill, fill");
		
		JLabel diliLabelSectionsLabel = new JLabel("DILI Label Sections");
		add(diliLabelSectionsLabel, "3, 9, right, center");
		
		diliLabelSectionsValue = new JLabel();
		diliLabelSectionsValue.setVerticalAlignment(SwingConstants.TOP);
		diliLabelSectionsValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(diliLabelSectionsValue, "5, 9, fill, fill");
		
		//Here we use JLabel as multiple-line JtextArea substitute.
		JLabel lblDiliDescriptionIn = new JLabel("<html><table><tr><td>DILI Description</td></tr><tr><td>in Labels</td></tr></table></html>");
		// Top alignment keeps the caption level with the start of the tall, growing description
		// row.
		add(lblDiliDescriptionIn, "3, 11, right, top");
		
		diliDescriptionValue = new JLabel();
		diliDescriptionValue.setVerticalAlignment(SwingConstants.TOP);
		diliDescriptionValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(diliDescriptionValue, "5, 11, fill, fill");
		
		JLabel diliSeverityScoreLabel = new JLabel("DILI Severity Score");
		add(diliSeverityScoreLabel, "3, 13, right, default");
		
		diliSeverityScoreValue = new JLabel();
		diliSeverityScoreValue.setOpaque(true);
		diliSeverityScoreValue.setVerticalAlignment(SwingConstants.TOP);
		diliSeverityScoreValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(diliSeverityScoreValue, "5, 13, default, fill");
		
		horizontalBox = Box.createHorizontalBox();
		add(horizontalBox, "6, 13");
		
		JLabel druglabelrefLabel = new JLabel("DrugLabelRef");
		add(druglabelrefLabel, "3, 15, right, default");
		
		druglabelrefValue = new JLabel();
		druglabelrefValue.setVerticalAlignment(SwingConstants.TOP);
		druglabelrefValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(druglabelrefValue, "5, 15, fill, fill");
		
		JLabel therapeuticCategoryLabel = new JLabel("Therapeutic Category");
		add(therapeuticCategoryLabel, "3, 17, right, default");
		
		therapeuticCategoryValue = new JLabel();
		therapeuticCategoryValue.setVerticalAlignment(SwingConstants.TOP);
		therapeuticCategoryValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(therapeuticCategoryValue, "5, 17, fill, fill");
		
		JLabel vendorLabel = new JLabel("Vendor");
		add(vendorLabel, "3, 19, right, default");
		
		vendorValue = new JLabel();
		vendorValue.setVerticalAlignment(SwingConstants.TOP);
		vendorValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(vendorValue, "5, 19, fill, fill");
		
		JLabel fdaApprovalDateLabel = new JLabel("FDA Approval Date");
		add(fdaApprovalDateLabel, "3, 21, right, default");
		
		fdaApprovalDateValue = new JLabel();
		fdaApprovalDateValue.setVerticalAlignment(SwingConstants.TOP);
		fdaApprovalDateValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(fdaApprovalDateValue, "5, 21, fill, fill");
		
		JLabel routeLabel = new JLabel("Route");
		add(routeLabel, "3, 23, right, default");
		
		routeValue = new JLabel();
		routeValue.setVerticalAlignment(SwingConstants.TOP);
		routeValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(routeValue, "5, 23, fill, fill");
		
		JLabel dailydoseLabel = new JLabel("DailyDose");
		add(dailydoseLabel, "3, 25, right, default");
		
		dailydoseValue = new JLabel();
		dailydoseValue.setVerticalAlignment(SwingConstants.TOP);
		dailydoseValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(dailydoseValue, "5, 25, fill, fill");
		
		JLabel smilesLabel = new JLabel("SMILES");
		add(smilesLabel, "3, 27, right, default");
		
		// A non-editable text field rather than a label, so the SMILES string can be selected and
		// copied.
		smilesField = new JTextField();
		smilesField.setEditable(false);
		smilesField.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(smilesField, "5, 27, fill, fill");
		
		JLabel drugbankidLabel = new JLabel("DrugBankID");
		add(drugbankidLabel, "3, 29, right, default");
		
		drugbankidValue = new JLabel();
		drugbankidValue.setVerticalAlignment(SwingConstants.TOP);
		drugbankidValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(drugbankidValue, "5, 29, fill, fill");
		
		JLabel cidLabel = new JLabel("CID");
		add(cidLabel, "3, 31, right, default");
		
		cidValue = new JLabel();
		cidValue.setVerticalAlignment(SwingConstants.TOP);
		cidValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(cidValue, "5, 31, fill, fill");
		
		 lblLtkbid = new JLabel("LTKBID");
		
		add(lblLtkbid, "3, 33, right, default");
		
		 lbl_LTKBID = new JLabel("");
		lbl_LTKBID.setVerticalAlignment(SwingConstants.TOP);
		lbl_LTKBID.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(lbl_LTKBID, "5, 33, fill, fill");
		
		lblformula = new JLabel("Formula");
		add(lblformula,"3, 35,right,default");
		
		 lbl_FORMULA = new JLabel("");
		
		lbl_FORMULA.setVerticalAlignment(SwingConstants.TOP);
		lbl_FORMULA.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(lbl_FORMULA, "5, 35, fill, fill");
		
		 lblmolweight = new JLabel("Molecular Weight");
		add( lblmolweight,"3, 37,right,default");
		
		 lbl_MOLWEIGHT = new JLabel("");
		
		lbl_MOLWEIGHT.setVerticalAlignment(SwingConstants.TOP);
		lbl_MOLWEIGHT.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(lbl_MOLWEIGHT, "5, 37, fill, fill");

	}
	public void binding(EDKBNewRecord aRow) {
		// A null record leaves every component showing whatever it showed before.
		if (aRow != null) {
			
			textField.setText(aRow.getDrugName());
			txtHello.setText(aRow.getBrandName());
			casValue.setText(aRow.getCas());
			
			
			diliPotentialValue.setText(aRow.getDiliPotential());	
			// The prefix match is case-sensitive. For example, a value starting "Less" gets
			// yellow, while one starting "less" falls through to green.
			if (aRow.getDiliPotential().startsWith("Most")){
				diliPotentialValue.setBackground(red);
			}else if (aRow.getDiliPotential().startsWith("Less")){
				diliPotentialValue.setBackground(yellow);
			}
			else{
				diliPotentialValue.setBackground(green);
			}
						
			diliLabelSectionsValue.setText(aRow.getDiliLabelSections());
			
			
			//Here we use JLabel as multiple-line JtextArea substitute.			
			diliDescriptionValue.setText(  
					new StringBuilder("<HTML>").append(aRow.getDiliDescriptionInLabeling())
					.append("</HTML>").toString()); 
					     			
			if (aRow.getDiliSeverityScore() != null){
				aRow.getDiliSeverityScore().intValue();
				// Shows the number as plain text, for example 8 becomes "8". The background is not
				// touched in this branch.
				diliSeverityScoreValue.setText(aRow.getDiliSeverityScore().toString());	
			}
			else {//set default value,in case of value is empty,<color indicator> is grey 
				    diliSeverityScoreValue.setText("");		
				    diliSeverityScoreValue.setBackground(defaultColor);
			}
			
			druglabelrefValue.setText(aRow.getDruglabelref());
			therapeuticCategoryValue.setText(aRow.getTherapeuticCategory());
			vendorValue.setText(aRow.getVendor());
			fdaApprovalDateValue.setText(aRow.getFdaApprovalDate());
			routeValue.setText(aRow.getRoute());
			dailydoseValue.setText(aRow.getDailydose());
			smilesField.setText(aRow.getSmiles());
			drugbankidValue.setText(aRow.getDrugbankid());
			cidValue.setText(aRow.getCid());
			lbl_FORMULA.setText(aRow.getFormula());
			lbl_MOLWEIGHT.setText(aRow.getMolweight());
			// toString needs a non-null id; a record without one throws here after all the other
			// fields have already been filled.
			lbl_LTKBID.setText(aRow.getLtkbid().toString());
		}
	}

}
