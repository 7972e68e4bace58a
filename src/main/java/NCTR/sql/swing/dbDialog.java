/*
 * Provides a JDialog that disposes itself when its window is closed, plus helpers for grid-bag
 * layouts and event debugging. add places a component with constraints chosen by its kind,
 * lastValidate walks the component tree to end editing in DBText components, and dispEvent prints
 * old-style AWT events.
 */
package NCTR.sql.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class dbDialog extends JDialog
{
 public dbDialog()
 {
  // Owner is a new JFrame, which is not shown, and the dialog is not modal.
  super(new JFrame(),false);
  System.out.println("NCTR.sql.awt.dbDialog is deminished, please use DBPanel instead. -- xyz ");
  init();
 }
 public dbDialog(JFrame f,boolean f_on)
 {
  super(f,f_on);
  init();
 }
 public dbDialog(JFrame f,String s,boolean f_on)
 {
  super(f,s,f_on);
  init();
 }

 public void init()
 {
  addWindowListener(new WindowAdapter()
  {
   public void windowClosing(WindowEvent we)
   {
    dispose();
   }
  });
 }

 /**
  * Recurses through containers; only a component that is not a Container reaches the DBText check.
  */
 public void lastValidate(Component c)
 {
  if ( c instanceof Container )
  {
   Component list[] = ((Container) c).getComponents();
   for ( int i = 0; i < list.length; i++ )
   {
   	lastValidate(list[i]);
   }
  }
  else
  {
   if ( c instanceof DBText )
   {
    ((DBText) c).endEditing();
   }
  }
 }

 public void add(Position gbc, Component c)
 {
  LayoutManager layout = getContentPane().getLayout();

  // Without a GridBagLayout the component is not added at all, only a message is printed.
  if ( !(layout instanceof GridBagLayout) )
  {
   System.out.println("Need GridBagLayout. ");
   return;
  }
  GridBagLayout gridBagLayout = (GridBagLayout) layout;

  // gbc is changed in place, so the caller's object keeps these settings for later adds.
  // JTextField, JComboBox and JLabel are Swing containers too, so they first get fill BOTH here
  // and the later branches only replace the anchor.
  if ( c instanceof Container )
  {
   gbc.fill = GridBagConstraints.BOTH;
   gbc.insets = new Insets( 1, 3, 1, 5 );
   gbc.anchor = GridBagConstraints.CENTER;
  }
  if ( c instanceof JTextField || c instanceof JComboBox )
  {
   gbc.insets = new Insets( 1 , 3, 1, 5 );
   gbc.anchor = GridBagConstraints.WEST;
   c.setEnabled(true);
  }
  if ( c instanceof JLabel )
  {
   gbc.anchor = GridBagConstraints.EAST;
  }
  gridBagLayout.setConstraints(c, gbc);
  getContentPane().add(c);
 }

 public void dispEvent(Event event)
 {
  String s;
  switch ( event.id )
  {
   case Event.KEY_PRESS:   case Event.KEY_ACTION:
    s = "*- KEY_PRESS -"; break;
   case Event.KEY_RELEASE: case Event.KEY_ACTION_RELEASE:
    s = "*- KEY_RELEASE -"; break;
   case Event.MOUSE_DOWN:
    s = "*- MOUSE_DOWN -"; break;
   case Event.MOUSE_UP:
    s = "*- MOUSE_UP -"; break;
   // Move, enter and exit events are dropped so they do not flood the output.
   case Event.MOUSE_MOVE: case Event.MOUSE_ENTER: case Event.MOUSE_EXIT:
    return;
   case Event.MOUSE_DRAG:
    s = "*- MOUSE_DRAG -"; break;
   case Event.ACTION_EVENT:
    s = "*- ACTION -"; break;
   case Event.GOT_FOCUS:
    s = "*- GOT_FOCUS -"; break;
   case Event.LOST_FOCUS:
    s = "*- LOST_FOCUS -"; break;
   default:
    s = "*- "; break;
  }
  System.out.println(s + event);
 }
}
