/*
 * Draws a square heatmap of pairwise values between the data sets of a correlation matrix, with
 * one colored block per pair, sample names on the left and rotated along the top, and a gradient
 * legend on the right. The constructor takes the data sets from the matrix and orders them by
 * hierarchical clustering of the same pairwise values. It also measures the label extents that fix
 * where the grid starts. The inner panel then paints labels, blocks and legend, sharing the scale,
 * block size and display-order map. A popup menu on the inner panel changes the scale or block
 * size, resizes the scroll area, or saves the painted panel as an image.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.analysis.clustering.ClUtils;
import NCTR.app.arraytrack.vs2.analysis.clustering.Cluster;
import NCTR.app.arraytrack.vs2.analysis.clustering.FileFilters;
import NCTR.util.math.Common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

public class CMatrixHeatmapPanel extends JPanel {

	CorrelationMatrix    m_corrMatrix;
	CorrelationMatrixPanel m_cmPanel;
	HeatmapPanel m_interPanel;
	Font   m_font;

	/**
	 * Multiplies both the painted graphics and the preferred size. The menu multiplies it by 1.1
	 * or 0.9, or resets it to 1, so two scale-ups give 1.21.
	 */
	double m_scale  = 1;    // scale of heatmap panel
	/**
	 * Widest label extent seen so far; it only ever grows. It offsets the grid both horizontally
	 * and vertically, so the grid starts at m_text_width + m_gap on both axes.
	 */
	double m_text_width    = 0.0;
	double m_text_height   = 0.0;
	/**
	 * The constructor overwrites both of these, giving font size 10 + 2 = 12 for the block and 14
	 * for the gap.
	 */
	int    m_size   = 12;   // each block of heatmap
	int    m_gap = m_size + 2;

	/**
	 * Range of the off-diagonal values drawn by the last paint; drawHeatmap resets and refills it,
	 * and drawLegend labels the gradient with it.
	 */
	double m_maxR, m_minR;
	/**
	 * Label extent plus one pixel, indexed by display position rather than by index in m_dsets.
	 */
	double[] m_shift_x = null;
	double[] m_shift_y = null;

	List<DbDataSetDescr> m_dsets;

	/**
	 * Static, so every heatmap's save dialog opens in the folder last chosen from any of them.
	 */
	protected static File last_user_path = null;

	/**
	 * Maps display position to an index in m_dsets; clustering fills it, or it is reset to the
	 * identity order.
	 */
	int[] idMap = null;

	class mouseAdaptor extends MouseAdapter {

		/**
		 * The popup trigger is checked on both press and release because platforms differ on which
		 * event carries it.
		 */
		public void mousePressed(MouseEvent e) { showPopup(e);   }
		public void mouseReleased(MouseEvent e){ showPopup(e); }
		
		private void showPopup(MouseEvent e) {
			
			if (e.isPopupTrigger()) {
				// A new menu with new listeners is built on every trigger.
				JPopupMenu pop = new JPopupMenu();
				JMenuItem ScaleUp = new JMenuItem("Scale Up");
				JMenuItem ScaleDown = new JMenuItem("Scale Down");
				JMenuItem ActualSize = new JMenuItem("Actual Size");
				JMenuItem BlockSize = new JMenuItem("Set Block Size ...");
				JMenuItem save = new JMenuItem("Save image ...");
				pop.add(save);
				pop.add(ScaleUp);
				ScaleUp.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						if (e.getActionCommand().equals("Scale Up")){
							m_scale *= 1.1;
							resetScrollSize();
							m_interPanel.repaint();
						}
					}
				});
				pop.add(ScaleDown);
				ScaleDown.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						if (e.getActionCommand().equals("Scale Down")){
							m_scale *= 0.9;
							resetScrollSize();
							m_interPanel.repaint();
						}
					}
				});
				pop.add(ActualSize);
				ActualSize.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						if (e.getActionCommand().equals("Actual Size")){
							m_scale = 1;
							resetScrollSize();
							m_interPanel.repaint();
						}
					}
				});
				pop.add(BlockSize);
				BlockSize.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						if (e.getActionCommand().equals("Set Block Size ...")){
							// Returns null on cancel; input that is not an integer makes parseInt
							// throw, the exception is swallowed, and the block size stays as it
							// was.
							String obj = JOptionPane.showInputDialog(
									"Enter an integer for new block size", m_size);
							if (obj != null){
								try {
									int tmp = Integer.parseInt(obj);
									// Only the block size changes; m_gap keeps the value derived
									// from the font.
									m_size = tmp;
									resetScrollSize();
									m_interPanel.repaint();
								}  catch (Exception e1){}
							}
						}
					}
				});
				save.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						if (e.getActionCommand().equals("Save image ...")){							
							JFileChooser chooser = new JFileChooser (last_user_path);
							FileFilter filter = FileFilters.getImageFileFilter(); 
							chooser.addChoosableFileFilter(filter);
							chooser.setAcceptAllFileFilterUsed(false);
							int returnVal = chooser.showSaveDialog(m_interPanel);
							if(returnVal == JFileChooser.APPROVE_OPTION) {
								String fileName = chooser.getSelectedFile().getPath();
								last_user_path = chooser.getSelectedFile().getParentFile();
								try {
									// A name with no extension, such as "map", gets ".png"
									// appended, giving "map.png".
									String ext = ClUtils.getExtension(chooser.getSelectedFile().getName());
									// Check for extension
									if(chooser.getFileFilter() instanceof FileFilters.ImageFileFilter && 
											(ext == null || ext == "") ) { 
											fileName += ".png";
									} 

									File file = new File(fileName);
									// Only files the image filter accepts are written. The image
									// has the panel's current on-screen size, and the format name
									// passed to ImageIO is the file's extension.
									if (filter.accept(file)){
										Dimension size = m_interPanel.getSize();
										BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
										m_interPanel.paint(img.createGraphics());	
										ext = ClUtils.getExtension(file);
										ImageIO.write(img, ext, file);
									} else {
										System.out.println("File extension is not matched");
									}
								} catch (IOException ex){
									System.out.println(ex.getMessage());
								}	
							}
						}
					}
				});
				pop.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * Side = (text width + gap + block × count) × scale, with four gaps added to the width for the
	 * legend. For example, text 60, gap 14, block 12, 10 sets and scale 1 give 194, so the size is
	 * 250 × 194.
	 */
	private void resetScrollSize() {
		int num_dsets = m_dsets.size();
		int size  = (int)((m_text_width + m_gap + m_size*num_dsets)*m_scale);
		m_interPanel.setPreferredSize(new Dimension(size + 4*m_gap, size));
		m_interPanel.revalidate();
	}

	/**
	 * Order matters here: m_dsets and the shift arrays must exist before orderSamples. That call
	 * fills idMap and m_text_width, which the size computed next depends on.
	 */
	public CMatrixHeatmapPanel(CorrelationMatrixPanel cmPanel, CorrelationMatrix cmatrix) {
		super(new BorderLayout());

		m_corrMatrix = cmatrix;
		m_cmPanel = cmPanel;
		// Placeholders only; every paint recomputes both in drawHeatmap.
		m_maxR = Double.MIN_VALUE;
		m_minR = Double.MAX_VALUE;
		m_font = new Font("Arial", Font.PLAIN, 10);
		m_size = m_font.getSize()+ 2;
		m_gap  = m_size + 2;
		m_dsets = m_corrMatrix.getDataSetDescriptions();
		int num_dsets = m_dsets.size();
		m_shift_x = new double[num_dsets];
		m_shift_y = new double[num_dsets];
		orderSamples();
		int size = (int)(m_text_width + m_gap + m_size*num_dsets);

		m_interPanel = new HeatmapPanel();
		m_interPanel.setPreferredSize(new Dimension(size + 4*m_gap + 20, size+20));

		JScrollPane scroller = new JScrollPane(m_interPanel);
		add(scroller,BorderLayout.CENTER);
		m_interPanel.addMouseListener( new mouseAdaptor());
	}

	/**
	 * False restores the matrix's own order, and true reclusters. Both recompute label shifts, but
	 * neither repaints.
	 */
	public void changeSampleOrderState(boolean useHCA){
		if (!useHCA){
			for(int i=0;i<idMap.length;i++) idMap[i] = i;
			calculateShift();
		} else orderSamples();
	}

	/*
	 * In order to sort order in hierarchical clustering tree
	 * We need only correlation between samples.
	 */
	public void orderSamples(){

		// Builds a symmetric float matrix using the measure of the current bar mode, with 1 on the
		// diagonal, as input for clustering.
		int num_dsets = m_dsets.size();
		float[][] rVal = new float[num_dsets][num_dsets];
		for (int dset1_ix=0; dset1_ix<num_dsets; dset1_ix++) {
			DbDataSetDescr dset1 = m_dsets.get(dset1_ix);
			for (int dset2_ix=0; dset2_ix<num_dsets; dset2_ix++) {
				DbDataSetDescr dset2 = m_dsets.get (dset2_ix);
				double r = 1.;
				if (dset1_ix != dset2_ix) {
					// RZ standardizes r by the panel's mean and SD: r = 0.9 with mean 0.8 and SD
					// 0.05 gives 2.0.
					if (m_cmPanel.getCorrelationBarMode() == CorrelationMatrixPanel.CorrelationBarMode.RZ) {
						// get r value between 2 samples
						r = m_corrMatrix.getCorrelation (dset1, dset2);
						// covert it into RZ score
						r = (r - m_cmPanel.getMeanRs())/m_cmPanel.getSDevRs();  
					}
					else if (m_cmPanel.getCorrelationBarMode() == CorrelationMatrixPanel.CorrelationBarMode.R)
						r = m_corrMatrix.getCorrelation (dset1, dset2);  
					else
						r = m_corrMatrix.getConcordancy(dset1, dset2);

					// if Nan if found, replace with 0
					if (!Common.isFiniteNum (r))
						r = 0.;         
				}
				// Both mirrored cells are written, and the later visit of a pair writes them last.
				rVal[dset1_ix][dset2_ix] = rVal[dset2_ix][dset1_ix] = (float)r;
			}
		}
		Cluster cl = new Cluster(1);
		// The returned order becomes idMap, the display position for each data set.
		idMap = cl.getSampleOrder(rVal);
		calculateShift();
	}

	/*
	 * Calculate size of heatmap panel
	 */
	private void calculateShift() {
		// Measures each label in display order and stores its extent plus one per position. The
		// maximum width and height only grow, so reordering never shrinks the grid offset.
		int num_dsets = m_dsets.size();
		for (int dset_ix=0; dset_ix<num_dsets; dset_ix++) {

			DbDataSetDescr dset = m_dsets.get(idMap[dset_ix]);
			String dset_descr_str = dset.hybName();

			Rectangle2D rc = getExtentOfText(dset_descr_str);
			if(rc.getWidth() > m_text_width) m_text_width = rc.getWidth();
			if(rc.getHeight() > m_text_height) m_text_height = rc.getHeight();
			m_shift_x[dset_ix] = rc.getWidth()+1;
			m_shift_y[dset_ix] = rc.getHeight()+1;			
		}
	}

	/*
	 * paint component to heatmap panel.
	 */
	public void paintComponent(Graphics g) {
		// Forwards to the inner panel so it paints onto this panel's graphics as well.
		super.paintComponent(g);
		if (m_interPanel != null) m_interPanel.paintComponent(g);    	
	}

	/*
	 * draw color indicator
	 */
	private void drawLegend(Graphics2D g2){
		// The legend sits 1.5 gaps right of the grid: text 60, 10 sets, block 12 and gap 14 give x
		// = 60 + 120 + 21 = 201.
		int x = (int)(m_text_width + m_dsets.size()*m_size + 1.5*m_gap);
		int y = (int)m_text_width;
		Paint pt = g2.getPaint();
		g2.fillRect(x,y,16,60);
		// Runs from the max color at the top to the min color 60 pixels below.
		GradientPaint gp1 = new GradientPaint ( x, y, getColor(m_maxR), x,  y+60, getColor(m_minR));
		g2.setPaint(gp1);
		g2.fillRect(x,y,16,60);
		g2.setPaint(pt);
		// Up to two decimals, so 0.8765 prints as "0.88".
		DecimalFormat format = new DecimalFormat("0.##");
		g2.drawString(format.format(m_maxR),x+18,y);
		g2.drawString(format.format(m_minR),x+18,y+60); 
	}

	/*
	 * Draw blocks of heatmap panel.
	 */
	private void drawHeatmap(Graphics2D g2){
		int num_dsets = m_dsets.size();
		// The range is rebuilt on each paint from off-diagonal cells only. NaN fails both
		// comparisons and so leaves the range unchanged.
		m_minR = Double.MAX_VALUE;
		m_maxR = -Double.MAX_VALUE;
		for(int dset1_ix = 0; dset1_ix < num_dsets; dset1_ix++) {
			DbDataSetDescr dset1 = m_dsets.get(idMap[dset1_ix]);
			// The outer index gives the row offset: fillRect(y, x) places display pair (i, j) at
			// column j, row i.
			int x = (int)(dset1_ix * m_size);

			for (int dset2_ix = 0; dset2_ix < num_dsets; dset2_ix++) {

				DbDataSetDescr dset2 = m_dsets.get(idMap[dset2_ix]);
				double r = 1.0;
				g2.setColor(Color.BLACK);
				int y = (int)(dset2_ix * m_size);

				if (dset1_ix != dset2_ix) {
					if (m_cmPanel.getCorrelationBarMode() == CorrelationMatrixPanel.CorrelationBarMode.RZ) {
						r = m_corrMatrix.getCorrelation(dset1, dset2);
						r = (r - m_cmPanel.getMeanRs())/m_cmPanel.getSDevRs();
					} else if (m_cmPanel.getCorrelationBarMode() == CorrelationMatrixPanel.CorrelationBarMode.R){
						r = m_corrMatrix.getCorrelation(dset1, dset2);
					} else {
						r = m_corrMatrix.getConcordancy(dset1, dset2);
					}
					if (m_maxR < r) m_maxR = r;
					if (m_minR > r) m_minR = r;
					// non-finite values are drawn in the NaN color
					if(!Common.isFiniteNum(r)) r = Double.NaN;
				}
				g2.setColor(getColor(r));
				g2.fillRect(y, x, m_size, m_size);

			}
		}
	}

	/*
	 * Draw names of samples
	 */
	private void drawLabel(Graphics2D g2, boolean shift){
		// With shift, each label is right-aligned to end about three pixels left of the grid.
		// Without shift, after the -90° rotation, labels start at the grid's top edge and read
		// upward above each column.
		int num_dsets = m_dsets.size();
		for(int dset_ix = 0; dset_ix < num_dsets; dset_ix++) {
			DbDataSetDescr dset = m_dsets.get(idMap[dset_ix]);
			String dset_descr_str = dset.hybName();
			// Centers the baseline on the block: position 2, block 12 and shift_y 9 give 2.5 × 12
			// + 4.5 = 34.5, which becomes 34.
			int y = (int)((dset_ix + 0.5)*m_size + m_shift_y[dset_ix]/2);
			int x = 0;
			if(shift){
				x = (int)-(m_shift_x[dset_ix] + 2);
			}
			g2.drawString(dset_descr_str,x,y);
		}
	}

	/*
	 * Get width and height of string
	 */
	private Rectangle2D getExtentOfText(String text){
		// Borrows the desktop's graphics only to get a font render context for measuring.
		Graphics g = ArrayTrackDesk.getSharedInstance().getGraphics();
		Graphics2D g2 = (Graphics2D) g;
		g2.setFont(m_font);
		FontRenderContext frc = g2.getFontRenderContext();
		TextLayout layout = new TextLayout(text, m_font, frc);
		// Visual glyph bounds, not advance width.
		Rectangle2D rect = layout.getBounds();
		return rect;
	}

	/*
	 * Get color depends on correlation value
	 */
	private Color getColor(double r) {
		// Non-finite values give black, values within 1e-6 of 1 give red, and others blend red
		// against blue. In RZ mode, r = 1.5 with max 3 gives 192, i.e. Color(192, 0, 63). In R
		// mode, min 0.5 and r = 0.75 give 127, i.e. Color(127, 0, 128).
		Color color = Color.BLACK;
		int red_ix;
		if (!Double.isNaN(r) && !Double.isInfinite(r)) {
			if (Math.abs(r - 1) < 1e-6)
				color = Color.RED;
			else {
				if (m_cmPanel.getCorrelationBarMode() == CorrelationMatrixPanel.CorrelationBarMode.RZ)
					red_ix = (int) (128 + 128 * (r / m_cmPanel.getMaxDistinguishableRZScore ()));
				else if (m_cmPanel.getCorrelationBarMode() == CorrelationMatrixPanel.CorrelationBarMode.R)
					red_ix = (int) (255 * (r - m_cmPanel.getMinDistinguishableRValue ()) / (1 - m_cmPanel.getMinDistinguishableRValue ()));
				else
					red_ix = (int) (255 * (r - m_cmPanel.getMinDistinguishableFCValue ()) / (1 - m_cmPanel.getMinDistinguishableFCValue ()));
				// Clamped so Color never gets a component outside 0..255.
				if (red_ix < 0) red_ix = 0; else if (red_ix > 255) red_ix = 255;
				color = new Color (red_ix, 0, 255 - red_ix);
			}
		}
		return color;
	}

	/*
	 * Panel for heatmap
	 */
	class HeatmapPanel extends JPanel{

		HeatmapPanel(){
			// Null layout: the panel has no children and all content is painted by hand.
			super(null);
		}
		
		private JInternalFrame findInternalFrame(JPanel panel){
			Container ctn = panel.getParent();
			while(!(ctn.getClass().isInstance(new JInternalFrame()))
					&& ctn != null){
				ctn = ctn.getParent();
			}
			if(ctn != null){
			JInternalFrame interf = (JInternalFrame)ctn;
			return interf;
			} else {
				return null;
			}
		}

		/**
		 * Runs on every paint. Once the correlation matrix's frame is closed, it disposes the
		 * heatmap's frame; otherwise the title follows the bar mode, and FC gets the concordance
		 * title.
		 */
		private void checkCloseStatus(){
			JInternalFrame interf = findInternalFrame(this);
			if(findInternalFrame(m_cmPanel).isClosed()){
				interf.dispose();
			} else {
				String title = "Heatmap for Correlation Matrix";
				if(m_cmPanel.getCorrelationBarMode() == CorrelationMatrixPanel.CorrelationBarMode.FC){
					title = "Heatmap for Flag Concordance";
				}
				interf.setTitle(title);
			}
		}
		
		/**
		 * Painting order: scale, move the origin to the grid corner, draw row labels and blocks,
		 * rotate to draw column labels, then undo the rotation and translation. The legend thus
		 * uses scaled but untranslated coordinates.
		 */
		public void paintComponent(Graphics g) {
			super.paintComponent(g);

			checkCloseStatus();

			Graphics2D g2 = (Graphics2D) g;
			g2.scale(m_scale, m_scale);
			g2.setFont(m_font);
			//move position of image 
			g2.translate(m_text_width + m_gap,m_text_width + m_gap);

			// draw labels
			drawLabel(g2,true);

			// draw heatmap
			drawHeatmap(g2);

			//Rotate coordinate system
			g2.rotate(-Math.PI/2);
			// Resets the color, which otherwise stays at the last block's color.
			g2.setColor(Color.BLACK);

			// draw labels
			drawLabel(g2,false);

			g2.rotate(Math.PI/2);
			g2.translate(-(m_text_width + m_gap),-(m_text_width + m_gap));

			drawLegend(g2);
		}
	}
}
