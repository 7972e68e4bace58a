/*
 * Background thread that looks up compounds and their pathways for one genome. run inserts the
 * input keys into a temporary table, queries the genome-specific compound-pathway table joined to
 * it, and groups the rows by pathway into parallel vectors of map names, numbers, categories,
 * per-map compound counts and joined entry strings. Each row also yields a compound label, marked
 * with an up or down icon when a fold map is present. Callers register listeners with
 * addCompletionActionListener before start, then read the getters once a listener fires on the
 * Swing event thread with command "true" or "false".
 */
package NCTR.compchem.kegg.compoundPathway;
import NCTR.compchem.kegg.DatabaseConnection;
import NCTR.tablelib.SetTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ConnectPathwayGetData extends Thread {	
	
	/**
	 * ActionListeners called by fireCompletionNotification when run reaches one of its notify
	 * points.
	 */
	protected List completionNotificationList;
	String genome;
	String genes[];
	/**
	 * Sent to listeners as the event command; set false when no key matches, no pathway rows
	 * return or a SQL error occurs.
	 */
	boolean success=true;
	SetTable model;	
	/**
	 * Starts as the caller's summary text; run appends the found and not-found counts and then the
	 * pathway total.
	 */
	String foundGene;
	int totalGene;
	String connectionString;
	Vector DATA=new Vector();
	
	/**
	 * Compound key to fold string; when null, every label is plain text.
	 */
	HashMap foldMap=null;
	
	/**
	 * mapNames, mapNo and mapCat get one element per distinct pathway in query order, and
	 * nocompound holds each pathway's row count at the same index.
	 */
	Vector mapNames;
	Vector mapNo;
	Vector mapCat;
	Vector nocompound;
	
	public ConnectPathwayGetData(String genome,String genes[],String foundGene, int totalGene,String connstr){		
		this.genome=genome;
		this.genes=genes;
		this.connectionString=connstr;
		this.foldMap=foldMap;
		this.completionNotificationList=new ArrayList();
		mapNames=new Vector();
		mapNo=new Vector();	
		mapCat=new Vector();
		model=new SetTable();
		nocompound=new Vector();
		this.foundGene=foundGene;
		this.totalGene=totalGene;		
	}
	public ConnectPathwayGetData(String genome,String genes[],String foundGene, int totalGene,String connstr,HashMap foldMap){		
		this.genome=genome;
		this.genes=genes;
		this.connectionString=connstr;
		this.foldMap=foldMap;
		this.completionNotificationList=new ArrayList();
		mapNames=new Vector();
		mapNo=new Vector();	
		mapCat=new Vector();
		model=new SetTable();
		nocompound=new Vector();
		this.foundGene=foundGene;
		this.totalGene=totalGene;		
	}
	
	public Vector getNoCompound(){
		return nocompound;
	}
	
	public Vector getEntrys(){
		return entrysForPathway;
	}
	
	public Vector getCasName(){
		return CasName;
	}
	
	public Vector getMapNames(){
		return mapNames;
	}
	
	public Vector getMapNo(){
		return mapNo;
	}
	
	public Vector getMapCat(){
		return mapCat;
	}
	
	public SetTable getModel(){
		return model;
	}
	
	public String getFoundGene(){
		return foundGene;
	}
	
	// Loads the input keys into the temporary table, flushing every 500 rows and at the end
	void insertTmpData(Connection conn, String input[]) throws SQLException{
		PreparedStatement pstmt=conn.prepareStatement("Insert /*append */  into genebank.tmp_one_string values(?)");
		int batch=500;		
		for (int i=0;i<input.length;i++){
			pstmt.setString(1, (String)input[i]);
			pstmt.addBatch();
			// With 1200 keys, batches run after i=499, 999 and at the last index 1199; a count
			// that is an exact multiple of 500 is flushed by the first branch alone, and empty
			// input executes nothing.
			if ((i+1)%batch==0){
				pstmt.executeBatch();
				pstmt.clearBatch();			
			}
			else if (i==(input.length-1)){
					pstmt.executeBatch();
					pstmt.clearBatch();				
				}	
		}
		pstmt.close();			
	}
	
	public void run(){		
		Connection conn=null;	
		Statement stmt=null;
		String muniqure=new StringBuilder("select distinct cas from genebank.KEGG_COMPOUND_PATHWAY_AID_").
		append(genome).append(" join genebank.tmp_one_string on  cas=key1 ").toString();
		// run reads cas, name, pathway, pathway_name, category and entry as columns 0 to 5, and
		// ordering by pathway lets the loop group rows in one pass.
		String query=new StringBuilder("select distinct cas,name,pathway,pathway_name,category,entry ").
		append(" from genebank.KEGG_COMPOUND_PATHWAY_AID_").append(genome).
		append(" join genebank.tmp_one_string on cas=key1").append(" order by pathway").toString();
		
		
		int i;
		try{
			conn = DatabaseConnection.getNewConnection(connectionString);  
			// Both queries read the temporary rows inserted on this same connection, inside one
			// uncommitted transaction.
			conn.setAutoCommit(false);
			insertTmpData(conn,genes);	
			stmt = conn.createStatement();
			
			SetTable tuni=new SetTable();
			tuni.setResultSet(stmt.executeQuery(muniqure));
			// No input key matched for this genome, so listeners get "false" and no pathway data
			// is built.
			if (tuni.getRowCount()==0){				
				System.out.println("god sss "+muniqure);
				success=false;
				conn.close();
				notifyCompletionListenersOnDispatchThread();
				return;
			}
			// Example: totalGene 10 with 7 distinct matches appends "7 compounds found,  3 not
			// found, ".
			foundGene=foundGene+" "+tuni.getRowCount()+" compounds found, "+
			" "+(totalGene-tuni.getRowCount())+" not found, ";
			
			model.setResultSet(stmt.executeQuery(query));
			if (model.getRowCount()==0){
				success=false;
				stmt.close();
				conn.close();
				notifyCompletionListenersOnDispatchThread();
				return;					
			}					
			String oldPathway="";
			int count=0;
			entrysForPathway=new Vector();
			String entry="";
			System.out.println("foldMap="+foldMap);
			// Rows are ordered by pathway; group consecutive rows of the same pathway
			for (i=0;i<model.getRowCount();i++){
				Vector tmp=new Vector();	
				JLabel lab_cas=getCasLabel((String)model.getValueAt(i,0));	
				tmp.addElement(lab_cas);
				tmp.addElement(new JLabel((String)model.getValueAt(i,1)));
				System.out.println("(String)model.getValueAt (i,1)="+(String)model.getValueAt(i,1));
				CasName.addElement(tmp);
				
				String mapid=(String)model.getValueAt(i,2);
				// Example: pathways A, A, B give nocompound [2, 1] and entrysForPathway ["a1+a2",
				// "b1"], while CasName gets one element per row, three here.
				if (oldPathway.equals(mapid)){
					count++;
					entry+="+"+(String)model.getValueAt(i,5);
				}
				else
				{
					// A new pathway closes the previous group; skipped on the first row because no
					// group is open yet.
					if (i>0){
					nocompound.addElement(new Integer(count));
					count=0;
					entrysForPathway.addElement(entry);
					entry="";
					}
					oldPathway=mapid;
					count++;
					entry=(String)model.getValueAt(i,5);
					mapNames.addElement((String)model.getValueAt(i,3));
					mapNo.addElement((String)model.getValueAt(i,2));
					mapCat.addElement((String)model.getValueAt(i,4));
				}
			}
			// The last group is never closed inside the loop, so it is closed here.
			nocompound.addElement(new Integer(count));
			entrysForPathway.addElement(entry);
			foundGene=foundGene+" Total "+mapNames.size()+" pathway maps.";
			notifyCompletionListenersOnDispatchThread();		
		}
		
		catch (SQLException sqle) {
			// Vectors may hold partial results from before the error; listeners receive "false".
			System.err.println(sqle.getMessage());
			success=false;
			notifyCompletionListenersOnDispatchThread();			
		}
		finally{
			// Runs on every exit, including the early returns that already closed the connection.
			try{
			if (stmt != null) stmt.close();
			if (conn != null) conn.close();  
			}catch (SQLException e) { }  		
		}
	}
	
	private JLabel getCasLabel(String cas_str) {		
		ImageIcon upicon=null;
		ImageIcon downicon=null;
		ImageIcon empty=null;
		// Icons are loaded from the class path on each call and only when a fold map exists; a key
		// missing from the map, or with a value other than "1" or "0", gets a plain label.
		if (foldMap!=null){
			ClassLoader classloader=this.getClass().getClassLoader();		
			upicon = new ImageIcon(classloader.getResource("NCTR/compchem/kegg/newconnectpathway/up.gif"));
			downicon = new ImageIcon(classloader.getResource("NCTR/compchem/kegg/newconnectpathway/down.gif"));
			empty  =new ImageIcon(classloader.getResource("NCTR/compchem/kegg/newconnectpathway/empty.gif"));
			
			// "1" marks an up-regulated compound, "0" a down-regulated one
			String fold_str=(String)foldMap.get(cas_str);
			if ("1".equals(fold_str)){
				return	new JLabel(cas_str,upicon,JLabel.LEFT);
			}
			else if("0".equals(fold_str)){	
				return	new JLabel(cas_str,downicon,JLabel.LEFT);
			}
			else{
				return	new JLabel(cas_str);
			}
		}
		else{
			return	new JLabel(cas_str);
		}
	}	
	
	
	Vector getDATA(){
		return DATA;
	}
	
	/**
	 * Builds DATA rows of [compound label vector, map name, category], pairing CasName index i
	 * with mapNames and mapCat index i.
	 */
	void setDATA(){
		System.out.println("CasName size="+CasName.size());
		System.out.println("map name size="+mapNames.size());
		System.out.println("cat size="+mapCat.size());
		for (int i=0;i<this.CasName.size();i++){
			Vector tmp=new Vector();
			tmp.addElement((Vector)CasName.elementAt(i)); 
			tmp.addElement((String)mapNames.elementAt(i)); 
			tmp.addElement((String)mapCat.elementAt(i)); 
			DATA.addElement(tmp);
		}
	}
	
	
	Vector CasName=new Vector();
	Vector entrysForPathway;
	
	
	public void addCompletionActionListener(ActionListener al) {
		completionNotificationList.add(al);
	}
	
	/**
	 * Listeners run on the Swing event thread: directly when already on it, otherwise queued with
	 * invokeLater.
	 */
	protected void notifyCompletionListenersOnDispatchThread() {
		if (SwingUtilities.isEventDispatchThread()) {
			fireCompletionNotification();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireCompletionNotification();
				}
			});
		}
	}
	
	protected void fireCompletionNotification() {
		Iterator it = completionNotificationList.iterator();							
		String f;
		if (success)
			f="true";
		else
			f="false";
		// The command string carries the result, so listeners compare getActionCommand() with
		// "true".
		ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, f);
		while (it.hasNext()) {
			ActionListener al = (ActionListener) it.next();
			al.actionPerformed(ae);
		}
	}	
}
