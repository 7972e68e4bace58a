/*
 * A table UI whose methods attach or detach the inherited mouse input listener on the table; both
 * need installUI to have run first, so that table is set.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import javax.swing.plaf.basic.BasicTableUI;

class MyTableUI extends BasicTableUI{
  public MyTableUI(){}
	
	public void addMouseInputListener(){
		table.addMouseListener(mouseInputListener);
		table.addMouseMotionListener(mouseInputListener);
	}
	public void removeMouseInputListener(){
		table.removeMouseListener(mouseInputListener);
		table.removeMouseMotionListener(mouseInputListener);
	}
}
