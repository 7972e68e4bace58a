package NCTR.app.arraytrack.vs2.viewers.venn;

import java.util.ArrayList;

/*
 * Label for the Venn Diagram
 * Splits the label text into several lines
 */
class xLabel {
	public String text;
	public int x;
	public String[] labels;
	
	public xLabel(String s)
	{
		text = s;
	}
	
	
	/**
	 * Create the labels[] 
	 *   one label in each row of the string array.
	 */
	public void setLabels(String delim, int line_num)
	{
		if (text == null || text.length() < 1)
			return;
		String[] ss = text.split(delim);
		ArrayList<String> al = new ArrayList<String>();
		String s;
		if (ss.length > 0) {
			double l = Math.ceil((double) 1.0 * ss.length / (double) line_num);
			int i=0;
			while (i<ss.length) {
				s = "";
				int j=0;
				while(j<l && i<ss.length) {
					s += ss[i++] + " ";
					j++;
				}
				al.add(s);
			}
		}
		if (al == null || al.size() <= 0)
			return;
		labels = new String[al.size()];
		int i=0;
		for (String str : al)
			labels[i++] = str;
	}
}
