package NCTR.app.arraytrack.vs2.viewers.imgviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows an image (in RGB, 8 bits a sample) pixel for pixel (ResizePolicy.NONE). With mouse drag policy
 * MOUSE_DRAG_PAN a drag moves the image. Two tool windows change the display only: intensity
 * (a gain on every sample) and blur or sharpen (a 3x3 convolution). Toggled graphics are a
 * frame around the image and a plus at its centre.
 */
public class PrimaryImageDisplayPane extends JComponent {

	private static final long serialVersionUID = 1L;

	/** Mouse drag policy: drags do nothing. */
	public static final int MOUSE_DRAG_NONE = 0;
	/** Mouse drag policy: a drag pans the image. */
	public static final int MOUSE_DRAG_PAN = 2;

	private final BufferedImage baseImage;
	private BufferedImage shownImage;
	private final String imageFileName;
	private int mouseDragPolicy = MOUSE_DRAG_NONE;
	private int offsetX, offsetY, dragX, dragY;
	private boolean showBorderAndPlus;
	private double gain = 1;
	private int sharpness;
	private JDialog mappingToolWidget, sharpWidget;

	public PrimaryImageDisplayPane(RenderedImage img, ResizePolicy policy, String image_file_name) {
		baseImage = toRGB(img);
		shownImage = baseImage;
		imageFileName = image_file_name;
		setOpaque(true);
		setBackground(Color.BLACK);
		setPreferredSize(new Dimension(Math.min(800, baseImage.getWidth()), Math.min(600, baseImage.getHeight())));
		setToolTipText(image_file_name);
		MouseAdapter panner = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dragX = e.getX();
				dragY = e.getY();
			}
			public void mouseDragged(MouseEvent e) {
				if (mouseDragPolicy != MOUSE_DRAG_PAN || !SwingUtilities.isLeftMouseButton(e))
					return;
				offsetX += e.getX() - dragX;
				offsetY += e.getY() - dragY;
				dragX = e.getX();
				dragY = e.getY();
				repaint();
			}
		};
		addMouseListener(panner);
		addMouseMotionListener(panner);
	}

	/** The image converted to 8-bit RGB (one band is shown grey, two as red and green). */
	static BufferedImage toRGB(RenderedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		if (img.getColorModel() != null) {
			Graphics2D g = rgb.createGraphics();
			g.drawRenderedImage(img, new java.awt.geom.AffineTransform());
			g.dispose();
			return rgb;
		}
		java.awt.image.Raster in = img.getData();
		WritableRaster out = rgb.getRaster();
		int nb = in.getNumBands();
		int[] row = new int[w];
		for (int b = 0; b < 3; b++)
			for (int y = 0; y < h; y++) {
				if (b < nb)
					in.getSamples(in.getMinX(), in.getMinY() + y, w, 1, b, row);
				else if (nb == 1)
					in.getSamples(in.getMinX(), in.getMinY() + y, w, 1, 0, row);
				else
					java.util.Arrays.fill(row, 0);
				for (int x = 0; x < w; x++)
					row[x] = Math.max(0, Math.min(255, row[x]));
				out.setSamples(0, y, w, 1, b, row);
			}
		return rgb;
	}

	public void setMouseDragPolicy(int policy) {
		mouseDragPolicy = policy;
	}

	public void toggleBorderAndPlus() {
		showBorderAndPlus = !showBorderAndPlus;
		repaint();
	}

	/** The image as shown (after intensity and sharpness changes). */
	BufferedImage getShownImage() {
		return shownImage;
	}

	private void updateShownImage() {
		BufferedImage img = (gain == 1 ? baseImage : new RescaleOp((float) gain, 0, null).filter(baseImage, null));
		if (sharpness != 0) {
			float[] k = new float[9];
			if (sharpness < 0) {
				// blur: mix the pixel with its 3x3 mean
				float mix = -sharpness / 2f;
				for (int i = 0; i < 9; i++)
					k[i] = mix / 9;
				k[4] += 1 - mix;
			} else {
				// sharpen: subtract the 3x3 mean of the neighbours
				float amt = sharpness / 2f;
				for (int i = 0; i < 9; i++)
					k[i] = -amt / 8;
				k[4] = 1 + amt;
			}
			img = new ConvolveOp(new Kernel(3, 3, k), ConvolveOp.EDGE_NO_OP, null).filter(img, null);
		}
		shownImage = img;
		repaint();
	}

	/** Window with a slider for the display intensity (gain 1/4 to 16). */
	public JDialog getMappingToolWidget() {
		if (mappingToolWidget == null) {
			final JSlider slider = new JSlider(-20, 40, 0);
			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (!slider.getValueIsAdjusting()) {
						gain = Math.pow(2, slider.getValue() / 10.0);
						updateShownImage();
					}
				}
			});
			mappingToolWidget = toolWindow("Display Intensity", "darker / brighter", slider);
		}
		return mappingToolWidget;
	}

	/** Window with a slider from blur to sharpen. */
	public JDialog getSharpWidget() {
		if (sharpWidget == null) {
			final JSlider slider = new JSlider(-2, 2, 0);
			slider.setSnapToTicks(true);
			slider.setMajorTickSpacing(1);
			slider.setPaintTicks(true);
			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (!slider.getValueIsAdjusting()) {
						sharpness = slider.getValue();
						updateShownImage();
					}
				}
			});
			sharpWidget = toolWindow("Blur or Sharpen", "blur / sharpen", slider);
		}
		return sharpWidget;
	}

	private JDialog toolWindow(String title, String label, JSlider slider) {
		JDialog d = new JDialog(SwingUtilities.getWindowAncestor(this), title + (imageFileName != null ? " - " + imageFileName : ""));
		d.getContentPane().add(new JLabel(label), BorderLayout.NORTH);
		d.getContentPane().add(slider, BorderLayout.CENTER);
		d.pack();
		d.setLocationRelativeTo(this);
		return d;
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		int iw = shownImage.getWidth(), ih = shownImage.getHeight();
		int x = offsetX, y = offsetY, w = iw, h = ih;
		g.drawImage(shownImage, x, y, w, h, null);
		if (showBorderAndPlus) {
			g.setColor(Color.YELLOW);
			g.drawRect(x, y, w - 1, h - 1);
			int cx = x + w / 2, cy = y + h / 2, arm = Math.max(5, Math.min(w, h) / 20);
			g.drawLine(cx - arm, cy, cx + arm, cy);
			g.drawLine(cx, cy - arm, cx, cy + arm);
		}
		g.dispose();
	}
}
