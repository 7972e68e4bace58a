package NCTR.app.arraytrack.vs2;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.ExpWizard;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.print.Printable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameListener;

public class InputForm extends JInternalFrame implements ActionListener, InternalFrameListener, Printable{
    public static final String SELECT = "--Select--";
    public static final String NEW = "--New";
    
    ArrayTrackDesk atdesk;
    JInternalFrame inframe;
    String nctrPtcName = "";
    String expPtcName = "";
    String hybPtcName = "";
    String labelPtcName = "";
    String rnaPtcName = "";
    String pubPtcName = "";
    String userName;
    String ownerName;
    
    JComboBox expNameCombo;
    JComboBox instituteCombo;
    JComboBox divisionCombo;
    JTextField experimenterText;
    JTextField expMonthText;
    JTextField expDayText;
    JTextField expYearText;
    
    JRadioButton oneChanelCheckBox;
    JRadioButton twoChanelCheckBox;
    
    JTextField nctrPtcField;
    JTextField expPtcField;
    JTextField pubPtcField;
    JTextField rnaPtcField;
    JTextField keywdField;
    JTextArea expNoteText;
    JTextArea expTypeTextArea;
    JTextArea expCommText;
    JTextArea phenoTypeTextArea;
    
    String expName;
    String expDate;
    String expType;
    String phenoType;
    String expKeywords;
    String expNote;
    String expComm;
    String experimenter;
    String institute;
    String division;
    
    SampleItem sample1;
    SampleItem sample2;
    
    JComboBox labelName1Combo;
    JComboBox labelName2Combo;
       
    JTextField labelPtcField;
    JTextField whoLabelField;
    JTextField whenLabelField;
    JTextArea labelNoteText;
    String labelName1;
    String labelName2;
    
    String whoLabel;
    String whenLabel;
    String labelNote;
   
    JComboBox sampleName1Combo;
    JComboBox sampleName2Combo;
    JComboBox hybNameCombo;
    JComboBox array4HybCombo;
    JComboBox arrayUsedCountCombo;
    JComboBox arraynuminslideCombo;
    JTextField arrayTypeIdField;
    JTextField hybPtcField;
    
    String hybName;
    String arrayName;
    String usageCount;
    String hybNote;
    String whoHyb;
    String whenHyb;
    
    String arrayNumInSlide;
    String channel;
    String arrayTypeId;
    long hybID;
        
    
    JTextField whoHybField;
    JTextField whenHybField;
    JTextArea hybNotesText;
    JButton importDataButton;
    
  
    String newExpName;
    long newExpId = -1;
    
    
    protected void getExpInputData(){
        
        String mm = expMonthText.getText();
        String dd = expDayText.getText();
        String yy = expYearText.getText();
        if(mm != null && mm.length() > 0 && dd != null && dd.length() > 0 && yy != null && yy.length() > 0) 
            expDate =  mm + "/" + dd + "/" + yy;
        else expDate = "";
        
        experimenter = experimenterText.getText();
        institute = instituteCombo.getSelectedItem().toString(); 
        division =  divisionCombo.getSelectedItem().toString();
        if(institute.equals(SELECT) || institute.equals(NEW)) institute = "";
        if(division.equals(SELECT) || division.equals(NEW)) division = "";
        
        expType = expTypeTextArea.getText();
        phenoType = phenoTypeTextArea.getText();
        expKeywords = keywdField.getText();
        expNote = expNoteText.getText();
        expComm = expCommText.getText();
        
        nctrPtcName = nctrPtcField.getText();     
        expPtcName = expPtcField.getText();
        hybPtcName = hybPtcField.getText();
        labelPtcName = labelPtcField.getText();
        rnaPtcName = rnaPtcField.getText();
        pubPtcName = pubPtcField.getText();
    }
    
    protected void getLabelInputData(){
        labelName1 = labelName1Combo.getSelectedItem().toString();
        labelName2 = labelName2Combo.getSelectedItem().toString();
        
        labelName1 = (labelName1.equals(SELECT) || labelName1.equals(NEW))? null : labelName1;
        labelName2 = (labelName2.equals(SELECT) || labelName2.equals(NEW))? null : labelName2;
        sample1 = (SampleItem)sampleName1Combo.getSelectedItem();
        sample2 = (SampleItem)sampleName2Combo.getSelectedItem();
        if(sample1 == SampleItem.NEW || sample1 == SampleItem.SELECT) sample1 = null;  
        if(sample2 == SampleItem.NEW || sample2 == SampleItem.SELECT) sample2 = null;
        
        whoLabel = whoLabelField.getText();
        whenLabel = whenLabelField.getText();
        labelNote = labelNoteText.getText();                
    }
    
