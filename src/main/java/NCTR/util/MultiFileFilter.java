/*
 * Swing file-chooser filter accepting directories and files whose extension matches any listed
 * one, ignoring case.
 */
package NCTR.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class MultiFileFilter extends FileFilter {
    List<String> extList;
    String filterDescription;

    public MultiFileFilter(List<String> valid_exts,String description) {
	// A null list becomes empty, so only directories pass.
	extList = (valid_exts != null) ? valid_exts : new ArrayList<String>();
	filterDescription = description;
    }

    public MultiFileFilter(String ext,String description) {
	extList = new ArrayList<String>(1);
	extList.add(ext);
	filterDescription = description;
    }

    public boolean accept(File f) {
	if (f.isDirectory()) {
	    return true;
	}
	String extension = null; 
	String name = f.getName();
	int i = name.lastIndexOf('.');
	// For "report.TXT" the extension is "TXT"; ".bashrc" and "data." yield none and are rejected.
	if (i > 0 &&  i < name.length() - 1) { // dot neither first nor last character
	    extension = name.substring(i+1);
	}
	if (extension != null) {
	    // Linear scan; an empty extension list rejects every plain file.
	    for (String valid_ext : extList) {
		if (extension.equalsIgnoreCase(valid_ext)) {
		    return true;
		}
	    }
	} 
	return false;
    }
    
    public String getDescription() {
	return filterDescription;
    }
}
