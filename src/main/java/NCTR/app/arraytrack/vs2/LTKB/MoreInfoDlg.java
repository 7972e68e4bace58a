/*
 * Builds a dialog that shows two HTML panels stacked vertically with spacing struts, one titled
 * Black Box Warning and one titled ADR. Their texts come from the two static HTML strings, handed
 * to ResultViewerWeb when the instance fields are initialized, so every dialog shows the same
 * content. The constructor assembles everything and ends by packing the dialog. The two
 * table-action references are only stored and returned through the getter and setter pairs, for
 * callers to share.
 */
package NCTR.app.arraytrack.vs2.LTKB;

import NCTR.app.arraytrack.vs2.LTKBTableAction;
import NCTR.app.arraytrack.vs2.utilities.ResultViewerWeb;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

public class MoreInfoDlg extends JDialog{

    /**
     * Root panel added to the content pane; its Y-axis BoxLayout stacks the two titled panels from
     * top to bottom.
     */
    JPanel content_pane = new JPanel();
    private final Color dark_blue = Color.blue.darker();
    private final Color dark_gray = Color.gray.darker();
    private final Color light_gray = Color.gray.brighter();
    
    /**
     * Static constants are initialized before any instance exists, so html_bbw is already set here
     * even though it is declared further down.
     */
    private ResultViewerWeb bbw_resultPanel_web = new ResultViewerWeb("text/html", html_bbw);
    private ResultViewerWeb adr_resultPanel_web = new ResultViewerWeb("text/html", html_adr);
    /**
     * Both table-action references are null until a caller sets them, and the dialog itself never
     * reads them.
     */
    private LTKBNewTableAction ltkb_new;
    private LTKBTableAction ltkb_bd;
   

    JPanel jp_bbw = new JPanel();
    JPanel jp_adr = new JPanel();
    public MoreInfoDlg(JFrame owner,String title, boolean isModal)
    {
    	super(owner, title, isModal);
		// The setLocation call right after replaces the owner-relative position with a fixed
		// offset of 50,50 on the screen.
		this.setLocationRelativeTo(owner);
		this.setLocation(50,50);
		this.setTitle(title);
		getContentPane().add(content_pane);
    	content_pane.setLayout(new BoxLayout(content_pane, BoxLayout.Y_AXIS));
    	jp_bbw.setLayout(new BoxLayout(jp_bbw, BoxLayout.Y_AXIS));
    	jp_bbw.setBorder(BorderFactory.createTitledBorder(
                 BorderFactory.createLineBorder(light_gray),
                 "Black Box Warning",
                TitledBorder.CENTER,                // TitledBorder.LEFT, TitledBorder.CENTER or TitledBorder.RIGHT
                TitledBorder.DEFAULT_POSITION,
                null,
                dark_blue)
        );
    	
    	jp_adr.setLayout(new BoxLayout(jp_adr, BoxLayout.Y_AXIS));
    	jp_adr.setBorder(BorderFactory.createTitledBorder(
                 BorderFactory.createLineBorder(light_gray),
                 "ADR",
                TitledBorder.CENTER,                // TitledBorder.LEFT, TitledBorder.CENTER or TitledBorder.RIGHT
                TitledBorder.DEFAULT_POSITION,
                null,
                dark_blue)
        );
    	// Both viewers always show a vertical scrollbar, prefer 640x400 and may shrink to 320x100.
    	// The minimum is what lets BoxLayout squeeze them into a dialog shorter than their
    	// combined preferred height.
    	bbw_resultPanel_web.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    	bbw_resultPanel_web.setPreferredSize(new Dimension(640,400));        
    	bbw_resultPanel_web.setMinimumSize(new Dimension(320,100));
    
    	adr_resultPanel_web.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    	adr_resultPanel_web.setPreferredSize(new Dimension(640,400));        
    	adr_resultPanel_web.setMinimumSize(new Dimension(320,100));
    	jp_bbw.add(bbw_resultPanel_web);
    	jp_adr.add(adr_resultPanel_web);
    	// The struts add 10 + 10 + 20 = 40 pixels of fixed vertical spacing around the two panels.
    	content_pane.add(Box.createVerticalStrut(10));
    	content_pane.add(jp_bbw);
    	content_pane.add(Box.createVerticalStrut(10));
    	content_pane.add(jp_adr);
    	content_pane.add(Box.createVerticalStrut(20));
    	// pack() sizes the window to its explicit preferred size of 640x420. The contents would
    	// ask for 400 + 400 + 40 = 840 pixels plus borders, so each viewer gets far less than its
    	// preferred height and scrolls.
    	this.setMinimumSize(new Dimension(320,160));
    	this.setMaximumSize(new Dimension(640,800));
    	this.setPreferredSize(new Dimension(640,420));
		pack();
    }
    public LTKBNewTableAction get_LTKB_New() {
		return ltkb_new;
	}
	public void set_LTKB_New(LTKBNewTableAction ltkb_new) {
		this.ltkb_new = ltkb_new;
	}

	public LTKBTableAction get_LTKB_BD() {
		return ltkb_bd;
	}
	public void set_LTKB_BD(LTKBTableAction ltkb_bd) {
		this.ltkb_bd = ltkb_bd;
	}

	public static String compound_title = "Bosentan";
	/**
	 * The numbers in parentheses are only part of the displayed text; the code does not read them.
	 */
	private final static String html_bbw = "<html>" +
	  "   <body><p><H1>" +
	  "WARNING: RISKS OF HEPATOTOXICITY and TERATOGENICITY" +
	  "</H1></p><p>" +
	  "  <H2>See full prescribing information for complete boxed warning.</H2>" +
	  "</p><p>" +
	  "Tracleer is available only through a restricted distribution program called the Tracleer Access Program (T.A.P.) because of these risks (5.2):" +
	  "</p><p>" +
	  "Elevations of liver aminotransferases (ALT, AST) and liver failure have been reported with Tracleer (5.1)." +
	  "</p><p>" +
	  "Measure liver aminotransferases prior to initiation of treatment and then monthly (5.1)." +
	  "</p><p>" +
	  "Discontinue Tracleer if aminotransferase elevations are accompanied by signs or symptoms of liver dysfunction or injury or increases in bilirubin >= 2 x ULN (2.2, 5.1)." +
	  "</p><p>" +
	  "Based on animal data, Tracleer is likely to cause major birth defects if used during pregnancy (4.1, 8.1)." +
	  "</p><p>" +
	  "Must exclude pregnancy before and during treatment (4.1, 8.1)." +
	  "</p><p>" +
	  "To prevent pregnancy, females of childbearing potential must use two reliable forms of contraception during treatment and for one month after stopping Tracleer (4.1, 8.1)." +
	  "</p></body></html>";
	private final static String html_adr = "<html>" +
		  "<body><p>" +
		  "<p>" +
		  "Due to potential hepatotoxicity, the FDA requires monthly monitoring of liver function tests while taking Bosentan.</p>" +
		  "<p>" +
		  "Bosentan use requires hematocrit monitoring due to potential onset of anemia.[2]" +
		  "</p>" +
		  "<p>" +
		  "Hormone-based contraception is not possible in women taking Bosentan, due to a pharmacokinetic interaction.[3] Therefore, other highly reliable forms of contraception should be used instead." +
		  "</p>" +
		  "<p>" +
		  "Bosentan is contraindicated in pregnancy because of its teratogenicity (Pregnancy Category X). [4] [5] " +
		  "</p>" +
		  "</p>" +
		  "</body>" +
		  "</html>";
}
