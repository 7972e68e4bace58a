package NCTR.app.arraytrack.vs2.utilities;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * StatefulFileChooser remembers the last file path selected.
 *
 */
@SuppressWarnings("serial")
public class StatefulFileChooser extends JFileChooser {

	/**
	 * Only LocalUserFile makes approveSelection write the preferences out; the other values only
	 * update them.
	 */
	public static enum PathStoreMedia {
		Memory, LocalUserFile, Databasein,
	}

	/**
	 * Static, so every chooser shares and updates the same last-used folder.
	 */
	public static String defaultPath = System.getProperty("user.dir");
	private static final String DEFDATAPATH = "defaultDataPath";
	/**
	 * Static preference key shared by all instances; null makes approveSelection use DEFDATAPATH.
	 */
	private static String perfItem = null;
	private static PathStoreMedia stMedia = PathStoreMedia.Memory; // by default
																	// file path
																	// is stored
																	// in
																	// memory
	private FileNameExtensionFilter filter = null;

	public StatefulFileChooser(PathStoreMedia storeMedia) {
		// Assigns defaultPath before the base constructor opens that folder. perfItem is not set
		// here, so approval saves under the key left by the last keyed instance, or under
		// DEFDATAPATH if none.
		super(defaultPath = userPref(DEFDATAPATH, defaultPath));
		// stMedia is static, so the newest chooser's media applies to all of them.
		stMedia =storeMedia;
		customizeActionListener();
	}

	public StatefulFileChooser(PathStoreMedia storeMedia, String userPerfItem) {
		super(defaultPath = userPref(userPerfItem == null ? DEFDATAPATH : userPerfItem, defaultPath));
		stMedia =storeMedia;
		if (userPerfItem!=null)
			perfItem = userPerfItem;
		else
			perfItem = DEFDATAPATH;
		customizeActionListener();
	}

	public StatefulFileChooser(PathStoreMedia storeMedia, String path, String userPerfItem) {
		// Passes the caller's path, not defaultPath, as the fallback argument to getUserPref.
		super(defaultPath = userPref(userPerfItem == null ? DEFDATAPATH : userPerfItem, path));
		stMedia =storeMedia;
		if (userPerfItem!=null)
			perfItem = userPerfItem;
		else
			perfItem = DEFDATAPATH;
		customizeActionListener();
	}

	/** The desk's user preference, or def when no desk runs (a standalone tool). */
	private static String userPref(String key, String def) {
		ArrayTrackDesk desk = ArrayTrackDesk.getSharedInstance();
		return desk == null ? def : desk.getUserPref(key, def);
	}

	/**
	 * Sets a file name extension filter as the file filter of this dialog.
	 * 
	 * @param desc
	 *            description of the filter
	 * @param extensions
	 *            one or more file extensions to be added to the filter.
	 *            
	 */
	public void SetNameExtensionFilter(String desc, String... extensions) {
		filter = new FileNameExtensionFilter(desc, extensions);
		this.setFileFilter(filter);
	}

	/**
	 * SetNameExtensionFilter must be called first; filter stays null until then.
	 */
	public boolean AcceptExtension(File f) {
		return filter.accept(f);
	}

	@Override
	public void approveSelection() {
		// Stores the folder tracked by the selection listener, before the base call closes the
		// dialog.
		// A standalone tool (no desk) keeps the folder for this run only.
		ArrayTrackDesk desk = ArrayTrackDesk.getSharedInstance();
		if (desk != null) {
			desk.setUserPref((perfItem == null ? DEFDATAPATH : perfItem), defaultPath);
			if (stMedia == PathStoreMedia.LocalUserFile)
				desk.storeUserPrefs();
		}
		super.approveSelection();
	}

	/**
	 * Keeps defaultPath in step with the selection: a file gives its parent folder, a directory
	 * gives itself. E.g. selecting /data/run1/a.txt in FILES_ONLY mode stores /data/run1.
	 */
	private void customizeActionListener() {
		this.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				StatefulFileChooser j = (StatefulFileChooser) evt.getSource();
				// Clearing the selection leaves the last path unchanged.
				if (j.getSelectedFile() != null) {
					switch (j.getFileSelectionMode()) {
					case JFileChooser.FILES_ONLY:
						defaultPath = j.getSelectedFile().getParent();
						break;
					case JFileChooser.DIRECTORIES_ONLY:
						defaultPath = j.getSelectedFile().getAbsolutePath();
						break;
					case JFileChooser.FILES_AND_DIRECTORIES:
						if (j.getSelectedFile().isDirectory())
							defaultPath = j.getSelectedFile().getAbsolutePath();
						else
							defaultPath = j.getSelectedFile().getParent();
						break;
					}
				}
			}
		});
	}

	/**
	 * A convenience implementation of FileFilter that filters out all files except
	 * for those type extensions that it knows about. Case is ignored.
	 * 
	 */
	private final class FileNameExtensionFilter extends FileFilter {
		private final String description;
		private final String[] extensions;
		private final String[] lowerCaseExtensions;

		/**
		 * Extensions are given without the dot, e.g. "txt". A null or empty list, or any null or
		 * empty entry, is rejected.
		 */
		public FileNameExtensionFilter(String description, String... extensions) {
			if (extensions == null || extensions.length == 0) {
				throw new IllegalArgumentException("Extensions must be non-null and not empty");
			}
			this.description = description;
			this.extensions = new String[extensions.length];
			this.lowerCaseExtensions = new String[extensions.length];
			for (int i = 0; i < extensions.length; i++) {
				if (extensions[i] == null || extensions[i].length() == 0) {
					throw new IllegalArgumentException("Each extension must be non-null and not empty");
				}
				this.extensions[i] = extensions[i];
				lowerCaseExtensions[i] = extensions[i].toLowerCase();
			}
		}

		/**
		 * Returns true if this file should be shown in the directory pane,
		 * false if it shouldn't.
		 * 
		 * Files that begin with "." are not accepted.
		 * 
		 */
		@Override
		public boolean accept(File f) {
			if (f != null) {
				// Directories always pass so the user can navigate into them.
				if (f.isDirectory()) {
					return true;
				}
				String fileName = f.getName();
				int i = fileName.lastIndexOf('.');

				// i > 0 rejects names starting with '.', and the upper bound rejects a trailing
				// dot. E.g. "Run.TXT" yields "txt"; ".txt" and "run." match nothing.
				if (i > 0 && i < fileName.length() - 1) {
					String desiredExtension = fileName.substring(i + 1).toLowerCase();
					for (String extension : lowerCaseExtensions) {
						if (desiredExtension.equals(extension)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Returns the human readable description of this filter.
		 * 
		 */
		@Override
		public String getDescription() {
			return description;
		}
	}

}