    protected void getHybInputData(){
        hybName = hybNameCombo.getSelectedItem().toString();
        arrayName = array4HybCombo.getSelectedItem().toString();
        usageCount = arrayUsedCountCombo.getSelectedItem().toString();
        arrayNumInSlide = arraynuminslideCombo.getSelectedItem().toString();
        
        channel = (oneChanelCheckBox.isSelected())? "One Channel" : "Two Channels"; 
        
        hybName = (hybName.equals(SELECT) || hybName.equals(NEW))? null : hybName;
        arrayName = (arrayName.equals(SELECT) || arrayName.equals(NEW))? null : arrayName;
        usageCount = (usageCount.equals(SELECT) || usageCount.equals(NEW))? null : usageCount;
        
        hybNote = hybNotesText.getText();
        whoHyb = whoHybField.getText();
        whenHyb = whenHybField.getText();
        arrayTypeId = arrayTypeIdField.getText().trim();
        getLabelInputData();        
    }
    
    long expID;
    boolean formUpdated;
    
    public long getExpId(){ return expID; }
    public JInternalFrame getFrame(){ return inframe; }
    String errorMsg = "";
    
    protected boolean saveExpToDB(boolean msgOn){
    	boolean isSucc = false;
    	
    	ExpItem ei = (ExpItem)expNameCombo.getSelectedItem();
        if(ei.equals(ExpItem.SELECT) || ei.equals(ExpItem.NEW)) return isSucc;
        
        expName = ei.getExpName();
        expID = ei.getExpId();
        
        if ( ArrayTrackDesk.getSharedInstance().isReadOnlyUser() ) {
        	ExpWizard.showReadOnlyUserMessage(this);
        	return isSucc;
        }

        getExpInputData();
        expDate = getSqlDate(expDate, "Exp Date format is wrong");
        
        Window loading_splash_window = null;  
        
        Connection conn = null; 
        Statement stmt = null; 
        try {    
            conn = ( Connection )( ArrayTrackDesk.getSharedInstance().getNewConnection());
            conn.setAutoCommit(false);
        		
            int answer;

            if(expID < 0 ){        
	              answer = (msgOn)? JOptionPane.showConfirmDialog(inframe, "Save Exp data to DB?") : JOptionPane.YES_OPTION;
	              if( answer == JOptionPane.YES_OPTION) {
	              	
	            	loading_splash_window = Utils.showModelessMessageWindow(inframe, "Saving experiment....");
	            	
	            	boolean exp_creation_proc_usable = ArrayTrackDesk.isSchemaVersionAtLeast(new BigDecimal("18.0")) && 
	                ArrayTrackDesk.isConnectionToUserSpecificSchema();
									if (exp_creation_proc_usable) {
										System.out.println("Creating exp via secureops procedure.");
										PreparedStatement cStmt = conn
												.prepareCall("{call secureops.create_exp_with_mgt_perm(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
										stmt = cStmt;

										cStmt.setLong(1, expID);
										cStmt.setString(2, expName);
										cStmt.setDate(3, ((expDate.equalsIgnoreCase("NULL")) ? null : new java.sql.Date(
												(new SimpleDateFormat("MM/dd/y")).parse(expDate).getTime())));											
										cStmt.setString(4, null);
										cStmt.setString(5, expType);
										cStmt.setString(6, expKeywords);
										cStmt.setString(7, expNote);
										cStmt.setString(8, ownerName);
										cStmt.setString(9, experimenter);
										cStmt.setString(10, institute);
										cStmt.setString(11, division);
										cStmt.setString(12, expComm);
										cStmt.setString(13, phenoType);
										cStmt.executeUpdate();
									} else {
										System.out.println("Creating exp via direct insert.");
										stmt = conn.createStatement();
										expID = getNextVal(stmt, "S_EXP");
	
										String insert_sql = "INSERT INTO EXP (EXPID, EXPTITLE, "
												+ "EXPDATE, EXPTYPE, KEYWORD, DESCRIPTION, "
												+ "OWNERID"
												+ ",  "
												+ "EXPERIMENTER"
												+ ", "
												+ "INSTITUTE"
												+ ", "
												+ "DIVISION"
												+ ", "
												+ "COMMENTS"
												+ ", "
												+ "PHENOTYPE"
												+ " ) VALUES(?, ?, "
												+ expDate
												+ ", ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";
										PreparedStatement insStmt = conn.prepareStatement(insert_sql);
										try {
											insStmt.setLong(1, expID);
											insStmt.setString(2, expName);
											insStmt.setString(3, expType);
											insStmt.setString(4, expKeywords);
											insStmt.setString(5, expNote);
											insStmt.setString(6, ownerName);
											insStmt.setString(7, experimenter);
											insStmt.setString(8, institute);
											insStmt.setString(9, division);
											insStmt.setString(10, expComm);
											insStmt.setString(11, phenoType);
											insStmt.executeUpdate();
										} finally {
											insStmt.close();
										}
	
										userName = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
	
										insert_sql = "INSERT INTO PERMISSION  (USER_NAME, "
												+ "EXPID, RIGHTS)  VALUES(?, ?, ? )";
										PreparedStatement permStmt = conn.prepareStatement(insert_sql);
										try {
											if (userName.equals("ANONYMOUS")) {
												permStmt.setString(1, "*ALL*");
												permStmt.setString(3, "RW");
											} else {
												permStmt.setString(1, userName);
												permStmt.setString(3, "RWP");
											}
											permStmt.setLong(2, expID);
											permStmt.executeUpdate();
										} finally {
											permStmt.close();
										}
									}

              	((ExpItem)expNameCombo.getSelectedItem()).setExpId(expID);
                newExpName = expName;
                newExpId = expID;
                notifyNewExpListenersOnDispatchThread();
              	conn.commit();              	
                isSucc = true;
            	}else {
            		
        		isSucc = false;	
            	}
            }else { //update
                answer = (msgOn)? JOptionPane.showConfirmDialog(inframe, "The Exp record already exists, do you want to overwrite it?") : JOptionPane.YES_OPTION;
                if( answer == JOptionPane.YES_OPTION) {              	
                	loading_splash_window = Utils.showModelessMessageWindow(inframe, "Saving experiment....");
                		String update_sql = "UPDATE EXP" +
                                         " SET EXPDATE=" + expDate +
                                         ", EXPTYPE=?" + 
                                         ", EXPERIMENTER=?" + 
                                         ", INSTITUTE=?" + 
                                         ", DIVISION=?" + 
                                         ",  KEYWORD=?" +  
                                         ", DESCRIPTION=?" +  
                                         ", COMMENTS=?" +  
                                         ", PHENOTYPE=?" + 
                                         " WHERE expid = ?";
                		PreparedStatement updStmt = conn.prepareStatement(update_sql);
                		stmt = updStmt;
                		updStmt.setString(1, expType);
                		updStmt.setString(2, experimenter);
                		updStmt.setString(3, institute);
                		updStmt.setString(4, division);
                		updStmt.setString(5, expKeywords);
                		updStmt.setString(6, expNote);
                		updStmt.setString(7, expComm);
                		updStmt.setString(8, phenoType);
                		updStmt.setLong(9, expID);
                		System.out.println(update_sql);
                		updStmt.executeUpdate();
                		conn.commit();
                		
                		// protocols are saved in the background after the exp record is committed
                		Thread t = new Thread(){
                			@Override
                			public void run(){
                				long begin_time = System.currentTimeMillis();
                				System.out.println("start saving protocols");
                				modifyProtocols();
                				long used_time = System.currentTimeMillis() - begin_time;
                				System.out.println("end saving protocols, time used = " + used_time);
                			}
                		};
                		
                		t.start();

                		isSucc = true;

            	}else isSucc = false;
            }

	        if(isSucc){
	        	atdesk.postUpdateDatabaseContentsTree();
	        }

        }catch(Exception e){	
            JOptionPane.showMessageDialog(this, "Error Saving the experiment: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            try{
            	if(conn != null) conn.rollback();
            }catch(SQLException sqle){
	            errorMsg = "error when saving exp record to db";
	            System.out.println(errorMsg + sqle.getMessage());
	            sqle.printStackTrace();
            }catch(SecurityException se){
                errorMsg = "SecurityException when saving protocol file, might be protocol document";
                System.out.println(errorMsg + se.getMessage());            	
            }
            isSucc = false;
        }finally {
        	try { 
        		if(stmt != null) stmt.close();  
        		if(conn != null) conn.close(); 
          } catch( SQLException se ) { System.err.println(se); } 
          
          if(loading_splash_window != null) loading_splash_window.dispose();
          
      } 
        formUpdated = false;

        return isSucc;
    }
    
    HashMap hybNameIdMap;
    
    private static void setCountParameter(PreparedStatement ps, int index, String value) throws SQLException {
        if (value.equals("1")) ps.setNull(index, Types.NUMERIC);
        else ps.setBigDecimal(index, new BigDecimal(value.trim()));
    }
    
    protected void saveHybToDB(boolean msgOn){
        getHybInputData();

        if(hybName == null){
        	JOptionPane.showMessageDialog(inframe, "Specify hybridization name ");
        	return;
        }

        if(arrayName == null) {
        	JOptionPane.showMessageDialog(inframe, "Specify Array name ");
        	return;
        }

        expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
        if(expName == null){
        	JOptionPane.showMessageDialog(inframe, "Specify Experiment name ");
        	return;
        }
       
        if(sample1 == null ){
        	JOptionPane.showMessageDialog(inframe, "Specify sample name ");
        	return;
        }
        
        if(labelName1 == null ){
        	JOptionPane.showMessageDialog(inframe, "Specify label name ");
        	return;
        }
        
        if(twoChanelCheckBox.isSelected()){
            if(sample2 == null ){
            	JOptionPane.showMessageDialog(inframe, "Specify sample for Channel 2 name ");
            	return;
            }
            
            if(labelName2 == null ){
            	JOptionPane.showMessageDialog(inframe, "Specify label for Channel 2 name ");
            	return;
            }
            
            if(labelName1.equals(labelName2)){
            	JOptionPane.showMessageDialog(inframe, "Sample Label for Channel 1 is same with Channel 2");
            	return;
            }
            
            if(sample1.sampleId() == sample2.sampleId()) 
            JOptionPane.showMessageDialog(inframe, "Warning: Sample for Channel 1 and Sample for Channel 2 are the same.\nIF this was unintensional then please correct it."); 
 	    }else {
            sample2 = null;
            labelName2 = "";
        }        
        whenHyb = getSqlDate(whenHyb, "When hybridization Date format is wrong");
        whenLabel = getSqlDate(whenLabel, "When label Date format is wrong");
        
        Connection conn = null; 
        Statement stmt = null; 
        try {    
            conn = ( Connection )( ArrayTrackDesk.getSharedInstance().getNewConnection());
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
 
          long hybd = -1;
          try{
          	hybd = ((Long)hybNameIdMap.get(hybName)).longValue();
          }catch(Throwable npe){
          	System.out.println("Couldn't find \"" + hybName + "\" in map " + hybNameIdMap);
          }
          
          if(hybd == -1){ //hyb name not found in the map, so add a new hybridization record
          	  hybID = getNextVal(stmt, "S_HYBRIDIZATION");         	
              String insert_str = "INSERT INTO HYBRIDIZATION (HYBID, HYBNAME, EXPID, " + 
              "SAMPLEID1, LABELNAME1, SAMPLEID2, LABELNAME2, ARRAYTYPENAME, " + 
              "SLIDEUSAGECOUNT, HYBBYWHO, HYBDATE, HYBNOTES, LABELBYWHO, LABELDATE, " +
              "ARRAYNUMINSLIDE, LABELNOTES, CHANNEL, ARRAYTYPEID)" + 
              " VALUES(?, ?, ?, " +  sample1.sampleId() + ", ?, " +
              ((sample2 == null)? "NULL" : String.valueOf(sample2.sampleId())) + ", ?, ?, ?, ?, " + whenHyb + ", ?, ?, " +
              whenLabel + ", ?, ?, ?, ?)";             
              PreparedStatement insStmt = conn.prepareStatement(insert_str);
              try {
                  insStmt.setLong(1, hybID);
                  insStmt.setString(2, hybName);
                  insStmt.setLong(3, expID);
                  insStmt.setString(4, labelName1);
                  insStmt.setString(5, labelName2);
                  insStmt.setString(6, arrayName);
                  setCountParameter(insStmt, 7, usageCount);
                  insStmt.setString(8, whoHyb);
                  insStmt.setString(9, hybNote);
                  insStmt.setString(10, whoLabel);
                  setCountParameter(insStmt, 11, arrayNumInSlide);
                  insStmt.setString(12, labelNote);
                  insStmt.setString(13, channel);
                  insStmt.setString(14, arrayTypeId);
                  insStmt.executeUpdate();
              } finally {
                  insStmt.close();
              }
              
              int answer = (msgOn)? JOptionPane.showConfirmDialog(inframe, "Save Hyb info to DB?") : JOptionPane.YES_OPTION;
              if( answer == JOptionPane.YES_OPTION) { 
                 conn.commit();
                 if(hybNameIdMap == null){
                     hybNameIdMap = new HashMap();
                     hybNameIdMap.put(SELECT, new Long(-2));
                     hybNameIdMap.put(NEW, new Long(-2));
                 }
                 hybNameIdMap.put(hybName, new Long(hybID));
                 importDataButton.setEnabled(true);

				 updateDataTree(hybID);
              }else{
                 conn.rollback();    
              } 
          }else{
            	if(complainArrayLabelChangedWithData()) {
            		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Should not change arraytype or labels, because existing intensity data might rely on labels ", "Can't change labels",  JOptionPane.ERROR_MESSAGE);
            		return;
            	}
              int answer= (msgOn)? JOptionPane.showConfirmDialog(inframe, "The Hybridization record already exists, do you want to overwrite it?") : JOptionPane.YES_OPTION;
              if( answer == JOptionPane.YES_OPTION) { 
            	 String update_str = "UPDATE HYBRIDIZATION" +
                                          " SET EXPID=?" + 
                                          ", SAMPLEID1=" + sample1.sampleId() +  
                                          ", LABELNAME1=?" + 
                                          ", SAMPLEID2=" + ((sample2 == null)? "NULL" : String.valueOf(sample2.sampleId())) +  
                                          ", LABELNAME2=?" + 
                                          ", LABELNOTES=?" + 
                                          ", ARRAYTYPENAME=?" + 
                                          ", ARRAYTYPEID=?" + 
                                          ", CHANNEL=?" + 
                                          ", ARRAYNUMINSLIDE=?" +  
                                          ", SLIDEUSAGECOUNT=?" +  
                                          ", HYBBYWHO=?" + 
                                          ", HYBDATE=" + whenHyb + 
                                          ", HYBNOTES=?" + 
                                          ", LABELBYWHO=?" + 
                                          ", LABELDATE=" + whenLabel +
                                          " WHERE expid = ?" + 
                                          " AND HYBNAME=?";
                 System.out.println(update_str);
                 PreparedStatement updStmt = conn.prepareStatement(update_str);
                 try {
                     updStmt.setLong(1, expID);
                     updStmt.setString(2, labelName1);
                     updStmt.setString(3, labelName2);
                     updStmt.setString(4, labelNote);
                     updStmt.setString(5, arrayName);
                     updStmt.setString(6, arrayTypeId);
                     updStmt.setString(7, channel);
                     setCountParameter(updStmt, 8, arrayNumInSlide);
                     setCountParameter(updStmt, 9, usageCount);
                     updStmt.setString(10, whoHyb);
                     updStmt.setString(11, hybNote);
                     updStmt.setString(12, whoLabel);
                     updStmt.setLong(13, expID);
                     updStmt.setString(14, hybName);
                     updStmt.executeUpdate();
                 } finally {
                     updStmt.close();
                 }
                 conn.commit();
             }else{
                 conn.rollback();  
             }
          }
            if(stmt != null) stmt.close();            
         } catch(Exception e){
            try{
            	if(conn != null) conn.rollback();
            }catch(SQLException sqle){sqle.printStackTrace();
            	errorMsg = "!!!error when saving hyb record to db ";
            	System.out.println(errorMsg + sqle.getMessage());
            } 
         } finally{
           try { 
             if(conn != null) conn.close(); 
          } catch( SQLException se ) { System.err.println(se); }   
        }  
 		atdesk.postUpdateDatabaseContentsTree();
        formUpdated = false;
    }

}
