/*
 * Shows an append-only text log in a scroll pane. Every instance wraps the same static editor
 * pane, so lines appended through any instance end up in one shared document. Each line can be
 * preceded by a timestamp line.
 */
package NCTR.compchem.geneontology.update;

import java.util.Date;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class scrollable_Log_Panel extends JScrollPane{
	private static log_Panel log_pane = new log_Panel();
public scrollable_Log_Panel(){
   super(log_pane);
   repaint();
}
 /**
  * The timestamp goes on its own bracketed line before the message. Each piece ends with a
  * newline, so one call with a timestamp adds two lines.
  */
 public void append_log(String line,boolean with_timestamp){
   if(with_timestamp){
   long t = System.currentTimeMillis();
   Date d = new Date(t);
   log_pane.append("[" + d.toString() + "]\n");
  }
   log_pane.append(line + "\n");
 }
 
 protected static class log_Panel extends JEditorPane{
    public log_Panel(){
	  super();	
    }
    public void append(String s){
   	try{
      Document doc = getDocument();
	  // Inserting at getLength() appends at the end of the document; a BadLocationException is
	  // only printed.
	  doc.insertString(doc.getLength(),s,null);
  	 }catch(BadLocationException exc){
	   exc.printStackTrace();	
	 }	
	}
 }//end of log_Panel
 
 public static void main(String[] args){
   
 }
}
