package NCTR.app.arraytrack.vs2.importing;

import NCTR.database.Field;
import NCTR.database.schema.Schema;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** A container for the left and right list panels. */
public class DbFieldsSelectionPanel extends JPanel implements ActionListener
{
    protected Schema       schema;
    protected List<String>    tableList;
    protected List<String>    requiredFieldList;
    protected JList   rightList, leftList;
    protected DefaultListModel leftListModel, rightListModel;

    protected static final String  MOVE_RIGHT_CMD = "move right";
    protected static final String  MOVE_LEFT_CMD = "move left";
 

    /**
     * Table fields are looked up as "SCHEMA.table" with the schema name in upper case. List
     * entries are "table.field" with the field name in lower case.
     */
    public DbFieldsSelectionPanel(Schema  schema, List<String> table_list,  List<String> required_list)
    {
        this.schema = schema;
        String  schema_name = schema.getName().toUpperCase();
       
        this.tableList = table_list;
        this.requiredFieldList = required_list;
       
        //Create the list models; the left one is filled with
        //the fields of the schema tables.
        leftListModel = new DefaultListModel();
        rightListModel = new DefaultListModel();
       for(String table_name : tableList)
       {
         Field[]  fields = schema.getFieldsForTable(schema_name+"."+table_name); 
    	 for (int i = 0; i < fields.length; i++) 
         {
             String  f_name = fields[i].fieldName().toLowerCase();
             int   f_type = fields[i].jdbcType();
             // CLOB and BLOB columns are never offered.
             if (f_type == Types.CLOB || f_type == Types.BLOB)
                        continue;

             // Fields ending in id, id1 or id2 are left out, except the four named here, which are
             // offered whenever present.
             if (f_name.equals("arraytypeid") || 
                 f_name.equals("subjectid") ||
                 f_name.equals("arrayid") ||
                 f_name.equals("sdtmstudyid") ||
                 (!f_name.endsWith("id") && !f_name.endsWith("id1") && !f_name.endsWith("id2"))) 
             {
                leftListModel.addElement(table_name+"."+f_name);   
             }
         }
       }
       // Required fields must use the same "table.field" form to be taken off the left list. They
       // are added to the right list either way.
       for(String r_field : requiredFieldList)
       {
          leftListModel.removeElement(r_field);// remove from the initialized schema fields
          rightListModel.addElement(r_field);// add to right list
       }
       leftList = new JList(leftListModel);

       JScrollPane left_scroll = new JScrollPane(leftList);
       left_scroll.setPreferredSize(new Dimension(300,400));

       
       
       //Create the middle control panel with the two control buttons.
       JButton left_button = new JButton( "<=" );
       left_button.setActionCommand(MOVE_LEFT_CMD);
       left_button.addActionListener(this);
       JButton right_button = new JButton( "=>" );
       right_button.setActionCommand(MOVE_RIGHT_CMD);
       right_button.addActionListener(this);

       JPanel button_panel = new JPanel();
       button_panel.setLayout(new BoxLayout(button_panel, BoxLayout.Y_AXIS));
       button_panel.add(right_button);
       button_panel.add(left_button);


       //Create the right list, which starts with the required fields.
       //Add it to the right hand side.  Create a scrolling pane for it.
      
       rightList = new JList(rightListModel); 

       
       JScrollPane right_scroll = new JScrollPane(rightList);
       right_scroll.setPreferredSize(new Dimension(300,400));


       //Lay out the scrolling panes and the middle control
       //panel side by side in this panel.
       setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
       add(left_scroll);
       add(button_panel);
       add(right_scroll);
    }
    /** Return a list of database table/fields that correspond to the array data. */
    public List getNewSelectedFields()
    {
       // This is the model shown in rightList, not a copy, so the required entries also disappear
       // from the displayed list.
       DefaultListModel r_model = rightListModel;
       for(String r_field : requiredFieldList)
       {
          // remove from the initialized fields
          r_model.removeElement(r_field);
       }

       return(Arrays.asList(r_model.toArray()));
    }
    public void actionPerformed(ActionEvent ae) 
    {
      // A null event is ignored.
      if(ae == null)
      return;
      String  action = ae.getActionCommand(); 
     
      if(action.equals(MOVE_RIGHT_CMD))
      {
        Object  o = leftList.getSelectedValue();
        if(o != null)
        {
           rightListModel.addElement(o.toString());
           // The left entry is removed by its selected index after being copied to the right list.
           leftListModel.removeElementAt(leftList.getSelectedIndex());
        }
      }
      else if(action.equals(MOVE_LEFT_CMD))
      {
           String  sel_value = (String)rightList.getSelectedValue();
           if(sel_value == null)
              return;
           // Required fields can never be moved back to the left list.
           if(!requiredFieldList.contains(sel_value))
           {
              leftListModel.addElement(sel_value);
              rightListModel.removeElementAt(rightList.getSelectedIndex());
           }
           else
           {
              JOptionPane.showMessageDialog(this, "The selected field is required");
           }
      }
      
    }

   
}
