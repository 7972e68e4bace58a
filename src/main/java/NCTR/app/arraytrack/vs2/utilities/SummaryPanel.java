/*
 * Shows an ordered map of labelled values in an editor pane, optionally inside a scroll pane. Each
 * call to setInfo turns the map into one string, HTML when the content type is "text/html" and
 * plain lines otherwise, and replaces the pane's text. updateInfo rebuilds through setInfo and
 * also rebuilds the scroller, while addInfoItem appends to whatever text is already there.
 */
package NCTR.app.arraytrack.vs2.utilities;

import NCTR.app.arraytrack.vs2.Utils;

import java.awt.Dimension;
import java.util.LinkedHashMap;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SummaryPanel extends JPanel {

	LinkedHashMap<String, String> info;

	boolean is_scrollable = true;
	boolean is_editable = false;
	JEditorPane ed_pane;
	JScrollPane msg_scroller;
	String doc_type = "text/html";

	public SummaryPanel(LinkedHashMap<String, String> lhm,
			boolean isScrollable, boolean isEditable, String docType) {
		super();

		is_scrollable = isScrollable;
		is_editable = isEditable;
		doc_type = docType;

		ed_pane = new JEditorPane();
		ed_pane.setContentType(doc_type);
		if (is_scrollable) {
			msg_scroller = new JScrollPane(ed_pane);
			add(msg_scroller);
		} else {
			add(ed_pane);

		}

		setInfo(lhm, doc_type);

	}

	/**
	 * The type check ignores case, and any other content type gets plain "key value" lines ending
	 * in CRLF; for example, {"Genes"="12"} as HTML becomes "<html><body><b>Genes</b>
	 * &nbsp;12<br></body></html>". A null or empty map sets empty text.
	 */
	public void setInfo(LinkedHashMap<String, String> lhm, String docType) {
		info = lhm;
		doc_type = docType;

		ed_pane.setContentType(doc_type);
		StringBuilder str = new StringBuilder();

		if (info != null && !info.isEmpty())
			if (doc_type.equalsIgnoreCase("text/html")) {

				str.append("<html><body>");
				for (String key : info.keySet()) {
					str.append("<b>" + key + "</b> &nbsp;");
					str.append(info.get(key) + "<br>");
				}
				str.append("</body></html>");
			} else {
				for (String key : info.keySet()) {
					str.append(key + " " + info.get(key) + "\r\n");
				}

			}
		Utils.println_debug("ed_pane str=" + str.toString());
		ed_pane.setText(str.toString());
	}

	/**
	 * Keeps the current content type, then swaps in a fresh scroll pane around the same editor and
	 * re-lays out the panel.
	 */
	public void updateInfo(LinkedHashMap<String, String> lhm) {
		setInfo(lhm, doc_type);
		if (is_scrollable) {
			remove(msg_scroller);
			msg_scroller = new JScrollPane(ed_pane);
			add(msg_scroller);

		}

		revalidate();
		repaint();

	}

	/**
	 * Appends to the pane's current text, so for HTML content the added line is joined to the
	 * markup text.
	 */
	public void addInfoItem(String msg) {
		String str = ed_pane.getText();
		str += msg + "\r\n";
		ed_pane.setText(str);
	}

	/**
	 * Sizes the editor pane, not this panel.
	 */
	public void setPreferredSize(int length, int height) {
		ed_pane.setPreferredSize(new Dimension(length, height));
	}
}
