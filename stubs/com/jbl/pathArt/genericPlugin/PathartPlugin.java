package com.jbl.pathArt.genericPlugin;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * Stand-in for the PathArt pathway viewer plug-in (a vendor jar that no registry serves). The real
 * plug-in fetches the pathway diagram from the PathArt server; this one opens a window naming the
 * pathway that was asked for, its organism and disease or physiology category, and the server.
 */
public class PathartPlugin {
	String serverURL;

	public PathartPlugin() {
	}

	public void setServerURL(String url) {
		serverURL = url;
	}

	public void showPathways(String organism, String disease, String physiology, String pathwayName) {
		String category = disease != null && disease.length() > 0 ? "Disease: " + disease
				: "Physiology: " + physiology;
		JEditorPane pane = new JEditorPane("text/html", "<html><body><h3>" + escape(pathwayName) + "</h3>"
				+ "<p>Organism: " + escape(organism) + "</p><p>" + escape(category) + "</p>"
				+ "<p>PathArt server: " + escape(serverURL) + "</p></body></html>");
		pane.setEditable(false);
		JFrame frame = new JFrame("PathArt - " + pathwayName);
		frame.getContentPane().add(new JScrollPane(pane), BorderLayout.CENTER);
		frame.setPreferredSize(new Dimension(500, 300));
		frame.pack();
		frame.setVisible(true);
	}

	static String escape(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
