/*
 * Shows two lists of array type names from the database side by side: on the left the names in
 * TBL_GB_GO_ARRAY, and on the right the names in TBL_AT_ARRAYTYPE that are not in that table.
 * Update and Insert run UpdateOneArray for up to five names selected on the left or the right, and
 * each run reports through insertListener, which notifies the caller's listener and reloads both
 * lists. Clear deletes one selected right-hand type after confirmation, and Cancel disposes the
 * frame.
 */
package NCTR.compchem.geneontology;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Frame for updating, inserting and cleaning up array types in GOFFA.
 */
public class UpdateArrayFrame extends JFrame
{
    String STRCONN;
    JList ARRAY_LIST;
    JList NEW_ARRAY_LIST;
    /**
     * Sorted names read from TBL_GB_GO_ARRAY; they are taken from a list rather than a set, so a
     * name stored in several rows appears several times.
     */
    String[] allArray;
    /**
     * Sorted set difference of the names in TBL_AT_ARRAYTYPE minus those in TBL_GB_GO_ARRAY, each
     * listed once.
     */
    String[] newArray;
    /**
     * Receives an "update" action event after each UpdateOneArray finishes; it must be non-null by
     * then, because fireCompletionNotification calls it directly.
     */
    ActionListener LISTENER=null;

	public UpdateArrayFrame (String strconn, ActionListener listener)
	{
		STRCONN = strconn;
		LISTENER = listener;
		initFrame ();
	}

	/**
	 * Both queries run on one Statement, and the second executeQuery replaces the first result
	 * set, so allSet is fully read before it runs. On an SQLException only the message is printed,
	 * and both arrays keep their earlier values.
	 */
	void getArrayList ()
	{
		try
		{
			Connection conn = DatabaseConnection.getNewConnection (STRCONN);
            conn.setAutoCommit (false);
			Statement pstate = conn.createStatement ();
			ResultSet rs = pstate.executeQuery (
				"select  arraytypename from " +
				DatabaseConnection.TBL_AT_ARRAYTYPE);
			ArrayList list = new ArrayList ();
			HashSet allSet = new HashSet ();
			while (rs.next () == true)
				allSet.add (rs.getString (1));
			System.out.println ("allSet size= "+allSet.size ());
			rs = pstate.executeQuery ("select  arraytypename from " +
			 DatabaseConnection.TBL_GB_GO_ARRAY);
			HashSet newSet = new HashSet ();

		  while(rs.next()==true)
		  {
			newSet.add(rs.getString(1));
			list.add(rs.getString(1));
		  }
		  System.out.println ("list size= "+list.size ());
		  allArray = new String[list.size ()];
		  for (int i = 0; i < allArray.length; i++)
		  {
			allArray[i]=(String) list.get (i);
		  }

	  rs.close ();
	  pstate.close ();
	  conn.close ();

		  // Leaves only the types not yet in GOFFA, so {A, B, C} minus {B} gives {A, C}.
		  allSet.removeAll (newSet);
		  newArray = new String[allSet.size ()];
		  Iterator it=allSet.iterator ();
		  int count=0;
		  while (it.hasNext ()==true)
		  {
			  newArray[count] = (String) it.next ();
			  count++;
			}
			Arrays.sort (allArray);
			Arrays.sort (newArray);
            allSet.clear ();
            newSet.clear ();
            allSet=null;
            newSet=null;
			System.out.println ("allArray size= "+allArray.length);
			System.out.println ("newArray size= "+newArray.length);
		}
		catch (SQLException sqle)
		{
			System.out.println ("Arraylist error ="+sqle.getMessage ());
		}
	}

	void initFrame ()
	{
	  Container content = getContentPane ();
	  content.setLayout (new GridLayout (1, 2));
	  // Runs before the JLists are built, since they are created from allArray and newArray.
	  getArrayList ();
	  ImageIcon faceicon = ImageIcons.getIcon ("GOthumbnail.gif");
	  this.setIconImage (faceicon.getImage ()); ARRAY_LIST = new JList (allArray);

	  JPanel leftPanel = new JPanel (new BorderLayout ());
	  leftPanel.setBorder (new TitledBorder (new EtchedBorder (),
					  "Array types in GOFFA"));

	  JScrollPane allscroll = new JScrollPane (ARRAY_LIST);
	  allscroll.setPreferredSize (new Dimension (300,500));
	  leftPanel.add (allscroll, BorderLayout.CENTER);

	  JPanel panel1 = new JPanel ();
	  JButton jbUpdate1 = new JButton ("Update");
	  jbUpdate1.addActionListener (new newsearchListener (1));
	  panel1.add (jbUpdate1);
	  leftPanel.add (panel1, BorderLayout.SOUTH);
	  content.add (leftPanel);

	  NEW_ARRAY_LIST = new JList (newArray);
	  JPanel rightPanel = new JPanel (new BorderLayout ());
	  rightPanel.setBorder (new TitledBorder (new EtchedBorder (),
					  "New array types"));

	  JScrollPane allscroll2 = new JScrollPane (NEW_ARRAY_LIST);
	  allscroll2.setPreferredSize (new Dimension (300,500));
	  rightPanel.add (allscroll2, BorderLayout.CENTER);
	  JPanel panel2 = new JPanel ();
	  JButton jbUpdate2 = new JButton ("Insert");
	  jbUpdate2.addActionListener (new newsearchListener (3));
	  panel2.add (jbUpdate2);

	  JButton jbClear = new JButton ("Clear");
	  jbClear.addActionListener (new newsearchListener (4));
	  panel2.add (jbClear);

	  JButton jbCancel2 = new JButton ("Cancel");
	  jbCancel2.addActionListener (new newsearchListener (2));
	  panel2.add (jbCancel2);
	  rightPanel.add (panel2, BorderLayout.SOUTH);

	  content.add (rightPanel);
	  this.pack ();
	  this.setLocation (100, 100);
	  this.setVisible (true);

	}

