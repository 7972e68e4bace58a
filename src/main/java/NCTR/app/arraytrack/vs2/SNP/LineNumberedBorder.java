package NCTR.app.arraytrack.vs2.SNP;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JTextArea;
import javax.swing.border.AbstractBorder;

/**
 * Border that paints the line numbers of a JTextArea in the inset on one side of it. The inset is
 * as wide as the largest line number needs, so it grows with the text.
 */
public class LineNumberedBorder extends AbstractBorder {
	public static final int LEFT_SIDE = -2;
	public static final int RIGHT_SIDE = -1;
	public static final int LEFT_JUSTIFY = 0;
	public static final int RIGHT_JUSTIFY = 1;

	// space between the numbers and the text
	private static final int GAP = 4;

	private int location;
	private int justification;

	public LineNumberedBorder(int location, int justification) {
		this.location = location;
		this.justification = justification;
	}

	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		int width = numbersWidth(c);
		insets.top = insets.bottom = 0;
		insets.left = location == LEFT_SIDE ? width : 0;
		insets.right = location == RIGHT_SIDE ? width : 0;
		return insets;
	}

	private int numbersWidth(Component c) {
		if (!(c instanceof JTextArea))
			return 0;
		JTextArea text = (JTextArea) c;
		FontMetrics fm = text.getFontMetrics(text.getFont());
		String widest = String.valueOf(Math.max(text.getLineCount(), 1));
		return fm.stringWidth(widest) + 2 * GAP;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		if (!(c instanceof JTextArea))
			return;
		JTextArea text = (JTextArea) c;
		FontMetrics fm = g.getFontMetrics(text.getFont());
		g.setFont(text.getFont());
		g.setColor(text.getForeground());
		int line_height = fm.getHeight();
		int numbers_width = numbersWidth(c);
		int numbers_x = location == LEFT_SIDE ? x : x + width - numbers_width;
		Insets text_insets = text.getInsets();

		// only the lines inside the clip are painted
		Rectangle clip = g.getClipBounds();
		int first = 0, last = text.getLineCount() - 1;
		if (clip != null) {
			first = Math.max(0, (clip.y - text_insets.top) / line_height);
			last = Math.min(last, (clip.y + clip.height - text_insets.top) / line_height);
		}
		for (int line = first; line <= last; line++) {
			String num = String.valueOf(line + 1);
			int num_width = fm.stringWidth(num);
			int num_x = justification == LEFT_JUSTIFY ? numbers_x + GAP
					: numbers_x + numbers_width - GAP - num_width;
			int base_y = text_insets.top + line * line_height + fm.getAscent();
			g.drawString(num, num_x, base_y);
		}
	}
}
