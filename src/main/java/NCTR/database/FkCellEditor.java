package NCTR.database;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

/**
  Cell editor for editing columns representing foreign key values.
  The choice list is attached to a JComboBox cell editor and is loaded
  by querying the referenced table.
  <p>
  A popup menu on the combo box allows refilling the choice list completely,
  with items containing the current search string, or with the selected
  rows of a lookup table.
 */
public class FkCellEditor extends AbstractCellEditor implements TableCellEditor
                                              , StringToCellValueConverter
                                              , MouseListener
                                              , ActionListener
{
   /**
    Constructor
	@param tableEdit the table edit that will be edited
	@param mod_cix the model column index
	@param load_all_initially whether the combo box list is loaded even
	  before the cell is edited
	*/
   public FkCellEditor( TableEdit tableEdit, int mod_cix
										, boolean load_all_initially)
	{
	  dbTableModel = tableEdit.getModel() ;
	  modCix = mod_cix ;
	  clickCountToStart = 2 ;
	  // The comboBox field initializer has already run, so the manager gets a live combo box.
	  keySelMgr = new MultipleKeySelectionManager(comboBox) ;
	  comboBox.getEditor().getEditorComponent().addMouseListener(this) ;
      selectBuf = new StringBuilder(250) ;
      String select_expr = null ;
         select_expr = dbTableModel.buildForeignValueExpression( null
		             , dbTableModel.getDisplayFieldsForReferencedTable(modCix)
					 , dbTableModel.getField(modCix).primaryKeyReferenced()     ) ;
      selectBuf.append("SELECT ") ;
      selectBuf.append(select_expr) ;
      selectBuf.append(" FROM ") ;
     selectBuf.append(dbTableModel.getField(modCix).foreignTableReferenced() ) ;
      // load truncates back to this length on each call. The WHERE part is then re-appended only
      // when a search string is given.
      selectBaseLen = selectBuf.length() ;
      // Both sides are upper-cased, and load upper-cases the pattern, so matching ignores case.
      whereStringBase = new StringBuilder("\nWHERE UPPER(").append(select_expr)
	  									.append(") like ").toString() ;
      comboBox.setRenderer(new FkComboListCellRenderer()) ;
	  if ( load_all_initially )
          load(null) ;
	}

	public String toString()
	{
	  return "FkCellEditor: column "
	              +dbTableModel.getField(modCix).fieldName()
				  +" of table "
				  +dbTableModel.getPrimaryTableName()  ;
	}
	
   /**
    set the conversion context, not used by this editor
	@param table the table containing the row
	@param rix row index
	@param view_col_ix the view column index corresponding to the column
	  containing this cell
   */
    public void setConversionContext( JTable table, int rix, int view_col_ix )
	{
	}


  /**
    convert a string to a an object cell value
	@param disp_str displayed string value of the foreign key
    @return the first column of the single row of the referenced table whose
	 display value matches, or null if the string is empty or a database
	 error occurred
	@throws IllegalArgumentException if no row or more than one row matches
	*/
    public Object cellValueFromString( String disp_str )
	                throws IllegalArgumentException
	{
	  // A null or blank display string means no foreign key, so it converts to null instead of
	  // querying.
	  if ( disp_str == null )
	    return null ;
	  disp_str = disp_str.trim() ;
	  if ( disp_str.length() == 0 )
	    return null ;
	  // Built once on first use. The query is the same for every call because the value is bound
	  // as a parameter.
	  if ( exactMatchSelectBuf == null )
	  {
         exactMatchSelectBuf = new StringBuilder(250) ;
         String disp_vals_plus_pk_expr = 
		        dbTableModel.buildForeignValueExpression( null
		             , dbTableModel.getDisplayFieldsForReferencedTable(modCix)
					 , dbTableModel.getField(modCix).primaryKeyReferenced()     ) ;
       String disp_vals_expr = dbTableModel.buildForeignValueExpression(
                             null, dbTableModel.getDisplayFieldsForReferencedTable(modCix), null ) ;
         exactMatchSelectBuf.append("SELECT ") ;
	     exactMatchSelectBuf.append(disp_vals_plus_pk_expr) ;
	     exactMatchSelectBuf.append(" FROM ") ;
         exactMatchSelectBuf.append(dbTableModel.getField(modCix).foreignTableReferenced() ) ;
         // Both sides are trimmed, since disp_str was trimmed above.
         exactMatchSelectBuf.append("\nWHERE LTRIM(RTRIM(")  ;  	  
         exactMatchSelectBuf.append(disp_vals_expr) ;  	  
         exactMatchSelectBuf.append(")) = ?") ;
		  
         exactMatchBaseLen = exactMatchSelectBuf.length() ;
	  }
      exactMatchSelectBuf.setLength(exactMatchBaseLen) ;
	  
      String query_str = exactMatchSelectBuf.toString() ;
	   
      PreparedStatement stmt = null ;
      ResultSet rs = null ;
	  try
	  {
     stmt = dbTableModel.getConnectAbility().getConnection().prepareStatement(query_str) ;
      stmt.setString(1, disp_str) ;
      rs = stmt.executeQuery() ;
	  // Exactly one matching row is accepted. These IllegalArgumentExceptions are not caught below
	  // and reach the caller, and finally still closes the statement.
	  if ( ! rs.next() )
	  {
         throw new IllegalArgumentException(
		 		  "No match for foreign key display value \""+disp_str+"\"") ;
	  }
	  String ret_str =  rs.getString(1) ;
	  if ( rs.next() )
	  {
         throw new IllegalArgumentException(
		 		  "More than one match for foreign key display value \""
				                                      + disp_str+"\"") ;
	  }
	  return ret_str ;
	  }
	  catch( SQLException se )
	  {
	    System.err.println( se ) ;
	  }
	  finally
	  {
	     try
         {
            if (rs != null) 
                 rs.close() ;
            if (stmt != null) 
                 stmt.close() ;
         } catch (SQLException e) {}
	  }
	  return null ;
	}
	
	
	/**
	  (Re) load the list of available values in a background thread
	  @param pattern_str if not empty, only values containing it
	    (ignoring case) are loaded
	*/
	public void load( final String pattern_str )
	{
       // Swing components are only touched on the event thread, so the yellow "loading" background
       // is skipped when called from another thread.
       if ( SwingUtilities.isEventDispatchThread() )
	     comboBox.setBackground(Color.yellow) ;
      selectBuf.setLength(selectBaseLen) ;
      String like_arg = null ;
	  if ( pattern_str != null && pattern_str.length() != 0 )
      {
         selectBuf.append(whereStringBase) ;
         selectBuf.append('?') ;
         like_arg = "%"+pattern_str.toUpperCase()+"%" ;
	  } 
	  selectBuf.append("\nORDER BY 1") ;
      String query_str = selectBuf.toString() ;
      // A final copy for the anonymous thread class.
      final String like_param = like_arg ;
	  Thread loading_thread
	    = new Thread()
		{
		    public void run()
			{
     PreparedStatement stmt = null ;
     ResultSet rs = null ;
	 try
     { 
        
     stmt = dbTableModel.getConnectAbility().getConnection().prepareStatement(query_str) ;
      if ( like_param != null )
          stmt.setString(1, like_param) ;
      rs = stmt.executeQuery() ;
	  List<Object> res_list = new ArrayList<Object>(400) ;
	  // The empty item always comes first, so the user can clear the key.
	  res_list.add(NULL_ITEM) ;
	  while ( rs.next() )
          res_list.add( rs.getObject(1) ) ;
	  final DefaultComboBoxModel  new_model
	                       = new DefaultComboBoxModel (res_list.toArray()) ;
       // The query runs on a worker thread, so the new model is installed on the event thread.
       SwingUtilities.invokeLater
           ( new Runnable() 
            {
              public void run()
               {
                 comboBox.setModel( new_model) ;
			     comboBox.setBackground(originalBackground) ;
               }
            }
           ) ; 
	 }
	 catch( SQLException se )
	 {
	    System.err.println( se ) ;
	 }
	  finally
	  {
	     try
      {
         if (rs != null) 
              rs.close() ;
         if (stmt != null) 
              stmt.close() ;
      }
	  catch (SQLException e) {}
	  }
	 }
	 } ;
      loading_thread.start() ;
	}


	/**
	  Fill the choice list with items from a selected set of rows from
	  a lookup table.
	  @param sel_rixs row indexes in the lookup table
	  @param fill_how PREPEND, APPEND or REPLACE
	  @param data_rows_only whether only data rows of the lookup table are used
	*/
	public void fillFromLookupTable( int[] sel_rixs
                                     , int fill_how, boolean data_rows_only)
	{
      if ( lookupTable == null )
        return ;
	  // The new list is a single NULL_ITEM followed by items. Existing NULL_ITEMs are skipped
	  // below, so the empty item is never duplicated.
	  List<Object> res_list = new ArrayList<Object>(sel_rixs.length+1) ;
	  res_list.add(NULL_ITEM) ;
      ComboBoxModel combo_model = comboBox.getModel() ;
	  int item_count = combo_model.getSize() ;   
      TableColumnModel col_mod = lookupTable.getColumnModel() ;
	  // getColumnIndex looks columns up by identifier. It throws IllegalArgumentException when a
	  // name is absent, and the catch below reports which display field failed.
	  int key_cix = col_mod.getColumnIndex(
	         dbTableModel.getField(modCix).primaryKeyReferenced() ) ;
	  int[] descr_cixs = null ;
	  StringBuilder item_buf= null ;
		String[] descr_columns = dbTableModel.getDisplayFieldsForReferencedTable(modCix) ;
	  descr_cixs = new int[descr_columns.length] ;
	   int jx = 0 ;
	   try
	   {
	      for ( jx=0 ; jx<descr_cixs.length ; jx++ )
	      {
	         descr_cixs[jx] 
		             = col_mod.getColumnIndex(descr_columns[jx]) ;
	      }
	   }
	   catch ( IllegalArgumentException iae )
	   {
	     System.err.println(
		            "\n******** Couldn't find column \""
			                 +descr_columns[jx]
							 + "\", check display fields setup."+
							   "  Column names should match those in the field"+
						                 " information, * case sensitive "+
                                                        "(Use uppercase everywhere and forget about it !) *."
						                                                                ) ;
	  }
	  item_buf = new StringBuilder(200) ;
	  // APPEND keeps the old items ahead of the new ones, PREPEND keeps them after, and REPLACE
	  // keeps only the new ones.
	  if ( fill_how == APPEND )
	  {
	     for ( int ix=0 ; ix<item_count ; ix++ )
		 {
		    Object item = combo_model.getElementAt(ix) ;
		    if ( item != NULL_ITEM )
                res_list.add(item) ;
		 }
	  }
      for ( int ix=0 ; ix<sel_rixs.length ; ix++ )
	  {
	     int rix = sel_rixs[ix] ;
		 // When data_rows_only is set, rows for which isDataRow is false are skipped.
		 if ( ! data_rows_only || lookupTable.isDataRow(rix) )
		 {
           item_buf.setLength(0) ;
	       for ( jx=0 ; jx<descr_cixs.length ; jx++ )
	       {
             // A null display value adds nothing, but the separating space is still written.
             if ( jx != 0 )
                item_buf.append(' ') ;
		     Object val = lookupTable.getValueAt(rix, descr_cixs[jx]) ; 
             if ( val != null )
                 item_buf.append(val) ;
	       }
       // Items take the form "descr1 descr2:key". FkComboListCellRenderer draws only the part
       // before the last colon, so "Smith John:42" shows "Smith John".
       item_buf.append(':') ;
	   item_buf.append(lookupTable.getValueAt(rix, key_cix)) ; 
       res_list.add(item_buf.toString()) ;
		 }
      }
	  if ( fill_how == PREPEND )
	  {
	     for ( int ix=0 ; ix<item_count ; ix++ )
		 {
		    Object item = combo_model.getElementAt(ix) ;
		    if ( item != NULL_ITEM )
               res_list.add(item) ;
		 }
	  }
	  final DefaultComboBoxModel  new_model
	                       = new DefaultComboBoxModel(res_list.toArray()) ;
      comboBox.setModel( new_model) ;
	}
	
	public void mouseClicked( MouseEvent me )
	{
	}
	public void mouseEntered( MouseEvent me )
	{
	}
	public void mouseExited( MouseEvent me )
	{
	}
	public void mousePressed( MouseEvent me )
	{
	  // The META modifier bit is also set for the right mouse button, so the menu opens on
	  // platforms where the press is not a popup trigger.
	  if (me.isPopupTrigger() || (me.getModifiers() & MouseEvent.META_MASK) != 0)
      {
        // The menu is built once. Its second item starts as "-", and its label is replaced before
        // each show.
        if ( popupMenu == null )
        {
         popupMenu = new JPopupMenu("Fill Choice List") ;
         popupMenu.setInvoker(comboBox) ;
         refillCompletelyMenuItem = popupMenu.add("Refill completely") ;
	     refillCompletelyMenuItem.addActionListener(this) ;
         refillMatchingMenuItem = popupMenu.add( "-" ) ;
	     refillMatchingMenuItem.addActionListener(this) ;
         popupMenu.pack() ;
        }
		// The lookup entry is added only after a lookup table is set, and only once.
		if ( lookupTable != null && fillFromLookupTableMenuItem == null )
		{
		      fillFromLookupTableMenuItem 
			    = popupMenu.add("Fill with selected rows of table "
			                                   +lookupTable.getName()) ;
	           fillFromLookupTableMenuItem.addActionListener(this) ;
               popupMenu.pack() ;
		}
		// show the current search string in the item label
        refillMatchingMenuItem.setText("Fill with items containing \""
		                             +keySelMgr.getSearchString()+'"' ) ;
        popupMenu.show(comboBox, me.getX(), me.getY() ) ;
      }
	}
	public void mouseReleased( MouseEvent me )
	{
	}
	
	/**
	  JMenu listener method
	*/
	public void actionPerformed( ActionEvent ae )
	{
	  if ( ae.getSource() == refillCompletelyMenuItem )
	    load(null) ;
	  else if ( ae.getSource() == refillMatchingMenuItem )
	    load( keySelMgr.getSearchString() ) ;
	  else if ( ae.getSource() == fillFromLookupTableMenuItem
	               && lookupTable != null  )
	  {
	    // Lookup rows replace the list entirely, and only data rows are used.
	    fillFromLookupTable( lookupTable.getSelectedRows(), REPLACE, true ) ;
	  }
	}
	
	/**
	  Set how many clicks are required to activate the cell editor.
	  @param count number of clicks to activate
	*/
    public void setClickCountToStart ( int count )
	{
	  clickCountToStart = count ;
	}
   
	/**
	  @return how many clicks are required to activate the cell editor.
	*/
    public int getClickCountToStart()
	{
      return clickCountToStart ;
	}
	
    /**
      Return the cell editor's value, that is the selected choice item,
	  or null for the empty item
	*/
	public Object getCellEditorValue()
	{
	  Object sel_item = comboBox.getSelectedItem() ;
	  if ( sel_item == NULL_ITEM )
	    return null ;
	  else
        return sel_item ;
	}
	
	/**
	  invoked when a cell attempts to start an editing session
	*/
	public boolean isCellEditable(EventObject anEvent)
	{
      // Mouse events need clickCountToStart clicks, 2 by default. Keyboard and other events start
      // editing at once.
      if (anEvent instanceof MouseEvent) 
	  {
        if ( ((MouseEvent)anEvent).getClickCount() >= clickCountToStart)
		{
            return true ;
		}
		else
		{
            return false ;
		}
      }
      else
        return true ;
	}

	/*
	  Stop the cell editor
	*/
	public boolean stopCellEditing()
	{
	  // The floating search text is hidden before the editing session ends, whether stopped or
	  // cancelled.
	  keySelMgr.setFloatingTextVisible(false) ;
      return super.stopCellEditing() ;
	}
   
	public void cancelCellEditing()
	{
	  keySelMgr.setFloatingTextVisible(false) ;
      super.cancelCellEditing() ;
	}
   
   
	/**
       Calculate and return the component to use when editing the value 
       of the specified cell.
	  @param table table containing the cell to edit
	  @param value initial cell value, a String
	  @param row row index
	  @param isSelected whether the cell is selected
	  @param column column index of the cell to edit
	  @return editor component
	*/
    public Component getTableCellEditorComponent(JTable table, Object value,
			 boolean isSelected, int row, int column)
	{
	  setConversionContext( table, row, column ) ;
	  if ( value != null )
	  {
	    // The value must be a String. Items are compared trimmed, so " " (NULL_ITEM) matches an
	    // empty or blank value.
	    String trimmed_val = ((String) value).trim() ;
        MutableComboBoxModel combo_model
		                   = (MutableComboBoxModel)comboBox.getModel() ;
	    int item_count = combo_model.getSize() ;   
	    boolean found = false ;
	    for ( int ix=0 ; ix<item_count ; ix++ )
	    {
	      String elem_ix_trimmed 
                  = ((String) combo_model.getElementAt(ix)).trim() ;
		  if ( elem_ix_trimmed.equals( trimmed_val) )
		  {
		     found = true ;
             comboBox.setSelectedIndex(ix) ;
			 break ;
	       } 
	    }
        if ( ! found )
		{
	      // A value not in the list is inserted at the top and selected. The cell therefore still
	      // shows its current value before the list is loaded.
	      combo_model.insertElementAt(value,0) ;
          comboBox.setSelectedIndex(0) ;
		}
	  }
	  else  // if no value is present that is OK
        comboBox.setSelectedItem(NULL_ITEM) ;
	  return comboBox ; 
	}
	
	
  /**
    How fillFromLookupTable combines the new items with the existing ones
  */
  public final static int PREPEND = 0 ;
  public final static int APPEND = 1 ;
  public final static int REPLACE = 2 ;
	
		/** 
	   The combo box holding the foreign key choices
	*/
   protected JComboBox comboBox = new JComboBox() ;
   
   /**
     model of the table being edited
   */
   protected DatabaseTableModel dbTableModel ;
   
   /**
    model column index
   */
   protected int modCix ;
  
  /**
    value representing an empty item in the choice list 
  */
  protected final static String NULL_ITEM = " " ;
  
  
  /** multipleKeySelectionManager */
  protected MultipleKeySelectionManager  keySelMgr ;
  
  /** original background color */
  protected Color originalBackground ;

  /** how many mouse clicks needed to start editing */
  protected int clickCountToStart ;

  protected JPopupMenu popupMenu ;
  
  /**
   String builder buffer for the choice list query
  */
  protected StringBuilder selectBuf ;
  
  /**
    Length of query string before the filter argument is added
  */
  protected int selectBaseLen ;
  
  /**
    String builder buffer that is used for exact match selection
  */
  protected StringBuilder exactMatchSelectBuf ;
  
  /**
    Length of exact match query string
  */
  protected int exactMatchBaseLen ;
  
  protected String whereStringBase ;
  
  protected JMenuItem refillMatchingMenuItem ;

  protected JMenuItem refillCompletelyMenuItem ;
  
  protected TableEdit lookupTable ;
  
  protected JMenuItem fillFromLookupTableMenuItem ;

}
