/*
 * Saves a rendered image as a TIFF carrying resolution tags, so printing uses a set number of dots
 * per inch. SaveHighResImage asks for the file and reports failures in a dialog. saveTiff finds an
 * ImageIO TIFF writer, takes its default metadata for the image type, merges the resolution fields
 * in as a native metadata tree and writes the file.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Saves a chart image as a TIFF file with a resolution (dots per inch) for printing.
 */
public class HighResImage
{
	static final int DEFAULT_DPI = 300;

	/**
	 * Asks for a file name and writes the image there as a TIFF of DEFAULT_DPI; a name without
	 * extension gets ".tif".
	 */
	public static void SaveHighResImage(Component parent, BufferedImage img)
	{
		// Starts in the last directory used and stores the new one for the next chooser anywhere
		// in the application.
		JFileChooser chooser = new JFileChooser(AppFrame.last_user_path);
		chooser.addChoosableFileFilter(new FileFilters.ExtensionFileFilter(new String[] {ClUtils.tif, ClUtils.tiff}, "TIFF Files (*.tif, *.tiff)"));
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		AppFrame.last_user_path = file.getParentFile();
		// Only a missing extension is added; a typed extension is kept and the file is still
		// written as TIFF.
		if (ClUtils.getExtension(file) == null)
			file = new File(file.getPath() + ".tif");
		try
		{
			saveTiff(img, DEFAULT_DPI, file);
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(parent, "Could not save the image:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes img to f as a TIFF whose X and Y resolution are dpi dots per inch.
	 */
	public static void saveTiff(BufferedImage img, int dpi, File f) throws IOException
	{
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
		// Whether a TIFF writer exists depends on the ImageIO plugins present at run time; without
		// one the caller gets an ordinary IOException.
		if (!writers.hasNext())
			throw new IOException("No TIFF writer available");
		ImageWriter writer = writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// The metadata has to match the image's colour layout, so it is built from the image
		// itself before the resolution is merged in.
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
		try
		{
			setResolution(meta, dpi);
		}
		catch (IIOInvalidTreeException ex)
		{
			// Converted so callers handle a single exception type.
			throw new IOException(ex.getMessage());
		}
		// The old file is removed first, because an image output stream opened on an existing file
		// writes over it in place and could leave bytes of a longer old file past the new end.
		if (f.exists())
			f.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(f);
		try
		{
			writer.setOutput(out);
			writer.write(null, new IIOImage(img, null, meta), param);
		}
		finally
		{
			// The stream and the writer are released even when writing fails.
			out.close();
			writer.dispose();
		}
	}

	/**
	 * Sets the TIFF XResolution (282), YResolution (283) and ResolutionUnit (296 = inch) fields.
	 */
	private static void setResolution(IIOMetadata meta, int dpi) throws IIOInvalidTreeException
	{
		// Native metadata format name of the ImageIO TIFF plugin; mergeTree accepts only formats
		// that the writer's metadata supports.
		String fmt = "javax_imageio_tiff_image_1.0";
		IIOMetadataNode root = new IIOMetadataNode(fmt);
		IIOMetadataNode ifd = new IIOMetadataNode("TIFFIFD");
		ifd.appendChild(rationalField(282, "XResolution", dpi));
		ifd.appendChild(rationalField(283, "YResolution", dpi));
		IIOMetadataNode unit = new IIOMetadataNode("TIFFField");
		unit.setAttribute("number", "296");
		unit.setAttribute("name", "ResolutionUnit");
		IIOMetadataNode shorts = new IIOMetadataNode("TIFFShorts");
		IIOMetadataNode s = new IIOMetadataNode("TIFFShort");
		s.setAttribute("value", "2");
		shorts.appendChild(s);
		unit.appendChild(shorts);
		ifd.appendChild(unit);
		root.appendChild(ifd);
		meta.mergeTree(fmt, root);
	}

	private static IIOMetadataNode rationalField(int number, String name, int value)
	{
		IIOMetadataNode field = new IIOMetadataNode("TIFFField");
		field.setAttribute("number", String.valueOf(number));
		field.setAttribute("name", name);
		IIOMetadataNode rationals = new IIOMetadataNode("TIFFRationals");
		IIOMetadataNode r = new IIOMetadataNode("TIFFRational");
		// TIFF resolutions are rationals, written as numerator/denominator, so 300 dpi becomes
		// 300/1.
		r.setAttribute("value", value + "/1");
		rationals.appendChild(r);
		field.appendChild(rationals);
		return field;
	}
}
