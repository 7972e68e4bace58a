/*
 * Paints a Swing border by tiling an image over strips along each edge. Each edge has its own
 * thickness, kept in a map keyed by SwingConstants edge values and defaulting to 5 pixels. The
 * image is copied once at construction into an ARGB BufferedImage, which TexturePaint needs.
 */
package NCTR.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class TextureBorder implements Border {

  BufferedImage textureImg;

  Insets insets;

  Map<Integer, Integer> thicknessByEdge = new HashMap<Integer, Integer>();

  static final int defaultEdgeThickness = 5;

  public TextureBorder(Image img) {
    textureImg = createBufferedImage(img);
  }

  public void setBorderThickness(int edge, int thickness) {
    thicknessByEdge.put(edge, thickness);
  }

  public int getBorderThickness(int edge) {
    Integer t = thicknessByEdge.get(edge);
    return t != null ? t.intValue() : defaultEdgeThickness;
  }

  public Insets getBorderInsets(Component c) {
    // Insets are twice the painted thickness. With the default 5, content sits 10 pixels in,
    // leaving a 5-pixel unpainted gap inside the texture.
    return new Insets(2 * getBorderThickness(SwingConstants.TOP), 2 * getBorderThickness(SwingConstants.LEFT), 2 * getBorderThickness(SwingConstants.BOTTOM), 2 * getBorderThickness(SwingConstants.RIGHT));
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int width,
  int height) {
    Graphics2D g2d = (Graphics2D) g;
    // The tile is anchored at the graphics origin, not at x,y, so the pattern lines up with the
    // component's coordinate space.
    Rectangle anchor = new Rectangle(0, 0, textureImg.getWidth(null), textureImg.getHeight(null));
    TexturePaint paint = new TexturePaint(textureImg, anchor);
    g2d.setPaint(paint);
    int th_t = getBorderThickness(SwingConstants.TOP);
    int th_b = getBorderThickness(SwingConstants.BOTTOM);
    int th_l = getBorderThickness(SwingConstants.LEFT);
    int th_r = getBorderThickness(SwingConstants.RIGHT);
    // Eight rectangles cover the frame: the left and right sides between the top and bottom
    // strips, then three bottom pieces and three top pieces.
    g2d.fillRect(x, y + th_t, th_l, height - th_t - th_b);
    g2d.fillRect(x + width - th_r, y + th_t, th_r, height - th_t - th_b);
    g2d.fillRect(x, y + height - th_b, th_l, th_b);
    g2d.fillRect(x + th_l, y + height - th_b, width - th_l - th_r, th_b);
    g2d.fillRect(x + width - th_r, y + height - th_b, th_r, th_b);
    g2d.fillRect(x, y, th_l, th_t);
    g2d.fillRect(x + th_l, y, width - th_l - th_r, th_t);
    g2d.fillRect(x + width - th_r, y, th_r, th_t);
  }

  public boolean isBorderOpaque() {
    return true;
  }

  public BufferedImage createBufferedImage(Image img) {
    // The image must already be loaded; otherwise getWidth returns -1 and the BufferedImage
    // constructor throws.
    BufferedImage bimg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    Graphics g = bimg.createGraphics();
    g.drawImage(img, 0, 0, null);
    g.dispose();
    return bimg;
  }
}
