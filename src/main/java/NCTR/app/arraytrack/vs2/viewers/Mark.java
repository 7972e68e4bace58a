/*
 * Pairs a marker color with an integer style code.
 */
package NCTR.app.arraytrack.vs2.viewers;

import java.awt.Color;

class Mark {
	public Color color;
	public int style;

	public Mark(Color mark_color, int style) {
		this.color = mark_color;
		this.style = style;
	}
}
