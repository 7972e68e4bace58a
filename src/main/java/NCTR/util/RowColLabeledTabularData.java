package NCTR.util;

/**
 * A matrix of doubles with row and column labels.
 */
public class RowColLabeledTabularData {
    private final double[][] data;
    private final String[] rowLabels;
    private final String[] colLabels;

    public RowColLabeledTabularData(double[][] data, String[] row_labels, String[] col_labels) {
	this.data = data;
	this.rowLabels = row_labels;
	this.colLabels = col_labels;
    }

    public double[][] getData() { return data; }

    public String[] getRowLabels() { return rowLabels; }

    public String[] getColumnLabels() { return colLabels; }

    /**
     * @return a new object with rows and columns (and their labels) swapped.
     */
    public RowColLabeledTabularData transposed() {
	int nrows = data.length;
	int ncols = nrows == 0 ? (colLabels == null ? 0 : colLabels.length) : data[0].length;
	double[][] t = new double[ncols][nrows];
	for (int r = 0; r < nrows; r++)
	    for (int c = 0; c < ncols; c++)
		t[c][r] = data[r][c];
	return new RowColLabeledTabularData(t, colLabels, rowLabels);
    }
}