	/**
	 * The id chooses the action: 1 is Update, 2 is Cancel, 3 is Insert and 4 is Clear.
	 */
	class newsearchListener implements ActionListener
	{
		int id;

		public newsearchListener (int id)
		{
		  this.id = id;
		}

		public void actionPerformed (ActionEvent evt)
		{
		  switch (id)
		  {
			case 1:
			  updateArrays ();
			  break;
			case 2:
			  UpdateArrayFrame.this.dispose ();
			  break;
			case 3:
			  insertArrays ();
			  break;
			  case 4:
			  clearArrays ();
			  break;
		  }
		}
	}


	void updateArrays ()
	{
	  Object[] sel = ARRAY_LIST.getSelectedValues ();
	  if (sel.length==0)return;
	  // More than five selections are refused with an error dialog, and an empty selection does
	  // nothing.
	  if (sel.length>5)
	  {
		showMessage ();
		return;
	  }
	  for (int i = 0; i < sel.length; i++)
	  {
	      // Each selected name gets its own UpdateOneArray with a fresh insertListener, so the
	      // caller is notified and the lists reload once per name.
	      new UpdateOneArray ((String) sel[i], STRCONN, new insertListener ());
	  }
	  return;
	}

	void showMessage ()
	{
	  JOptionPane.showMessageDialog (this,
							  "Select array types less than 5",
							  "Error", JOptionPane.ERROR_MESSAGE);

	}


	void insertArrays ()
	{
	  Object[] sel = NEW_ARRAY_LIST.getSelectedValues ();
	  if (sel.length == 0)return;
	  else if (sel.length > 5)
	  {
		  showMessage ();
          return;
	  }
	  for (int i = 0; i < sel.length; i++)
	  {
		  System.out.println ("insertArrays ="+(String)sel[i]);
          new UpdateOneArray ((String) sel[i],STRCONN, new insertListener ());
	  }
	}


	void clearArrays ()
	{
      System.out.println ("clearArrays =");
	  Object[] sel = NEW_ARRAY_LIST.getSelectedValues ();
	  // Clear works on exactly one selection from the new-types list.
	  if (sel.length == 0 || sel.length > 1)
	  {
	      JOptionPane.showMessageDialog (this,"Select one arraytype only to clean up","Cleanup",1);
	      return;
	    }
	    String sel_array = (String) NEW_ARRAY_LIST.getSelectedValue ();
	    System.out.println ("insertArrays ="+sel_array);

	    int selection = JOptionPane.showConfirmDialog (createGeneOntologyInterface.
	            getSharedInstance (),
	            sel_array+" will be cleaned up for its GOFFA Information, are you sure ?",
	              "Clean up", JOptionPane.YES_NO_OPTION);

	    if (selection != JOptionPane.YES_OPTION)
	      return;
	    // The array type is deleted before UpdateOneArray is built for it with the true flag; an
	    // SQLException from that second step is only printed.
	    UpdateOneArray.deleteArrayType (sel_array, STRCONN,false);
	    try
        {
            new UpdateOneArray (sel_array, STRCONN, true);
       }
        catch (SQLException ex)
      {
        ex.printStackTrace ();
      }
	}


	void updateList ()
	{
		// Reloads from the database, after which setListData replaces the contents of both lists
		// with the new arrays.
		getArrayList ();
        ARRAY_LIST.removeAll ();
        NEW_ARRAY_LIST.removeAll ();
        ARRAY_LIST.setListData (allArray);
        NEW_ARRAY_LIST.setListData (newArray);
		ARRAY_LIST.revalidate ();
		NEW_ARRAY_LIST.revalidate ();
	}
    protected void fireCompletionNotification () {

        ActionEvent ae = new ActionEvent (this, ActionEvent.ACTION_PERFORMED, "update");
                LISTENER.actionPerformed (ae);

    }

	class insertListener implements ActionListener
    {
        public void actionPerformed (ActionEvent ae)
        {
            String command = ae.getActionCommand ();
            // The caller is notified before the lists are reloaded.
            fireCompletionNotification ();
            updateList ();
        }
    }
}
