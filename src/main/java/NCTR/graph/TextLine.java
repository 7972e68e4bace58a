package NCTR.graph;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * One line of text drawn at a point: the y coordinate is the baseline and the justification
 * places the point at the text's centre, left end or right end. The font is the one given, or
 * the Graphics' font when none is given; a font style set with setFontStyle overrides the style.
 */
public class TextLine {

	public static final int CENTER = 0;
	public static final int LEFT = 1;
	public static final int RIGHT = 2;

	protected String text;
	protected Font font;
	protected int fontStyle = -1;

	public TextLine(String text) {
		this.text = text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setFontStyle(int style) {
		fontStyle = style;
	}

	/** The font the text is drawn in when drawn on a Graphics whose font is <code>base</code>. */
	protected Font effectiveFont(Font base) {
		Font f = (font != null ? font : base);
		if (f != null && fontStyle != -1 && f.getStyle() != fontStyle)
			f = f.deriveFont(fontStyle);
		return f;
	}

	/** Width in pixels. */
	public int getWidth(FontMetrics fm) {
		return (text == null ? 0 : fm.stringWidth(text));
	}

	public void draw(Graphics g, int x, int y, int justification) {
		if (text == null || text.length() == 0)
			return;
		Font orig_font = g.getFont();
		g.setFont(effectiveFont(orig_font));
		int w = g.getFontMetrics().stringWidth(text);
		int x0 = (justification == CENTER ? x - w / 2 : justification == RIGHT ? x - w : x);
		g.drawString(text, x0, y);
		g.setFont(orig_font);
	}
}
