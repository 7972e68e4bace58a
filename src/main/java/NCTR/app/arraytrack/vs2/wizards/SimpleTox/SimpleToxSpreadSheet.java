/*
 * Loads an .xls or .xlsx sheet into column titles, per-row value vectors and a flat list of
 * name/value entries, each flagged when its column name is in a fixed required set, then shows
 * that data as a read-only gridded JTable. loadFile must run before toJTable or the table is
 * empty. Style 1 shows the sheet as loaded. Styles 2 and 3 overwrite the shared title and row
 * vectors with a three-column field listing, so a later style-1 call shows that listing instead of
 * the sheet.
 */
package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

import NCTR.util.FileFormatException;
import NCTR.util.FileUtilities;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;

/**
 * A instance of spreadsheet based on the standalone file for SimpleTox.
 *
 */

public class SimpleToxSpreadSheet {

  String filePath;
  //This section give the required fields for importing data into the database via SimpleTox.
  final String[] required_fields = 
  {"DataFile2","DataFile","ImageFile","ImageFile","HybName","SampleName","Array_ID","ArrayType","Label","SubjectID","StudyTitle"};
  /**
   * Filled from required_fields in the constructor; loadFile checks names against this list with
   * contains, so the repeated "ImageFile" has no effect.
   */
  ArrayList<String> requiredFields = new ArrayList<String>();
  
  List<String> columnNames = new ArrayList<String>(); 
  int  rowCount = 0;
  FileUtilities.TabularStringData data;
  /**
   * One entry per cell in row-major order, named by its column header; repeated loads append
   * rather than replace.
   */
  Vector<Entry> entries;
  Vector<Vector<String>>  vec_data = new Vector<Vector<String>>();
  Vector<String> vec_title = new Vector<String>();
  
  boolean byField = false;
  
  private class Entry {
  	String Name;
  	String Value;
  	boolean isRequired;
  	
  	public Entry(String _name, String _value, boolean _isReq) {
  		this.Name = _name;
  		this.Value = _value;
  		this.isRequired = _isReq;
  	}
  }
  
  public SimpleToxSpreadSheet(String path) {
  	for (String s : required_fields) {
  		this.requiredFields.add(s);
  	}
  	
  	// A null path leaves filePath null, so loadFile later throws IllegalArgumentException.
  	if (path != null)
  		this.filePath = path;
  	
  	entries = new Vector<Entry>();
  }
  
  protected void loadFile() throws IOException, FileFormatException {
  	if (filePath == null)
  		throw new IllegalArgumentException("File path is required.");
  	File f = new File(filePath);
		String file_ext = FileUtilities.getExtensionLowerCase(f);
		// The extension is lower-cased first, so "Data.XLSX" passes; any other extension throws.
		if(f != null && (file_ext.equals("xls")||file_ext.equals("xlsx"))) {
			data = FileUtilities.readExcelStringDataPOI(f, false);
			this.columnNames = data.getColumnNames();
			Iterator<String> it_col = data.getColumnNames().iterator();
			while (it_col.hasNext()) {
  			String c = it_col.next();
  			// Adds each column name only once, so a second load adds no duplicate headers.
  			if (!vec_title.contains(c))
  				vec_title.addElement(c);
  		}
			this.rowCount = data.getRowData().size();
			for (List<String> row : data.getRowData()) {
				Vector<String> vec_r = new Vector<String>(); 
  			// A null row still adds an empty vector below, keeping the table's row count equal to
  			// rowCount.
  			if (row !=null) {
	  			it_col = data.getColumnNames().iterator();
	  			Iterator<String> it_row = row.iterator();
	  			while (it_col.hasNext()) {
	  				boolean isReq = false;
	  				String c = it_col.next();
	  				// Assumes each row has at least as many cells as there are columns; a shorter
	  				// row makes next throw NoSuchElementException.
	  				String r = it_row.next();
	  				vec_r.addElement(r);
	  				// The name match is case-sensitive.
	  				if (this.requiredFields.contains(c))
	  					isReq = true;
	  				
	  				Entry e = new Entry(c, r, isReq);
	  				entries.add(e);
	  			}
  			}
  			vec_data.addElement(vec_r);
  		}
			
		} else {
			throw new IllegalArgumentException("Excel file is required.");
		}
  }
  
  protected JTable toJTable(int style) {
  	if (style != 1) {
	  	vec_title.clear();
	  	vec_title.addElement("Field Name");
			vec_title.addElement("Is Required");
			vec_title.addElement("Field Value");
	  	// the field rows replace the spreadsheet rows
	  	vec_data.clear();
	  	
	  	Entry e;
	  	Iterator<Entry> it = entries.iterator();
	  	// The outer loop still reaches each later duplicate, so entries A=1, B=2, A=3 give rows
	  	// (A,1), (blank,3), (B,2), (A,3).
	  	if (style == 3) {
		  	for (int i=0; i<entries.size(); i++) {
		  		e = entries.get(i);
		  		Vector<String> v = new Vector<String>();
		  		v.addElement(e.Name);
		  		if (e.isRequired)
		  			v.addElement("*");
		  		else
		  			v.addElement(" ");
		  		v.addElement(e.Value);
		  		vec_data.addElement(v);
		  		for (int j=i+1; j<entries.size(); j++) {
		  			Entry e1 = entries.get(j);
		  			if (e.Name.equalsIgnoreCase(e1.Name)) {
		  				Vector<String> v1 = new Vector<String>();
		  				v1.addElement(" ");
		  				v1.addElement(" ");
		  				v1.addElement(e1.Value);
		  				vec_data.addElement(v1);
		  			}
		  		}
		  	}
	  	} else if (style == 2) {
		  	// One row per entry in load order, with "*" marking required fields.
		  	while (it.hasNext()) {
		  		Vector<String> v = new Vector<String>();
		  		e = it.next();
		  		v.addElement(e.Name);
		  		if (e.isRequired)
		  			v.addElement("*");
		  		else
		  			v.addElement(" ");
		  		v.addElement(e.Value);
		  		vec_data.addElement(v);
		  	}
	  	}
  	}
  	// The table is built on the shared vectors; setEnabled(false) blocks editing and selection.
  	JTable t = new JTable(vec_data, vec_title);
  	t.setEnabled(false);
  	t.setGridColor(Color.gray);
  	t.setShowGrid(true);
  	return t;
  }

}
