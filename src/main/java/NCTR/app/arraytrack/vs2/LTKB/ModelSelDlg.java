/*
 * A dialog that lets the user pick one prediction model from a group of radio buttons and start it
 * with GO. The constructor builds a vertical layout, with a title row holding the prompt and GO
 * above the radio rows, then calls init to attach the GO listener. GO dispatches on the selected
 * button. QSAR opens a frame on a new LTKB connection taken from whichever table action was set
 * through the setters, RO2 runs directly, and DILIps only shows an under-development notice.
 */
package NCTR.app.arraytrack.vs2.LTKB;

import NCTR.app.arraytrack.vs2.LTKB.QSAR.QSAR;
import NCTR.app.arraytrack.vs2.LTKB.RO2.RO2FrameRun;
import NCTR.app.arraytrack.vs2.LTKBTableAction;
import NCTR.app.arraytrack.vs2.utilities.LinkedButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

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
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class ModelSelDlg extends JDialog {
	JPanel content_pane = new JPanel();

	// labels
	final static String msg_sel_model = "Please choose a model below before running the prediction:";
	final static String msg_model_qsar = "QSAR  ";
	final static String msg_model_ro2 = "RO2   ";
	final static String msg_model_dilips = "DILIps";
	final static String msg_under_devl = "Under Development";
	final static String msg_new_exp3 = "<html><body>"
			+ "2. If you are uploading data from a custom microarray for the first time, you may need"
			+ "<br>"
			+ "to create an Array Type in ArrayTrack's Chip Library (most commercial microarrays are "
			+ "<br>"
			+ "already present, e.g. a complete collection of human, rat, and  mouse Affymetrix array types)."
			+ "</body></html>";

	final static String msg_learn_more = "Learn more  >";
	final static String msg_clear_config = "Clear the session information loaded by file";

	// buttons
	JButton btn_go = new JButton("GO");

	// table actions providing the database connection and desktop
	private LTKBNewTableAction ltkb_new;
	/**
	 * At least one of ltkb_new and ltkb_bd must be set before QSAR runs; ltkb_bd is used only when
	 * ltkb_new is null.
	 */
	private LTKBTableAction ltkb_bd;

	ButtonGroup jbg;
	/**
	 * Created selected, but the constructor later selects jrb_ro2 in the same ButtonGroup, so RO2
	 * is the choice shown first.
	 */
	final JRadioButton jrb_qsar = new JRadioButton(msg_model_qsar, true);
	final JRadioButton jrb_ro2 = new JRadioButton(msg_model_ro2);
	final JRadioButton jrb_dilips = new JRadioButton(msg_model_dilips);

	JPanel jp_radio_buttons = new JPanel();
	JPanel jp_qsar = new JPanel();
	JPanel jp_ro2 = new JPanel();
	JPanel jp_dilips = new JPanel();

	JPanel jp_main = new JPanel();
	JPanel jp_title = new JPanel();

	JPanel jp_config_exp = new JPanel();

	// abstracts
	LinkedButton jlb_abs_qsar = new LinkedButton("Abstract>>", "", "");
	LinkedButton jlb_abs_ro2 = new LinkedButton("Abstract>>", "", "");
	LinkedButton jlb_abs_dilips = new LinkedButton("Abstract>>", "", "");
	// example links
	LinkedButton jlb_st_example = new LinkedButton("Example", "", "");
	LinkedButton jlb_st_template = new LinkedButton("SimpleTox Template", "",
			"");
	LinkedButton jlb_st_annotation = new LinkedButton("SimpleTox Annotation",
			"", "");
	// link to ArrayTrack help and chip lib
	LinkedButton jlb_atype_manual = new LinkedButton(
			"ArrayType user's manual", "", "");
	LinkedButton jlb_atype_new = new LinkedButton("Create a new ArrayType", "",
			"");
	LinkedButton jlb_atype_chiplib = new LinkedButton("Check existing ArrayTypes", "",
			"");

	boolean config_loaded = false;

	// create learn more button
	LinkedButton jlb_lmore1 = new LinkedButton(msg_learn_more, "", "");
	LinkedButton jlb_lmore2 = new LinkedButton(msg_learn_more, "", "");

	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();

	public ModelSelDlg(JFrame owner, String title, boolean isModal) {
		super(owner, title, isModal);

		this.setLocationRelativeTo(owner);
		// The fixed position at 50,50 replaces the owner-relative placement set just before.
		this.setLocation(50, 50);

		this.getContentPane().add(content_pane); // the overall panel, to
													// contain the main panel
													// and the model panel
		content_pane.setLayout(new BoxLayout(content_pane, BoxLayout.Y_AXIS));
		content_pane.add(Box.createVerticalStrut(10));
		content_pane.add(jp_main);
		content_pane.add(Box.createVerticalStrut(10));

		content_pane.add(jp_radio_buttons);

		// create selection model panel
		JLabel lab_sel_model = new JLabel(msg_sel_model);
		lab_sel_model.setForeground(Color.BLUE);
		lab_sel_model.setFont(new Font("Times New Roman", Font.BOLD, 16));

		JLabel lab_under_devl = new JLabel(msg_under_devl);
		lab_under_devl.setForeground(Color.BLUE);
		lab_under_devl.setFont(new Font("Times New Roman", Font.ITALIC, 14));

		jp_title.setBorder(new TitledBorder(
				BorderFactory.createLineBorder(Color.lightGray)));
		jp_title.add(lab_sel_model);
		jp_title.add(Box.createHorizontalStrut(20));
		jp_title.add(btn_go);

		jp_radio_buttons.setLayout(new BoxLayout(jp_radio_buttons,
				BoxLayout.Y_AXIS));
		// Rows appear in this order: RO2, QSAR, a separator with the under-development label, then
		// DILIps.
		jp_ro2.add(jrb_ro2);
		jp_ro2.add(jlb_abs_ro2);
		jp_radio_buttons.add(jp_ro2);

		jp_qsar.add(jrb_qsar);
		jp_qsar.add(jlb_abs_qsar);
		jp_radio_buttons.add(jp_qsar);

		jp_radio_buttons.add(new JSeparator(SwingConstants.HORIZONTAL));
		jp_radio_buttons.add(lab_under_devl);

		jp_dilips.add(jrb_dilips);
		jp_dilips.add(jlb_abs_dilips);
		jp_radio_buttons.add(jp_dilips);

		// The group makes the three buttons mutually exclusive, so selecting RO2 here deselects
		// QSAR.
		jbg = new ButtonGroup();
		jbg.add(jrb_ro2);
		jbg.add(jrb_qsar);
		jbg.add(jrb_dilips);
		jrb_ro2.setSelected(true);

		jp_main.add(Box.createHorizontalStrut(10));
		jp_main.add(jp_title);
		jp_main.add(Box.createHorizontalStrut(10));

		init();

		// pack then sizes the dialog to the preferred 640 by 320.
		this.setMinimumSize(new Dimension(240, 180));
		this.setMaximumSize(new Dimension(640, 480));
		this.setPreferredSize(new Dimension(640, 320));

		pack();
	}

	/**
	 * Each call adds another GO listener, so a second call would start the chosen model twice per
	 * click; the constructor calls it once.
	 */
	protected void init() {
		// butons' listeners
		btn_go.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jrb_qsar.isSelected()) {
					System.out.println("Run QSAR model...");
					// Queued to run after the current click event has been handled.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							Connection conn = null;
							JFrame owner = null;

							// The connection comes from ltkb_new when it is set and from ltkb_bd
							// otherwise. The owner frame comes from the matching class's shared
							// instance rather than from the stored field. A SQLException is only
							// printed, and then no QSAR frame appears.
							try {
								// create connection to LTKB
								conn = (get_LTKB_New() == null) ? get_LTKB_BD()
										.getNewConnection() : get_LTKB_New()
										.getNewConnection();

								// create a QSAR like frame
								owner = (get_LTKB_New() == null) ? LTKBTableAction
										.getSharedInstance().getDesktop()
										: LTKBNewTableAction
												.getSharedInstance()
												.getDesktop();
								QSAR.createAndShowGUI(owner, conn);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					});
				} else if (jrb_ro2.isSelected()) {
					System.out.println("Run RO2 model...");
					// RO2 runs on the event thread and takes no connection from this dialog.
					RO2FrameRun.run();
				} else {
					// other models not implemented yet
					JOptionPane.showMessageDialog(content_pane,
							"Sorry, this component is under development...");
					// Reached only for DILIps, the third button of the group, which shows the
					// notice and runs no model.
					return;
				}
			}
		});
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
}
