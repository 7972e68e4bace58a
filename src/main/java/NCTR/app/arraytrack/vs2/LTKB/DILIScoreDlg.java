/*
 * Swing dialog that takes a daily dose, a logP value and a Yes/No/N/A reactive-metabolite choice,
 * then computes a linear DILIScore when GO is clicked and shows it to two decimals in a bordered
 * label. The constructor builds the layout from top to bottom: a GridBagLayout panel with one
 * input row per grid line, then a score row with the result label and the GO button. It then calls
 * init to attach the button listener before sizing and packing. All computation happens in that
 * listener, which reads the fields and radio buttons at click time, so the only state kept between
 * clicks is the last score text.
 */
package NCTR.app.arraytrack.vs2.LTKB;

import NCTR.app.arraytrack.vs2.LTKBTableAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class DILIScoreDlg extends JDialog {
	JPanel content_pane = new JPanel();
	
	static final String msg_lab_dd    = "Daily Dose (mg):          ";
	static final String msg_lab_logp  = "Lipophilicity (i.e. logP):";
	static final String msg_lab_rm    = "Reactive Metabolite Formation:";
	static final String msg_lab_diliscore    = "DILIScore Calculation:";
	/**
	 * Blank placeholder text for the result label before the first GO click; the constructor also
	 * fixes the label's preferred size at 100x20.
	 */
	static final String msg_lab_diliscoreval    = "     ";
		
	static final String msg_under_devl = "Under Development";
	
	static final String msg_new_exp3  = "<html><body>"
		+ "2. If you are uploading data from a custom microarray for the first time, you may need<br>"
		+ "to create an Array Type in ArrayTrack's Chip Library (most commercial microarrays are <br>"
		+ "already present, e.g. a complete collection of human, rat, and  mouse Affymetrix array types)."
		+ "</body></html>";
	
	static final String msg_learn_more = "Learn more  >";
	static final String msg_clear_config   = "Clear the session information loaded by file";
	
	private JTextField ddText = new JTextField(10);
	private JTextField logpText = new JTextField(10);
	private JTextField diliScoreText = new JTextField(10);
	private JLabel lab_diliscoreval = new JLabel(msg_lab_diliscoreval);
	
	JButton btn_go = new JButton("GO");
	
	private LTKBNewTableAction ltkb_new;
	private LTKBTableAction ltkb_bd;
	 
	/**
	 * Makes the three reactive-metabolite buttons mutually exclusive, so the GO handler takes
	 * exactly one of its Yes, No or N/A branches.
	 */
	ButtonGroup jbg;
		
	// Radio buttons for Reactive Metabolite Formation (yes, no or N/A)
	final JRadioButton jrb_rmyes = new JRadioButton("Yes");
	final JRadioButton jrb_rmno = new JRadioButton("No", true);
	final JRadioButton jrb_rmna = new JRadioButton("N/A");
		
	JPanel jp_radio_buttons  = new JPanel();
	JPanel jp_qsar   = new JPanel();
	JPanel jp_ro2  = new JPanel();
	JPanel jp_dilips  = new JPanel();
	JPanel jp_main  = new JPanel();
	JPanel jp_dd = new JPanel();
	JPanel jp_logp = new JPanel();
	JPanel jp_rm = new JPanel();
	JPanel jp_diliscore = new JPanel();
		
	JPanel jp_title = new JPanel();
	JPanel jp_config_exp = new JPanel();
		
	/**
	 * One constraints object is changed between adds; GridBagLayout copies the constraints on each
	 * add, so changing gridy afterwards only affects the next component.
	 */
	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	
	public DILIScoreDlg(JFrame owner, String title,
                         boolean isModal) {
        super(owner, title, isModal);
        
        // setLocation runs after setLocationRelativeTo and overrides it, so the dialog opens at
        // screen position 50,50 wherever the owner is.
        setLocationRelativeTo(owner);
        setLocation(50, 50);
		
		getContentPane().add(content_pane);
				
		// A vertical BoxLayout stacks the struts, the input panel and the score panel in the order
		// they are added.
		content_pane.setLayout(new BoxLayout(content_pane, BoxLayout.Y_AXIS));
		
		content_pane.add(Box.createVerticalStrut(10));		
		content_pane.add(jp_main, BorderLayout.WEST);
		
		content_pane.add(Box.createVerticalStrut(1));
		
		content_pane.add(jp_diliscore, BorderLayout.WEST);
		
		content_pane.add(Box.createVerticalStrut(40));
		
		JLabel lab_sel_model  = new JLabel(msg_lab_dd);
		lab_sel_model.setForeground(Color.BLUE);
		Font f = new Font("Times New Roman", Font.BOLD, 16);
		lab_sel_model.setFont(f);

		JLabel lab_dd  = new JLabel(msg_lab_dd);
		lab_dd.setForeground(Color.BLUE);
		Font f_dd = new Font("Times New Roman", Font.BOLD, 16);
		lab_dd.setFont(f_dd);

		JLabel lab_logp  = new JLabel(msg_lab_logp);
		lab_logp.setForeground(Color.BLUE);
		Font f_logp = new Font("Times New Roman", Font.BOLD, 16);
		lab_logp.setFont(f_logp);
		
		JLabel lab_rm  = new JLabel(msg_lab_rm);
		lab_rm.setForeground(Color.BLUE);
		Font f_rm = new Font("Times New Roman", Font.BOLD, 16);
		lab_rm.setFont(f_rm);

		JLabel lab_diliscore  = new JLabel(msg_lab_diliscore);
		lab_diliscore.setForeground(Color.BLUE);
		Font f_diliscore = new Font("Times New Roman", Font.BOLD, 16);
		lab_diliscore.setFont(f_diliscore);
		
		lab_diliscoreval.setForeground(Color.BLACK);
		// setOpaque is needed for the white background to be painted; with the gray border, the
		// label reads as an output box.
		lab_diliscoreval.setOpaque(true); 
		lab_diliscoreval.setBackground(Color.WHITE); 
		lab_diliscoreval.setBorder( LineBorder.createGrayLineBorder() );
		Font sf = new Font("Times New Roman", Font.ITALIC, 16);
		lab_diliscoreval.setFont( sf );
		lab_diliscoreval.setPreferredSize(new Dimension(100, 20));
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		
		jp_main.setLayout(gridbag);
		
		// Each input row goes in column 0 on its own grid row, anchored at line start so the row
		// labels align on the left.
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		jp_main.add(jp_dd, gbc);
		
		gbc.gridy = 1;
		jp_main.add(jp_logp, gbc);
		
		gbc.gridy = 2;
		jp_main.add(jp_rm, gbc);

		jp_dd.add(lab_dd);
		jp_dd.add(Box.createHorizontalStrut(20));
		jp_dd.add(ddText);
		
		jp_logp.add(lab_logp);
		jp_logp.add(Box.createHorizontalStrut(20));
		jp_logp.add(logpText);
		
		jp_rm.add(lab_rm);
		jp_rm.add(Box.createHorizontalStrut(20));
		jp_rm.add(jp_radio_buttons);
		jp_radio_buttons.add(jrb_rmyes);
		jp_radio_buttons.add(jrb_rmno);
		jp_radio_buttons.add(jrb_rmna);
	
    	jbg = new ButtonGroup();
		jbg.add(jrb_rmyes);
		jbg.add(jrb_rmno);
		jbg.add(jrb_rmna);
		
		// No is the default, so a first GO click computes with rm = 0 unless the user changes it.
		jrb_rmno.setSelected(true);
		
		jp_diliscore.setBorder(new TitledBorder(BorderFactory.createLineBorder(Color.lightGray)));
		
		jp_diliscore.add(lab_diliscore);
		jp_diliscore.add(Box.createHorizontalStrut(20));
		jp_diliscore.add(lab_diliscoreval);
		jp_diliscore.add(Box.createHorizontalStrut(20));
		jp_diliscore.add(btn_go);
		
		// init only wires the GO listener; btn_go already exists as a field, so init can run
		// before sizing.
		init();
		setMinimumSize(new Dimension(360, 240));
		setMaximumSize(new Dimension(640, 480));
		setPreferredSize(new Dimension(640, 320));
        // pack uses the 640x320 preferred size set just above.
        pack();
	
	}
	
	protected void init() {
		
		btn_go.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		
        		// rm is the 0/1 indicator multiplied into the score; N/A has no value, so that
        		// branch shows a message and leaves the previous score on screen.
        		int rm;
        		
        		if (jrb_rmyes.isSelected()) {
        			System.out.println("Run RM yes...");
            		rm = 1;
        		}
        		
        		else if (jrb_rmno.isSelected()) {
            		System.out.println("Run RM No...");
            		rm = 0;
            	} 
        		else {
            		
            		JOptionPane.showMessageDialog(content_pane, "Sorry, Reactive Metabolite Formation not available...");
            		return;
            	}
            	
            	try {
            		
        			// trim lets surrounding spaces pass, while empty or non-numeric text makes
        			// parseDouble throw a NumberFormatException, which is handled below.
        			double dd = Double.parseDouble(ddText.getText().trim());
        			double logp = Double.parseDouble(logpText.getText().trim());
        			// Natural log of the dose: a dose of 0 gives -Infinity and a negative dose
        			// gives NaN, and both reach the label as text rather than raising an error.
        			dd = Math.log(dd);
            		
            		// DILIScore from ln(daily dose), logP and reactive metabolite formation
            		double score = 0.608 * dd + 0.227 * logp + 2.833 * rm;
            		
            		// For example, dose 100, logP 3 and Yes give 0.608*4.605 + 0.227*3 + 2.833 =
            		// 6.314, which is shown as "6.31".
            		String s = String.format("%.2f", score ) ;
            		
            		lab_diliscoreval.setText(s);
            		
            	} catch (NullPointerException npe) {
            		JOptionPane.showMessageDialog(content_pane, "Please input Daily Dose and logP.");
            		return;
            	} catch (NumberFormatException nfe) {
            		JOptionPane.showMessageDialog(content_pane, "Sorry, invalid number format for Daily Dose or logP.");
            		
            		return;
            	}
			}
		});
	
	}
	
	/**
	 * The trailing horizontal glue takes up extra width, so the wrapped panel stays at the left
	 * edge of the box.
	 */
	private Component leftJustify( JPanel panel ) { 
		Box  b = Box.createHorizontalBox();  
		b.add( panel );  
		b.add( Box.createHorizontalGlue() ); 
		return( b ); 
	}
	
	
	/**
	 * Accessors for the table action references; the score calculation reads neither one.
	 */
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
	
}
