/*
 * Opens a closable, resizable internal frame on a desktop pane that holds a TextPreviewPanel,
 * loads text into it from a file or a stream, and shows an error dialog when a load fails.
 */
package NCTR.app.arraytrack.vs2.SNP;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

public class TextPreviewInternalFrame extends JInternalFrame{

	private TextPreviewPanel txtViewPanel;

	public TextPreviewInternalFrame(JDesktopPane container, String title, String panelBorderTitle, boolean truncate){
		// The "Text Preview" title given here is replaced by the setTitle call below.
		super("Text Preview", true, true, true, true);

		setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);

		Dimension dd = container.getSize();
		container.add(this);
		this.setTitle(title);

		txtViewPanel = new TextPreviewPanel(panelBorderTitle, truncate);
		getContentPane().add(txtViewPanel);

		setVisible(true);

		// The frame fills the whole desktop and the panel's scroll area is 100 pixels smaller each
		// way: an 800x600 desktop gives a 700x500 preferred scroll size.
		this.reshape(0, 0, new Double(dd.getWidth()).intValue(), new Double(dd.getHeight()).intValue());
		txtViewPanel.setSize(new Dimension(new Double(dd.getWidth()).intValue() - 100, new Double(dd.getHeight()).intValue() - 100));
	}

	public void loadFile(File cFile){
		if (!txtViewPanel.loadFile(cFile)){
			JOptionPane.showMessageDialog(this, "Error in opening file: " + cFile.toString(), "File Reading",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public void loadFile(InputStream input){
		if (!txtViewPanel.loadFile(input)){
			JOptionPane.showMessageDialog(this, "Error in opening file from the input data stream!", "File Reading",
					JOptionPane.ERROR_MESSAGE);
		}

	}

}
