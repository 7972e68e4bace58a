/*
 * Modal Swing dialog where the user picks probeset summarization methods for CEL data, an optional
 * scaling target and a name tag. Change listeners, reached through small adapter classes, show or
 * hide the scaling and quantile panels and repack the window. Pressing OK, or Enter on the OK
 * button, rebuilds the parallel method lists in a fixed order, reads the scale value and disposes
 * the dialog. The results are left in package-visible fields (ok, method, methodName, isScaled,
 * scaleTo, userString) for reading after the dialog closes.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import NCTR.app.arraytrack.vs2.bioc.ClientRCelProcessor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

class ConvertCelToProbesetDlg extends JDialog {
	JPanel panelMain = new JPanel();
	JLabel Message = new JLabel();
	JPanel jPanelMethods = new JPanel();
	JPanel jPanelOk = new JPanel();
	JButton OK = new JButton();
	JButton Cancel = new JButton();
	JCheckBox Mas5 = new JCheckBox();
	JCheckBox RMA = new JCheckBox();
	JCheckBox DChip = new JCheckBox();
	JCheckBox Plier = new JCheckBox();
	JCheckBox Plier16 = new JCheckBox();
	/**
	 * Free text tag shown as "Added Name Tag"; this class only displays it, so its text is read
	 * from outside after the dialog closes.
	 */
	JTextField userString = new JTextField("");

	/**
	 * Starts checked and is disabled in jbInit, so the user cannot untick it; only its pane's
	 * visibility changes.
	 */
	JCheckBox quantileCk = new JCheckBox("Quantile normalization for Plier",
			true);
	/**
	 * Kept in step with method: the same index in both lists describes the same selected method,
	 * in the order MAS5, RMA, DChip, Plier, qPlier16.
	 */
	List<String> methodName = new ArrayList<String>();
	List<CelToTxt.Method> method = new ArrayList<CelToTxt.Method>();
	JCheckBox useScale = new JCheckBox("Use scaling");
	JFormattedTextField scale = new JFormattedTextField(NumberFormat
			.getNumberInstance());
	JPanel btSc = new JPanel(new BorderLayout());
	JPanel scalePane = new JPanel();
	JPanel scalelabel = new JPanel();
	JLabel lableForScale = new JLabel("Scale to:");

	JPanel quantilePane = new JPanel();
	/**
	 * Becomes true only when OK is pressed with at least one method ticked; cancel, window closing
	 * and an empty selection all leave it false.
	 */
	boolean ok = false;

	boolean isScaled = true;
	/**
	 * Holds the scale target after OK, or 0 when scaling is turned off.
	 */
	int scaleTo = CelToTxt.DEFAULT_NORM_TGT;

	/**
	 * Enter on the focused OK button behaves like clicking it; the null event is fine because
	 * OK_actionPerformed never reads its argument.
	 */
	public void jOK_keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			OK_actionPerformed(null);
		}
	}

	public ConvertCelToProbesetDlg(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		try {
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			jbInit();
			// Overrides the setVisible(true) in jbInit: MAS5 starts unticked, so the scaling
			// options start hidden.
			scalePane.setVisible(Mas5.isSelected());
			Dimension size = getSize();
			Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((scrsize.width - size.width) / 2,
					(scrsize.height - size.height) / 2);
			pack();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public ConvertCelToProbesetDlg(Frame owner) {
		this(owner, "Covert affy Cel file To Probesets", true);
	}

	private void jbInit() throws Exception {
		ok = false;
		this.panelMain.setLayout(new BorderLayout());
		this.Message.setText("  Select methods:");
		this.Cancel.setText("Cancel");
		this.Cancel
				.addActionListener(new ConvertCelToProbesetDlg_Cancel_actionAdapter(
						this));
		this.OK.setText("OK");
		this.OK.setActionCommand("OK");
		this.OK.addActionListener(new ConvertCelToProbesetDlg_OK_actionAdapter(
				this));
		this.OK
				.addKeyListener(new ConvertCelToProbesetDlg_jOK_keyAdapter(this));
		this.setResizable(false);
		this.setTitle("Selection of methods");

		this.Mas5.setText("MAS5");
		this.RMA.setSelected(true);
		this.RMA.setText("RMA");
		this.DChip.setSelected(true);
		this.DChip.setText("DChip");
		this.Plier.setSelected(true);
		this.Plier.setText("Plier");
		this.Plier16.setToolTipText("");
		this.Plier16.setSelected(true);
		this.Plier16.setText("qPlier16");

		// Both Plier boxes share one adapter, so toggling either one recomputes the quantile
		// pane's visibility.
		this.Plier.addChangeListener(new ConvertCelToProbesetDlg_jCheckBoxPlierQuantile_changeAdapter(
				this));
		this.Plier16.addChangeListener(new ConvertCelToProbesetDlg_jCheckBoxPlierQuantile_changeAdapter(
				this));
		this.getContentPane().add(panelMain, BorderLayout.CENTER);
		
		// append a user string to the end of the names of analyses
		JPanel tmpPanel = new JPanel(new BorderLayout());
		tmpPanel.add(jPanelMethods, BorderLayout.NORTH);
		JPanel userStringPanel = new JPanel();
		userStringPanel.add(new JLabel("Added Name Tag: "));
		userString.setPreferredSize(new Dimension(80, 20));
		userStringPanel.add(userString);
		JPanel userParametersPanel = new JPanel();
		userParametersPanel.add(ClientRCelProcessor.getCustomizeMas5callButton());
		JPanel combinedPanel = new JPanel(new BorderLayout());
		combinedPanel.add(userStringPanel, BorderLayout.NORTH);
		combinedPanel.add(userParametersPanel, BorderLayout.SOUTH);
		tmpPanel.add(combinedPanel, BorderLayout.SOUTH);
		
		panelMain.add(tmpPanel, BorderLayout.CENTER);
		Mas5.addChangeListener(new ConvertCelToProbesetDlg_jCheckBoxMass5_changeAdapter(this));
		jPanelMethods.add(this.Mas5);

		jPanelMethods.add(this.RMA);
		jPanelMethods.add(this.DChip);
		jPanelMethods.add(this.Plier);
		jPanelMethods.add(this.Plier16);

		panelMain.add(Message, java.awt.BorderLayout.NORTH);
		panelMain.add(btSc, java.awt.BorderLayout.SOUTH);

		this.scalePane.setVisible(true);
		this.scalePane.add((useScale));
		useScale.addChangeListener(new ConvertCelToProbesetDlg_jCheckBoxUseScale_changeAdapter(
				this));
		this.scalelabel.add(lableForScale);
		this.scalelabel.add(scale);
		this.scalePane.add(scalelabel);
		
		quantilePane.add(quantileCk);
		quantileCk.setEnabled(false);
		this.btSc.add(this.quantilePane, java.awt.BorderLayout.CENTER);
		this.btSc.add(this.scalePane, java.awt.BorderLayout.NORTH);
		this.btSc.add(jPanelOk, java.awt.BorderLayout.SOUTH);
		jPanelOk.add(OK);
		jPanelOk.add(Cancel);
		// Seeds the formatted field with the default target, so getValue returns a Number even if
		// the user never edits it.
		scale.setValue(new Integer(CelToTxt.DEFAULT_NORM_TGT));
		scale.setColumns(10);
		useScale.setSelected(true);

		// Gives the OK button focus so the Enter key handler above can fire.
		OK.requestFocus();
	}

	/**
	 * Treats closing the window like a cancel.
	 */
	protected void processWindowEvent(WindowEvent e) {
		// With DISPOSE_ON_CLOSE the window is disposed by the superclass; clearing ok here makes
		// closing count as cancel.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			ok = false;
		}
	}

	public void Cancel_actionPerformed(ActionEvent e) {
		ok = false;
		dispose();
	}

	public void OK_actionPerformed(ActionEvent e) {
		// Clearing first means a repeated OK does not append duplicate entries to the result
		// lists.
		method.clear();
		methodName.clear();

		isScaled = useScale.isSelected();

		if (isScaled) {
			// The formatted field may hold an Integer, a Long or a Double, so the value is cast to
			// Number and truncated; for example, 500.7 becomes 500.
			scaleTo = ((Number) scale.getValue()).intValue();
		} else
			scaleTo = 0;

		if (this.Mas5.isSelected()) {
			method.add(CelToTxt.Method.MAS5);
			methodName.add("MAS5");
		}

		if (this.RMA.isSelected()) {
			method.add(CelToTxt.Method.RMA);
			methodName.add("RMA");
		}
		if (this.DChip.isSelected()) {
			method.add(CelToTxt.Method.DCHIP);
			methodName.add("DChip");
		}

		if (this.Plier.isSelected()) {
			method.add(CelToTxt.Method.PLIER);
			methodName.add("Plier");
		}
		if (this.Plier16.isSelected()) {
			method.add(CelToTxt.Method.PLIERPLUS16);
			methodName.add("qPlier16");
		}
		// The dialog is disposed before validation, so with nothing ticked the error appears after
		// it has closed and both lists stay empty.
		this.dispose();
		if (methodName.size() > 0) {
			this.ok = true;
		} else {
			this.ok = false;
			ClUtils.ErrorMessage("No methods selected!");
		}
	}

	public void jCheckBoxPlier_quantileChanged(ChangeEvent e) {
		// Quantile options are shown while at least one Plier variant is ticked, and pack()
		// resizes the fixed-size dialog to fit.
		quantilePane.setVisible(Plier.isSelected() || Plier16.isSelected());
		pack();
	}

	public void jCheckBoxMass5_stateChanged(ChangeEvent e) {
		scalePane.setVisible(Mas5.isSelected());
		pack();
	}

	public void jCheckBoxUseScale_stateChanged(ChangeEvent e) {
		scalelabel.setVisible(useScale.isSelected());
		pack();
	}
	
	
	
}
