/*
 * Opens a 300 by 300 AWT frame holding two DraggableButtons and a DroppableList preloaded with two
 * entries.
 */
package NCTR.sql.swing;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;

//create a Frame and add two DraggableButtons and a DroppableList to it.

public class TestDND extends Frame {

  public TestDND() {
    setTitle("Drag and Drop Buttons");
    DraggableButton dba = new DraggableButton("button A");
    DraggableButton dbb = new DraggableButton("button B");
    DroppableList dl = new DroppableList();
    dl.add("add to list");
    dl.add("add 2 to list");
    Panel p = new Panel();
    // The three components fill the two-by-two grid row by row, leaving the last cell empty.
    p.setLayout(new GridLayout(2, 2));
    p.add(dba);
    p.add(dbb);
    p.add(dl);
    add(p);
  }

  public static void main(String[] args) {
    Frame f = new TestDND();
    f.setSize(300, 300);
    f.setVisible(true);
  }

}
