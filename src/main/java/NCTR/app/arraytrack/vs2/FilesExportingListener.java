/*
 * Callback receiving the source object and its exported files once exporting finishes.
 */
package NCTR.app.arraytrack.vs2;

import java.io.File;
import java.util.List;

public interface FilesExportingListener
{
  public void filesExportingFinished( Object source, List<File> exported_files );
}
