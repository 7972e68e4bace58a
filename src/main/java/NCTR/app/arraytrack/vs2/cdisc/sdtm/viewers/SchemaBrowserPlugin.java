/*
 * Extends a schema browser in two ways. When startup completes, it opens and queries the study
 * table if the schema has one. On each study table it edits, it adds a toolbar button that gathers
 * the STUDYID values of the selected rows. It then builds a variables manager, a cross-domain
 * filter generator and an observations viewer over those ids, all using the browser's connection
 * source, and shows the viewer in an internal frame.
 */
package NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers;

import NCTR.app.arraytrack.vs2.cdisc.sdtm.CrossDomainFilterGenerator;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.DefaultVariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.VariablesManager;
import NCTR.database.DatabaseTableModel;
import NCTR.database.TableEdit;
import NCTR.database.browser.SchemaBrowser;
import NCTR.database.browser.TableEditExtension;
import NCTR.database.schema.Schema;
import NCTR.util.Func;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

/**
 * A plugin for the schema browser that allows launching of the <code>ObsViewer</code>.
 * @see ObsViewer
 */
public class SchemaBrowserPlugin implements TableEditExtension
{
   public void startupCompleted(SchemaBrowser sb)
   {
      Schema s = sb.getSchema();
      Set<String> schema_tables = s.getTableNames();
      // The schema-qualified name is preferred: for a schema named "sdtm" this is "SDTM.STUDY",
      // with a fallback to plain "STUDY". If neither exists the name is null and no table is
      // opened.
      String fq_study = s.getName().toUpperCase() + ".STUDY";
      String study_tablename = (schema_tables.contains(fq_study) ? fq_study : (schema_tables.contains("STUDY") ? "STUDY" : null));
      try
      {
         if (study_tablename != null)
         {
            TableEdit te = sb.createTableEditForTable(study_tablename);
            sb.showInFrame(te, null);
            te.launchQuery();
         }
      }
      catch(SQLException se)
      {
         System.err.println("Couldn't show STUDY table: " + se.getMessage());
      }
   }
   
   public void addToTable(final TableEdit te, final SchemaBrowser sb)
   {
      try
      {
         final DatabaseTableModel mod = te.getModel();
         // The column index is resolved once, when the button is installed. An
         // IllegalArgumentException from this block is reported below as a missing STUDYID column,
         // and then no button is added.
         final int studyid_mcix = mod.findColumn("STUDYID");
      
         JButton launch_obsviewer_btn = new JButton("SDTM Observations");
         te.getToolBar().addSeparator();
         te.getToolBar().add(launch_obsviewer_btn);
         
         launch_obsviewer_btn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               try
               {
                  // A set is used so that several selected rows with the same STUDYID give one id.
                  // Rows the model does not mark as data rows are skipped.
                  Set<Long> study_ids = new HashSet<Long>();
                  for(int rix : te.getSelectedRows())
                  {
                     if (!mod.isDataRow(rix)) continue;
                     // The value is read as a BigDecimal and narrowed to a long id.
                     BigDecimal studyid = (BigDecimal)mod.getValueAt(rix, studyid_mcix);
                     study_ids.add(studyid.longValue());
                  }
                  if (study_ids.size() > 0)
                  {
                     // The same null adjuster is passed to all three components, so they resolve
                     // object names the same way.
                     Func<String,String> db_obj_name_adjuster = null; 
                        
                     VariablesManager vars_mgr =
                        new DefaultVariablesManager(
                           study_ids, sb.getConnectAbility(), db_obj_name_adjuster);
                     
                     CrossDomainFilterGenerator xdom_fgen =
                        new CrossDomainFilterGenerator(
                           study_ids, sb.getConnectAbility(), db_obj_name_adjuster);
                     
                     ObsViewer ov =
                        new ObsViewer(
                           study_ids, null, vars_mgr, xdom_fgen, null, 15, sb.getConnectAbility(),
                           db_obj_name_adjuster);
                     
                     // With one id 7 the title reads "Observations Viewer for Study [7]". With ids
                     // 3 and 7 it reads "Studies" followed by the set's contents.
                     String title =
                        "Observations Viewer for Stud"
                        + (study_ids.size() > 1 ? "ies " : "y ")
                        + study_ids;
                     
                     // The four flags make the frame resizable, closable, maximizable and
                     // iconifiable.
                     JInternalFrame ifr = new JInternalFrame(title, true, true, true, true);
                     ifr.getContentPane().add(ov, BorderLayout.CENTER);
                     ifr.setJMenuBar(ov.getMenuBar());
                     sb.getDesktopPane().add(ifr);
                     // The frame is packed before it is shown, so it opens sized to the viewer's
                     // preferred size.
                     ifr.pack();
                     ifr.setVisible(true);
                  }
                  else
                  {
                     JOptionPane.showMessageDialog(
                        te, "You must select one or more studies (rows) to launch the ObsViewer.", "Select Studies",
                        JOptionPane.INFORMATION_MESSAGE);
                  }
               }
               catch(Exception e)
               {
                  // Any failure while building the viewer is printed and shown in a dialog, so it
                  // never escapes the button's action handler.
                  e.printStackTrace();
                  JOptionPane.showMessageDialog(
                     te, "Error creating observations viewer: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }
            }
         }
         );
      }
      catch(IllegalArgumentException iae)
      {
         System.err.println("Couldn't install plugin: STUDYID column not found.");
      }
   }

   public String[] applicableTables()
   {
      return new String[]{ "STUDY", "SDTM.STUDY" };
   }

}
