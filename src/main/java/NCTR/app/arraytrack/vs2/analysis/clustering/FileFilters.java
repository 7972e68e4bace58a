/*
 * Builds Swing file chooser filters that pass directories and any file whose extension matches one
 * of a fixed set, each with the description shown in the chooser. The factory methods return a new
 * filter per call over the extension constants of ClUtils.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filters of the clustering and classification windows, built on the extensions
 * named in ClUtils.
 */
public class FileFilters
{
	/**
	 * Accepts directories and files whose extension (compared ignoring case) is in the list.
	 */
	public static class ExtensionFileFilter extends FileFilter
	{
		String[] exts;
		String descr;

		public ExtensionFileFilter(String[] exts, String descr)
		{
			this.exts = exts;
			this.descr = descr;
		}

		public boolean accept(File f)
		{
			// Directories always pass so the user can move through them in the chooser.
			if (f.isDirectory())
				return true;
			String ext = ClUtils.getExtension(f);
			// A file without an extension never matches.
			if (ext == null)
				return false;
			for (int i = 0; i < exts.length; i++)
			{
				if (ext.equalsIgnoreCase(exts[i]))
					return true;
			}
			return false;
		}

		public String getDescription()
		{
			return descr;
		}
	}

	/**
	 * Image files that ImageIO reads and writes.
	 */
	public static class ImageFileFilter extends ExtensionFileFilter
	{
		public ImageFileFilter()
		{
			super(new String[] {ClUtils.png, ClUtils.jpg, ClUtils.jpeg, ClUtils.gif, ClUtils.tif, ClUtils.tiff},
				"Image Files (*.png, *.jpg, *.jpeg, *.gif, *.tif, *.tiff)");
		}
	}

	public static FileFilter getImageFileFilter()
	{
		return new ImageFileFilter();
	}

	public static FileFilter getClusterFileFilter()
	{
		return new ExtensionFileFilter(new String[] {ClUtils.cluster}, "Cluster Files (*.cls)");
	}

	public static FileFilter getDataFileFilter()
	{
		// The csv extension is written here as a literal rather than taken from ClUtils.
		return new ExtensionFileFilter(new String[] {ClUtils.text, ClUtils.dat, "csv"}, "Data Files (*.txt, *.dat, *.csv)");
	}

	public static FileFilter getExcelFileFilter()
	{
		return new ExtensionFileFilter(new String[] {ClUtils.Excel, ClUtils.Excel2007}, "Excel Files (*.xls, *.xlsx)");
	}

	public static FileFilter getModelFileFilter()
	{
		return new ExtensionFileFilter(new String[] {ClUtils.Model}, "Model Files (*.model)");
	}

	public static FileFilter getCellFileFilter()
	{
		return new ExtensionFileFilter(new String[] {ClUtils.Cell}, "CEL Files (*.cel)");
	}
}
