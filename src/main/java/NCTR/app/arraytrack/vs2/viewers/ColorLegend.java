/*
 * Paints a legend of colored blocks with text labels, either stacked in rows or laid out in
 * columns, depending on the orientation fixed at construction. Items are appended with addItem and
 * dropped with clear. paintComponent and getPreferredSize both place each item by its list index,
 * using the same block, text and gap sizes, so changing those sizes moves the painting and the
 * preferred size together.
 */
package NCTR.app.arraytrack.vs2.viewers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

class ColorLegend extends JPanel {
    List<ColorItem> colorItems;
    int compOrientation;
        
    int colorBlockWidth = 30;
    int colorBlockHeight = 20;
    int textWidth = 60;
    int textHeight = 30;
    int gapWidth = 5;
    int gapHeight = 5;

    /**
     * Only VERTICAL is tested for, so any other orientation value gets the horizontal layout.
     */
    public final static int VERTICAL = 0;
    public final static int HORIZONTAL = 1;

    public ColorLegend(int orientation) {
        super(new BorderLayout());
        this.compOrientation = orientation;
        colorItems = new ArrayList<ColorItem>();
    }

    public void addItem(String text, Color c) {
        colorItems.add(new ColorItem(text, c));
    }

    public void clear() {
        colorItems.clear();
    }

    public void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        for (int i = 0; i < colorItems.size(); i++) {
            ColorItem ci = colorItems.get(i);
            int text_x, text_y, color_x, color_y;

            if (compOrientation == VERTICAL) {
                // Each row is max(30, 20) + 5 = 35 pixels tall, so item 2 starts at y 70.
                int top_y = i * (Math.max(textHeight, colorBlockHeight) + gapWidth);

                text_x = 0;
                // The text baseline sits 5 pixels above the block's bottom edge, for example 20 +
                // 70 - 5 = 85 for item 2.
                text_y = colorBlockHeight + top_y - 5;

                // The block goes to the right of the 60-pixel text column, at x 65.
                color_x = textWidth + gapWidth;
                color_y = top_y;
            } else {
                // Each column is max(60, 30) + 5 = 65 pixels wide, with the block on top and the
                // text baseline at y 25 under it.
                text_x = i * (Math.max(textWidth, colorBlockWidth) + gapWidth);
                text_y = colorBlockHeight + gapHeight;

                color_x = text_x;
                color_y = 0;
            }

            g.setColor(ci.color);
            g.fillRect(color_x, color_y, colorBlockWidth, colorBlockHeight);

            g.setColor(Color.black);
            g.drawString(ci.text, text_x, text_y);

            // Only the right and bottom edges get a black outline, each drawn one pixel inside the
            // block.
            g.drawLine(color_x + colorBlockWidth - 1, color_y, color_x + colorBlockWidth - 1, color_y + colorBlockHeight - 1); // right
            g.drawLine(color_x, color_y + colorBlockHeight - 1, color_x + colorBlockWidth - 1, color_y + colorBlockHeight - 1); // bottom
        }
    }

    public Dimension getPreferredSize() {
        int width, height;

        if (compOrientation == VERTICAL) {
            width = textWidth + gapWidth + colorBlockWidth;
            // With 3 items the height is 3 * 35 - 1 = 104.
            height = colorItems.size() * (Math.max(textHeight, colorBlockHeight) + gapWidth) - 1;
        } else {
            // With 3 items the width is 3 * 65 = 195, and the height is 30 + 5 + 20 = 55.
            width = colorItems.size() * (Math.max(textWidth, colorBlockWidth) + gapWidth);
            height = textHeight + gapHeight + colorBlockHeight;
        }

        return new Dimension(width, height);
    }

    static class ColorItem {
        public Color color;
        public String text;

        public ColorItem(String text, Color color) {
            this.text = text;
            this.color = color;
        }
    }
}
