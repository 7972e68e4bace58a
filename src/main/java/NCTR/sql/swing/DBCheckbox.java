/*
 * Binds a check box to one field of a DBRecord: the constructor reads the field into the checked
 * state, and the value is written back whenever the box loses focus. BIT and BINARY fields store
 * Boolean objects. Other types use a two-character truth string whose first character means
 * checked and whose second means unchecked.
 */
package NCTR.sql.swing;

import NCTR.sql.DBFieldDesc;
import NCTR.sql.DBRecord;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.SQLException;
import java.sql.Types;

import javax.swing.JCheckBox;

public class DBCheckbox extends JCheckBox {
   DBRecord rec= null;

   int fieldIndex;
   String fieldName;
   DBFieldDesc ft;

   String True;
   boolean bool_flag;


   public DBCheckbox( String fieldName, DBRecord rec, String Label, String TruthValues) { 
     super(Label);
   
     try{
       this.rec= rec;
       this.fieldName= fieldName;

       // An invalid field name is only printed, and the focus listener is still added.
       fieldIndex= rec.getFieldIndex(fieldName);
       ft= rec.getFieldDesc(fieldIndex);

       bool_flag= (ft.type==Types.BIT)||(ft.type==Types.BINARY);

       True= (TruthValues==null)? defTruth() : TruthValues;

       readData();
     } 
     catch( SQLException e) {
       System.out.println("Error in DBCheckbox: "+fieldName+" invalid column name");
     }


     this.addFocusListener(new FocusAdapter() { 
                             public void focusLost( FocusEvent fe) {
                               writeData();
                             }
                           });
   }


   public DBCheckbox( String fieldName, DBRecord rec, String text) { 
     this(fieldName, rec, text, null);
   }



   /**
    * Default truth strings are "10" for numeric types and "YN" for character types. BIT and BINARY
    * need none because they store Boolean.
    */
   private String defTruth() {
   String Truth= "";

     switch(ft.type) {
       // Bit 
       case Types.BIT:
       case Types.BINARY:
         break;

       // Numerics
       case Types.BIGINT:
       case Types.INTEGER:
       case Types.DECIMAL:
       case Types.SMALLINT:
       case Types.NUMERIC:
       case Types.TINYINT:
         Truth= "10";
         break;

       // Chars
       case Types.CHAR:
       case Types.LONGVARCHAR:
       case Types.VARCHAR:
         Truth= "YN";
         break;

       default:System.out.println("Not an expected data type: "+ft.type);
     }

     return Truth;
   }



   public void readData() 
          throws SQLException {
   Object obj= rec.getField( fieldIndex);
   boolean state=false;

     if (obj!=null) { 
       if (obj instanceof Boolean) {
         state= ((Boolean) obj).booleanValue();
       } else { 
         // A non-Boolean value counts as checked when its text starts with the first truth
         // character, e.g. "Yes" with "YN", or 1 with "10".
         String s= obj.toString();
         String c= True.substring(0,1);
         state=s.startsWith( c);
       }
     }

     setSelected(state);
   }



   public void writeData() {
   Object obj= null;
   boolean state= isSelected();

     if (bool_flag)
       obj= new Boolean(state);
     else {
       String s;

       // Writes a one-character String even for numeric columns: "1" when checked and "0" when
       // unchecked with "10".
       if (state)
         s= True.substring(0,1);
       else
         s= True.substring(1,2);
       
       obj=s; 
     }
       
     try {
       rec.setField( fieldIndex, obj);
     } catch( SQLException e) {
       System.out.println("Unable to store the field's value: "+e);
     }
   }

 }
