package NCTR.graph;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * A TextLine that can be drawn turned by an angle (degrees, counter-clockwise) about its
 * anchor point; 90 reads from bottom to top, as a left axis title does.
 */
public class RTextLine extends TextLine {

	protected int angle;

	public RTextLine(String text) {
		super(text);
	}

	public void setAngle(int degrees) {
		angle = degrees;
	}

	public void draw(Graphics g, int x, int y, int justification) {
		if (angle == 0) {
			super.draw(g, x, y, justification);
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.rotate(-Math.toRadians(angle), x, y);
		super.draw(g2, x, y, justification);
		g2.dispose();
	}
}
