/*
 * Draws a cluster tree as a Piccolo scene of pie nodes joined by line edges, and lets the user
 * drag, select and label the nodes. buildTreePanel walks the tree breadth-first twice. The first
 * walk creates a pie and a hidden label for each tree node and records the node's index in the
 * node layer. The second walk uses those indices to find parent and child pies and join them.
 * Pies, labels and edges find one another through client properties, which the handlers read to
 * move a node with its label and redraw its edges. A single click sends the node's name to the
 * listeners.
 */
package NCTR.compchem.geneontology;

import edu.umd.cs.piccolo.PCamera;
import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.PLayer;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PDragSequenceEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.event.PPanEventHandler;
import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.nodes.PText;
import edu.umd.cs.piccolox.PFrame;
import edu.umd.cs.piccolox.handles.PBoundsHandle;
import edu.umd.cs.piccolox.swing.PScrollPane;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class GraphEditorScroll extends PCanvas 
{
	PCamera camera;
	PText tooltipNode;
	PScrollPane scrollPane;
	PFrame pframe;
	/**
	 * Edges recolored red by the last drag, reset to black when the next drag starts.
	 */
	ArrayList oldList = new ArrayList();
	ClusterTreeNode root;
	PLayer labelLayer;
	PCamera nodeCamera;
	/**
	 * Labels shown by a double click, hidden again by clearLabels.
	 */
	ArrayList visibleLabel = new ArrayList();
	/**
	 * Name of the last single-clicked node, sent as the action command.
	 */
	String MESSAGE = "";
	PLayer nodeLayer;
	protected	List	completionNotificationList = new ArrayList();

	public GraphEditorScroll(ClusterTreeNode root, ActionListener lis) 
	{
		this.root = root;
		this.completionNotificationList.add(lis);
		buildTreePanel();
	}

	
	public void buildTreePanel()
	{
		Enumeration enu = root.breadthFirstEnumeration();
		// Panning starts off; NodeDragHandler turns it on only after the pointer leaves a node.
		this.setPanEventHandler(null);
		
		nodeLayer = getLayer();
		nodeCamera = nodeLayer.getCamera(0);
		PLayer edgeLayer = new PLayer();
		labelLayer = new PLayer();
		
		camera = getCamera();
		// Inserted ahead of the node layer, so the camera paints edges and labels before the pies
		// and they sit beneath them.
		camera.addLayer(0, edgeLayer);
		camera.addLayer(1, labelLayer);
		
		tooltipNode = new PText();
		tooltipNode.setTextPaint(Color.blue);
		tooltipNode.setPickable(false);
		nodeCamera.addChild(tooltipNode);
		
		int count = 0;
		int total = root.getCount();
		double[] data = new double[2];
		String sTip = null;
		
		while (enu.hasMoreElements()) 
		{
			ClusterTreeNode mnode = (ClusterTreeNode)enu.nextElement();
			// Records the node's breadth-first position, which equals its child index in nodeLayer
			// because pies are added in the same order to a layer that starts empty; the second
			// pass relies on this.
			mnode.setTreeCluster(count);
			// Pie data is the node's count and the rest of the root's count, for example 25 of 100
			// gives {25, 75}.
			data[0] = mnode.getCount();
			data[1] = total - data[0];
			float x = (float)mnode.getX();
			float y = (float)mnode.getY();

			PieDrawerGraph path = new PieDrawerGraph(data, 20, x, y);
			path.setBounds(x, y, 20.0D, 20.0D);
			
			sTip =mnode.getGoTerm()+"(n="+
								mnode.getCount()+"  p="+
								mnode.getDecimalPValue()+" E="+
								mnode.getDecimalEValue()+")";
			PText text = new PText(sTip);
			text.setVisible(false);
			text.setPickable(false);
			Point2D.Double bound = (Point2D.Double)path.getBounds().getCenter2D();
			// A 20 by 20 pie at (x, y) has its centre at (x+10, y+10), so the label starts at
			// (x-8, y-16), above and left of it.
			text.setX(bound.getX() - 18.0);
			text.setY(bound.getY() - 26.0);
			text.setTextPaint(new Color(12, 127, 9));
			labelLayer.addChild(text);
			
			path.setChildrenPickable(false);
			ArrayList tmp = new ArrayList();
			// Each pie carries its edges, a one-element label list, its tooltip text and the tree
			// node's name; the handlers read these keys.
			path.addClientProperty("edges", tmp);
			tmp = new ArrayList();
			tmp.add(text);
			path.addClientProperty("label", tmp);
			path.addClientProperty("tooltip", sTip);
			path.addClientProperty("name", mnode.getName());
			nodeLayer.addChild(path);

			count++;
		}

		enu = root.breadthFirstEnumeration();
		PieDrawerGraph node2 = null;
		while (enu.hasMoreElements()) 
		{
			ClusterTreeNode mnode = (ClusterTreeNode)enu.nextElement();
			Enumeration child = mnode.children();
			
			// Found by the index stored in the first pass.
			PieDrawerGraph node1 = (PieDrawerGraph)nodeLayer.getChild(mnode.getTreeCluster());
			while (child.hasMoreElements()) 
			{
				ClusterTreeNode kid;
				kid = (ClusterTreeNode)child.nextElement();
	
				node2 = (PieDrawerGraph)nodeLayer.getChild(kid.getTreeCluster());
				
				Point2D.Double bound1 = (Point2D.Double)node1.getBounds().getCenter2D();
				Point2D.Double bound2 = (Point2D.Double)node2.getBounds().getCenter2D();
				
				PPath edge = new PPath();
				edge.moveTo((float)bound1.getX(), (float)bound1.getY());
				edge.lineTo((float)bound2.getX(), (float)bound2.getY());
				
				// The edge is listed on both its ends, so dragging either one redraws it.
				ArrayList tmp = (ArrayList)node1.getClientProperty("edges");
				tmp.add(edge);

				tmp = (ArrayList)node2.getClientProperty("edges");
				tmp.add(edge);

				tmp = new ArrayList();
				tmp.add(node1);
				tmp.add(node2);
				// Parent first, child second; mouseDragged reads both entries to redraw the line.
				edge.addClientProperty("nodes", tmp);

				edgeLayer.addChild(edge);
			}
		}
		

		nodeLayer.addInputEventListener(new NodeDragHandler());
		nodeCamera.addInputEventListener(new ToolTipHandler());
	}
	
	public static void main(String[] args)
	{
	}
	
	public void clearLabels()
	{	PText text = null;
		if(visibleLabel.size() == 0)return;
		else
		{	for(int i = 0; i<visibleLabel.size(); i++)
			{   text = (PText)visibleLabel.get(i);
				// Hides each tracked label but leaves it in the list.
				text.setVisible(false);
			}
		}
	}
	
	public void updateToolTip(PInputEvent event) 
	{
		// The text comes from the node under the pointer; a node without a tooltip property gives
		// null text.
		PNode n = event.getInputManager().getMouseOver().getPickedNode();
		String tooltipString = (String)n.getClientProperty("tooltip");
		Point2D p = event.getCanvasPosition();
		// Converts the pointer into the node camera's coordinates, where tooltipNode lives, then
		// places the text 8 units right of and above the pointer.
		event.getPath().canvasToLocal(p, nodeCamera);
		tooltipNode.setText(tooltipString);
		tooltipNode.setOffset(p.getX() + 8.0D, p.getY() - 8.0D);
	}

	class ToolTipHandler extends PDragSequenceEventHandler 
	{
		public void mouseMoved(PInputEvent event) 
		{
			updateToolTip(event);
		}
	}
	
	
	
	class NodeDragHandler extends PDragSequenceEventHandler 
		  
	{
		public void mouseMoved(PInputEvent event) 
		{
		}
		
		void fireCompletionNotification()
		{   Iterator it = completionNotificationList.iterator();
			// The event source is this handler, not the canvas.
			ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,MESSAGE);
			while(it.hasNext())
			{	ActionListener al = (ActionListener)it.next();
				al.actionPerformed(ae);
			}
		}
		
		void showGeneTable(PInputEvent event)
		{	// Send the picked node's name to the listeners
			// Cast holds because the layer's pickable children are pies.
			PieDrawerGraph node = (PieDrawerGraph)event.getPickedNode();
			MESSAGE = (String)node.getClientProperty("name");
			fireCompletionNotification();
		}
		void setBoundsHandle(PInputEvent event)
		{	PNode node = event.getPickedNode();
			
			// Adds bounds handles to the picked node and removes them from every other node, so at
			// most one node shows handles.
			Object[] mnodes = (Object[])nodeLayer.getAllNodes().toArray();
			for(int i = 0; i<mnodes.length;i++)
			{	PNode tnode = (PNode)mnodes[i];
				if(tnode.equals(node)) 
					PBoundsHandle.addBoundsHandlesTo(tnode);
				else
					PBoundsHandle.removeBoundsHandlesFrom(tnode);
			}
		}
		public void mouseClicked(PInputEvent event) 
		{
			int clickCount = event.getClickCount();
			// A single click selects and reports the node; a click with a count above one toggles
			// the label, but only for the left button.
			if(clickCount == 1)
			{
				setBoundsHandle(event);
				showGeneTable(event);
				return;
			}
			int buttonid = event.getButton();
			if(buttonid != MouseEvent.BUTTON1) return;
			ArrayList label = (ArrayList)event.getPickedNode().getClientProperty("label");
			PText text = (PText)label.get(0);
			if(text.getVisible() == false)
			{
				text.setVisible(true);
				// Tracked so clearLabels can hide it later.
				visibleLabel.add(text);
			}
			else
			{
				text.setVisible(false);
				visibleLabel.remove(text);
			}
			
					
		}

		
		public void mouseEntered(PInputEvent e) 
		{
			// Panning off while over a node makes a drag move the node rather than the view.
			setPanEventHandler(null);
		}
		public void mouseExited(PInputEvent e) 
		{
			setPanEventHandler(new PPanEventHandler());
		}
		void resetOldPath()
		{	PPath edge = null;
			for(int i = 0; i<oldList.size();i++)
			{	edge  = (PPath)oldList.get(i);
				edge.setStrokePaint(Color.black);
			}
		}

		public void mouseDragged(PInputEvent e) 
		{	if(oldList.size() >0)
				resetOldPath();
			// Edges marked red by the previous drag go back to black before this drag marks its
			// own.
			oldList.clear();
			setBoundsHandle(e);
			PieDrawerGraph node = (PieDrawerGraph)e.getPickedNode();
			// The pie and its label move by the same delta, so the label keeps its place relative
			// to the pie.
			node.translate(e.getDelta().width, e.getDelta().height);
			
			ArrayList label = (ArrayList)e.getPickedNode().getClientProperty("label");
			PText text = (PText)label.get(0);
			text.translate(e.getDelta().width, e.getDelta().height);
			
			ArrayList edges = (ArrayList)e.getPickedNode().getClientProperty("edges");

			for (int i = 0; i < edges.size(); i++) 
			{
				PPath edge = (PPath)edges.get(i);
				
				ArrayList nodes = (ArrayList)edge.getClientProperty("nodes");
				PieDrawerGraph node1 = (PieDrawerGraph)nodes.get(0);
				PieDrawerGraph node2 = (PieDrawerGraph)nodes.get(1);
				oldList.add(edge);
				// Each edge is rebuilt between the current centres of both ends, using full bounds
				// so the translation just applied is included.
				edge.reset();
				Point2D.Double bound1 = (Point2D.Double)node1.getFullBounds().getCenter2D();
				Point2D.Double bound2 = (Point2D.Double)node2.getFullBounds().getCenter2D();
				edge.setStrokePaint(Color.red);
				edge.moveTo((float)bound1.getX(), (float)bound1.getY());
				edge.lineTo((float)bound2.getX(), (float)bound2.getY());
		    }
		}
	}
}
