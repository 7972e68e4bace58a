/*
 * Lets the user reorder this panel's children by dragging them, with each child as a drag source
 * and the panel itself as the drop target. When a drag starts, the current child order is
 * snapshotted into dragStartComponents and an image of the child is rendered. During dragOver the
 * child is lifted out on its first move, and a placeholder strut of its size follows the cursor.
 * On drop the child is reinserted at the computed index, and dragDropEnd notifies listeners if the
 * final order differs from the snapshot. It also implements Scrollable, so it scrolls only along
 * its layout direction.
 */
package NCTR.util.swing;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Panel for moving arbitrary components around with mouse drag-and-drop.<br>
 * <br>
 * The panel is the drop target, and each component added to it gets a drag gesture recognizer.
 * The user is allowed to reorder the components in this "queue" by drag-and-drop;
 * ComponentMovementListeners attached to this panel are notified of the moves.
 */
public class MovableComponentsPanel extends JPanel
implements DragGestureListener, DragSourceListener, DropTargetListener, Scrollable {
	/**
	 * One shared source; addImpl registers a move-only gesture recognizer on it for each new
	 * child.
	 */
	DragSource dragSource;
	/**
	 * Both flags start false, so drop accepts only children from the drag-start snapshot and only
	 * into this panel.
	 */
	boolean allowDropsFromOtherContainers, allowDropsToOtherContainers;
	boolean isHorizontalLayout;
	List<ComponentMovementListener> changeListeners;
	/**
	 * Child order at drag start, null outside a drag; it decides whether addImpl adds a
	 * recognizer, whether drop accepts a child, and whether a move event fires at drag end.
	 */
	Component[] dragStartComponents;
	/**
	 * Placeholder whose preferred size is set to the dragged child's, so the layout keeps a gap
	 * where the child would land; it never gets a recognizer.
	 */
	Component dropPositionIndicator;
	/**
	 * Last location seen in dragOver, used to skip repeated work when the pointer has not moved.
	 */
	Point prevDragPoint;
	BufferedImage dragImg;
	public enum LayoutType {
		HORIZONTAL_LEFT, HORIZONTAL_CENTERED, HORIZONTAL_BOX, VERTICAL_BOX;
	}
	
	/**
	 * Area where the drag image was last painted by hand; it is repainted on the next dragOver to
	 * erase it.
	 */
	Rectangle dragImgRect = new Rectangle();
	/**
	 * Grab point inside the child, used as the image offset so the grabbed spot stays under the
	 * cursor.
	 */
	Point cursorOffsetInImg = new Point(0, 0);
	float dragImgAlpha = 0.75f;
	static ClassLoader classLoader = MovableComponentsPanel.class.getClassLoader();
	static ImageIcon textureIcon, trashCanIcon;
	static Cursor trashCanCursor;

	public MovableComponentsPanel(LayoutType layout_type) {
		// BoxLayout needs a reference to this panel, so the layout is set after construction
		// rather than passed to the superclass.
		super(null);
		setLayoutManager(layout_type);
		changeListeners = new ArrayList<ComponentMovementListener>();
		// 100 pixels along the main axis and 10 across, e.g. a horizontal panel gets a 100x10
		// minimum.
		setMinimumSize(new Dimension(isHorizontalLayout ? 100 : 10, isHorizontalLayout ? 10 : 100));
		dragSource = new DragSource();
		new DropTarget(this, DnDConstants.ACTION_MOVE, this);
	}
	
	protected void setLayoutManager(LayoutType layout_type) {
		if (layout_type == LayoutType.HORIZONTAL_LEFT || layout_type == LayoutType.HORIZONTAL_CENTERED) {
			isHorizontalLayout = true;
			setLayout(new FlowLayout(layout_type == LayoutType.HORIZONTAL_CENTERED ? FlowLayout.CENTER : FlowLayout.LEFT));
			dropPositionIndicator = Box.createHorizontalStrut(20);
		} else {
			isHorizontalLayout = (layout_type == LayoutType.HORIZONTAL_BOX);
			setLayout(new BoxLayout(this, isHorizontalLayout ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
			dropPositionIndicator = Box.createVerticalStrut(20);
		}
	}

	/**
	 * Every add path ends here; children in the drag snapshot already have a recognizer, so
	 * reinserting one on drop does not give it a second.
	 */
	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index);
		if (comp != dropPositionIndicator && ((dragStartComponents == null) || !containsRef(dragStartComponents, comp))) {
			dragSource.createDefaultDragGestureRecognizer(comp, DnDConstants.ACTION_MOVE, this);
		}
	}
	
	@Override
	public void dragGestureRecognized(DragGestureEvent e) {
		Component comp = e.getComponent();
		TCompHolder comp_holder = new TCompHolder(comp);
		cursorOffsetInImg.setLocation(e.getDragOrigin());
		dragImg = createDragImage(comp);
		try {
			e.startDrag(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR), dragImg, cursorOffsetInImg, comp_holder, this);
			// Taken only after startDrag succeeds, so a rejected duplicate gesture leaves any
			// running drag's snapshot intact.
			dragStartComponents = getComponents();
		} catch (InvalidDnDOperationException idndoe) {
			System.out.println("Duplicate drag gesture, ignoring...");
		}
		if (DragSource.isDragImageSupported()) {
			System.out.println("Drag images supported");
		}
	}
	
	@Override
	public void dragOver(DragSourceDragEvent e) {
	}

	@Override
	public void dragDropEnd(DragSourceDropEvent e) {
		remove(dropPositionIndicator);
		if (!Arrays.equals(dragStartComponents, getComponents())) {
			fireComponentMoved(e.getDragSourceContext().getComponent(), dragStartComponents, false);
		}
		// Cleared last, because fireComponentMoved above still passes the snapshot.
		dragStartComponents = null;
		revalidate();
		repaint();
	}

	@Override
	public void dragEnter(DragSourceDragEvent e) {
		e.getDragSourceContext().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void dragExit(DragSourceEvent e) {
		// Outside any drop target the cursor becomes a trash can and the gap closes.
		e.getDragSourceContext().setCursor(MovableComponentsPanel.getTrashCanCursor());
		remove(dropPositionIndicator);
		repaint();
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent e) {
	}

	@Override
	public void dragEnter(DropTargetDragEvent e) {
	}

	@Override
	public void dragExit(DropTargetEvent e) {
		remove(dropPositionIndicator);
	}

	@Override
	public void dragOver(DropTargetDragEvent e) {
		try {
			Point pt = e.getLocation();

			// Scroll parent as needed:
			if (getParent() != null) {
				Rectangle vr = getVisibleRect();
				if (isHorizontalLayout) {
					if (pt.x < vr.x + 10) {
						scrollRectToVisible(new Rectangle(pt.x - 10, pt.x - 10, 1, 1));
					} else if (pt.x > (vr.x + vr.width - 10)) {
						scrollRectToVisible(new Rectangle(pt.x + 10, pt.x + 10, 1, 1));
					}
				} else {
					if (pt.y < vr.y + 10) {
						scrollRectToVisible(new Rectangle(pt.y - 10, pt.y - 10, 1, 1));
					} else if (pt.y > (vr.y + vr.height - 10)) {
						scrollRectToVisible(new Rectangle(pt.y + 10, pt.y + 10, 1, 1));
					}
				}
			}

			if ((prevDragPoint != null) && pt.equals(prevDragPoint)) {
				return;
			}
			prevDragPoint = pt;
			
			Component drag_comp = getDraggedComponent(e.getTransferable());
			if (drag_comp != null) {
				// When the platform cannot draw drag images, the old image area is repainted and
				// the image is drawn straight onto the panel's graphics.
				if (!DragSource.isDragImageSupported()) {
					paintImmediately(dragImgRect.getBounds());
					if (dragImg != null) {
						dragImgRect.setRect(pt.x - cursorOffsetInImg.x, pt.y - cursorOffsetInImg.y, dragImg.getWidth(), dragImg.getHeight());
						((Graphics2D) getGraphics()).drawImage(dragImg, AffineTransform.getTranslateInstance(dragImgRect.x, dragImgRect.y), null);
					}
				}

				// Remove dragged component if not already removed:
				int comp_ix = getComponentIndex(drag_comp);
				// Only the first dragOver finds the child still in the panel; it removes it, sizes
				// the gap to match, and fires an in-progress event, and later calls get -1.
				if (comp_ix != -1) {
					dropPositionIndicator.setPreferredSize(drag_comp.getPreferredSize());
					remove(comp_ix);
					fireComponentMoved(drag_comp, dragStartComponents, true);
					revalidate();
					repaint();
				}

				// Move indicator as needed:
				int cur_ind_ix = getComponentIndex(dropPositionIndicator);
				int ind_ins_ix = getInsertionIndex(dropPositionIndicator, e.getLocation());
				// The placeholder moves only when its target slot changes; adding a component that
				// is already present moves it.
				if (ind_ins_ix != cur_ind_ix && ind_ins_ix != comp_ix) {
					add(dropPositionIndicator, ind_ins_ix);
					revalidate();
				}
			}
		} catch (Exception ex) {
			// Failures are only logged, so a feedback error does not abort the drag.
			System.err.println("Error trying to generate drag and drop feedback: " + ex);
		}

	}

	@Override
	public void dropActionChanged(DropTargetDragEvent e) {
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		try {
			remove(dropPositionIndicator);
			DropTarget drop_tgt = (DropTarget) dtde.getSource();
			Component dropped_comp = getDraggedComponent(dtde.getTransferable());
			if (dropped_comp != null) {
				boolean is_local_comp = containsRef(dragStartComponents, dropped_comp);
				Container tgt_cont = (Container) drop_tgt.getComponent();
				// A drop is accepted only for a child from the snapshot (or foreign drops if
				// allowed) and only into this panel (or others if allowed).
				if ((is_local_comp || allowDropsFromOtherContainers) && (tgt_cont == this || allowDropsToOtherContainers)) {
					dtde.acceptDrop(dtde.getDropAction());
					// The index is computed without the dropped child, matching positions after
					// its removal.
					int new_ix = getInsertionIndex(dropped_comp, dtde.getLocation());
					add(dropped_comp, new_ix);
				} else {
					dtde.rejectDrop();
				}
			} else {
				dtde.rejectDrop();
			}
		} catch (Exception e) {
			dtde.rejectDrop();
			e.printStackTrace();
		} finally {
			// Runs on every path, so the layout refreshes and dropComplete is always reported.
			validate();
			repaint();
			dtde.dropComplete(true);
		}
	}

	/**
	 * Returns the position of the first other child whose main-axis midpoint lies past the drop
	 * point, else the end; e.g. children with x 0 and 40, width 40 (midpoints 20 and 60) and a
	 * drop at x=30 give index 1.
	 */
	protected int getInsertionIndex(Component dropped_comp, Point drop_pt) {
		List<Component> other_comps = new ArrayList<Component>();
		for (Component c : getComponents()) {
			if (c != dropped_comp) {
				other_comps.add(c);
			}
		}
		for (int i = 0; i < other_comps.size(); i++) {
			Component c = other_comps.get(i);
			Rectangle b = c.getBounds();
			double midpt = isHorizontalLayout ? (b.x + (b.width / 2.0)) : (b.y + (b.height / 2.0));
			double drop_coord = isHorizontalLayout ? drop_pt.getX() : drop_pt.getY();
			if (midpt > drop_coord) {
				return i;
			}
		}
		return other_comps.size();
	}

	public int getComponentIndex(Component c) {
		// Matches by identity and returns -1 when absent.
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			if (getComponent(i) == c) {
				return i;
			}
		}
		return -1;
	}

    protected BufferedImage createDragImage(Component c) {
        if (c != null) {
        	BufferedImage bimg = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        	Graphics2D g2 = bimg.createGraphics();
        	// SRC writes each painted pixel at 75% of its alpha, making the image translucent.
        	g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, dragImgAlpha));
        	c.paint(g2);
			g2.dispose();
			return bimg;
        }
        return null;
    }

    protected Component getDraggedComponent(Transferable t) throws IOException, UnsupportedFlavorException {
        Object tdata = t.getTransferData(TCompHolder.DATAFLAVORS[0]);
        // Any non-Component payload yields null, which callers treat as a foreign drag.
        Component drag_comp = (tdata instanceof Component) ? (Component) tdata : null;
        return drag_comp;
    }
    
    protected boolean containsRef(Object[] os, Object o) {
    	if (indexOfRef(os, o) != -1) {
    		return true;
    	}
    	return false;
    }
    
    protected int indexOfRef(Object[] os, Object o) {
    	// Matches by reference, not equals, scanning from the end.
    	for (int i = os.length - 1; i >= 0; i--) {
    		if (os[i] == o) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    public static ImageIcon getGrabTextureIcon() {
    	// Loaded once on first request and cached in the static field.
    	if (textureIcon != null) {
    		return textureIcon;
    	}
    	textureIcon = loadIcon("grabtexture.png");
    	return textureIcon;
    }

    public static ImageIcon getTrashCanIcon() {
    	if (trashCanIcon != null) {
    		return trashCanIcon;
    	}
    	trashCanIcon = loadIcon("trashcan.png");
    	return trashCanIcon;
    }
    
    public static Cursor getTrashCanCursor() {
    	if (trashCanCursor != null) {
    		return trashCanCursor;
    	}
		Toolkit tk = Toolkit.getDefaultToolkit();
		// The cursor hotspot sits 10 pixels right of and below the image's top-left corner.
		trashCanCursor = tk.createCustomCursor(getTrashCanIcon().getImage(), new Point(10, 10), "TrashCan");
		return trashCanCursor;
    }
    
	public static ImageIcon loadIcon(String name) {
		// Resolved through the class loader, so the path is relative to the classpath root.
		return new ImageIcon(classLoader.getResource("NCTR/util/swing/icons/" + name));
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// Adds 15 pixels across the main axis, e.g. a horizontal panel preferring 300x40 reports
		// 300x55.
		Dimension dim = getPreferredSize();
		if (isHorizontalLayout) {
			dim.height += 15;
		} else {
			dim.width += 15;
		}
		return dim;
	}
	
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Empty panels scroll by 50; otherwise by the mean child size, e.g. widths 40, 60 and 50
		// give 150/3 = 50, with integer division truncating.
		if (getComponentCount() == 0) {
			return 50;
		}
        // Average component extent along the scroll orientation
        int tot = 0;
        if (orientation == SwingConstants.HORIZONTAL) {
        	for (Component c : getComponents()) {
        		tot += c.getWidth();
        	}
        } else {
        	for (Component c : getComponents()) {
        		tot += c.getHeight();
        	}
        }
        return tot / getComponentCount();
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 2 * getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		// The panel tracks the viewport across its main axis, so scrolling happens only along the
		// layout direction.
		return !isHorizontalLayout;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return isHorizontalLayout;
	}

	public void addComponentMovementListener(ComponentMovementListener l) {
		// Duplicates are detected with equals and ignored.
		if (!changeListeners.contains(l)) {
			changeListeners.add(l);
		}
	}
	
	public void removeComponentMovementListener(ComponentMovementListener l) {
		changeListeners.remove(l);
	}
	
	protected void fireComponentMoved(Component c, Component[] orig_comps, boolean in_progress) {
		// The snapshot is cloned per event, so a listener changing its array cannot alter the
		// panel's copy; null passes through.
		if (orig_comps != null) orig_comps = orig_comps.clone();
		ComponentMovementEvent e = new ComponentMovementEvent(this, c, orig_comps, in_progress);
		for (ComponentMovementListener l : changeListeners) {
			l.componentMoved(e);
		}
	}
	
	public static interface ComponentMovementListener {
		void componentMoved(ComponentMovementEvent e);
	}

	public static class ComponentMovementEvent extends EventObject {
		Component movedComp;
		Component[] origComps;
		boolean inProgress;
		public ComponentMovementEvent(Object src, Component comp, Component[] orig_comps, boolean in_progress) {
			super(src);
			movedComp = comp;
			origComps = orig_comps;
			inProgress = in_progress;
		}
		public Component getComponent() {
			return movedComp;
		}
		public Component[] getPreDragComponents() {
			return origComps;
		}
		public boolean isMoveInProgress() {
			return inProgress;
		}
	}
}
