/*
 * Builds a read-only form of captioned fields on a JGoodies FormLayout grid and fills it from one
 * CTPKBRecord. The constructor creates every caption and value component once. After that, binding
 * only replaces text and background colours, so it can be called again with other rows on the same
 * panel. Captions sit in grid column 3 and values in column 5, one pair per odd row, with the even
 * rows acting as related gaps. Only the DILI potential and severity score labels are made opaque,
 * because they are the ones whose background is changed.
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

public class CTPKBSingleRecordPanel extends JPanel {
	/**
	 * Value label that shows the brand name; binding fills it.
	 */
	private JLabel txtHello;
	private JLabel casValue;
	private JLabel diliPotentialValue;
	private JLabel diliLabelSectionsValue;
	private JLabel diliDescriptionValue;
	private JLabel drugLabelRefValue;
	private JLabel diliSeverityScoreValue;
	private JLabel therapeuticCategoryValue;
	private JLabel vendorValue;
	private JLabel fdaApprovalDateValue;
	private JLabel dailyDoseValue;
	private JLabel routeValue;
	/**
	 * A non-editable JTextField rather than a JLabel, so the user can select and copy the SMILES
	 * text, and a long string scrolls inside its fixed-width cell.
	 */
	private JTextField smilesField;
	private JLabel drugbankIdValue;
	private JLabel cidValue;
	private JLabel lbl_LTKBID;
	private JLabel lbl_FORMULA;
	private JLabel lbl_MOLWEIGHT;
	  private JLabel label;
	  /**
	   * A JLabel despite its name; it shows the drug name in row 1.
	   */
	  private JLabel textField;
	  private Box horizontalBox;
	  private JLabel lblLtkbid;
	  private JLabel lblformula;
	  private JLabel lblmolweight;
	  /**
	   * Background colours for the DILI potential label: red for a value starting with "Most",
	   * yellow for "Less", and green for anything else.
	   */
	  Color green = new Color(217, 241, 230);
	  Color yellow = new Color(237, 237, 180);
	  Color red = new Color(237, 142, 190);
	  /**
	   * Used to reset the severity score label's background when a row has no score.
	   */
	  Color defaultColor=new Color(238,238,238);
	  
	/**
	 * Create the panel.
	 */
	public CTPKBSingleRecordPanel() {
		
		// Columns 3 and 5 are fixed at 122px for captions and 193dlu for values, with gap columns
		// in between. Row 1 is at least 13dlu tall. Row 11, the description, is at least 27dlu and
		// is the only growing row, so it absorbs any extra panel height. Fields end at row 37.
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
		
		label = new JLabel("Drug Name");
		  add(label, "3, 1, right, default");
		  
		  // Each value label is aligned to the top so multi-line HTML content starts at the top of
		  // a tall cell. The etched lowered border makes it look like an input field.
		  textField = new JLabel("");
		  textField.setVerticalAlignment(SwingConstants.TOP);
		  textField.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		  add(textField, "5, 1, fill, fill");
		
		JLabel lblBrandName = new JLabel("Brand Name");
		add(lblBrandName, "3, 3, right, default");
		
		txtHello = new JLabel();
		txtHello.setVerticalAlignment(SwingConstants.TOP);
		txtHello.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(txtHello, "5, 3, fill, fill");
		
		JLabel lblCas = new JLabel("CAS#");
		add(lblCas, "3, 5, right, default");
		
		casValue = new JLabel();
		casValue.setVerticalAlignment(SwingConstants.TOP);
		casValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(casValue, "5, 5, fill, fill");
		
		JLabel lblDilipotential = new JLabel("DILI Potential");
		add(lblDilipotential, "3, 7, right, default");
		
		diliPotentialValue = new JLabel();
		// JLabel is transparent by default. Without setOpaque(true), the setBackground calls in
		// binding would not paint.
		diliPotentialValue.setOpaque(true);
		diliPotentialValue.setVerticalAlignment(SwingConstants.TOP);
		diliPotentialValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(diliPotentialValue, "5, 7, fill, fill");
		
		JLabel lblDiliLabelSections = new JLabel("DILI Label Sections");
		add(lblDiliLabelSections, "3, 9, right, center");
		
		diliLabelSectionsValue = new JLabel();
		diliLabelSectionsValue.setVerticalAlignment(SwingConstants.TOP);
		diliLabelSectionsValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(diliLabelSectionsValue, "5, 9, fill, fill");
		
		// The HTML table splits the caption over two lines. It is top-aligned so it lines up with
		// the start of the tall, growing description cell in row 11.
		JLabel lblDiliDescriptionIn = new JLabel("<html><table><tr><td>DILI Description</td></tr><tr><td>in Labels</td></tr></table></html>");
		add(lblDiliDescriptionIn, "3, 11, right, top");
		
		diliDescriptionValue = new JLabel();
		diliDescriptionValue.setVerticalAlignment(SwingConstants.TOP);
		diliDescriptionValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(diliDescriptionValue, "5, 11, fill, fill");
		
		JLabel lblDiliSeverityScore = new JLabel("DILI Severity Score");
		add(lblDiliSeverityScore, "3, 13, right, default");
		
		diliSeverityScoreValue = new JLabel();
		diliSeverityScoreValue.setOpaque(true);
		diliSeverityScoreValue.setVerticalAlignment(SwingConstants.TOP);
		diliSeverityScoreValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		// Horizontal alignment "default" instead of "fill" keeps the label at its preferred width.
		// Its coloured background therefore does not stretch across the whole value column.
		add(diliSeverityScoreValue, "5, 13, default, fill");
		
		horizontalBox = Box.createHorizontalBox();
		// Placed in gap column 6, on the same row as the severity score.
		add(horizontalBox, "6, 13");
		
		JLabel lbldruglabelref = new JLabel("DrugLabelRef");
		add(lbldruglabelref, "3, 15, right, default");
		
		drugLabelRefValue = new JLabel();
		drugLabelRefValue.setVerticalAlignment(SwingConstants.TOP);
		drugLabelRefValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(drugLabelRefValue, "5, 15, fill, fill");
		
		JLabel lblTherapeuticCategory = new JLabel("Therapeutic Category");
		add(lblTherapeuticCategory, "3, 17, right, default");
		
		therapeuticCategoryValue = new JLabel();
		therapeuticCategoryValue.setVerticalAlignment(SwingConstants.TOP);
		therapeuticCategoryValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(therapeuticCategoryValue, "5, 17, fill, fill");
		
		JLabel lblVendor = new JLabel("Vendor");
		add(lblVendor, "3, 19, right, default");
		
		vendorValue = new JLabel();
		vendorValue.setVerticalAlignment(SwingConstants.TOP);
		vendorValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(vendorValue, "5, 19, fill, fill");
		
		JLabel lblFdaApprovalDate = new JLabel("FDA Approval Date");
		add(lblFdaApprovalDate, "3, 21, right, default");
		
		fdaApprovalDateValue = new JLabel();
		fdaApprovalDateValue.setVerticalAlignment(SwingConstants.TOP);
		fdaApprovalDateValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(fdaApprovalDateValue, "5, 21, fill, fill");
		
		JLabel lblRoute = new JLabel("Route");
		add(lblRoute, "3, 23, right, default");
		
		routeValue = new JLabel();
		routeValue.setVerticalAlignment(SwingConstants.TOP);
		routeValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(routeValue, "5, 23, fill, fill");
		
		JLabel lblDailydose = new JLabel("DailyDose");
		add(lblDailydose, "3, 25, right, default");
		
		dailyDoseValue = new JLabel();
		dailyDoseValue.setVerticalAlignment(SwingConstants.TOP);
		dailyDoseValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(dailyDoseValue, "5, 25, fill, fill");
		
		JLabel lblSmiles = new JLabel("SMILES");
		add(lblSmiles, "3, 27, right, default");
		
		// Set read-only so its text can still be selected but not changed by the user.
		smilesField = new JTextField();
		smilesField.setEditable(false);
		smilesField.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(smilesField, "5, 27, fill, fill");
		
		JLabel lblDrugbankid = new JLabel("DrugBankID");
		add(lblDrugbankid, "3, 29, right, default");
		
		drugbankIdValue = new JLabel();
		drugbankIdValue.setVerticalAlignment(SwingConstants.TOP);
		drugbankIdValue.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(drugbankIdValue, "5, 29, fill, fill");
		
		JLabel lblCid = new JLabel("CID");
		add(lblCid, "3, 31, right, default");
		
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
		add(lblformula, "3, 35,right,default");
		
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
	 * Copies each record value into its component, in the order the getters appear. A null row
	 * returns early and leaves whatever the previous binding showed. For a non-null row,
	 * getDiliPotential and getLtkbid are dereferenced. If either is null, a NullPointerException
	 * stops the method partway, and only the fields set before that point are updated. String
	 * fields that are null show as empty components.
	 */
	public void binding(CTPKBRecord aRow)
	{
		
		if (aRow!= null){
			textField.setText(aRow.getDrugName());
			txtHello.setText(aRow.getBrandName());
			
			casValue.setText(aRow.getCas());
			diliPotentialValue.setText(aRow.getDiliPotential());
			// The checks run in order: "Most" gives red, then "Less" gives yellow, and any other
			// value, including an empty string, falls through to green. For example, a value
			// starting with "Less" fails the first test, passes the second, and paints yellow.
			if (((aRow.getDiliPotential()).startsWith("Most"))) {
				diliPotentialValue.setBackground(red);
			}else if((aRow.getDiliPotential()).startsWith("Less")) {
				diliPotentialValue.setBackground(yellow);
			} else{
				diliPotentialValue.setBackground(green);
			}
			diliLabelSectionsValue.setText(aRow.getDiliLabelSections());
			// Wrapping the text in HTML tags makes the JLabel render it as HTML. Long descriptions
			// then wrap across lines in the growing cell instead of being clipped on one line.
			diliDescriptionValue.setText("<HTML>"+aRow.getDiliDescriptionInLabeling()+"</HTML>");
			// With a score present, only the text is set. The background is left as it was from
			// any earlier binding.
			if(aRow.getDiliSeverityScore()!=null){
				
				int score=aRow.getDiliSeverityScore();
				diliSeverityScoreValue.setText(aRow.getDiliSeverityScore().toString());
			}
			else{
				// With no score, the text is cleared and the background is reset, so a colour from
				// an earlier row does not carry over.
				diliSeverityScoreValue.setText("");
				diliSeverityScoreValue.setBackground(defaultColor);
			}
			
			drugLabelRefValue.setText(aRow.getDruglabelref());
			therapeuticCategoryValue.setText(aRow.getTherapeuticCategory());
			vendorValue.setText(aRow.getVendor());
			fdaApprovalDateValue.setText(aRow.getFdaApprovalDate());
			routeValue.setText(aRow.getRoute());
			dailyDoseValue.setText(aRow.getDailydose());
			smilesField.setText(aRow.getSmiles());
			drugbankIdValue.setText(aRow.getDrugbankid());
			cidValue.setText(aRow.getCid());
			lbl_FORMULA.setText(aRow.getFormula());
			lbl_MOLWEIGHT.setText(aRow.getMolweight());
			// Unlike the other fields, this Integer is converted with toString, so it must be
			// non-null for a non-null row.
			lbl_LTKBID.setText(aRow.getLtkbid().toString());
		}
	}
}
