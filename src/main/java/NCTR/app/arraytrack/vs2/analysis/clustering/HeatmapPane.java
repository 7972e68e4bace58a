/*
 * Draws k-means results as a scrollable heat map. Each data row becomes a row of coloured cells,
 * with cluster-tagged row labels on the left, rotated feature labels above and a gradient legend
 * on the right. The constructor measures the labels, finds the data range, picks cluster and
 * sample-group colours, and builds a popup menu whose items all call actionPerformed. That handler
 * changes shared state such as scales, block size, colours, font and alignment, then resizes and
 * repaints the inner ViewPanel. ViewPanel.drawImage paints one rectangle per cell when cells are
 * at least 4 pixels each way, otherwise a cached averaged bitmap whose reuse is governed by
 * m_noChange. branchKmeans builds a new result from selected rows and opens it in a new frame.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class HeatmapPane extends JScrollPane 
                         implements MouseMotionListener,MouseListener,MouseWheelListener,ActionListener {
	/**
	 * Menu item texts, which double as the action commands compared in actionPerformed, so
	 * changing one string changes both the label and the match.
	 */
	final static String ENLARGE="Zoom In(+)";
	final static String REDUCE="Zoom Out(-)";
	final static String NORMALSIZE="Actual Size";
	final static String CUSTOMSCALE="Custom Scale...";
	final static String FITTOWINDOW = "Fit to window";
	final static String BLOCKSIZE = "Change Image Block Size...";
	final static String FITTOX = "Fit to Width";
	final static String COLORSCHEME="Change Color Scheme...";
	final static String FITTOY = "Fit to Height";
	final static String SCALEXUP="Scale Up by X";
	final static String SCALEXDOWN="Scale Down by X";
	final static String SCALEYUP="Scale Up by Y";
	final static String SCALEYDOWN="Scale Down by Y";
	final static String VACANTCOLOR = "Change Missing Value Color...";
	final static String LABELALIGNMENT = "Change Label Alignment...";
	final static String LABELFONT = "Change Label Font...";
	final static String GENELABEL = "Change gene label...";
	final static String GROUPCOLOR = "Set group color...";
	final static String SAVEHEATMAP = "Save heat map to file...";
	/**
	 * Label colour for rows whose selected flag is set; it overrides the cluster colour.
	 */
	final static Color selectColor=Color.MAGENTA;

	 /**
	  * The panel inside the viewport that does all drawing; its preferred size sets the scroll
	  * extents.
	  */
	 private ViewPanel view = null;

	 /**
	  * Shown by view_mouseReleased when a popup trigger or meta-modified release happens on the
	  * view.
	  */
	 JPopupMenu jPopupMenu = new JPopupMenu();
	 AppFrame m_appFrame;

	/**
	 * Set from the lengths of rowIndex and colIndex; branchKmeans reads cluster centres from Data
	 * and scores at index rows plus the cluster index, so only the first rows entries are samples.
	 */
	private int rows=0,cols=0;
	/**
	 * Unscaled side of one cell in pixels; the block-size command accepts only positive values.
	 */
	private int size=16;
	/**
	 * Margin in pixels placed before the labels and after the grid on each axis.
	 */
	private	int space=20;	
	/**
	 * Widest row label and widest column label in pixels; because column labels are drawn rotated,
	 * width_colLabel is the vertical room reserved above the grid.
	 */
	private int width_rowLabel=0, width_colLabel=0;
	private int height_rowLabel=0, height_colLabel=0;
	/**
	 * Multipliers on size per axis; 1.0 is actual size, and each zoom step multiplies by 1.1 or
	 * 0.9.
	 */
	private double xscale=1.0,yscale=1.0;
	private Font m_Font;

	/**
	 * One colour per cluster, indexed by cluster number minus one, used for row labels that are
	 * not selected.
	 */
	private Color[] groupColor = null;
	/**
	 * One flag per displayed row, allocated in the constructor with length rows.
	 */
	public boolean[] selected=null; 
	/**
	 * Shared by the "Choose a color" button; selectGroupColor keeps the last chosen colour between
	 * group-colour dialogs and starts as black.
	 */
	private JColorChooser colorChooser = new JColorChooser();
	private Color selectGroupColor = Color.black;
	/**
	 * Source of Data, names, clusters, sizes and index maps; rowIndexMap turns a displayed row
	 * into its slot in clusters and rowIndex.
	 */
	KmeansResults kmeans_results;
	/**
	 * Colour per sample group, indexed by groupIDofSample of a column; stays null when the results
	 * carry no group IDs, and then column labels are drawn black.
	 */
	private Color[] grpColorOfSample = null;
	
	/**
	 * Colour returned for NaN cells.
	 */
	private Color vacantColor = Color.gray;
	/**
	 * Colour stops and their thresholds; when medianLow equals medianUp the scale has two zones
	 * (min to median, median to max), otherwise three.
	 */
	private Color colorMin,colorMedianLow,colorMedianUp,colorMax;
	private double max,min,medianLow,medianUp;
	private boolean alignRight=true, alignTop=false;
	/**
	 * widthLegend is the extra width added to the view for the legend; Legandheight is the pixel
	 * height of one legend zone.
	 */
	private int widthLegend=100;
	private int Legandheight=64;
	
	/**
	 * Told to refresh its table after gene labels are replaced.
	 */
	private KmeansFrame kmeansfrm = null;

	/**
	 * When true, drawImage reuses m_img instead of rebuilding it; drawImage sets it after
	 * building, and actionPerformed and the scroll-bar and wheel handlers clear it.
	 */
	boolean m_noChange = false;
	Image m_img = null;
	
	// clear all selections
	public void clearSelection(){
		for (int i=0;i<selected.length;i++){
			selected[i]=false;			
		}
	}

	// mouse movement is captured by the scroll bars
	public void mouseDragged(MouseEvent e){
		view.repaint();
		// repaint only queues a paint, so clearing the flag afterwards still takes effect before
		// drawImage runs, making it rebuild the bitmap for the newly visible range.
		m_noChange = false;
	}
	
	public void mouseMoved(MouseEvent e){
	}

	/**
	 * Registered on the pane itself; wheel scrolling moves the visible range, so the cached bitmap
	 * must be rebuilt.
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		view.repaint();
		m_noChange = false;
	}
	
	public void mousePressed(MouseEvent e){
	}
	
	public void mouseExited(MouseEvent e){
	}
	
	public void mouseClicked(MouseEvent e){
	}
	
	public void mouseEntered(MouseEvent e){
	}
	
	/**
	 * Registered on the vertical scroll bar only; the release ends a drag, so the view is
	 * repainted with a fresh bitmap.
	 */
	public void mouseReleased(MouseEvent e){
		view.repaint();
		m_noChange = false;
	}
	
	/**
	 * Forwards the view panel's mouse events to the pane's view_ methods so the popup logic lives
	 * in the pane.
	 */
	class Heatmap_view_mouseAdapter extends MouseAdapter {
	  HeatmapPane adaptee;
	  Heatmap_view_mouseAdapter(HeatmapPane adaptee) {
	    this.adaptee = adaptee;
	  }
	  public void mouseReleased(MouseEvent e) {
	    adaptee.view_mouseReleased(e);
	  }
	  public void mouseClicked(MouseEvent e){
          adaptee.view_mouseClicked(e);
	  }
      public void mousePressed(MouseEvent e){
	     adaptee.view_mousePressed(e);
	  } 
	}
	/**
	 * Checks on release as well as by the popup-trigger flag, so the menu appears on platforms
	 * that report the trigger on release and for meta-modified clicks.
	 */
	void view_mouseReleased(MouseEvent e) {

		// show menu
        if (e.isPopupTrigger() || ((e.getModifiers() & Event.META_MASK) != 0)) {
        	jPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
        
	}

	/**
	 * Ignores all but the left button; a left press currently changes nothing.
	 */
	void view_mousePressed(MouseEvent e) {
		
		if (!(e.getButton()==MouseEvent.BUTTON1)) return;
	
	}
	
	void view_mouseDragged(MouseEvent e) {
	
	    e.getModifiers();
		
	}
   
	/**
	 * Same button filter as view_mousePressed; a left click currently changes nothing.
	 */
	void view_mouseClicked(MouseEvent e){
		
		if (!(e.getButton()==MouseEvent.BUTTON1)) return;

	}
	
	/**
	 * Modal dialog with one radio group for column labels (Top/Bottom) and one for row labels
	 * (Left/Right); choices are buffered and copied to the pane only on OK.
	 */
	class LabelAlignDlg extends JDialog implements ActionListener {
		static final String BOTTOM="Bottom";
		static final String LEFT="Left";
		static final String RIGHT="Right";
		static final String TOP="Top";
	  
	  JPanel panel1 = new JPanel();
	  BorderLayout borderLayout1 = new BorderLayout();
	  JPanel jPanel1 = new JPanel();
	  JPanel jPanel2 = new JPanel();
	  JPanel jPanel3 = new JPanel();
	  JPanel jPanel4 = new JPanel();
	  JPanel jPanel5 = new JPanel();
	  BorderLayout borderLayout2 = new BorderLayout();
	  JRadioButton jRadioButton_Bottom = new JRadioButton();
	  JRadioButton jRadioButton_Top = new JRadioButton();
	  JRadioButton jRadioButton_Right = new JRadioButton();
	  JRadioButton jRadioButton_Left = new JRadioButton();
	  JButton jButton_OK = new JButton();
	  JButton jButtonCancel = new JButton();
	  Border border1;
	  TitledBorder titledBorder1;
	  Border border2;
	  TitledBorder titledBorder2;
	  Border border3;
	  TitledBorder titledBorder3;
	  
	  ButtonGroup buttonGroup1=new ButtonGroup();
	  ButtonGroup buttonGroup2=new ButtonGroup();
	  
	  /**
	   * m_bColAlignment true means top-aligned column labels; m_bRowAlignment true means
	   * right-aligned row labels.
	   */
	  boolean m_bColAlignment;
	  boolean m_bRowAlignment;
	  HeatmapPane m_heatmapPane;
	  
	  /**
	   * Any exception from jbInit is printed and the dialog is still returned, possibly partly
	   * built.
	   */
	  public LabelAlignDlg(HeatmapPane heatmapPane) {
		  setTitle("Label alignment");
		  setModal(true);
		  m_heatmapPane = heatmapPane;
		  try {
			  jbInit();
			  pack();
		  }
		  catch(Exception ex) {
			  ex.printStackTrace();
		  }
	  }
	
	  /**
	   * Builds the layout and wires every button to this dialog's actionPerformed, which matches
	   * on the button text.
	   */
	  private void jbInit() throws Exception {
		  border1 = BorderFactory.createLineBorder(Color.black,2);
		  titledBorder1 = new TitledBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED,Color.white,Color.white,new Color(115, 114, 105),new Color(165, 163, 151)),"Column Label Alignment");
		  border2 = BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151));
		  titledBorder2 = new TitledBorder(border2,"Column Label Alignment");
		  border3 = BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151));
		  titledBorder3 = new TitledBorder(border3,"Row Label Alignment");
		  panel1.setLayout(borderLayout1);
		  jPanel1.setLayout(borderLayout2);
		  jRadioButton_Bottom.setText(BOTTOM);
		  jRadioButton_Bottom.addActionListener(this);
		  jRadioButton_Top.setText(TOP);
		  jRadioButton_Top.addActionListener(this);
		  jRadioButton_Right.setText(RIGHT);
		  jRadioButton_Right.addActionListener(this);
		  jRadioButton_Left.setText(LEFT);
		  jRadioButton_Left.addActionListener(this);
		  jButton_OK.setText("OK");
		  jButton_OK.addActionListener(this);
		  jButtonCancel.setText("Cancel");
		  jButtonCancel.addActionListener(this);
		  jPanel2.setBorder(titledBorder2);
		  jPanel3.setBorder(titledBorder3);
		  getContentPane().add(panel1, BorderLayout.CENTER);
		  panel1.add(jPanel2, BorderLayout.NORTH);
		  jPanel2.add(jRadioButton_Top, null);
		  jPanel2.add(jRadioButton_Bottom, null);
		  panel1.add(jPanel3, BorderLayout.SOUTH);
		  jPanel3.add(jRadioButton_Left, null);
		  jPanel3.add(jRadioButton_Right, null);
		  getContentPane().add(jPanel1, BorderLayout.EAST);
		  jPanel1.add(jPanel5, BorderLayout.NORTH);
		  jPanel5.add(jButton_OK, null);
		  jPanel1.add(jPanel4, BorderLayout.CENTER);
		  jPanel4.add(jButtonCancel, null);
		  
		  buttonGroup1.add(jRadioButton_Top);
		  buttonGroup1.add(jRadioButton_Bottom);
		  buttonGroup2.add(jRadioButton_Left);
		  buttonGroup2.add(jRadioButton_Right);
		  
		  // Seeds the buffers from the pane so the radio buttons open showing the current
		  // alignment.
		  m_bColAlignment = m_heatmapPane.alignTop;
		  m_bRowAlignment = m_heatmapPane.alignRight;
		  
		  titledBorder2.setTitleColor(Color.lightGray);
		  
		  // Exactly one button in each group is selected, the one that matches the buffered value.
		  jRadioButton_Top.setSelected(m_bColAlignment);
		  jRadioButton_Bottom.setSelected(!m_bColAlignment);
		  jRadioButton_Left.setSelected(!m_bRowAlignment);
		  jRadioButton_Right.setSelected(m_bRowAlignment);
	  }
	  
	  /**
	   * Radio clicks only update the buffers; Cancel disposes without touching the pane, so the
	   * pane changes only on OK.
	   */
	  public void actionPerformed(ActionEvent e) {
		  String cmd = e.getActionCommand();
		  if(cmd.equals("OK")) {
			  m_heatmapPane.alignTop = m_bColAlignment;
			  m_heatmapPane.alignRight = m_bRowAlignment;
			  // Only a repaint is needed: alignment changes where labels are drawn, not the
			  // reserved label widths.
			  m_heatmapPane.view.repaint();
			  dispose();
		  }
		  else if(cmd.equals("Cancel")) {
			  dispose();
		  }  
		  else if(cmd.equals(BOTTOM)) {
			  m_bColAlignment = false;
		  }
		  else if(cmd.equals(LEFT)) {
			  m_bRowAlignment = false;
		  }
		  else if(cmd.equals(TOP)) {
			  m_bColAlignment = true;
		  }
		  else if(cmd.equals(RIGHT)) {
			  m_bRowAlignment = true;
		  }
			  
	  }
	
	}
	
	
	
	/**
	 * Dispatches on the menu text or button text; no branch returns early, so every command falls
	 * through to the tail that resizes the view, revalidates, repaints and clears m_noChange.
	 * Typed numbers that fail to parse throw before that tail runs.
	 */
	public void actionPerformed(ActionEvent e){
		String cmd = e.getActionCommand();
		
		if(cmd.equals(VACANTCOLOR)) {
			// A null result means the chooser was cancelled, so the old colour stays.
			Color color = JColorChooser.showDialog(this, "Select a color for vacant value", vacantColor);
			if(color != null)
				vacantColor = color;
		}
		else if (cmd.equals("Choose a color")){
			// Comes from the button inside the group-colour panel; the chooser is modal, so
			// setVisible blocks, and the OK listener stores the colour while cancel leaves the
			// previous selectGroupColor.
			JDialog d = JColorChooser.createDialog(this,"Select a color for group",true,colorChooser,
				new ActionListener(){
					public void actionPerformed(ActionEvent e){
						selectGroupColor = colorChooser.getColor();
					}
				},null);
			d.setVisible(true);
			if (selectGroupColor != null){
				((JButton)(e.getSource())).setForeground(selectGroupColor);
			}
			
		}
		else if(cmd.equals(GROUPCOLOR)) {
			// Offers "Cluster 1" to "Cluster n" with a colour button; OK_OPTION is 0, so on OK the
			// combo index picks the groupColor slot. If no colour was chosen this time, the last
			// chosen colour (initially black) is applied.
			JPanel pnl=new JPanel(new BorderLayout());
			pnl.add(new JLabel("Group: ",SwingConstants.RIGHT),BorderLayout.WEST);

			String[]group=new String[kmeans_results.numberOfCenters];
			for(int i = 0 ; i < group.length ; ++i)
				group[i] = "Cluster " + (i + 1);
			JComboBox cls =new JComboBox(group);
			cls.setSelectedIndex(0);
			pnl.add(cls,BorderLayout.EAST);
				
			JButton btn=new JButton("Choose a color");
			btn.addActionListener(this);
			pnl.add(btn,BorderLayout.SOUTH);

			int choice=JOptionPane.showConfirmDialog(this,pnl,"Choose a color for group",JOptionPane.OK_CANCEL_OPTION);
			if (choice==0 && selectGroupColor!=null && cls.getSelectedIndex()>-1){
				groupColor[cls.getSelectedIndex()]=selectGroupColor;
				repaint();	
			}
		}
		else if(cmd.equals(GENELABEL)) {
			// Offers C1 to C(n-1) for a table model with n columns; the number after "C" is the
			// model column, so model column 0 is never offered. Choosing "C3" gives sel 3, and
			// each row's name becomes the table value at its original row index and column 3.
			MyTableModel dm = (MyTableModel)kmeans_results.tableFrame.jTable.getModel();
			String possibleValues[] = new String[dm.getColumnCount() - 1];
			for(int i = 0 ; i < possibleValues.length ; ++i) {
				possibleValues[i] = "C" + (i + 1);
			}
			m_appFrame.toFront();
			Object selectedValue = JOptionPane.showInputDialog(null,
                    "Choose gene label", "Select column",
                    JOptionPane.INFORMATION_MESSAGE, null, // use default icon
                    possibleValues, possibleValues[0]);
			m_appFrame.toBack();
			if(selectedValue != null) {
				int sel = Integer.parseInt((((String)selectedValue)).substring(1));

				for(int i = 0 ; i < rows ; ++i){
					kmeans_results.objNames[i]=(String)dm.getValueAt(kmeans_results.rowIndex[kmeans_results.rowIndexMap[i]],sel);
				}
				// New names change label widths, so the extent is measured again before the
				// repaint and the k-means table is refreshed.
				this.resetLabelExtent();
				this.repaint();
				kmeansfrm.updateJTable_U();
			}
		}
		else if(cmd.equals(LABELALIGNMENT)) {
			// Centres the dialog over the pane on screen: for an 800x600 pane at (50,40) and a
			// 200x100 dialog, the location is (350+50, 250+40) = (400,290).
			LabelAlignDlg dlg = new LabelAlignDlg(this);
			Dimension dlgSize = dlg.getPreferredSize();
			Dimension frmSize = HeatmapPane.this.getSize();
			Point loc = HeatmapPane.this.getLocationOnScreen();
			dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
						(frmSize.height - dlgSize.height) / 2 + loc.y);
			
			dlg.setVisible(true);
		}
		else if(cmd.equals(BLOCKSIZE)) {
			// Non-positive sizes are ignored; a non-numeric entry throws NumberFormatException.
			String oldSize = String.valueOf(size);
			Object newSize = JOptionPane.showInputDialog(this,
					"Enter your new block size:", oldSize);
			if(newSize != null) {
				int ss = Integer.parseInt((String)newSize);
				if(ss > 0) size = ss;
			}
		}
		else if(cmd.equals(LABELFONT)) {
			// Seeds the font dialog with the current family, style and size; a null family after
			// closing means no choice, so m_Font is kept. Only m_Font is replaced here.
			FontSelectDlg dlg = new FontSelectDlg(m_Font.getFamily(), m_Font.getStyle(), m_Font.getSize());	
			Dimension dlgSize = dlg.getPreferredSize();
			Dimension frmSize = HeatmapPane.this.getSize();
			Point loc = HeatmapPane.this.getLocationOnScreen();
			dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
						(frmSize.height - dlgSize.height) / 2 + loc.y);
			dlg.setModal(true);
			dlg.pack();

			dlg.setVisible(true);

			if(dlg.m_fontFamily != null)
				m_Font = new Font(dlg.m_fontFamily,dlg.m_fontStyle,dlg.m_fontSize);
			
		}
		else if(cmd.equals(COLORSCHEME)) {
			// The modal dialog writes colours and thresholds into this pane itself; after it
			// closes, the shared tail below repaints with a rebuilt bitmap.
			ColorSchemeDlg dlg = new ColorSchemeDlg(null,this,"",true);
			Dimension dlgSize = dlg.getPreferredSize();
			Dimension frmSize = HeatmapPane.this.getSize();
			Point loc = HeatmapPane.this.getLocationOnScreen();
			dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
						(frmSize.height - dlgSize.height) / 2 + loc.y);
			dlg.setModal(true);
			dlg.pack();

			dlg.setVisible(true);		
		}else if(e.getActionCommand().equals(CUSTOMSCALE)) {
				// One value sets both scales; it must parse and be positive. Entering 2 at the
				// default block size of 16 draws 32-pixel cells.
				Object[] ob = { "Enter New Scale:" };
				String newCoef = (String) JOptionPane.showInputDialog(this, ob,
						"Change Image Scale", JOptionPane.INFORMATION_MESSAGE, null, null, "");
				if (newCoef != null) {
					if (Float.parseFloat(newCoef)>0){
						this.xscale = Double.parseDouble(newCoef);
						this.yscale = Double.parseDouble(newCoef);
					}
				}

		}else if(e.getActionCommand().equals(ENLARGE)) {
				// Steps are multiplicative, so a zoom in followed by a zoom out leaves 1.1 x 0.9 =
				// 0.99, not 1.
				this.xscale *= 1.1f;
				this.yscale *= 1.1f;
		}else if(e.getActionCommand().equals(SCALEXUP)){
				this.xscale *= 1.1f;
		}else if(e.getActionCommand().equals(SCALEYUP)){
				this.yscale *= 1.1f;
		}else if(e.getActionCommand().equals(SCALEXDOWN)){
				this.xscale *= 0.9f;
		}else if(e.getActionCommand().equals(SCALEYDOWN)){
				this.yscale *= 0.9f;
		}else if(e.getActionCommand().equals(FITTOWINDOW)) {
			// Fits the grid into the viewport after margins, row labels and legend. A 1000x700
			// viewport with space 20, row labels 160, legend 100, size 16 and 20 columns gives
			// xscale (1000-40-160-100)/320 = 2.1875.
			Rectangle rect=this.getViewportBorderBounds();
			xscale=(double)(rect.getWidth()-2*space-width_rowLabel-widthLegend)/(size*cols);
			yscale=(double)(rect.getHeight()-2*space-width_colLabel)/(size*rows);
			
		}else if(e.getActionCommand().equals(FITTOX)) {
			Rectangle rect = this.getViewportBorderBounds();
			// Same width formula as fit-to-window, leaving yscale unchanged.
			xscale = (double)(rect.getWidth() - 2 * space - width_rowLabel - widthLegend) / (size * cols);
		}else if(e.getActionCommand().equals(FITTOY)) {
			Rectangle rect = this.getViewportBorderBounds();
			// Uses width_colLabel because column labels stand vertically above the grid.
			yscale = (double)(rect.getHeight() - 2 * space - width_colLabel ) / (size * rows);
		}else if(e.getActionCommand().equals(NORMALSIZE)) {
			// Resets both axes to one pixel block per unscaled pixel.
			xscale=1.0f;
			yscale=1.0f;
				
		}else if(e.getActionCommand().equals(REDUCE)) {
				this.xscale *= 0.9;
				this.yscale *= 0.9;
		}else if(cmd.equals(SAVEHEATMAP)){
			
			saveHeatmap();
			
		}else if (cmd.equals("Save As High Resolution Image (tiff)")) {

			// The local size shadows the block-size field; the whole map is drawn at preferred
			// size onto a white RGB image, with isSaveImage forcing every row and column rather
			// than just the visible ones.
			Dimension size = view.getPreferredSize();
			BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setBackground(Color.white);
			g.clearRect(0, 0, size.width, size.height);
			view.drawImage(g, true);
			HighResImage.SaveHighResImage(this, img);
		}
		// Shared tail for every command: scale or block-size changes alter the preferred size, and
		// clearing m_noChange forces the bitmap to be rebuilt.
		view.setViewDimension();
		this.revalidate();
		this.repaint();	
		m_noChange = false;
	}
	
	/**
	 * Starts in the last used directory and stores the new parent there. A name without an
	 * extension gets ".png" under the image filter, and the file is written only if that filter
	 * accepts the final name. The extension is passed to ImageIO as the format name, and an
	 * IOException is printed, not raised.
	 */
	private void saveHeatmap(){
		// Create a file chooser
		JFileChooser chooser = new JFileChooser(AppFrame.last_user_path);
		FileFilter filter2 = FileFilters.getImageFileFilter();
		chooser.addChoosableFileFilter(filter2);
		chooser.setAcceptAllFileFilterUsed(false);
		int returnVal=chooser.showSaveDialog(this);
		if (returnVal==JFileChooser.APPROVE_OPTION){
			String fileName = chooser.getSelectedFile().getPath();
			AppFrame.last_user_path = chooser.getSelectedFile().getParentFile();
			try {	
				String ext = ClUtils.getExtension(chooser.getSelectedFile().getName());
				if(chooser.getFileFilter() instanceof FileFilters.ImageFileFilter && (ext == null || ext == "")) {
					fileName += ".png";
				}
				File file = new File(fileName);
				if(filter2.accept(file)) {
					// Renders the full map off screen the same way as the high-resolution save, so
					// the file does not depend on the scroll position.
					Dimension size = view.getPreferredSize();
					BufferedImage img=new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
					Graphics2D g = img.createGraphics();
					g.setBackground(Color.white);
					g.clearRect(0, 0, size.width, size.height);
					view.drawImage(g, true);
					ext = ClUtils.getExtension(file);
					ImageIO.write(img, ext, file);
				}
			}catch(  IOException e ) {
				System.out.println(e.getMessage());
			}	
			
		}		
	}
		
	// constructor 
	public HeatmapPane(AppFrame frame, KmeansResults kmeans_results, KmeansFrame kfrm){

		this.kmeans_results=kmeans_results;
		kmeansfrm = kfrm;
		if(this.kmeans_results.groupIDofSample != null) {
			// The array is sized from the last entry of groupIDofSample plus one, so that entry
			// must be the largest group ID.
			grpColorOfSample = new Color[this.kmeans_results.groupIDofSample[this.kmeans_results.groupIDofSample.length-1]+1];
			float[][] rgb = initColorComponents(grpColorOfSample.length,3);
			for(int i = 0; i < grpColorOfSample.length; i++) {
				grpColorOfSample[i] = new Color(rgb[0][i],rgb[1][i],rgb[2][i]);
			}
		}
			
		rows=kmeans_results.rowIndex.length;
		cols=kmeans_results.colIndex.length;
		
        m_appFrame = frame;
		m_Font = new Font("Arial",Font.PLAIN,12);
		
		// Created before measuring labels so that setViewDimension can run right after.
		this.view = new ViewPanel();
		this.resetLabelExtent();
		
		view.setViewDimension();
		
		// One selection flag per displayed row, all false.
		selected=new boolean[rows];		
		groupColor =new Color[kmeans_results.numberOfCenters];
		// One colour per cluster, following the palette order of initColorComponents.
		float[][] rgb = initColorComponents(kmeans_results.numberOfCenters,3);

		for(int i = 0; i < kmeans_results.numberOfCenters; i++) {
			groupColor[i] = new Color(rgb[0][i],rgb[1][i],rgb[2][i]);
		}

		// Scans only the sample rows 0 to rows-1 for the range; both medians start at the
		// midpoint, so min -2 and max 4 give 1 and a two-zone green-black-red scale.
		max=-Double.MAX_VALUE;
		min=Double.MAX_VALUE;
		for (int i=0;i<rows;i++) {
			selected[i]=false;			
			for (int j=0;j<cols;j++) {
				if (max<kmeans_results.Data[i][j]) max=kmeans_results.Data[i][j];
				if (min>kmeans_results.Data[i][j]) min=kmeans_results.Data[i][j];					
			}
		}
				
		medianUp=medianLow=(max+min)/2.0;
		colorMin=Color.green;
		colorMedianLow=Color.BLACK;
		colorMedianUp=Color.BLACK;
		colorMax=Color.RED;
		
		// The view becomes the scrolled content; scroll-bar drags, vertical-bar releases and wheel
		// moves each trigger a bitmap rebuild through this pane's listeners.
		this.getViewport().add(view);
        this.setVisible(true);
        view.setBackground(Color.white);          
        this.setWheelScrollingEnabled(true);

        this.getVerticalScrollBar().addMouseMotionListener(this);
        this.getHorizontalScrollBar().addMouseMotionListener(this);
    	this.getVerticalScrollBar().addMouseListener(this);
    	this.addMouseWheelListener(this);
    		    
        // Each item uses this pane as listener, and its text is the action command matched in
        // actionPerformed.
        JMenuItem item=new JMenuItem(GENELABEL);
        item.addActionListener(this);
		jPopupMenu.add(item);

		item=new JMenuItem(GROUPCOLOR);
        item.addActionListener(this);
		jPopupMenu.add(item);

        item=new JMenuItem(VACANTCOLOR);
        item.addActionListener(this);
		jPopupMenu.add(item);
        
		item=new JMenuItem(LABELALIGNMENT);
        item.addActionListener(this);
        jPopupMenu.add(item);

		item=new JMenuItem(LABELFONT, m_appFrame.imgFont);
        item.addActionListener(this);
        jPopupMenu.add(item);
                
        item=new JMenuItem(COLORSCHEME);
        item.addActionListener(this);
        jPopupMenu.add(item);
        
		item=new JMenuItem(BLOCKSIZE);
        item.addActionListener(this);
        jPopupMenu.add(item);
               
        jPopupMenu.addSeparator();
        
        item=new JMenuItem(SCALEXDOWN, m_appFrame.imgScaleXDown);
        item.addActionListener(this);
        jPopupMenu.add(item);
        
        item=new JMenuItem(SCALEXUP, m_appFrame.imgScaleXUp);
        item.addActionListener(this);
        jPopupMenu.add(item);
        
        item=new JMenuItem(SCALEYDOWN, m_appFrame.imgScaleYDown);
        item.addActionListener(this);
        jPopupMenu.add(item);

        item=new JMenuItem(SCALEYUP, m_appFrame.imgScaleYUp);
        item.addActionListener(this);
        jPopupMenu.add(item);

        item=new JMenuItem(FITTOX, m_appFrame.imgFitX);
        item.addActionListener(this);
        jPopupMenu.add(item);
        
        item=new JMenuItem(FITTOY, m_appFrame.imgFitY);
        item.addActionListener(this);
        jPopupMenu.add(item);
               
        item=new JMenuItem(ENLARGE, m_appFrame.imgEnlarge);
        item.addActionListener(this);
        jPopupMenu.add(item);
               
        item=new JMenuItem(REDUCE, m_appFrame.imgReduce);
        item.addActionListener(this);
        jPopupMenu.add(item);
           
        item=new JMenuItem(NORMALSIZE);
        item.addActionListener(this);
        jPopupMenu.add(item);
        
        item=new JMenuItem(CUSTOMSCALE);
        item.addActionListener(this);
        jPopupMenu.add(item);  
   
        jPopupMenu.addSeparator();
        item=new JMenuItem(SAVEHEATMAP);
        item.addActionListener(this);
        jPopupMenu.add(item);

        // This text must equal the literal compared in actionPerformed for the item to do
        // anything.
        item=new JMenuItem("Save As High Resolution Image (tiff)");
        item.addActionListener(this);
        jPopupMenu.add(item);
                
        // Routes clicks on the drawing panel to the popup handling.
        view.addMouseListener(new Heatmap_view_mouseAdapter(this));

	}
	
	/**
	 * Returns an array of [component][colour] RGB floats in 0 to 1. Up to the first 15 colours
	 * come from the fixed palette, and then seeded random values fill from index 10 on. With more
	 * than 10 colours, palette entries from index 10 are replaced, and the fixed seed gives the
	 * same colours on every run.
	 */
	private float[][] initColorComponents(int numColors, int numColorComp){
		float[][] ret = new float[numColorComp][numColors];

		Color[] cT = {Color.blue, Color.red, Color.green, Color.pink, Color.cyan, Color.lightGray, Color.orange,
				Color.black, new Color(0.0f, 0.5f, 0.5f), new Color(0.5f, 0.0f, 0.5f), new Color(1.0f, 0.0f, 0.5f),
				new Color(0.0f, 0.75f, 1.0f), new Color(0.0f, 0.75f, 0.25f), Color.gray, Color.yellow};
		float[] colorComp = null;
		int end = (numColors > cT.length)?cT.length:numColors;
		for(int i = 0; i < end; i++) {
			colorComp = cT[i].getRGBColorComponents(null);
			ret[0][i] = colorComp[0];
			ret[1][i] = colorComp[1];
			ret[2][i] = colorComp[2];
		}
		Random rand = new Random(10);
		for(int i = 10; i < numColors; i++) {
			ret[0][i] = rand.nextFloat();
			ret[1][i] = rand.nextFloat();
			ret[2][i] = rand.nextFloat();
		}
		return ret;
	}
	
	 /**
	  * Modal dialog that edits the four colour stops, the four thresholds and the legend zone
	  * height. Edits stay in the dialog until Apply or OK copies them into the pane; any other
	  * button disposes it without copying.
	  */
	 class ColorSchemeDlg extends JDialog implements ActionListener {

	   JPanel jPanel1 = new JPanel();
	   JPanel jPanel2 = new JPanel();
	   JPanel jPanel3 = new LegendPanel();
	   JPanel jPanel4 = new JPanel();
	   JPanel jPanel5 = new JPanel();
	   JPanel jPanel6 = new JPanel();
	   JLabel jLabel1 = new JLabel();
	   JLabel jLabel2 = new JLabel();
	   JLabel jLabel3 = new JLabel();
	   JLabel jLabel4 = new JLabel();
	   JLabel jLabel5 = new JLabel();
	   JButton jButton_MaxColor = new JButton();
	   JButton jButton_MedianUpColor = new JButton();
	   JButton jButton_MedianLow = new JButton();
	   JButton jButton_MinColor = new JButton();
	   JTextField jTextField_MedianUp = new JTextField();
	   JTextField jTextField_MedianLow = new JTextField();
	   JTextField jTextField_Min = new JTextField();
	   JTextField jTextField_LegendHeight = new JTextField();
	   JButton jButton_Cancle = new JButton();
	   JButton jButton_OK = new JButton();
	   JButton jButton_Apply = new JButton();
	   Border border1;
  
	   JTextField jTextField_Max = new JTextField();
	   HeatmapPane heatMapFrame = null;
   
	   /**
	    * Working copies of the pane's colours, loaded in jbInit and shown in the preview panel.
	    */
	   Color m_MaximumColor = Color.red;
	   Color m_MedianUpColor = Color.black;
	   Color m_MedianLowColor = Color.black;
	   Color m_MinimumColor = Color.green;
   
	   double m_MaxValue = 0.0;
	   double m_MedianUpValue = 0.0;
	   double m_MedianLowValue = 0.0;
	   double m_MinValue = 0.0;
   
	   /**
	    * Preview of the scale from maximum colour at the top to minimum at the bottom; it uses the
	    * dialog's working colours, not the thresholds.
	    */
	   class LegendPanel extends JPanel {
		   public void paintComponent(Graphics g) {
			   super.paintComponent(g);
			   g.setColor(m_MaximumColor);
			   Graphics2D g2 = (Graphics2D)g;
			   GradientPaint gp;

			   int w = (int)getSize().getWidth() - 2;
			   int h = (int)getSize().getHeight() ;
			   // Integer thirds leave the remainder unpainted: a 40-pixel panel gives 13-pixel
			   // bands starting at 2, 15 and 28.
			   int delt = h / 3;
			   int xStart = 2;
			   int yStart = 2;
     
			   // Switches to two bands when the two median colours match, whereas the heat map
			   // switches when the two median values match.
			   if(! m_MedianUpColor.equals(m_MedianLowColor)) {
				   gp = new GradientPaint(xStart, yStart, m_MaximumColor,  xStart, delt + yStart, m_MedianUpColor);
				   g2.setPaint(gp);
				   g2.fillRect(xStart,yStart,w,delt);
				   

				   gp = new GradientPaint(xStart, delt + yStart, m_MedianUpColor,  xStart, delt + delt + yStart, m_MedianLowColor);
				   g2.setPaint(gp);
				   g2.fillRect(xStart,delt + yStart,w,delt);
				   
				   
				   gp = new GradientPaint(xStart, delt + delt + yStart, m_MedianLowColor,  xStart, h + yStart, m_MinimumColor);
				   g2.setPaint(gp);
				   g2.fillRect(xStart,delt + delt + yStart,w,delt);
			   }
			   else {
				   delt = h / 2;
				   
				   gp = new GradientPaint(xStart, yStart, m_MaximumColor,  xStart, delt + yStart, m_MedianUpColor);
				   g2.setPaint(gp);
				   g2.fillRect(xStart,yStart,w,delt);
				   

				   gp = new GradientPaint(xStart, delt + yStart, m_MedianUpColor,  xStart, delt + delt + yStart, m_MinimumColor);
				   g2.setPaint(gp);
				   g2.fillRect(xStart,delt + yStart,w,delt);
			   }
		   }
	   }
	   
	   public ColorSchemeDlg(Frame frame, HeatmapPane heatMapFrame, String title, boolean modal) {
		   super (frame, title, modal);
		   this.heatMapFrame = heatMapFrame;
		   try {
			   jbInit();
			   pack();
	   	   }
		   catch(Exception ex) {
			   ex.printStackTrace();
		   }   
	   }
   	   /**
   	    * Every registered source is a JButton, so the cast holds. Each branch ends by repainting
   	    * the preview so a new colour shows at once.
   	    */
   	   public void actionPerformed(ActionEvent e) {
   		   JButton bt = (JButton)e.getSource();
		   // Apply copies the fields and repaints the heat map while keeping the dialog open.
		   if(bt.equals(jButton_Apply)) {
			   updateData();
			   jPanel3.repaint();
			   heatMapFrame.view.repaint();
		   }    
		   else if(bt.equals(jButton_OK)) {
			   // OK copies and closes; the pane's actionPerformed resumes after the modal dialog
			   // and repaints the map.
			   updateData();
			   dispose();
			   jPanel3.repaint();
		   }
		   else if(bt.equals(jButton_MaxColor)) {
			   Color t = JColorChooser.showDialog(
                      this, "Select a color", m_MaximumColor);
			   if(t != null){	
				   m_MaximumColor = t;			   
				   bt.setForeground(t);
			   }
		   }
		   else if(bt.equals(jButton_MedianLow)) {
			   Color t = JColorChooser.showDialog(
                      this, "Select a color", m_MedianLowColor);
			   if(t != null) {
				   m_MedianLowColor = t;
				   bt.setForeground(t);
			   }    
		   }
		   else if(bt.equals(jButton_MedianUpColor)) {
			   Color t = JColorChooser.showDialog(
                      this, "Select a color", m_MedianUpColor);			   
			   if(t != null){
				   m_MedianUpColor = t;			   
				   bt.setForeground(t);
			   }
		   }
		   else if(bt.equals(jButton_MinColor)) {
			   Color t = JColorChooser.showDialog(
					   this, "Select a color", m_MinimumColor);	   
			   if(t != null) {
				   bt.setForeground(t);
				   m_MinimumColor = t;
			   }    
		   }
		   else {
			   dispose();
		   }
		   jPanel3.repaint();
	   } 
   
	   /**
	    * Parses in field order, so a non-numeric entry throws part way through, leaving earlier
	    * thresholds changed and no colours copied. No ordering between the four values is enforced
	    * here.
	    */
	   private void updateData() {
		   heatMapFrame.max = Double.parseDouble(jTextField_Max.getText());
		   heatMapFrame.min = Double.parseDouble(jTextField_Min.getText());
		   heatMapFrame.medianLow = Double.parseDouble(jTextField_MedianLow.getText());
		   heatMapFrame.medianUp = Double.parseDouble(jTextField_MedianUp.getText());   
		   heatMapFrame.Legandheight = Integer.parseInt(jTextField_LegendHeight.getText());
		   
		   heatMapFrame.colorMax = m_MaximumColor;
		   heatMapFrame.colorMin = m_MinimumColor;
		   heatMapFrame.colorMedianLow = m_MedianLowColor;
		   heatMapFrame.colorMedianUp = m_MedianUpColor;
   
	   }
	   
	   /**
	    * Loads the pane's current values. Thresholds are shown with three decimals, so Apply
	    * stores the rounded value even if it is untouched: a max of 3.14159 becomes 3.142.
	    */
	   private void jbInit() throws Exception {
		   border1 = BorderFactory.createEmptyBorder(0,2,0,0);
		   m_MaximumColor = heatMapFrame.colorMax;
		   m_MinimumColor = heatMapFrame.colorMin;
		   m_MedianUpColor = heatMapFrame.colorMedianUp;
		   m_MedianLowColor = heatMapFrame.colorMedianLow;
		   
		   m_MaxValue = heatMapFrame.max;
		   m_MinValue = heatMapFrame.min;
		   m_MedianLowValue = heatMapFrame.medianLow;
		   m_MedianUpValue = heatMapFrame.medianUp;

		   
		   jLabel1.setText("Legend Height");
		   jLabel2.setText("Maximum:");
		   jLabel3.setText("Median Up:");
		   jLabel4.setText("Median Low:");
		   jLabel5.setText("Minimum:");
		   jPanel4.setLayout(new GridLayout(5,1,0,6));
		   jButton_MaxColor.setText("Color...");
		   jButton_MaxColor.setForeground(m_MaximumColor);
		   jButton_MaxColor.addActionListener(this);
		   jButton_MedianUpColor.setText("Color...");
		   jButton_MedianUpColor.setForeground(m_MedianUpColor);
		   jButton_MedianUpColor.addActionListener(this);
		   jButton_MedianLow.setText("Color...");
		   jButton_MedianLow.setForeground(m_MedianLowColor);
		   jButton_MedianLow.addActionListener(this);
		   jButton_MinColor.setText("Color...");
		   jButton_MinColor.setForeground(m_MinimumColor);
		   jButton_MinColor.addActionListener(this);
		   jTextField_Max.setText("jTextField1");
		   jPanel5.setLayout(new GridLayout(5,1,0,2));
		   jPanel2.setLayout(new GridLayout(4,1,0,2));
		   jPanel3.setPreferredSize(new Dimension(20,40));
		   jButton_Cancle.setText("Cancel");
		   jButton_Cancle.addActionListener(this);
		   jButton_OK.setText("OK");
		   jButton_OK.addActionListener(this);
		   jButton_Apply.setText("Apply");
		   jButton_Apply.addActionListener(this);
		   
		   jPanel1.setBorder(border1);
		   jTextField_Max.setText(String.format("%.3f", m_MaxValue));
		   jTextField_Min.setText(String.format("%.3f", m_MinValue));
		   jTextField_MedianLow.setText(String.format("%.3f", m_MedianLowValue));
		   jTextField_MedianUp.setText(String.format("%.3f", m_MedianUpValue));
		   jTextField_LegendHeight.setText(Integer.toString(heatMapFrame.Legandheight));
		   setModal(true);
		   setResizable(true);
		   jPanel6.add(jButton_OK, null);
		   jPanel6.add(jButton_Apply, null);
		   getContentPane().add(jPanel1, BorderLayout.WEST);
		   jPanel1.add(jPanel4, null);
		   jPanel4.add(jLabel2, null);
		   jPanel4.add(jLabel3, null);
		   jPanel4.add(jLabel4, null);
		   jPanel4.add(jLabel5, null);
		   jPanel4.add(jLabel1, null);
		   jPanel5.add(jTextField_Max, null);
		   jPanel5.add(jTextField_MedianUp, null);
		   jPanel5.add(jTextField_MedianLow, null);
		   jPanel5.add(jTextField_Min, null);
			   
		   jPanel5.add(jTextField_LegendHeight, null);
		   jPanel1.add(jPanel5, null);
		   jPanel2.add(jButton_MaxColor, null);
		   jPanel2.add(jButton_MedianUpColor, null);
		   jPanel2.add(jButton_MedianLow, null);
		   jPanel2.add(jButton_MinColor, null);
		   getContentPane().add(jPanel3, BorderLayout.EAST);
		   getContentPane().add(jPanel6, BorderLayout.SOUTH);
		   jPanel6.add(jButton_Cancle, null);
		   getContentPane().add(jPanel2, BorderLayout.CENTER);
	   }
   }   
	/*
	 *  if the maximum label length (in pixels) changed
	 *  resize the corresponding dimension. this method
	 *  is called when the label content changes.
	 */
	private void resetLabelExtent(){
		int[] dim;
		
		// reset row labels dimension
		String[] rowLabel = new String[rows];
		for(int i = 0; i < rowLabel.length; i++){
			int j,k=0;
			for(j = 0; j < kmeans_results.size.length; j++) {
				k += kmeans_results.size[j];
				if(k >= (i + 1)){
					k = j + 1;
					break;
				}	
			}	 
			rowLabel[i] = kmeans_results.objNames[i] + " [cluster_" + k + "]";
		}	
		// Keeps the widest and tallest row label; the column labels are measured the same way from
		// the feature names.
		dim=getLabelExtent(rowLabel,rows);
		width_rowLabel=dim[0];
		height_rowLabel=dim[1];
		
		// reset column labels dimension
		dim=getLabelExtent(kmeans_results.featureName,cols);
		width_colLabel=dim[0];	
		height_colLabel=dim[1];
	}
		
	// set sample to be selected in heat map view panel
	public void setSelected(int[] sel){
		for (int i=0;i<selected.length;i++) {
			selected[i]=false;
		}
		for (int i=0;i<sel.length;i++){
			if(sel[i]<rows){
			     selected[sel[i]]=true;
		    }
		}
		repaint();
	}
	
	/*	
	 * 1. get the font properties
	 * 2. scan all labels and update the maximum label
	 *    width and height
	 */
	private int[] getLabelExtent(String[] label, int num){
		int[] ret=new int[2];
		Graphics g=m_appFrame.getGraphics();
		Graphics2D g2=(Graphics2D)g;
		g2.setFont(m_Font);
		FontRenderContext frc = g2.getFontRenderContext();
		for (int i=0;i<num;i++){
			if(label[i]!=null && label[i].length()>0){
                TextLayout layout = new TextLayout(label[i],m_Font,frc);
                Rectangle2D rect = layout.getBounds();
                if (ret[0]<rect.getWidth()){
                   ret[0]=(int)Math.ceil(rect.getWidth());
                }
                if (ret[1]<rect.getHeight()) ret[1]=(int)Math.ceil(rect.getHeight());
            }    	
		}
		return ret;	
	}

    /**
     * Copies the selected sample rows into a new KmeansResults with renumbered clusters, their
     * centres, sizes, within-cluster sums, names and PCA scores, then opens it in a new
     * KmeansFrame. Indices at or above rows are dropped; if none remain, only a message is shown.
     */
    public void branchKmeans(int[] sels){
		
    	int nS=0;

    	for(int i=0;i<sels.length;i++){
    		if(sels[i]<rows){
    			nS++;
    		}
    	}
    	if (nS==0){
    		ClUtils.Message("No samples are selected!");
    		return;
    	}
    	// Keeps the selection in the order given, which decides the renumbering below.
    	int[] smp=new int[nS];//selected rows
    	for (int i=0,acc=0;i<sels.length;i++)
    		if(sels[i]<rows)
    		    smp[acc++]=sels[i];
    	
		int[] rowIndex=new int[nS];  
		for(int i = 0; i < rowIndex.length; i++) {
			// Maps each displayed row back to its original table row so the new result refers to
			// the same table rows.
			rowIndex[i]=kmeans_results.rowIndex[kmeans_results.rowIndexMap[smp[i]]];  // pick out the row indices
		}
		
		double[][] data=new double[smp.length][kmeans_results.Data[0].length];

		for(int i = 0; i < data.length; i++) {
			for(int j = 0; j < data[0].length; j++) {
				data[i][j] = kmeans_results.Data[smp[i]][j];
			}
		}
	   
		// Renumbers by runs of equal original cluster, starting at 1, and records in ct each run's
		// original cluster index minus one. Original clusters 4,4,2,2,2 give 1,1,2,2,2 and ct
		// {3,1}, while 4,2,4 gives three new clusters with ct {3,1,3}.
		int[] clusters = new int[smp.length]; 

        int acc=1;
        int cls=kmeans_results.clusters[kmeans_results.rowIndexMap[smp[0]]];
        
        ArrayList<Integer> ct=new ArrayList<Integer>();
        
        ct.add(cls-1);

        for(int i = 0 ; i < smp.length; i++) {
        	if (cls!=kmeans_results.clusters[kmeans_results.rowIndexMap[smp[i]]]){
        		cls=kmeans_results.clusters[kmeans_results.rowIndexMap[smp[i]]];
        		acc++;
        		ct.add(cls-1);
        	}
        	clusters[i] = acc;
        }
    
        // Counts rows per run with the same run detection; the 4,4,2,2,2 example gives ss {2,3}.
        int[] ss=new int[ct.size()];
        
        cls=kmeans_results.clusters[kmeans_results.rowIndexMap[smp[0]]];
        acc=0;

        for(int i = 0 ; i < smp.length; i++) {
        	if (cls!=kmeans_results.clusters[kmeans_results.rowIndexMap[smp[i]]]){
        		cls=kmeans_results.clusters[kmeans_results.rowIndexMap[smp[i]]];
        		acc++;
        	}
        	ss[acc]++;
        }
        
        
        // Centre rows sit after the sample rows in Data, at rows plus the original cluster index.
        double[][] cntData = new double[ct.size()][kmeans_results.Data[0].length];
        
		for(int i = 0; i < cntData.length; i++) {
			
			for(int j = 0; j < cntData[0].length; j++) {
				cntData[i][j] = kmeans_results.Data[ct.get(i)+rows][j];
			}
			
		}
		
        KmeansResults newKm=new KmeansResults(kmeans_results.tableFrame,
        		                            rowIndex ,kmeans_results.colIndex,
     			                            kmeans_results.methodName,
     			                            ct.size(),
     			                            kmeans_results.numberOfIterations,
				kmeans_results.nstart
     			                            );
 
        String[] objName= new String[smp.length];
        
        for (int i=0;i<objName.length;i++){
        	objName[i]=kmeans_results.objNames[smp[i]];
        }
   	   
	    double[] withinss = new double[ct.size()];
	    
	    for (int i=0;i<withinss.length;i++){
	    	withinss[i]=kmeans_results.withinss[ct.get(i)];
	    }
	    
        newKm.initResults(data,clusters,cntData, withinss, ss, objName,kmeans_results.featureName);    	   

        // The first nS rows hold the first three score components of each selected sample,
        // followed by one row per new cluster taken from its original centre's scores.
        final double[][] XYZ = new double[nS+ct.size()][3];
        
        for (int i = 0; i<nS ; i++)
            for (int j = 0; j<3 ; j++) 
            	XYZ[i][j] = kmeans_results.scores[smp[i]][j]; // all selected samples (points)

        for (int i = 0; i<ct.size() ; i++) 
        	for (int j = 0; j<3 ; j++) 
            	XYZ[i+nS][j] = kmeans_results.scores[rows+ct.get(i)][j];

        newKm.setSampleGroupID(kmeans_results.groupIDofSample);// pass grouping information

        // create the new frame on the Swing event thread
        SwingUtilities.invokeLater(new Runnable() {
        	public void run () {	
        		KmeansFrame fr = new KmeansFrame(m_appFrame,newKm);   
        		newKm.setXYZ(XYZ, fr);	
        		fr.heatmap.max = max;
        		fr.heatmap.min = min;
        		fr.heatmap.medianLow = medianLow;
        		fr.heatmap.medianUp = medianUp;
 
        		m_appFrame.m_pcaKmeansFrameList.add(fr);
          		
        		// After a branch, the app frame's k-means and transpose buttons are disabled.
        		m_appFrame.jButton_Kmeans.setEnabled(false);
        		m_appFrame.jButton_TransposeTable.setEnabled(false);
        		
        	}
        });
		
	}
	
 	/**
 	 * Turns the visible rectangle in view pixels into {first col, last col, first row, last row},
 	 * undoing the scale about the grid origin and clamping each entry to 0..n-1. With space 20,
 	 * row labels 100, xscale 2, size 16 and a visible span from x 440 to 760, the columns are
 	 * floor(160/16)=10 to ceil(320/16)+1=21.
 	 */
 	private int[] getVisibleRange(Rectangle rc){

		int[] ret=new int[4];
		// left-top corner coordinates
		double x0=space+width_rowLabel+(rc.x-space-width_rowLabel)/xscale;
		double y0=space+width_colLabel+(rc.y-space-width_colLabel)/yscale;		
		// right-bottom corner coordinates
		double x1=space+width_rowLabel+(rc.x+rc.width-space-width_rowLabel)/xscale;
		double y1=space+width_colLabel+(rc.y+rc.height-space-width_colLabel)/yscale;
		// first visible column index
		ret[0]=(int)Math.floor((x0-space-width_rowLabel)/size);
		if(ret[0]<1) ret[0]=0;
		if(ret[0]>cols-1) ret[0]=cols-1;
		// last visible column index
		ret[1]=(int)Math.ceil((x1-space-width_rowLabel)/size)+1;
		if(ret[1]<1) ret[1]=0;
		if(ret[1]>cols-1) ret[1]=cols-1;
		// first visible row index
		ret[2]=(int)Math.floor((y0-space-width_colLabel)/size);
		if(ret[2]<1) ret[2]=0;
		if(ret[2]>rows-1) ret[2]=rows-1;
		// last visible row index
		ret[3]=(int)Math.ceil((y1-space-width_colLabel)/size)+1;
		if(ret[3]<1) ret[3]=0;
		if(ret[3]>rows-1) ret[3]=rows-1;

	    return ret;
	}
 	
	/**
	 * NaN gets the missing-value colour; other values are clamped to [min,max], then interpolated
	 * within their zone. With min 0, both medians 2, max 4 and green-black-red stops, 3 maps
	 * halfway from black to red, giving (127,0,0).
	 */
	private Color getColorByValue(double value) {
		Color color;

		if (Double.isNaN(value)) return vacantColor;
	
		// value beyond boundary?
		if (value > max) value = max;
		if (value < min) value = min;
		
		// Distinct medians give three zones: min to medianLow, medianLow to medianUp and medianUp
		// to max.
		if (medianLow != medianUp) {
			double mm = (medianLow + medianUp) / 2;

			if (value <= medianLow) {
				color = MapColor(value, medianLow, min, colorMin, colorMedianLow);
			}
			else {
				if (value <= medianUp) color = MapColor(value, medianUp, medianLow, colorMedianLow, colorMedianUp);
				else color = MapColor(value, max, medianUp, colorMedianUp, colorMax);
			}
		} else {
			if (value <= medianLow) color = MapColor(value, medianLow, min, colorMin, colorMedianLow);
			else color = MapColor(value, max, medianLow, colorMedianLow, colorMax);
		}
		return color;					
	}

	/**
	 * Linear interpolation per channel, truncated to int. When Up equals Bottom the fraction is
	 * NaN or infinite; a NaN fraction casts every channel to 0, giving black.
	 */
	private Color MapColor(double value, double Up, double Bottom, Color lowColor, Color upColor){
		value = (value - Bottom) / (Up - Bottom);
		int r, g, b;
			
		int R1 = lowColor.getRed();
		int R2 = upColor.getRed();
		int G1 = lowColor.getGreen();
		int G2 = upColor.getGreen();
		int B1 = lowColor.getBlue();
		int B2 = upColor.getBlue();
			
		r = (int)(value * (R2 - R1) + R1);
		g = (int)(value * (G2 - G1) + G1);
		b = (int)(value * (B2 - B1) + B1);
			
		Color color = new Color(r, g, b);
		return color;
		
	}
	
	class ViewPanel extends JPanel{

		public ViewPanel(){			
		}
		/**
		 * Preferred size is the scaled grid plus row labels and two margins, plus the legend
		 * width; height uses width_colLabel for the vertical labels. Size 16, 20 columns, xscale 1
		 * and 100-pixel labels give 320+100+40+100 = 560.
		 */
		private void setViewDimension(){
			int width=(int)Math.ceil(size*cols*xscale+width_rowLabel+2*space);
			int height=(int)Math.ceil(size*rows*yscale+width_colLabel+2*space);
		    setPreferredSize(new Dimension(width+widthLegend,height));	
		    revalidate();
		}
		
		/**
		 * Stacks two or three gradient zones of Legandheight pixels, from min at the top down to
		 * max, with each value drawn on its zone boundary. i counts the zones so the max label
		 * lands on the bottom edge, e.g. 3 x 64 = 192 pixels below the top by default.
		 */
		private void DrawLegend(Graphics2D g2, Point point)
		{	
			int width = 15;
			Color[] color = new Color[2];
			int i = 2; // number of color zones excluding highest value
			int bias = 2;
			
			DecimalFormat format = new DecimalFormat("0.###");

			if (medianLow != medianUp){	
				LegendColor(color, 0);
				
				GradientPaint gp = new GradientPaint(point.x, point.y, color[0], point.x, point.y + Legandheight, color[1]);
				
				LegendColor(color, 1);
				GradientPaint gp2 = new GradientPaint(point.x, point.y + Legandheight, color[0], point.x, point.y + 2*Legandheight, color[1]);
				
				LegendColor(color, 2);
				GradientPaint gp3 = new GradientPaint(point.x, point.y + 2*Legandheight, color[0], point.x, point.y + 3*Legandheight, color[1]);
				
				g2.setPaint(gp);
				g2.fillRect(point.x, point.y, width, Legandheight);
				
				g2.setPaint(gp2);
				g2.fillRect(point.x, point.y + Legandheight, width, Legandheight);
				
				g2.setPaint(gp3);
				g2.fillRect(point.x, point.y + 2*Legandheight, width, Legandheight);
					
				String str1 = format.format(min);
				g2.setColor(Color.black);
				g2.drawString(str1, point.x+width+bias, point.y );
				
				str1 = format.format(medianLow);
				g2.drawString(str1, point.x + width +bias, point.y+Legandheight );
					
				str1 = format.format(medianUp);
				g2.drawString(str1, point.x + width + bias , point.y + 2*Legandheight);
				
				i = 3;
			}
			else
			{	
				LegendColor(color, 0);
				GradientPaint gp = new GradientPaint(point.x, point.y, color[0], point.x, point.y + Legandheight, color[1]);
					
				LegendColor(color, 3);
				GradientPaint gp2 = new GradientPaint(point.x, point.y + Legandheight, color[0], point.x, point.y + 2*Legandheight, color[1]);

				g2.setPaint(gp);
				g2.fillRect(point.x, point.y, width, Legandheight);
				
				g2.setPaint(gp2);
				g2.fillRect(point.x, point.y + Legandheight, width, Legandheight);
				
				String str = format.format(min);
			    g2.setColor(Color.black);
		        g2.drawString(str, point.x + width + bias, point.y );
		        
			    // In two-zone mode both medians are equal, so their mean is that shared value.
			    str = format.format((medianUp + medianLow)/2);		
			    g2.drawString(str, point.x + width + bias , point.y + Legandheight );

			    i = 2;
			}
			String str = format.format(max);
			
			g2.drawString(str, point.x + width , point.y + i * Legandheight  );

		}
		
		
		/**
		 * Fills color with the start and end of a zone; zone 3, used in two-zone mode, spans
		 * medianLow to max.
		 */
		private void LegendColor(Color[] color, int zone)
		{
			switch(zone)
			{
				// min -- medianLow
				case 0:
					color[0] = colorMin;
					color[1] = colorMedianLow;
					break;
				// medianLow -- medianUp
				case 1:
					color[0] = colorMedianLow;
					color[1] = colorMedianUp;
					break;
				// medianUp -- max
				case 2: 
					color[0] = colorMedianUp;
					color[1] = colorMax;
					break;
				// medianLow -- max
				default:
					color[0] = colorMedianLow;
					color[1] = colorMax;
					break;
			}
		}
			
		
		/**
		 * Overrides paint instead of paintComponent: the super call clears the background, then
		 * everything is drawn directly, so borders and children are not painted.
		 */
		public void paint(Graphics g){
			super.paintComponent(g);
			drawImage((Graphics2D)g, false);
		}

		/**
		 * Builds an opaque ARGB bitmap for the cell range Cs..Ce by Rs..Re, both inclusive, at xr
		 * by yr pixels per cell; 20 columns at xr 2.5 give dw 50. Axes at or above 1 repeat each
		 * cell over rounded pixel spans. Axes below 1 average several cells into one pixel, e.g.
		 * yr 0.25 averages four data rows per pixel row.
		 */
		private void createImageFromAvgData(double xr, double yr, int Cs, int Ce, int Rs, int Re) {

			if(Rs < 0) Rs = 0;
			if(Re > rows) Re = rows;
			if(Cs < 0) Cs = 0;
			if(Ce > cols) Ce = cols;
			int dw = (int)((Ce - Cs + 1) * xr);
			int dh = (int)((Re - Rs + 1) * yr);
					
			int sw = Ce - Cs + 1;
			int sh = Re - Rs + 1;

			int[] iArray = new int[dw * dh];
	
			int color = 0, y1, y2 = 0, x1, x2 = 0, st0, st1, maxR, maxC;
			float value;
			maxR = rows - Rs;
			maxC = cols - Cs;
			Color ct;
			if(xr >= 1 && yr >=1) {
				st0 = st1 = 0;
				for(int i = 0; i < sh; i++) {
					y1 = y2;
					y2 = Math.round((float)(yr * (i + 1)));
					if(y2 > dh) y2 = dh;
					x2 = 0;
					// Starts one row above y1 because st1 moves down by dw before each pixel row
					// is written.
					st0 = dw * (y1 - 1);
					for(int j = 0; j < sw; j++) {
						color = 256;
						x1 = x2;
						x2 = Math.round((float)(xr * (j + 1)));
						if(x2 > dw) x2 = dw;
						st1 = st0;
						ct = getColorByValue(kmeans_results.Data[Rs + i][Cs + j]);
						color =  0xFF000000 | ct.getRed() << 16 | (ct.getGreen() << 8) | ct.getBlue();
						for(int m = y1; m < y2; m++){
							st1 += dw;
							for(int n = x1; n < x2; n++){
								iArray[st1 + n] = color;
							}
						}		
					}
				}
			} else if(xr >= 1 && yr < 1) {
				int col = 0;
				// Inverted to data rows per pixel row; y2 is capped at the rows left after Rs so
				// the average never reads past the data.
				yr = 1f / yr;
				for(int i = 0; i < dh; i++) {
					y1 = y2;
					y2 = Math.round((float)(yr * (i + 1)));
					x2 = 0;
					if(y2 > maxR) y2 = maxR;
					
					for(int j = 0; j < sw; j++) {
						value = 0;
						for(int m = y1; m < y2; m++) {	
							value += kmeans_results.Data[Rs + m][Cs + j];
						}
						// Values are summed as float and divided by the number of rows averaged.
						value /= (y2 - y1);	
						x1 = x2;
						x2 = Math.round((float)(xr * (j + 1)));
						if(x2 > dw) x2 = dw;
						ct = getColorByValue(value);
						color =  0xFF000000 | ct.getRed() << 16 | (ct.getGreen() << 8) | ct.getBlue();
						for(int n = x1; n < x2; n++){	
							iArray[col++] = color;
						}	
					}
				}		
			} else if (xr < 1 && yr >=1) {
				// Inverted to data columns per pixel; each output pixel averages columns x1 to
				// x2-1, capped at the columns left after Cs.
				xr = 1f / xr;
				int st = 0;

				for(int i = 0; i < sh; i++) {
					y1 = y2;
					y2 = Math.round((float)(yr * (i + 1)));
					if(y2 > dh) y2 = dh;
					x2 = 0;
					for(int j = 0; j < dw; j++) {
						value = 0;
						x1 = x2;
						x2 = Math.round((float)(xr * (j + 1)));
						if(x2 > maxC) x2 = maxC;
						for(int m = x1; m < x2; m++) {
							value += kmeans_results.Data[Rs + i][Cs + m];
						}
						value /= (x2 - x1);
						ct = getColorByValue(value);
						iArray[st + j] = 0xFF000000 | ct.getRed() << 16 | (ct.getGreen() << 8) | ct.getBlue();
					}
					// replicate the computed row for the remaining pixel rows of this data row
					for(int j = y1 + 1; j < y2 ; j++) {
						// Copies the first pixel row of this data row down to the remaining
						// y2-y1-1 pixel rows instead of recomputing them.
						System.arraycopy(iArray,st,iArray,st + dw * (j - y1),dw);
					}
					st += dw * (y2 - y1);
				}
			} else {
				// Both axes reduced: each pixel averages a block of up to 1/xr columns by 1/yr
				// rows.
				xr = 1f / xr;
				yr = 1f / yr;
				int col = 0;
				for(int i = 0; i < dh; i++) {
					y1 = y2;
					y2 = Math.round((float)(yr * (i + 1)));
					x2 = 0;
					if(y2 > maxR) y2 = maxR;
					for(int j = 0; j < dw; j++) {
						value = 0;
						x1 = x2;
						x2 = Math.round((float)(xr * (j + 1)));
						if(x2 > (cols - Cs)) x2 = (cols - Cs);
						for(int m = x1; m < x2; m++){
							for(int n = y1 ; n < y2; n++){
								value += kmeans_results.Data[Rs + n][Cs + m];
							}	
						}
						value /= ((x2 - x1) * (y2 - y1));
						ct = getColorByValue(value);
						iArray[col++] =  0xFF000000 | ct.getRed() << 16 | (ct.getGreen() << 8) | ct.getBlue();
					}
				}
			}

			// Wraps the pixel array, one scanline of dw pixels per row, into an image through the
			// app frame; drawImage reuses it while m_noChange is true.
			m_img = m_appFrame.createImage(new MemoryImageSource(dw, dh, iArray, 0, dw));
			
		}
		
		/**
		 * Draws the legend in view coordinates, then moves the origin to the grid corner and draws
		 * the cells for the visible range, or every cell when saving. Both branches leave the
		 * transform scaled by yscale vertically and 1 horizontally, so row labels at i*size line
		 * up with their rows. The transform is then rotated for the column labels.
		 */
		private void drawImage(Graphics2D g2d, boolean isSaveImage)
		{
			FontRenderContext frc = g2d.getFontRenderContext();
			TextLayout layout = null;
			// The legend starts one margin to the right of the scaled grid.
			Point point = new Point((int)(cols * size * xscale + space + width_rowLabel + space) ,space + width_colLabel );
			g2d.setFont(m_Font);
			DrawLegend(g2d, point);
			g2d.translate(space + width_rowLabel, space + width_colLabel);

			
			Rectangle rc=this.getVisibleRect();
			int[] index = getVisibleRange(rc);   // get the visible index then we only need to draw a fraction of entire range
	
			// The visible rectangle covers only the scrolled part, so saving forces the full index
			// range.
			if(isSaveImage) {
				index[2]=0;
				index[0]=0;
				index[1]=cols-1;
				index[3]=rows-1;
				
				System.out.println("Save image");
			}

			double xr = size*xscale;
			double yr = size*yscale;
		
			// At 4 or more pixels per cell each way, cells are drawn as rectangles in unscaled
			// cell units under a scale transform; smaller cells use the averaged bitmap.
			if(yr>=4 && xr>=4){
				g2d.scale(xscale, yscale);
				for(int i =index[2]; i <= index[3]; i++) {
					for(int j = index[0]; j <= index[1] ; j++) {
					    Color cv = getColorByValue(kmeans_results.Data[i][j]);
						g2d.setColor(cv);
						g2d.fillRect(j * size, i * size, size, size);		
					}
				}
				
				g2d.scale(1.0 / xscale, 1);
				
		
			} else {

				// Rebuilds only after a state change; later repaints reuse the bitmap, drawn at
				// the pixel position of the first visible cell.
				if(!m_noChange)
					createImageFromAvgData(xr, yr, index[0], index[1], index[2], index[3]);
		
				g2d.drawImage(m_img, (int)(index[0] * size * xscale), (int)(index[2] * size * yscale), null);	
		
			   	
				g2d.scale(1, yscale);
				m_noChange = true;	
			}
		
		   
			g2d.setColor(Color.BLACK);
			
			//row label
			g2d.translate(-width_rowLabel , height_rowLabel  );  
			int gap = 3;

			// draw visible row labels
			if (m_Font.getSize() * yscale > 1 && rc.x < space + width_rowLabel){
				for (int i = index[2]; i <= index[3]; i++){
					
					// Cluster numbers are 1-based, hence the minus one into groupColor.
					if(selected[i]) {
						g2d.setColor(selectColor);
					}
					else g2d.setColor(groupColor[kmeans_results.clusters[kmeans_results.rowIndexMap[i]] - 1]);
					// Same cumulative-size walk as resetLabelExtent, so the drawn text matches the
					// measured widths.
					int j,k=0;
					for(j = 0; j < kmeans_results.size.length; j++) {
						k += kmeans_results.size[j];
							if(k >= (i + 1)){
							k = j + 1;
							break;
						}	
					}	
					String label = " [cluster_" + k + "]" ;
					
					if(kmeans_results.objNames[i] != null) {
						label = kmeans_results.objNames[i] + " [cluster_" + k + "]" ;
					}
	
					// Right alignment ends each label gap pixels before the grid; left alignment
					// starts it gap pixels into the left margin.
					if (alignRight) {
						layout = new TextLayout(label ,m_Font,frc);
						Rectangle2D rect = layout.getBounds();
						g2d.drawString(label, (int)(width_rowLabel - rect.getWidth() - gap), i*size + gap );			
					}
					else g2d.drawString(label, -gap , i * size  );			
				}
	
			}
			// column labels
			
			g2d.translate(width_rowLabel + height_colLabel * xscale , -height_rowLabel );
			// Restores unit vertical scale and applies xscale, then rotates a quarter turn
			// counterclockwise: text runs upward and its y coordinate j*size moves along the
			// columns.
			g2d.scale(xscale, 1 / yscale);
			g2d.setColor(Color.black);
			g2d.rotate(-Math.PI / 2);
			
			// Column labels are skipped when the scaled font is under a pixel or the view is
			// scrolled below the label band.
			if (m_Font.getSize() * xscale > 1 && rc.y < space + width_colLabel ){
				for (int j=index[0];j<=index[1];j++){
					
					// With sample groups, each column label takes its group's colour; otherwise it
					// keeps the black set above.
					if(grpColorOfSample != null) 
						g2d.setColor(grpColorOfSample[kmeans_results.groupIDofSample[j]]);

					// Top alignment shifts each label so it ends gap pixels beyond width_colLabel,
					// at the top of the band; otherwise it starts gap pixels above the grid.
					if(alignTop) {
						layout = new TextLayout(kmeans_results.featureName[j],m_Font,frc);
						Rectangle2D rect = layout.getBounds();
						g2d.drawString(kmeans_results.featureName[j],(int)(width_colLabel - rect.getWidth() + gap), j * size  );		
					}
					else g2d.drawString(kmeans_results.featureName[j],gap, j * size   );				
					
				}
					
			}
						
		}
	     
	}

}
