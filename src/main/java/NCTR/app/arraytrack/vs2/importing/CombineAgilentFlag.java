/*
 * Copies tab-delimited Agilent feature-extraction .txt files and appends a FLAG_AT column that
 * marks each feature row as A, M or P. Construction installs the panel in the host frame; the two
 * chooser listeners record the source (selFile) and the destination directory (destFile) and share
 * the static fileBrowsingDir. The Flag Convert button starts a worker thread that calls
 * convertFile for one file or for each entry of a directory. convertFile reads one stream in three
 * passes: it finds the add-error header row and the values row after it, then copies up to the
 * FEATURES header row and maps its columns, then flags each data row.
 */
package NCTR.app.arraytrack.vs2.importing;

import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.util.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class CombineAgilentFlag extends JPanel implements ActionListener 
{
   
  /**
   * Host window. doConstruction only installs the panel when this is a JInternalFrame or JFrame,
   * but it sizes and shows any Component.
   */
  Component             frame;
  JPanel                inputPanel;
  JTextField            inputField, destField;
  /**
   * selFile is set by the open dialog and destFile by the destination dialog; the worker thread
   * reads both, and either stays null until the user makes a choice.
   */
  File                  selFile, destFile;
  int                   aTableSelColIndex, bTableSelColIndex;
  int                   aLineNumberOfFirstRow, bLineNumberOfFirstRow;
  String                aColHdrsLine, bColHdrsLine;
  String                colHdrsLine;
  int                   lineNumberOfFirstRow;
 
  JButton               combineButton; 
  JCheckBox             applyAll;
  
  /**
   * Column positions that convertFile finds in header rows; -1 means the column was not found, so
   * no cell index k can match it.
   */
  int gpsIx, rpsIx, gpseIx, rpseIx, gaeIx, raeIx, ctrlIx;
  int gsIx, rsIx, gfIx, rfIx;
  
  
  
  /* 
   * Keep most recently used file browsing directory after the first visit. 
   */
  static String  fileBrowsingDir;

	// Constants corresponding to flagging values
	// Field names in Agilent file
	static public final String G_PROCESSED_SIGNAL = "gProcessedSignal";
	
	static public final String R_PROCESSED_SIGNAL = "rProcessedSignal";
	
	static public final String G_PROCESSED_SIG_ERROR = "gProcessedSigError";
	
	static public final String R_PROCESSED_SIG_ERROR = "rProcessedSigError";
	
	static public final String G_ADD_ERROR = "AddErrorEstimateGreen";
	
	static public final String R_ADD_ERROR = "AddErrorEstimateRed";
	
	static public final String G_IS_SAT = "gIsSaturated";
	
	static public final String R_IS_SAT = "rIsSaturated";
	
	static public final String G_IS_FEAT = "gIsFeatNonUnifOL";
	
	static public final String R_IS_FEAT = "rIsFeatNonUnifOL";
	
	static public final String CTRL = "ControlType";
	
  /**
   * Action command that links the Flag Convert button to actionPerformed.
   */
  static public final String CONVERT_FLAG_CMD  = "convert flag";
  
  /** Creates a new instance of CombineAgilentFlag */
  public CombineAgilentFlag(JInternalFrame jif) {
     frame = jif;
     doConstruction();
  }


  protected void doConstruction() 
  {                                                                              
     // The static browsing directory is reset to the user's home each time a panel is built, so
     // every new instance starts its dialogs there.
     fileBrowsingDir = System.getProperty("user.home"); 
   
     
     inputPanel = setInputPanel();
     if (frame instanceof JInternalFrame)
     {
        ((JInternalFrame)frame).getContentPane().setLayout(new BorderLayout());
        ((JInternalFrame)frame).getContentPane().add(inputPanel, BorderLayout.CENTER);
     }
     else if (frame instanceof JFrame)
     {
        ((JFrame)frame).getContentPane().setLayout(new BorderLayout());
        ((JFrame)frame).getContentPane().add(inputPanel, BorderLayout.CENTER);
     }
     frame.setSize(new Dimension(600,400));
     frame.setVisible(true);
     frame.validate();
     frame.show();
      
  }
  
  public JPanel setInputPanel()
  {
      JPanel     inputRowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      inputField = new JTextField(20);
      JButton    openButton = new JButton("Open File or Directory");
      inputRowPanel.add(inputField);
      inputRowPanel.add(openButton);

      JPanel     destRowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      destField = new JTextField(20);
      JButton    openDestButton = new JButton("Save Into Directory");
      destRowPanel.add(destField);
      destRowPanel.add(openDestButton);
      
      JPanel        input_panel = new JPanel();
      input_panel.setLayout(new BoxLayout(input_panel, BoxLayout.Y_AXIS));
      input_panel.add(new JSeparator(SwingConstants.HORIZONTAL));
      // These labels are display text only; the flag itself is decided by the comparisons in
      // convertFile.
      JLabel  note_label1 =  new JLabel("For 1 color, A: ControlType<>0 OR gProcessedSignal"+
                                        " < ("+G_PROCESSED_SIG_ERROR+" x 2)) ", ImageIcons.getBulletIcon(), SwingConstants.LEFT);
      input_panel.add(note_label1);
      JLabel  note_label2 =  new JLabel("For 2 color, A: ControlType<>0 OR ("+
                                        G_PROCESSED_SIGNAL+" < ("+G_ADD_ERROR+" x 2))" +" OR (" +
                                        R_PROCESSED_SIGNAL+" > ("+ R_ADD_ERROR+" x 2) ", ImageIcons.getBulletIcon(), SwingConstants.LEFT);
      input_panel.add(note_label2);
      JLabel  note_label3 =  new JLabel("M: "+G_IS_SAT+"!=0 OR "+R_IS_SAT+"!=0 "+" OR "
                                           +G_IS_FEAT+"!=0 OR "+R_IS_FEAT+"!=0 ", ImageIcons.getBulletIcon(), SwingConstants.LEFT);
      input_panel.add(note_label3);
      
      JLabel  note_label4 =  new JLabel("P: All other features ", ImageIcons.getBulletIcon(), SwingConstants.LEFT);
      input_panel.add(note_label4);
      applyAll = new JCheckBox("Apply all txt files under merged table directory.");
      input_panel.add(new JSeparator(SwingConstants.HORIZONTAL));
      input_panel.add(new JLabel("File or Directory contains Agilent Files :"));
  
      input_panel.add(applyAll);
      input_panel.add(inputRowPanel);
      input_panel.add(destRowPanel);
      JButton convertButton = new JButton("Flag Convert"); 
      convertButton.setActionCommand(CONVERT_FLAG_CMD);
      convertButton.addActionListener(this);
      JPanel   input_south_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      input_south_panel.add(convertButton);
       
      JPanel data_input_panel = new JPanel();
      data_input_panel.setLayout(new BorderLayout());
      data_input_panel.add(input_panel, BorderLayout.CENTER);
      data_input_panel.add(input_south_panel,  BorderLayout.SOUTH);
       
      ActionListener open_action = new ActionListener() 
      {
          public void actionPerformed(ActionEvent ae) 
          {
             System.out.println("!!!1"+fileBrowsingDir);
            JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
      
            // The checkbox is read when the dialog opens, so it decides whether selFile can be a
            // directory; the worker thread checks again which kind selFile is.
            if(applyAll.isSelected())
            {
              file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
            }
            else
            {
              file_dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);   
            }
            file_dlg.setDialogTitle("Choose Data File for Importing");
            if( file_dlg.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION )
            {
                selFile = file_dlg.getSelectedFile();
                System.out.println("selfile is dir???"+selFile.getPath());
                // The field and selFile keep the chosen file even when the .txt check below
                // rejects it; convertFile skips non-.txt input on its own.
                inputField.setText(selFile.getPath());
                if (selFile != null && selFile.isFile())
                {   
                    if(!selFile.getName().toLowerCase().endsWith(".txt"))
                    {
                       JOptionPane.showMessageDialog(frame,"TXT file only.");
                       return;
                    }
                    // The next dialog opens in the file's folder, or in the chosen directory
                    // itself in the else branch.
                    fileBrowsingDir = selFile.getParent();
                }
                else
                {
                     fileBrowsingDir = selFile.getPath();
                }
            }
            System.out.println("!!!2"+fileBrowsingDir);
          }
             
      };
      
      ActionListener open_dest_action = new ActionListener() 
      {
          public void actionPerformed(ActionEvent ae) 
          {
             System.out.println("dest1!!!"+fileBrowsingDir);
            JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
      
            file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);   
            
            file_dlg.setDialogTitle("Choose Directory to Save");
            if( file_dlg.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION )
            {
                // DIRECTORIES_ONLY mode means destFile is a directory whenever the dialog is
                // approved.
                destFile = file_dlg.getSelectedFile();
                destField.setText(destFile.getPath());
                fileBrowsingDir = destFile.getPath();
            }
            System.out.println("dest2 !!!"+fileBrowsingDir);
          }
             
      };

      openButton.addActionListener(open_action);
      openButton.setActionCommand("OPEN");
      
      openDestButton.addActionListener(open_dest_action);
      openDestButton.setActionCommand("OPEN");
      
      return data_input_panel;
  }
  
  public void convertFile(File inFile, File outFile)
  {
    try
    {
      // convertFile returns without writing when either path is a directory or the input name does
      // not end in .txt; otherwise FileWriter creates or overwrites outFile.
      if(inFile.isDirectory() || outFile.isDirectory())
        return;
      if(!inFile.getName().toLowerCase().endsWith(".txt"))
        return;
      System.out.println("transfer "+inFile.getPath()+" to "+outFile.getPath());
      BufferedReader inputStream = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
      BufferedWriter writer = new BufferedWriter(new FileWriter(outFile));
      String line = null; 
      String  flag = "P";
      // If no header line contains the green add-error name, gae and rae stay NaN, and every
      // comparison against NaN is false, so the two-colour A test can only fire through ctrl.
      float  gae = Float.NaN;
      float  rae = Float.NaN;
      gaeIx = -1;
      raeIx = -1;
    
      // First pass: every line is copied unchanged until the first line that contains the green
      // add-error column name.
      while ((line = FileUtilities.nextNonBlankLineFrom(inputStream)) != null)
      {
      	  writer.write(line+"\n");
          int ix = line.indexOf(G_ADD_ERROR);
          
          if(ix != -1)
          {
          	// A negative limit keeps trailing empty fields, so header positions line up with the
          	// cells of the values row.
          	String[]  headers =  line.split("\t", -2);
          	for(int k = 0; k < headers.length; k++)
          	{
          		if(headers[k].equals(G_ADD_ERROR))
          		{
          			gaeIx = k;
          		}
          		else if(headers[k].equals(R_ADD_ERROR))
          		{
          			raeIx = k;
          		}
          	}
          	// The values row right after the header row is also copied to the output, then its
          	// cells at gaeIx and raeIx are parsed.
          	line = FileUtilities.nextNonBlankLineFrom(inputStream);
          	writer.write(line+"\n");
          	String[] s = line.split("\t", -2);
          	
          	for(int k = 0; k < s.length; k++)
          	{
          	   
               if(k == gaeIx)
               	 gae = Float.parseFloat(s[k].trim());
               else if(k == raeIx)
               	 rae = Float.parseFloat(s[k].trim());
          	}
          	// The reader is shared across all three loops, so the next loop resumes right after
          	// the values row.
          	break;
          }
       }
       System.out.println(G_ADD_ERROR+"="+gae+";"+R_ADD_ERROR+"="+rae);
       // Second pass: lines are copied until the line starting with FEATURES, which gets a tab and
       // FLAG_AT, putting the new column header in line with the flag added to each data row.
       while ((line = FileUtilities.nextNonBlankLineFrom(inputStream)) != null)
       {
      	  if(line.startsWith("FEATURES"))
      	  {
      	  	 writer.write(line+"\t"+"FLAG_AT\n");
      	  	 break;
      	  }
          else
          {
      	  	 writer.write(line+"\n");
          }
       }
       System.out.println("header is done");
       String[]  headers =  line.split("\t", -2);
       float  gpse = Float.NaN;
       float  rpse = Float.NaN;
       
       float  gps = Float.NaN;
       float  rps = Float.NaN;
          	
       // These integer values are set once, outside the row loop, unlike the four floats that are
       // reset to NaN at the start of each row.
       int  gs = -1;
       int  rs = -1;
       int  gf = -1;
       int  rf = -1;
       int  ctrl = -1;
       gfIx = -1;
       rfIx = -1;
       gsIx = -1;
       rsIx = -1;
       gpsIx = -1;
       rpsIx = -1;
       gpseIx = -1;
       rpseIx = -1;
       // Exact name matches only; if a name appears twice, the later column wins.
       for(int k = 0; k < headers.length; k++)
       {
       	if(headers[k].equals(CTRL))
       	{
       		ctrlIx = k;
       	}
       	else if(headers[k].equals(G_IS_FEAT))
       	{
       		gfIx = k;
       	}
       	else if(headers[k].equals(R_IS_FEAT))
       	{
       		rfIx = k;
       	}
       	else if(headers[k].equals(G_IS_SAT))
       	{
       		gsIx = k;
       	}
       	else if(headers[k].equals(R_IS_SAT))
       	{
       		rsIx = k;
       	}
       	else if(headers[k].equals(G_PROCESSED_SIGNAL))
       	{
       		gpsIx = k;
       	}
       	else if(headers[k].equals(R_PROCESSED_SIGNAL))
       	{
       		rpsIx = k;
       	}
       	else if(headers[k].equals(G_PROCESSED_SIG_ERROR))
       	{
       		gpseIx = k;
       	}
       	else if(headers[k].equals(R_PROCESSED_SIG_ERROR))
       	{
       		rpseIx = k;
       	}
       }
       // Third pass: every remaining non-blank line is treated as a feature row.
       while ((line = FileUtilities.nextNonBlankLineFrom(inputStream)) != null)
       {
        gpse = Float.NaN;
        rpse = Float.NaN;
        gps  = Float.NaN;
        rps  = Float.NaN;

      	String[] s = line.split("\t", -2);
      	// parseFloat and parseInt throw NumberFormatException on non-numeric cells; that is not an
      	// IOException, so it leaves convertFile and reaches the worker thread's catch.
      	for(int k = 0; k < s.length; k++)
      	{
           
           if(k == gpsIx)
           {
           	 	gps = Float.parseFloat(s[k].trim());
           }
           else if(k == rpsIx)
           {
           	 	rps = Float.parseFloat(s[k].trim());
           }
           else if(k == gpseIx)
           {
           	 	gpse = Float.parseFloat(s[k].trim());
           }
           else if(k == rpseIx)
           {
           	 	rpse = Float.parseFloat(s[k].trim());
           }
           else if(k == gsIx )
           	 gs = Integer.parseInt(s[k].trim());
           else if(k == rsIx )
           	 rs = Integer.parseInt(s[k].trim());
           else if(k == gfIx)
           {
           	  gf = Integer.parseInt(s[k].trim());
           }
           else if(k == rfIx)
           {
           	  rf = Integer.parseInt(s[k].trim());
           }
           else if(k == ctrlIx)
           	 ctrl =  Integer.parseInt(s[k].trim());
        }
          
        // The two-colour rules apply only when this row has a parsed rProcessedSignal value;
        // otherwise the one-colour rules apply.
        if(!Float.isNaN(rps))
        {
        	 // Example with gae=10 and rae=12: gps=15 is below 20, so the row is A whatever the
        	 // saturation flags say; with gps=25, rps=30, ctrl=0 and all four outlier/saturation
        	 // values 0 the row is P, and gs=1 makes it M.
        	 if((gps < (gae * 2)) || (rps < (rae *2)) || (ctrl != 0))
        	 {
        	 	flag = "A";
        	 }
        	 else
        	 {
        	 	if(gf == 0 && rf == 0 && gs == 0 && rs == 0)
        	 	    flag = "P";
        	 	else
        	 	    flag = "M";
        	 	
        	 }
           
        }
        else
        {
        	// One-colour rows compare against their own gProcessedSigError, not the file-wide
        	// estimate: gps=50 and gpse=30 gives 50 < 60, so the row is A.
        	if((gps < (gpse * 2)) || (ctrl != 0))
        	{
        	 	flag = "A";
        	}
        	else
        	{
        	 	if(gf == 0 && gs == 0)
        	 	    flag = "P";
        	 	else
        	 	    flag = "M";
        	}
        }
      	 
      	// The flag is appended as one more tab-separated cell, matching the FLAG_AT header.
      	writer.write(line+"\t"+flag+"\n");
       }
      
       inputStream.close();
      
       writer.close();
      }
      catch(IOException ioe) 
      {
        // I/O failures are only printed; convertFile does not throw them, so a directory loop goes
        // on to the next file.
        System.out.println(ioe.getMessage());
      } 
  }
  
  public void actionPerformed(ActionEvent ae)
  {
    String cmd = ae.getActionCommand();
    if(cmd.equals(CONVERT_FLAG_CMD))
    {
      // The wait cursor is set back, and the completion dialog shown, by the invokeLater block at
      // the end of the worker.
      frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
       
      // Conversion runs off the event thread so the window keeps repainting; UI updates go back
      // through SwingUtilities.invokeLater.
      Thread t = new Thread()
      {
       public void run()
       {
         try
         {
           File afile;
         
           if(applyAll.isSelected())
           {
              // Only the directory's direct entries are listed; convertFile skips subdirectories
              // and non-.txt files.
              if(selFile.isDirectory())
              {
                File[] bfiles = selFile.listFiles();
                for(int i = 0; i < bfiles.length; i++)
                {
                  System.out.println(bfiles[i].getName());
                  // With no separate destination, outputs go beside the source directory: selFile
                  // /data/run1 and entry a.txt give /data/new_a.txt.
                  if(destFile != null && !(destFile.equals(selFile)))
                     afile = new File(destFile, bfiles[i].getName());
                  else
                     afile = new File(selFile.getParentFile(), "new_"+bfiles[i].getName());
                  
                  convertFile(bfiles[i], afile);
                }
              }
              else
              {
                System.out.println("selfile is not dir???"+selFile.getPath());
                return;
              }
           }
           else
           {
              // Here the destination is compared with the file's folder; if they are the same or
              // none is set, the "new_" prefix keeps the input from being overwritten, so
              // /data/a.txt with destination /data gives /data/new_a.txt.
              if(destFile != null && !(destFile.equals(selFile.getParentFile())))
                  
                 afile = new File(destFile, selFile.getName());
              else
                 afile = new File(selFile.getParentFile(), "new_"+selFile.getName());
            
              convertFile(selFile, afile);
           }
           // The cursor reset and the message dialog are Swing calls, so they are queued on the
           // event dispatch thread.
           SwingUtilities.invokeLater(new Runnable()
           {
              public void run()
              {
                frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                JOptionPane.showMessageDialog(frame, "Combined File is created.");
              }
           });
         }
         catch(Exception e)
         {
            // Any runtime exception, such as one from a null selFile, ends the worker here, before
            // the completion dialog is queued.
            System.out.println("Exception:"+e.getMessage());
         }
       }  
      };
      t.start();
    }
  }
  

}
