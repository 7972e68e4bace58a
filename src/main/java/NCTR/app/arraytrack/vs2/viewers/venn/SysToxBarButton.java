/*
 * One bar of the chart, built from a SysToxMap and a field letter "A", "B" or "C". It takes that
 * field's colour, name lists and p-value, and stores the bar's value as the negative base-10 log
 * of that p-value. The chart panel reads getData to size the bar and writes x to place it. The
 * colour methods switch the background between the field default, a current colour and a
 * remembered previous colour.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import NCTR.app.arraytrack.vs2.BarButton;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JButton;

public class SysToxBarButton extends JButton implements BarButton{
	SysToxMap map;
    String dataType;
    /**
     * Stays NaN when the field letter is none of A, B or C; the constructor then turns it into 0.
     */
    double data = Double.NaN;
    double p_data = Double.NaN;
    int grpId = -1;
    String buttonName;
    String dataDescr;
    String label;
    int numGenes;
    
    Color prevColor;
    Color defaultColor = Color.lightGray;
    
    ArrayList inputNameList = new ArrayList();
    ArrayList displayNameList = new ArrayList();
    
    /**
     * Left pixel edge inside the chart panel, set by the panel during layout; -1 until then.
     */
    public int x = -1;
    
    public SysToxBarButton(SysToxMap m, String field){
    	map = m;
    	label = map.getTitle();
    	buttonName = map.toString();
    	dataType = map.getSource();
    	
    	if (field.equals("A")){
    		defaultColor = SysToxTablesView.aColColor;
    		inputNameList = map.getInputNameAList();
    		displayNameList = map.getDisplayNameAList();
    		// Example: a p-value of 0.001 gives 3.0. A p-value of 0 gives +Infinity, which is
    		// kept. A NaN or negative p-value gives NaN, which becomes 0.
    		data = -Math.log10(map.getApvalue());
    		p_data = map.getApvalue();
    	}
    	else if (field.equals("B")){
    		defaultColor = SysToxTablesView.bColColor;
    		inputNameList = map.getInputNameBList();
    		displayNameList = map.getDisplayNameBList();
    		data = -Math.log10(map.getBpvalue());
    		p_data = map.getBpvalue();
    	}
    	else if (field.equals("C")){
    		defaultColor = SysToxTablesView.cColColor;
    		inputNameList = map.getInputNameCList();
    		displayNameList = map.getDisplayNameCList();
    		data = -Math.log10(map.getCpvalue());
    		p_data = map.getCpvalue();
    	}
    	if (Double.isNaN(data)) data = 0.0;
    	numGenes = inputNameList.size();
    	
    	setName(buttonName);
    	setToolTipText(buttonName);
    	setBackground(defaultColor);
    	// Starts light gray whatever the field colour is, so setPreviousBackground before any
    	// setBarBackground shows gray.
    	prevColor = Color.lightGray;
    }
    
    /**
     * Pairs each string with the id at the same index, one entry per line. id_list needs at least
     * as many entries as al. Example: ["a","b"] with ["1","2"] gives "a(1)\nb(2)".
     */
    public String getText(ArrayList<String> al, ArrayList<String> id_list){
    	String header = "<img src=\"/images/bullet.gif\" </img><font color=red><strong>"; 
		String tailer = "<img src=\"/NCTR/app/arraytrack/vs2/images/ipi.gif\" </img></strong></font>";
		
		if(id_list == null)
			return getText(al);
		
		if (al == null || al.size() < 1) return "";
    	String text = "";
    	int ix = 0;
    	for (String s: al){
    		text += s+"("+id_list.get(ix++)+")"+"\n";
    	}
    	if (text.endsWith("\n"))
			text = text.substring(0, text.lastIndexOf("\n"));
    	return text;
    }
    
    /**
     * Joins the strings with newlines and leaves no trailing newline; null or empty input gives
     * "".
     */
    public String getText(ArrayList<String> al){
    	if (al == null || al.size() < 1) return "";
    	
    	String text = "";
    	for (String s: al){
    		text += s+"\n";
    	}
    	if (text.endsWith("\n"))
			text = text.substring(0, text.lastIndexOf("\n"));
    	return text;
    }
    public String getButtonName(){
    	return buttonName;
    }
    public String getDataDescr(){
    	return dataDescr;
    }
    public String getDataType(){
    	return dataType;
    }
    public int getGrpId(){
    	return grpId;
    }
    public void setGrpId(int grp_id){
    	grpId = grp_id;
    }
    public double getData(){
    	return data;
    }
    public double getPData(){
    	return p_data;
    }
    public void setDefaultColor(){
    	setBackground(defaultColor);
    }
    public void setBarBackground(Color c){
    	setBackground(c);
    	// A pink background is shown but not remembered, so setPreviousBackground returns to the
    	// last non-pink colour. The check compares references, so only the Color.pink instance
    	// itself is skipped.
    	if (c != Color.pink)
			prevColor = c;
    }
    public Color getPreviousColor(){
    	return prevColor;
    }
    public void setPreviousColor(Color prev_color){
    	prevColor = prev_color;
    }
    public void setPreviousBackground(){
    	setBackground(prevColor);
    }
}
