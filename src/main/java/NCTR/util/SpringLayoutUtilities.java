package NCTR.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Helpers for containers laid out with a SpringLayout.
 */
public class SpringLayoutUtilities {

    /**
     * Arranges the first rows*cols components of parent (added row by row) in a grid where each
     * column is as wide as its widest component and each row as tall as its tallest one.
     * The parent must use a SpringLayout.
     * @param initialX x of the first column
     * @param initialY y of the first row
     * @param xPad gap between columns
     * @param yPad gap between rows
     */
    public static void makeCompactGrid(Container parent, int rows, int cols,
				       int initialX, int initialY, int xPad, int yPad) {
	SpringLayout layout = (SpringLayout)parent.getLayout();

	Spring x = Spring.constant(initialX);
	for (int c = 0; c < cols; c++) {
	    Spring width = Spring.constant(0);
	    for (int r = 0; r < rows; r++)
		width = Spring.max(width, constraintsAt(layout, parent, r, c, cols).getWidth());
	    for (int r = 0; r < rows; r++) {
		SpringLayout.Constraints cons = constraintsAt(layout, parent, r, c, cols);
		cons.setX(x);
		cons.setWidth(width);
	    }
	    x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
	}

	Spring y = Spring.constant(initialY);
	for (int r = 0; r < rows; r++) {
	    Spring height = Spring.constant(0);
	    for (int c = 0; c < cols; c++)
		height = Spring.max(height, constraintsAt(layout, parent, r, c, cols).getHeight());
	    for (int c = 0; c < cols; c++) {
		SpringLayout.Constraints cons = constraintsAt(layout, parent, r, c, cols);
		cons.setY(y);
		cons.setHeight(height);
	    }
	    y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
	}

	// The parent's right and bottom edges follow the last column and row.
	SpringLayout.Constraints pcons = layout.getConstraints(parent);
	pcons.setConstraint(SpringLayout.EAST, x);
	pcons.setConstraint(SpringLayout.SOUTH, y);
    }

    private static SpringLayout.Constraints constraintsAt(SpringLayout layout, Container parent,
							  int row, int col, int cols) {
	Component c = parent.getComponent(row * cols + col);
	return layout.getConstraints(c);
    }
}
