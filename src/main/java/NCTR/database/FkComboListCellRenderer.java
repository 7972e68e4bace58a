package NCTR.database;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
   A list cell renderer for foreign key choice items of the form
   description:key.
   Only the description before the last colon is drawn.
*/ 
final class FkComboListCellRenderer extends JComponent
                                 implements ListCellRenderer
{
	/** construct with a 10 point SansSerif font */
	public FkComboListCellRenderer()
	{
	   // The colors and descent stay null and -1 until the first render call copies them from the
	   // list.
	   setFont(new Font( "SansSerif", Font.PLAIN, 10 )) ;
       selectionForeground = null ;
       selectionBackground = null ;
	   unSelectedForeground = null ;
	   unSelectedBackground = null ;
       fontDescent = -1 ;
	}
/*-----------------------------------------------------------------------*/
/**
    Return the list cell render component
    <p> 
	
    @param list the list to render
	@param value the cell object to be dealt with
	@param index the cell index
	@param is_selected whether the cell is selected
	@param has_focus whether the cell has the focus
   @return the text renderer component
*//*--------------------------------------------------------------------*/
    public Component getListCellRendererComponent( JList list, Object	value,
			int index, boolean is_selected, boolean has_focus)
	{
      if (this.list == null)
	  {
       this.list = list;
	   selectionForeground = list.getSelectionForeground() ;
       selectionBackground = list.getSelectionBackground() ;
       unSelectedForeground = list.getForeground() ;
	   unSelectedBackground = list.getBackground() ;
       fontDescent = list.getFontMetrics(getFont()).getDescent() ;
	   // Height is font height plus descent, which leaves room for the baseline at h -
	   // fontDescent.
	   int font_height = list.getFontMetrics(getFont()).getHeight() ;
	   Dimension dim 
	           = new Dimension( 0, font_height + fontDescent);
	   setPreferredSize(dim) ;
	  }
       Color fg = is_selected ? selectionForeground : unSelectedForeground ;
	   Color bg = is_selected ? selectionBackground : unSelectedBackground ;
	   super.setForeground(fg) ;
	   super.setBackground(bg) ;
	   setText( (String)value ) ;
	   return this ; 
	}
   

	/**
	  Set the text
*/
	public void setText(String cell_text )
	{
	  cellText = cell_text ;
	}
	
	/**
	  opaque property
*/
    public boolean isOpaque()
	{
	  return true ;
	}
/*-----------------------------------------------------------------------*/
/**
   paint the background and string.
   <p>
   Everything before the last colon is displayed; an item whose
   description is blank is displayed whole in a special color.
   Items without a key after a colon are drawn empty.
   <p>
             
   @param g graphics context
*//*--------------------------------------------------------------------*/
    public void paint(Graphics g)
	{
      int h = this.getHeight();
      int w = this.getWidth();
      g.setColor(getBackground()) ;
      g.fillRect(0,0,w,h) ;
      g.setColor(getForeground()) ;
	  if ( cellText != null )
	  {
	     int colon_ix = cellText.lastIndexOf(':') ;
		 // Text with no colon, or nothing after the last colon, is drawn as an empty string. For
		 // example, "abc" and "abc:" both render blank.
		 if (  colon_ix == -1 || colon_ix == cellText.length()-1 )
		 {
     	   g.drawString( "", 2, h - fontDescent );
		 }
		 else
		 {
		   // When the description is only spaces, the whole item including the key is drawn in
		   // pink. For example, "   :42" shows as "   :42".
		   boolean blank_descr = true ;
		   for ( int ix=0 ; ix<colon_ix ; ix++ ) 
		   {
		     if ( cellText.charAt(ix) != ' ' )
			 {
			   blank_descr = false ;
			   break ;
			 }
		   }
		   if ( blank_descr )
		   {
			 g.setColor(BLANK_FK_DISPLAY_VALUE_COLOR) ;
     	     g.drawString( cellText, 2, h - fontDescent );
			 return ;
		   }
		   // Descriptions longer than the shared 500-character buffer are cut to fit it.
		   if ( colon_ix > charBuf.length )
		     colon_ix = charBuf.length-1 ;
	       cellText.getChars( 0, colon_ix, charBuf, 0 ) ;
           g.drawChars( charBuf, 0, colon_ix, 2, h - fontDescent );
		 }
	   }
	}
	
	
	/** a lighter dark gray */
	protected static final Color DARK_GRAY = Color.darkGray.brighter().brighter() ;
	
   /** color to use for elements having a blank referenced display value */
   protected Color BLANK_FK_DISPLAY_VALUE_COLOR = Color.pink ;

	/**
	  the list to render
	*/
   protected JList list ;
    
	/**
	  the text of a list cell to render
	*/
   protected String cellText ;
   
	/**
	  font descent
	*/
   protected int fontDescent ;
   
	/**
	  selected foreground color
	*/
   protected Color selectionForeground ;
   
   /**
	  selected background color
	*/
   protected Color selectionBackground ;
   
	/**
	  unselected  foreground color
	*/
   protected Color unSelectedForeground ;
   
   /**
	  unselected  background color
	*/
   protected Color unSelectedBackground ;
   
   
   /**
    * Shared by every renderer instance and reused on each paint.
    */
   protected static final char[] charBuf = new char[500] ;
}
