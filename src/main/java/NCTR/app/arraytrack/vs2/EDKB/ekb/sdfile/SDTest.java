/*
 * A Swing viewer that steps through the entries of an SD file one at a time, using an SDEntry to
 * parse each entry from a shared BufferedReader. Nothing is shown until Next Entry is pressed.
 * That reads the next entry into the same sdEntry, reports success, end of file or a parse error
 * in the error area, and redraws the molfile section and the first data item. Prev and Next move
 * dataItemIndex through the current entry's data items. They treat an IndexOutOfBoundsException
 * from dataItemToScreen as the edge of the range: they undo the index change and beep.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/*****************************************************************************************
 * Provide a Swing GUI to test out the SDEntry class.
 * 
 * Usage: SDTest sdfilename
 * 
 ****************************************************************************************/
public class SDTest extends JFrame
   {
   /**
    * A single SDEntry is reused for every entry, so whatever it last parsed, good or bad, is what
    * the panels show.
    */
   SDEntry sdEntry = new SDEntry();
   /**
    * Position of the data item on screen within the current entry; nextEntry resets it to 0, and
    * prev/next undo any step that fails so it stays on the last item shown.
    */
   int dataItemIndex = 0;
   SDDataItem dataItem;
   /**
    * Held for the life of the frame, so each Next Entry press continues reading where the previous
    * entry ended.
    */
   BufferedReader bufdReader;
   
   JButton nextEntryButton = new JButton("Next Entry");
   JButton nextDataItemButton = new JButton("Next");
   JButton prevDataItemButton = new JButton("Prev");
   
   JTextArea molfileArea = new JTextArea(20, 60);
   JTextArea fieldValueArea = new JTextArea(20, 60);
   JTextArea errorArea = new JTextArea(5, 60);
   JTextField compoundNameText = new JTextField(20);
   JTextField externalRegistryText = new JTextField(10);
   JTextField internalRegistryText = new JTextField(10);
   JTextField fieldNameText = new JTextField(20);
   JTextField fieldNumberText = new JTextField(5);
   JScrollPane molfileAreaScroller = new JScrollPane(molfileArea);
   JScrollPane errorAreaScroller = new JScrollPane(errorArea);
   
   public static void main(String[] args)
      {
      // Exactly one argument, the SD file path, is accepted; anything else prints usage and exits
      // with status 1.
      if (args.length != 1)
         {
         System.err.println("Usage SDTest sdfilename");
         System.exit(1);
         }
      
      try
         {
         // The file is opened here and the reader is handed to the frame, which does all further
         // reading from it.
         BufferedReader bufd_reader =
            new BufferedReader(new InputStreamReader(
               new FileInputStream(args[0])));
         (new SDTest(bufd_reader)).setVisible(true);
         }
      catch (Exception e)
         {
         // Any failure opening the file or building the frame prints the exception to standard
         // output and exits with status 1.
         System.out.println(e);
         System.exit(1);
         }
      }
      
   public SDTest(BufferedReader bufd_reader)
      {
      bufdReader = bufd_reader;
      // Closing the window ends the whole JVM with status 0, not just this frame.
      this.addWindowListener(new WindowAdapter()
         {
         public void windowClosing(WindowEvent we)
            {
            SDTest.this.dispose();
            System.exit(0);
            }
         });
      
      // Every display widget is read-only; the frame only shows parsed data.
      molfileArea.setEditable(false);
      fieldValueArea.setEditable(false);
      compoundNameText.setEditable(false);
      externalRegistryText.setEditable(false);
      internalRegistryText.setEditable(false);
      fieldNameText.setEditable(false);
      fieldNumberText.setEditable(false);

      Container content_pane = this.getContentPane();
      content_pane.setLayout(new BorderLayout());
      JPanel lower_panel = new JPanel();
      lower_panel.add(nextEntryButton);
      content_pane.add(lower_panel, BorderLayout.SOUTH);

      JPanel upper_panel = new JPanel();
      content_pane.add(upper_panel, BorderLayout.CENTER);
      upper_panel.setBorder(new BevelBorder(BevelBorder.RAISED));
      // Two equal columns: the molfile and error areas on the left, the current data item on the
      // right.
      upper_panel.setLayout(new GridLayout(1, 2));
      
      JPanel molfile_panel = new JPanel();
      molfile_panel.setLayout(new BorderLayout());
      molfile_panel.add(molfileAreaScroller, BorderLayout.CENTER);
      molfile_panel.add(errorAreaScroller, BorderLayout.SOUTH);
      upper_panel.add(molfile_panel);
      molfileAreaScroller.setBorder(new TitledBorder("Molfile Section"));
      errorAreaScroller.setBorder(new TitledBorder("Errors with Entry"));

      JPanel data_item_panel = new JPanel();
      upper_panel.add(data_item_panel);
      data_item_panel.setBorder(new TitledBorder("Data Items"));
      data_item_panel.setLayout(new BorderLayout());
      
      Box data_item_top = new Box(BoxLayout.Y_AXIS);
      data_item_panel.add(data_item_top, BorderLayout.NORTH);
      data_item_top.add(fieldNameText);
      fieldNameText.setBorder(new TitledBorder("field name"));
      data_item_top.add(fieldNumberText);
      fieldNumberText.setBorder(new TitledBorder("field number"));
      data_item_top.add(internalRegistryText);
      internalRegistryText.setBorder(new TitledBorder("internal registry"));
      data_item_top.add(externalRegistryText);
      externalRegistryText.setBorder(new TitledBorder("external registry"));
      
      data_item_panel.add(fieldValueArea, BorderLayout.CENTER);
      fieldValueArea.setBorder(new TitledBorder("field value"));
      
      JPanel button_panel = new JPanel();
      button_panel.add(prevDataItemButton);
      button_panel.add(nextDataItemButton);
      data_item_panel.add(button_panel, BorderLayout.SOUTH);
      
      nextEntryButton.addActionListener(
         new ActionListener()
            {
            public void actionPerformed(ActionEvent ae)
               {
               nextEntry();
               }
            });
      
      nextDataItemButton.addActionListener(
         new ActionListener()
            {
            public void actionPerformed(ActionEvent ae)
               {
               nextDataItem();
               }
            });
      
      prevDataItemButton.addActionListener(
         new ActionListener()
            {
            public void actionPerformed(ActionEvent ae)
               {
               prevDataItem();
               }
            });

      this.pack();
      }
      
   protected void nextEntry()
      {
      try
         {
         // A false return means the reader is exhausted; on success the previous error text is
         // cleared.
         if (sdEntry.nextEntry(bufdReader))
            errorArea.setText("");
         else
            errorArea.setText("NO MORE ENTRIES");
         }
      catch (Exception e)
         {
         // On a parse failure the exception text is shown along with SDEntry's line count and the
         // raw text of the entry, so the bad spot can be found in the file.
         errorArea.setText(e.toString());
         errorArea.append("\nBad entry ending at line " +
            sdEntry.getLineCount() + ":\n\n" + sdEntry.getLastEntryText());
         }
      // The text change can alter the area's size, so the scroll pane is laid out again to show
      // it.
      errorArea.invalidate();
      errorAreaScroller.validate();

      // Each new entry starts at its first data item; an entry with no items makes
      // dataItemToScreen(0) fail, and the item panel is blanked instead.
      dataItemIndex = 0;
      try
         {
         dataItemToScreen(dataItemIndex);
         }
      catch (IndexOutOfBoundsException iobe)
         {
         clearDataItemPanel();
         }

      // The molfile area is refreshed even after a failed read, showing whatever sdEntry holds at
      // that point.
      molfileSectionToScreen();
      }
   
   protected void nextDataItem()
      {
      try
         {
         // Pre-increment, then revert on failure. With 3 items and index 2, Next tries 3, the
         // exception sets the index back to 2, and the display keeps item 2.
         dataItemToScreen(++dataItemIndex);
         }
      catch (IndexOutOfBoundsException iobe)
         {
         dataItemIndex --;
         Toolkit.getDefaultToolkit().beep();
         }
      }

   protected void prevDataItem()
      {
      try
         {
         // At index 0, Prev tries -1; the catch restores 0 and beeps, so the index never goes
         // negative.
         dataItemToScreen(--dataItemIndex);
         }
      catch (IndexOutOfBoundsException iobe)
         {
         dataItemIndex ++;
         Toolkit.getDefaultToolkit().beep();
         }
      }
   
   protected void dataItemToScreen(int index)
      {
      SDDataItem data_item = sdEntry.getDataItem(index);
      fieldNameText.setText(data_item.getFieldName());
      fieldValueArea.setText(data_item.getFieldValue());
      externalRegistryText.setText(data_item.getExternalRegistryID());

      // -1 marks an absent ID, which is shown as an empty field rather than "-1".
      long int_reg_id = data_item.getInternalRegistryID();
      if (int_reg_id != -1)
         internalRegistryText .setText(int_reg_id + "");
      else
         internalRegistryText .setText("");

      long fld_num = data_item.getFieldNumber();
      if (fld_num != -1)
         fieldNumberText.setText(fld_num + "");
      else
         fieldNumberText.setText("");
      }

   protected void clearDataItemPanel()
      {
      fieldNameText.setText("");
      fieldValueArea.setText("");
      externalRegistryText.setText("");
      internalRegistryText .setText("");
      fieldNumberText.setText("");
      }
   
   protected void molfileSectionToScreen()
      {
      String molfileSection = null;
      // The assignment inside the condition fetches the molfile section once; a null entry or a
      // null section both blank the area.
      if (sdEntry == null || (molfileSection = sdEntry.getMolfileSection()) == null)
         molfileArea.setText("");
      else
         molfileArea.setText(molfileSection);

      molfileArea.invalidate();
      molfileAreaScroller.validate();
      }
   }
