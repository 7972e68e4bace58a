/*
 * Dialog for editing the plot symbol, size, colour and label state of the points currently
 * selected in the k-means frame's 2D panel. On construction it reads the selected indices once and
 * shows the first point's symbol and size. Button, checkbox, focus-lost and colour-chooser events
 * all end in setSymbolSize, which writes the settings to every selected point and repaints. Colour
 * changes also go to the 3D panel when one exists.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

class DlgSymbol_Kmeans extends JDialog implements ActionListener {
	final static String APPLY = "Apply";
	final static String SYMBOL = "Symbol";
	final static String LABEL = "Label Samples";
	final static String COLOR = "Color";
	static int DEFAULTSIZE = 10;
	/**
	 * Indices into jPanel_2D.m_point, captured in jbInit; jbInit reads element 0, so at least one
	 * point must be selected when the dialog is built.
	 */
	int[] m_selected = null;

	KmeansFrame m_KmeansFrame;

	JPanel jPanel1 = new JPanel();
	JLabel jLabel1 = new JLabel();
	JLabel jLabel2 = new JLabel();

	JPanel jPanel2 = new JPanel();

	JTextField jTextField_Size = new JTextField();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel3 = new JPanel();

	JButton jButton_OK = new JButton();
	JButton jButton_Cancel = new JButton();
	JButton jButton_Color = new JButton();
	JCheckBox jCheckBox_Label = new JCheckBox();

	/**
	 * Stays null until a colour is chosen; while it is null, setSymbolSize leaves the point
	 * colours alone.
	 */
	Color m_color = null;
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel jPanel4 = new JPanel();
	JPanel jPanel5 = new JPanel();
	BorderLayout borderLayout4 = new BorderLayout();
	JPanel jPanel6 = new JPanel();

	JPanel jPanel7 = new JPanel();
	JPanel jPanel8 = new JPanel();
	JPanel jPanel9 = new JPanel();
	SymbolPopup_Kmeans jPopupMenu = new SymbolPopup_Kmeans(this);

	Border border1;
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel jPanel10 = new JPanel();
	JButton jButton_Symbol = new JButton();
	JLabel jLabelSymbol = new JLabel();
	JPanel jPanelSymbol = new JPanel();
	BorderLayout borderLayout5 = new BorderLayout();

	public DlgSymbol_Kmeans(KmeansFrame f) {
		super(f);
		m_KmeansFrame = f;
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		this.border1 = BorderFactory
				.createBevelBorder(BevelBorder.RAISED, Color.white,
						Color.white, new Color(115, 114, 105), new Color(165,
								163, 151));
		jLabel1.setText("Symbol:");
		jLabel2.setText("Size:");
		jTextField_Size.setPreferredSize(new Dimension(40, 30));
		jTextField_Size
				.addFocusListener(new DlgSymbol_Kmeans_jTextField_Size_focusAdapter(
						this));
		// Placeholder; it is replaced at the end of jbInit by the first selected point's current
		// size.
		jTextField_Size.setText("6");
		jPanel1.setLayout(borderLayout1);
		jCheckBox_Label.setActionCommand(LABEL);
		jCheckBox_Label.addActionListener(this);
		jButton_OK.setText("OK");
		jButton_OK.addActionListener(this);
		jButton_Cancel.setText("Cancel");
		jButton_Cancel.addActionListener(this);
		this.setTitle("Plot Details");
		jButton_Color.setText("Color");
		jButton_Color.addActionListener(this);
		jCheckBox_Label.setText("Label Samples");
		jPanel3.setLayout(borderLayout3);
		jPanel5.setLayout(borderLayout4);
		jPanel2.setPreferredSize(new Dimension(60, 60));
		jPanel2.setLayout(borderLayout2);
		jPanel6.setPreferredSize(new Dimension(70, 30));
		jPanelSymbol.setBackground(Color.white);
		jPanelSymbol.setPreferredSize(new Dimension(30, 30));
		jButton_Symbol.setBorder(BorderFactory.createRaisedBevelBorder());
		jButton_Symbol.setPreferredSize(new Dimension(30, 30));
		jButton_Symbol.setIcon(jPopupMenu.m_icon[7]);
		jButton_Symbol.addActionListener(this);
		m_selected = m_KmeansFrame.jPanel_2D.getSelectedIndex();
		jLabelSymbol
				.setIcon(jPopupMenu.m_icon[m_KmeansFrame.jPanel_2D.m_point[m_selected[0]]
						.getSymbol()]);
		jPanel10.setLayout(borderLayout5);
		this.getContentPane().add(jPanel1, BorderLayout.NORTH);
		jPanel8.add(jLabel1);
		jPanel9.add(jLabel2);
		jPanel1.add(jPanel8, BorderLayout.WEST);
		jPanel1.add(jPanel9, BorderLayout.EAST);
		this.getContentPane().add(jPanel2, BorderLayout.CENTER);
		jPanel6.add(jPanel10, null);
		jPanel10.add(jPanelSymbol, BorderLayout.WEST);
		jPanelSymbol.add(jLabelSymbol, null);
		jPanel10.add(jButton_Symbol, BorderLayout.EAST);
		jPanel7.add(jTextField_Size);
		jPanel2.add(jPanel6, BorderLayout.WEST);
		jPanel2.add(jPanel7, BorderLayout.EAST);
		jPanel5.add(jButton_Color, BorderLayout.EAST);
		this.getContentPane().add(jPanel3, BorderLayout.SOUTH);
		jPanel4.add(jButton_OK);
		jPanel4.add(jButton_Cancel);
		jPanel3.add(jPanel5, BorderLayout.NORTH);
		jPanel3.add(jPanel4, BorderLayout.SOUTH);
		jPanel5.add(jCheckBox_Label, BorderLayout.WEST);

		jTextField_Size
				.setText(String
						.valueOf(m_KmeansFrame.jPanel_2D.m_point[m_selected[0]]
								.getSize()));
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// OK, Cancel and Color match the buttons' texts, because a JButton's action command
		// defaults to its text when none is set.
		if (cmd.equals("OK"))// OK command
		{
			setSymbolSize();
			this.dispose();
		} else if (cmd.equals("Cancel")) {
			this.dispose();
		} else if (cmd.equals(APPLY)) {
			setSymbolSize();
		} else if (cmd.equals(COLOR)) {
			// The chooser is modal, so setVisible below blocks until it closes; its OK listener
			// writes the chosen colour into the frame's selectedColor field.
			JDialog dialog = JColorChooser.createDialog(this,
					"Select Symbol's Color", true,
					m_KmeansFrame.colorChooser, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							m_KmeansFrame.selectedColor = m_KmeansFrame.colorChooser
									.getColor();
						}
					}, null);
			dialog.setVisible(true);
			if (m_KmeansFrame.selectedColor != null) {
				m_color = m_KmeansFrame.selectedColor;
				setSymbolSize();
			}
		} else if (cmd.equals(LABEL)) {
			setSymbolSize();
		} else if (e.getSource().equals(jButton_Symbol)) {
			Point pt1 = jButton_Symbol.getLocationOnScreen();
			Point pt2 = this.getLocationOnScreen();
			jButton_Symbol.getLocation();
			// The vertical offset places the popup just below the symbol button, in the dialog's
			// coordinates.
			jPopupMenu.show(this, 0, pt1.y - pt2.y + jButton_Symbol.getHeight());
		}
	}

	public void setSymbolSize() {
		// The shape comes from a static field on the popup class, not from this dialog, so it
		// reflects the popup's last selection.
		int symbolIndex = SymbolPopup_Kmeans.m_shape;
		int size = 6;
		try {
			// If the size text is not an integer, an error is shown and nothing is changed, not
			// even the colour.
			size = Integer.parseInt(jTextField_Size.getText());
		} catch (Exception ex) {
			ClUtils.ErrorMessage("Enter a integer as the size of symbol!");
			return;
		}

		if (m_color != null) {
			List<Integer> sel = new ArrayList<Integer>();
			for (int ixs : m_selected) {
				sel.add(ixs);
			}
			m_KmeansFrame.jPanel_2D.setObsColor(sel, m_color);

			if (m_KmeansFrame.jPanel_3D != null) {
				m_KmeansFrame.jPanel_3D.setObsColor(sel, m_color);
			}
		}

		// Symbol, size and label state are set on every selected point, but only the 2D panel is
		// repainted here.
		for (int i = 0; i < m_selected.length; i++) {
			m_KmeansFrame.jPanel_2D.m_point[m_selected[i]]
					.setSymbol(symbolIndex);
			m_KmeansFrame.jPanel_2D.m_point[m_selected[i]].setSize(size);

			if (jCheckBox_Label.isSelected()) {
				m_KmeansFrame.jPanel_2D.m_point[m_selected[i]]
						.setLabelState(true);
			} else {
				m_KmeansFrame.jPanel_2D.m_point[m_selected[i]]
						.setLabelState(false);
			}
		}
		m_KmeansFrame.jPanel_2D.repaint();
	}

	/**
	 * Leaving the size field applies the settings at once, so a typed size takes effect before OK
	 * is pressed.
	 */
	void jTextField_Size_focusLost(FocusEvent e) {
		setSymbolSize();
	}
}
