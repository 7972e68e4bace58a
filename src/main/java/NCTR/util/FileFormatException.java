package NCTR.util;

import java.io.File;

/**
 * Thrown when a file's contents are not in the expected format. The message names the file.
 */
public class FileFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileFormatException(File f, String msg) {
	super((f != null ? "Format error in file \"" + f.getName() + "\": " : "") + msg);
    }
}
