package NCTR.app.arraytrack.vs2;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.text.JTextComponent;

 public class InputForm extends JInternalFrame implements  ActionListener, InternalFrameListener, Printable{


	JInternalFrame inframe;
	
	/**
	 * Stores pointers to ActionListeners interested in being notified
	 * of the completion of the addition of the new experiment to
	 * the database.
	 */
	protected List<ActionListener> newExpNotificationList;
	
	// this variable indicates whether or not somebody has made changes
	// to either experiment or hybridization form
	// this will cause window closing event to behave differently
	boolean formUpdated;
	
	JPanel inputPanel;
	
	String ownerName;
	
	// controls
	JComboBox expNameCombo ;
	JTextArea expTypeTextArea;
	JTextArea phenoTypeTextArea;

	JButton sample1EditButton;
	JButton sample2EditButton;
	
	/** Combo-box for the selecting existing LabelName for first experiment sample. */
	JComboBox labelName1Combo;

	/** Combo-box for the selecting existing LabelName for second experiment sample. */
	JComboBox labelName2Combo;
	
	JComboBox hybNameCombo;
	JComboBox array4HybCombo;
	JButton editPrivsBtn;
	
	/**
	 * Mouse listener that is added to text components of the form.
	 */
	static MouseListener pasteMouseListener;
	
	/** Listens for modifications to all text fields. */
	DocumentListener textDocumentListener;
	
	/** Listens for changes to the state of any combo-box. */
	ItemListener comboItemListener;
	
	/** 
	 * Whether the select experiment field is currently set
	 * to the SELECT value and the experiment special value 
	 * panel is currently displayed */
	boolean displayExp = true;
	
	/** Whether the hybridization section should be displayed. */
	boolean displayHyb = true;
	
	/**
	 * The entry is appended even if an equal one exists, and becomes the selection.
	 */
	public void addNewArray(String v) {
		array4HybCombo.addItem(v);
		array4HybCombo.setSelectedItem(v);
	}
	
	public void setOwnerName(String user) {
		this.ownerName=user;
	}
	
	/**
	 * Prints the whole form on a single page; only page index 0 exists.
	 */
	public int print(Graphics g,PageFormat pf, int pageIndex) throws PrinterException {
	    if (pageIndex>0) return Printable.NO_SUCH_PAGE;
	    Graphics2D g2d=(Graphics2D)g;
		// Translate happens before scaling, so the offset is in page units and is not shrunk by
		// the scale.
		g2d.translate(pf.getImageableX(),pf.getImageableY());
		
		// The int cast drops fractional points of the imageable area.
		int pageHeight = (int)pf.getImageableHeight();
		int pageWidth = (int)pf.getImageableWidth();
		
		Dimension d = inputPanel.getSize();
		// X and y are scaled separately, so the panel fills the page and its aspect ratio is not
		// kept. For example, a 600x800 panel on a 468x648 area gives 0.78 and 0.81. The panel must
		// already be laid out: a zero width or height gives an infinite scale.
		double xscale = (double)pageWidth/(double)d.width;
		double yscale = (double)pageHeight/(double)d.height;
		
		g2d.scale(xscale,yscale);
		System.out.println("Scale is "+xscale+","+yscale);
		System.out.println("Input panel dimensions are "+inputPanel.getWidth()+", "+inputPanel.getHeight());
		
		inputPanel.print(g2d);
		
		return Printable.PAGE_EXISTS;
	}
	
	/** The name of the new experiment that was added to the database, or 
	 * just completed.
	 */
	String newExpName;
	
	/** The ID of the new experiment that was added to the database, or 
	 * just completed; -1 until one is set.
	 */
	long newExpId = -1;
	
	/**
	 * Returns the name of the most recently added experiment.
	 * The value of this method is only interesting when called
	 * inside an ActionListener which was registered with
	 * {@link #addNewExpCompletionActionListener}.
	 */
	public String getNewExpName() {
		return newExpName;
	}
	
	/**
	 * Returns the ID of the most recently added experiment.
	 * The value of this method is only interesting when called
	 * inside an ActionListener which was registered with
	 * {@link #addNewExpCompletionActionListener}.
	 */
	public long getNewExpId() {
		return newExpId;
	}
	
	/**
	 * Sets the selected experiment. Currently does nothing.
	 */
	public void setSelectedExp(long expid) {
	}
	
	/** Registers a new ActionListener which can be used to listen for when
	 * new experiments are added.
	 * <p>
	 * Note that the completion event is dispatched on
	 * the AWT event dispatching thread, thus it should not take a long time
	 * to execute.
	 */
	public void addNewExpCompletionActionListener(ActionListener al) {
		// Nulls are rejected here so the firing loop never calls a null listener.
		if(al==null) throw new IllegalArgumentException("InputForm:"
			+"Completion ActionListener passed null");
		newExpNotificationList.add(al);
	}
	
	/** Removes an ActionListener installed using addNewExpCompletionActionListener. */
	public void removeNewExpCompletionActionListener(ActionListener al) {
		newExpNotificationList.remove(al);
	}
	
	/** Should be called to notify listeners that an experiment has just been 
	 * added. Ensures that the firing is dispatched on the AWT event thread.
	 */
	protected void notifyNewExpListenersOnDispatchThread() {
		// Listeners always run on the event dispatch thread. They run at once when already on it,
		// and are queued otherwise.
		if(SwingUtilities.isEventDispatchThread()) {
			fireNewExpNotification();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireNewExpNotification();
				}
			});
		}
	}
	
	/** Fires the new experiment added notification */
	protected void fireNewExpNotification() {
		Iterator it = newExpNotificationList.iterator();
		// Every listener receives the same event, with command "done".
		ActionEvent ae=new ActionEvent(this,ActionEvent.ACTION_FIRST,"done");
		
		while(it.hasNext()) {
			ActionListener al = (ActionListener) it.next();
			al.actionPerformed(ae);
		}
		System.out.println("done on firenewexp");
	}
	
	/** Searches through the target containers and adds the an update listener to all 
	 * the text fields and combo-boxes so a change can be monitored.
	 * 
	 * @param target Container on which to start searching for text areas.
	 */
	public void addFormChangeListener(Container target) {
		Component[] list = target.getComponents();

		// When the target itself is a text component or combo-box, only it is wired and its
		// children are not searched.
		if(target instanceof JTextComponent) {
			((JTextComponent) target).getDocument().addDocumentListener(
				textDocumentListener);
			// Only a text component passed directly as the target gets the paste mouse listener.
			// Those found among children get just the document listener.
			target.addMouseListener(pasteMouseListener);
		} else if(target instanceof JComboBox) {
			// The experiment and hybridization selectors never get the item listener, so changing
			// them is not reported as a form change.
			if(target==expNameCombo || target==hybNameCombo) return;
			((JComboBox) target).addItemListener(comboItemListener);
			if(target==labelName1Combo || target==labelName2Combo) {
				System.out.println("someting wrong here..... ");
			}
		} else {
			for(int i = 0; i < list.length; i++) {
				Component tcomp = list[i];
				if(tcomp instanceof JTextComponent) {

					((JTextComponent) tcomp).getDocument().addDocumentListener(
						textDocumentListener);
				} else if(tcomp instanceof JComboBox) {
					if(tcomp==expNameCombo || tcomp==hybNameCombo) continue;
					((JComboBox) tcomp).addItemListener(comboItemListener);
				} else if(tcomp instanceof JTabbedPane) {
					JTabbedPane tpane = (JTabbedPane) tcomp;
					// Every tab's component is visited, not just the selected one.
					for(int tab_ix = tpane.getTabCount()-1; tab_ix >= 0; tab_ix--) {
						Component tab_comp = tpane.getComponentAt(tab_ix);
						if(tab_comp instanceof Container) {
							addFormChangeListener((Container) tab_comp);
						}
					}
				} else if(tcomp instanceof JScrollPane) {
					// Each scroll pane must have a view set; a null view fails on getComponents.
					addFormChangeListener((Container) (((JScrollPane) tcomp).getViewport()).getView());
				} else if((tcomp instanceof JPanel) || (tcomp instanceof Box)) {
					addFormChangeListener((Container) tcomp);
				}
			}
		}
	}
	
	/**
	 * Irregardless of the current privileges set, sets the state of all the controls
	 * on the form to either enabled or disabled.
	 *
	 */
	public void setFormEnabled(boolean b) {
		enableControlsIn(inputPanel,b);

		// Whatever b is, these lines run after the recursive pass and override it. The selectors,
		// sample edit buttons and privilege button end enabled, and the two type text areas end
		// disabled.
		expNameCombo.setEnabled(true);
		hybNameCombo.setEnabled(true);
		
		expTypeTextArea.setEnabled(false);
		phenoTypeTextArea.setEnabled(false);
		sample1EditButton.setEnabled(true);
		sample2EditButton.setEnabled(true);
		
		editPrivsBtn.setEnabled(true);
	}
	
	/** Searches through the target containers and enables or disables the
	 * controls (TextAreas, combo-boxes, ...).
	 * 
	 * @param target Container on which to start searching for text areas.
	 */
	protected void enableControlsIn(Container target, boolean enable) {
		// The container itself is switched too, not only its children.
		target.setEnabled(enable);
		Component[] list = target.getComponents();

		for(int i = 0; i < list.length; i++) {
			Component tcomp = list[i];
			if(tcomp instanceof AbstractButton) {
				tcomp.setEnabled(enable);
			} else if(tcomp instanceof JTree) {
				((JTree) tcomp).setEditable(enable);
			} else if(tcomp instanceof JTextComponent) {
				((JTextComponent) tcomp).setEditable(enable);
				((JTextComponent) tcomp).setEnabled(enable);
			} else if(tcomp instanceof JComboBox) {
				if(tcomp!=expNameCombo || tcomp!=hybNameCombo) {
					tcomp.setEnabled(enable);
				}
			} else if(tcomp instanceof JTabbedPane) {
				JTabbedPane tpane = (JTabbedPane) tcomp;
				for(int tab_ix = tpane.getTabCount()-1; tab_ix >= 0; tab_ix--) {
					Component tab_comp = tpane.getComponentAt(tab_ix);
					if(tab_comp instanceof Container) {
						enableControlsIn((Container) tab_comp,enable);
					}
				}
			} else if(tcomp instanceof JScrollPane) {
				enableControlsIn((Container)((JScrollPane) tcomp).
					getViewport().getView(),enable);
			} else if((tcomp instanceof JPanel) || (tcomp instanceof Box)) {
				enableControlsIn((Container) tcomp,enable);
			} else if(tcomp instanceof JLabel) {
				// Labels, separators and any other component types are left unchanged.
				continue;
			} else if (tcomp instanceof JSeparator) {
				continue;
			}
			
		}
	}

	public void internalFrameClosing(InternalFrameEvent ife) {
		System.out.println("---!!!before window is closing");
		((ExpItem) expNameCombo.getSelectedItem()).getExpName();
		// Both selectors must hold a selection here; a null selection fails.
		String hybname = hybNameCombo.getSelectedItem().toString();
		// The save prompt appears only when the form changed and both sections are displayed. Both
		// selectors must also hold a real entry rather than a new or select placeholder.
		if(formUpdated && displayExp && displayHyb) {
			if(!(expNameCombo.getSelectedItem().equals(ExpItem.NEW)) &&
				!(expNameCombo.getSelectedItem().equals(ExpItem.SELECT)) && 
				!(hybname.equals("--New")) && 
				!(hybname.equals("--Select--"))) {
				// saves to the database only when the user confirms
				int answer=JOptionPane.showConfirmDialog(inframe,"Save form changes to database?");
				// Any answer other than OK skips both saves. On OK the experiment is saved before
				// the hybridization.
				if(answer == JOptionPane.OK_OPTION) {
					saveExpToDB(false);
					saveHybToDB(false);
				}
				
			}
		}
	}

	public void internalFrameActivated(InternalFrameEvent ife) {
	}

	public void internalFrameClosed(InternalFrameEvent ife) {
		System.out.println("closed frame");
	}

	public void internalFrameDeactivated(InternalFrameEvent ife) {
	}

	public void internalFrameDeiconified(InternalFrameEvent ife) {}

	public void internalFrameIconified(InternalFrameEvent ife) {}

	public void internalFrameOpened(InternalFrameEvent ife) {
		
	}


}
