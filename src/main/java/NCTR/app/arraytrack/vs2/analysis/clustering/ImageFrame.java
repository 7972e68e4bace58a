/*
 * Internal frame that shows one image file at full size in a scroll pane and can write it back
 * out. The constructor only places the frame on the desktop, hidden. LoadImage reads the file and
 * shows the frame, or reports the error and disposes the frame. The save methods write the held
 * image in the format named by the file extension.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Shows an image file (jpg, png) inside the AppFrame desktop.
 */
public class ImageFrame extends JInternalFrame
{
	private static final long serialVersionUID = 1L;

	AppFrame m_appFrame;
	BufferedImage m_image = null;
	String m_FileName = null;
	JLabel m_label = new JLabel();

	public ImageFrame(AppFrame frame)
	{
		super("Image", true, true, true, true);
		m_appFrame = frame;
		getContentPane().add(new JScrollPane(m_label), BorderLayout.CENTER);
		int[] loc = frame.getSubWindowLocaton();
		setBounds(loc[2], loc[3], Math.max(loc[0], 300), Math.max(loc[1], 200));
		frame.desktop.add(this);
	}

	public void LoadImage(String fileName)
	{
		try
		{
			m_image = ImageIO.read(new File(fileName));
			// ImageIO.read returns null rather than throwing when no reader knows the format, so
			// that case is turned into an error here.
			if (m_image == null)
				throw new IOException("unknown image format");
			m_label.setIcon(new ImageIcon(m_image));
			m_FileName = fileName;
			setTitle(fileName);
			setVisible(true);
			setSelected(true);
		}
		catch (Exception ex)
		{
			// Any failure, including a vetoed selection after the image is shown, disposes the
			// frame.
			ClUtils.ErrorMessage("Can't load image " + fileName + ": " + ex.getMessage());
			dispose();
		}
	}

	/**
	 * Writes the image back to its file, in the format of the file's extension.
	 */
	public void SaveData()
	{
		// Nothing is written before an image has loaded.
		if (m_image == null)
			return;
		if (m_FileName == null)
		{
			SaveAsData();
			return;
		}
		try
		{
			ImageIO.write(m_image, ClUtils.getExtension(m_FileName), new File(m_FileName));
		}
		catch (IOException ex)
		{
			ClUtils.ErrorMessage("Can't save image: " + ex.getMessage());
		}
	}

	public void SaveAsData()
	{
		JFileChooser chooser = new JFileChooser(AppFrame.last_user_path);
		chooser.addChoosableFileFilter(FileFilters.getImageFileFilter());
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		AppFrame.last_user_path = file.getParentFile();
		// A name without an extension is saved as PNG.
		if (ClUtils.getExtension(file) == null)
			file = new File(file.getPath() + ".png");
		m_FileName = file.getPath();
		setTitle(m_FileName);
		SaveData();
	}
}
