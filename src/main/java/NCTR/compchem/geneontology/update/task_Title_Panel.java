/*
 * Lists the steps of an update task, plus its estimated time, in a scrollable panel. Every
 * instance wraps one static inner panel, so set_task on any instance changes what all of them
 * show. set_task only stores the task, and set_text must be called afterwards to rebuild the
 * labels from it.
 */
package NCTR.compchem.geneontology.update;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import NCTR.compchem.geneontology.update.GoffaLibDataUpd.upd_Task;

public class task_Title_Panel extends JScrollPane{
  /**
   * Shared by every task_Title_Panel; it starts with no task, so set_text shows nothing until a
   * task is set.
   */
  static upd_Task_Panel Cur_Pane = new upd_Task_Panel(null);
  
  public task_Title_Panel(){
   super(Cur_Pane);
  }
  public task_Title_Panel(upd_Task task){
  // Runs the no-arg constructor first so the shared panel is installed before the task is stored;
  // no labels are built yet.
  this();  
  Cur_Pane.set_task(task);
 }
 
 public void set_text(){
   Cur_Pane.set_text();
 }
 public void set_task(upd_Task task){
  Cur_Pane.set_task(task);
 }
 
 static class upd_Task_Panel extends JPanel{
  upd_Task Cur_Task = null;
  public upd_Task_Panel(upd_Task task){
    Cur_Task = task;
  }
  
  public void set_text(){
   
    // Clearing first makes repeated calls replace the labels instead of stacking them; a null task
    // leaves the panel empty.
    this.removeAll();
    if(Cur_Task == null) return;
   
  this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
   // Adds one blue label per task_list entry in list order, then a 20-pixel gap and a green line
   // giving expected_time_cost in seconds.
   for(String task: Cur_Task.task_list){
   System.out.println("task=" + task);
  JLabel lab =  new JLabel("* " + task);  
  lab.setForeground(Color.BLUE);
   add(lab);
 }
   add(Box.createVerticalStrut(20));    
   JLabel lb = new JLabel("Estimated time cost: " + Cur_Task.expected_time_cost + " S");
   lb.setForeground(Color.GREEN.darker());
   this.add(lb);
   // The panel's children changed after it may already be on screen, so layout and painting must
   // be redone.
   this.revalidate();
  this.repaint();
 }
  
  public void set_task(upd_Task t){
  Cur_Task = t;
 }
}
}
