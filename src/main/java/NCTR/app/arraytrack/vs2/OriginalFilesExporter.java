/*
 * Copies the original files stored with raw datasets (settings, data, CEL and image blobs) out of
 * the database into a directory the user picks. promptExportAsync checks that every descriptor is
 * raw and shows a directory chooser with check boxes for file naming. It then starts a background
 * thread that calls dumpOriginalFilesToDirectoryForRawDataSets. That method queries ArrayRawData
 * and Image, writes each non-null blob under a name from createOutputFileName, shows a count
 * summary and returns the files written. An optional listener gets that list when the thread ends;
 * the chooser's UIManager label texts are changed for the dialog and then put back.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.database.SQLUtils;
import NCTR.util.FileUtilities;
import NCTR.util.swing.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Exports the original files stored with raw datasets (settings, data,
 * image and CEL files) into a chosen directory.
 */
public class OriginalFilesExporter
{

/**
 * Parts an output file name may contain. createOutputFileName always joins the chosen parts with
 * underscores in the order role, data id, hyb name, original name, whatever the order here.
 */
enum NameOpt
{
    ORIG_FILENAME,
    HYBNAME,
    DATAID,
    ROLE
}

/**
 * The constant's name is the text written into file names when ROLE is chosen, so renaming a
 * constant changes the output names, e.g. the "CEL_" prefix.
 */
enum Role // for file name construction only
{
    Settings, Data, Image, CEL;
}

/**
 * Same export with no listener: the work still runs on a background thread, but no caller is told
 * which files were written.
 */
public static void promptExportAsync(
        List<DbDataSetDescr> ard_ids,
        boolean include_data_files,
        boolean include_image_files,
        boolean include_settings_files,
        boolean include_cell_files)
{
    promptExportAsync(/*export_listener=*/null,
        ard_ids,
        include_data_files,
        include_image_files,
        include_settings_files,
        include_cell_files);
}

/**
 * Returns once the worker thread has started, or earlier when a dataset is not raw, the chooser is
 * cancelled or the directory can't be made. The listener is called on the worker thread, not on
 * the caller's thread; the parameters are final so the anonymous thread can capture them.
 */
public static void promptExportAsync(
        final FilesExportingListener export_listener,
        final List<DbDataSetDescr> dset_descrs,
        final boolean include_data_files,
        final boolean include_image_files,
        final boolean include_settings_files,
        final boolean include_cell_files)
{
    // Only raw datasets (data type 0) carry original files
    for (DbDataSetDescr dset : dset_descrs)
    {
        // A single non-raw descriptor stops the whole export before any dialog opens, so a mixed
        // list exports nothing.
        if (dset.dataType() != 0) {
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "Only raw datasets are supported for export of original data files.",
                "Raw Datasets Required",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    // UIManager defaults are global, so the current texts are saved here for the finally block to
    // restore; otherwise every later file chooser would keep the changed labels.
    String orig_file_label_text = UIManager.getString("FileChooser.fileNameLabelText");
    String orig_files_of_type_label_text = UIManager.getString("FileChooser.filesOfTypeLabelText");

    try
    {
        // In this context, file names are not allowed...only directories
        UIManager.put("FileChooser.fileNameLabelText", "Chosen Directory");
        // Don't need file types description...only directories
        UIManager.put("FileChooser.filesOfTypeLabelText", "");

        StatefulFileChooser file_dlg = new StatefulFileChooser(
            StatefulFileChooser.PathStoreMedia.Memory, null);
        file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        file_dlg.setDialogTitle("Choose Directory for Exports");

        // Accessory panel beside the chooser. Only the original-name box starts checked, so by
        // default each output file keeps its stored original name.
        JPanel name_opts_pnl = new JPanel(null);
        name_opts_pnl.setLayout(new BoxLayout(name_opts_pnl, BoxLayout.Y_AXIS));
        final JCheckBox include_orig_filename_in_filenames_check = new JCheckBox(
            "Include original file names");
        include_orig_filename_in_filenames_check.setSelected(true);
        final JCheckBox include_hybname_in_filenames_check = new JCheckBox(
            "Include hybridization names");
        final JCheckBox include_dataid_in_filenames_check = new JCheckBox(
            "Include internal dataset identifiers");
        final JCheckBox include_filerole_in_filenames_check = new JCheckBox(
            "Include file role (Cel/Data/Settings...)");
        name_opts_pnl.add(include_orig_filename_in_filenames_check);
        name_opts_pnl.add(include_hybname_in_filenames_check);
        name_opts_pnl.add(include_dataid_in_filenames_check);
        name_opts_pnl.add(include_filerole_in_filenames_check);
        name_opts_pnl.setBorder(BorderFactory.createTitledBorder("Output File Naming"));
        file_dlg.setAccessory(name_opts_pnl);

        // A save dialog lets the user type the name of a directory that does not exist yet; it is
        // created just below.
        if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION)
        {
            final File sel_dir = file_dlg.getSelectedFile();
            if (sel_dir != null) {
                // Remembers the parent as the browsing directory first; once the chosen directory
                // is known to exist, it becomes the browsing directory instead.
                ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_dir.getParentFile());
            }
            if (!sel_dir.isDirectory())
            {
                // File.mkdir creates only the last path element, so a chosen path whose parent is
                // missing fails here and nothing is exported.
                boolean created = sel_dir.mkdir();
                if (!created)
                {
                    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                        "The directory \"" + sel_dir.getName() + "\" could not be created. ",
                        "Directory Creation Failed.",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_dir);
            // Shown before the worker starts; the worker posts one message per file and closes it
            // when done.
            final ProgressDialog prog_dlg = new ProgressDialog(
                ArrayTrackDesk.getSharedInstance(), "Exporting File(s)", false);
            prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
            prog_dlg.setVisible(true);

            // The check box states are copied into a plain set on this thread, so the worker never
            // reads Swing components.
            final Set<NameOpt> name_opts = new HashSet();
            if (include_orig_filename_in_filenames_check.isSelected()) {
                name_opts.add(NameOpt.ORIG_FILENAME);
            }
            if (include_hybname_in_filenames_check.isSelected()) {
                name_opts.add(NameOpt.HYBNAME);
            }
            if (include_dataid_in_filenames_check.isSelected()) {
                name_opts.add(NameOpt.DATAID);
            }
            if (include_filerole_in_filenames_check.isSelected()) {
                name_opts.add(NameOpt.ROLE);
            }

            // Database reads and file writes run off the calling thread; inside run(), "this" is
            // the Thread object, and that is what the listener receives as its source.
            new Thread()
            {
                @Override
                public void run()
                {
                    List<File> output_file_list = dumpOriginalFilesToDirectoryForRawDataSets(
                        dset_descrs,
                        sel_dir,
                        include_data_files,
                        include_image_files,
                        include_settings_files,
                        include_cell_files,
                        name_opts,
                        prog_dlg);
                    if (export_listener != null) {
                        // Also reached when the export hit an SQL or I/O error, which is reported
                        // inside the dump; the list then holds only the files written before the
                        // error.
                        export_listener.filesExportingFinished(this, output_file_list);
                    }
                }
            }.start();
        }
    }
    finally
    {
        // The finally block runs after approval, after cancel and after the early return on mkdir
        // failure, so the labels are restored in every case.
        UIManager.put("FileChooser.fileNameLabelText", orig_file_label_text);
        UIManager.put("FileChooser.filesOfTypeLabelText", orig_files_of_type_label_text);
    }
}

/**
 * Works synchronously and can be called without the chooser. A non-raw descriptor raises a
 * RuntimeException before any query. SQLException and IOException are caught and shown in a
 * dialog, and the files written so far are still returned. The connection comes from
 * ArrayTrackDesk and stays open here; only the statements are closed.
 */
public static List<File> dumpOriginalFilesToDirectoryForRawDataSets(
    List<DbDataSetDescr> dset_descrs,
    File sel_dir,
    boolean include_data_files,
    boolean include_image_files,
    boolean include_settings_files,
    boolean include_cell_files,
    Set<NameOpt> name_opts,
    ProgressDialog prog_dlg)
{
    for (DbDataSetDescr dset : dset_descrs)
    {
        if (dset.dataType() != 0) {
            throw new RuntimeException(
                "Only raw datasets are supported for export of original data files.");
        }
    }
    List<File> output_files = new ArrayList(); // to be returned, so client knows what was done
    Statement img_stmt = null;
    Statement arrayrawdata_stmt = null;
    List<Long> images_already_written = new ArrayList(); // image IDs already exported
    List<Long> ard_ids = new ArrayList();
    // Result rows arrive in database order, so this map lets each row find its descriptor for
    // naming. If two descriptors share an id, the later one wins here.
    Map<Long, DbDataSetDescr> ardid_to_dsetdescr = new HashMap();
    for (DbDataSetDescr dset : dset_descrs)
    {
        ard_ids.add(dset.dataId());
        ardid_to_dsetdescr.put(dset.dataId(), dset);
    }

    // These totals exist only for the summary dialog; CEL files are added to data_count.
    int img_count = 0, data_count = 0, settings_count = 0;
    try
    {
        Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
        // The ArrayRawData query is skipped entirely when only images are requested.
        if (include_data_files || include_settings_files || include_cell_files)
        {
            arrayrawdata_stmt = conn.createStatement();
            // The getBlob/getString positions below follow this column order: 1 id, 2–3 settings,
            // 4–5 first data file, 6–7 second data file, 8–9 CEL.
            ResultSet ard_rs = arrayrawdata_stmt.executeQuery(
                "SELECT ArrayRawDataID, Settings, SettingsFilename, RawData," +
                " RawDataFilename, RawData2, RawDataFilename2, CellData," +
                " CellDataFileName\n" +
                "FROM ArrayRawData\n" +
                "WHERE " + SQLUtils.sqlInList("arrayrawdataid", ard_ids));
            while (ard_rs.next())
            {
                // settings
                long ard_id = ard_rs.getLong(1);
                Blob settings = ard_rs.getBlob(2);
                String settings_orig_filename = ard_rs.getString(3);

                DbDataSetDescr dset = ardid_to_dsetdescr.get(ard_id);
                // Rows whose blob is null are skipped without notice, so the counts cover only
                // files that are actually stored.
                if (include_settings_files && settings != null)
                {
                    String settings_newname = createOutputFileName(Role.Settings, settings_orig_filename, name_opts, dset);
                    // Names are not made unique. With only ROLE chosen, every dataset's settings
                    // file becomes "Settings.txt", so all of them map to the same path.
                    File settings_outfile = new File(sel_dir, settings_newname);
                    prog_dlg.post("Writing file " + settings_newname);
                    FileUtilities.writeBlobToFile(settings, settings_outfile, false);
                    output_files.add(settings_outfile);
                    settings_count++;
                }
                Blob data = ard_rs.getBlob(4);
                String data_orig_filename = ard_rs.getString(5);
                Blob data2 = ard_rs.getBlob(6);
                String data_orig_filename2 = ard_rs.getString(7);
                if (include_data_files && data != null)
                {
                    String data_newname = createOutputFileName(Role.Data, data_orig_filename, name_opts, dset);
                    File data_outfile = new File(sel_dir, data_newname);
                    prog_dlg.post("Writing file " + data_newname);
                    FileUtilities.writeBlobToFile(data, data_outfile, false);
                    output_files.add(data_outfile);
                    data_count++;

                    // The second data file is written only when the first exists and data files
                    // were requested.
                    if (data2 != null)
                    {
                        String data_newname2 = createOutputFileName(Role.Data, data_orig_filename2, name_opts, dset);
                        File data_outfile2 = new File(sel_dir, data_newname2);
                        prog_dlg.post("Writing file " + data_newname2);
                        FileUtilities.writeBlobToFile(data2, data_outfile2, false);
                        output_files.add(data_outfile2);
                        data_count++;
                    }
                }
                // cell data
                Blob cell_data = ard_rs.getBlob(8);
                String cell_data_orig_filename = ard_rs.getString(9);
                if (include_cell_files && cell_data != null)
                {
                    String cell_data_newname = createOutputFileName(Role.CEL, cell_data_orig_filename, name_opts, dset);
                    File cell_data_outfile = new File(sel_dir, cell_data_newname);
                    prog_dlg.post("Writing file " + cell_data_newname);
                    FileUtilities.writeBlobToFile(cell_data, cell_data_outfile, false);
                    output_files.add(cell_data_outfile);
                    data_count++; // reuse data_count
                }
            }
        }

        if (include_image_files)
        {
            img_stmt = conn.createStatement();
            // Need the ArrayRawDataID so we can look up the dataset for the file names
            ResultSet img_rs = img_stmt.executeQuery("SELECT img.ImageID, img.Image1, img.Image1Filename, img.Image2, img.Image2Filename, ard.arrayrawdataid FROM Image img, ArrayRawData ard WHERE img.imageid = ard.imageid AND (" + SQLUtils.sqlInList("ard.arrayrawdataid", ard_ids) + ")");
            while (img_rs.next())
            {
                Long img_id = new Long(img_rs.getLong(1));
                // Don't bother to pass through this image again if it's already been done
                if (!images_already_written.contains(img_id))
                {
                    Blob img1 = img_rs.getBlob(2);
                    String img1_orig_filename = img_rs.getString(3);
                    Blob img2 = img_rs.getBlob(4);
                    String img2_orig_filename = img_rs.getString(5);
                    long ard_id = img_rs.getLong(6);
                    DbDataSetDescr dset = ardid_to_dsetdescr.get(ard_id);

                    if (img1 != null)
                    {
                        String img1_newname = createOutputFileName(Role.Image, img1_orig_filename, name_opts, dset);
                        File out_file1 = new File(sel_dir, img1_newname);
                        prog_dlg.post("Writing file " + img1_newname);
                        FileUtilities.writeBlobToFile(img1, out_file1, false);
                        output_files.add(out_file1);
                        img_count++;
                        images_already_written.add(img_id);
                    }
                    if (img2 != null)
                    {
                        String img2_newname = createOutputFileName(Role.Image, img2_orig_filename, name_opts, dset);
                        File out_file2 = new File(sel_dir, img2_newname);
                        prog_dlg.post("Writing file " + img2_newname);
                        FileUtilities.writeBlobToFile(img2, out_file2, false);
                        output_files.add(out_file2);
                        img_count++;
                    }
                }
            }
        }
        prog_dlg.postClose();
        // Lines with a zero count are left out. For example, 2 images, 1 data file and 0 settings
        // give "  2 image files\n  1 data file\n".
        String counts_msg = img_count + data_count + settings_count == 0 ?
            "No files to export" :
            ((img_count == 0 ? "" : "  " + img_count + " image file" + (img_count == 1 ? "" : "s") + "\n") +
            (data_count == 0 ? "" : "  " + data_count + " data file" + (data_count == 1 ? "" : "s") + "\n") +
            (settings_count == 0 ? "" : "  " + settings_count + " settings/template file" + (settings_count == 1 ? "" : "s")));
        Utils.postDialog("All files exported successfully\n" + counts_msg, "Export Complete", JOptionPane.INFORMATION_MESSAGE);
    }
    catch (SQLException se)
    {
        se.printStackTrace();
        Utils.postDialog(se.getMessage(), "Database Access Error", JOptionPane.ERROR_MESSAGE);
    }
    catch (IOException ioe)
    {
        String undone_msg = "";
        Utils.postDialog(ioe.getMessage() + undone_msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
    }
    finally
    {
        // Also closes the progress dialog on the error paths, which don't reach the close call in
        // the try block.
        prog_dlg.postClose();

        try
        {
            // Under JDBC, closing a Statement also closes its open ResultSet; each statement is
            // null when its query branch was skipped.
            if (img_stmt != null)
                img_stmt.close();
            if (arrayrawdata_stmt != null)
                arrayrawdata_stmt.close();
        }
        catch (SQLException se)
        {
            System.err.println("SQLException while cleaning up in " +
                "ImageImporter::insertImages()");
        }
    }
    // Returned on success and after a reported SQL or I/O error alike.
    return output_files;
}

/**
 * Builds the file name from the chosen parts, with no directory. Example: options {ROLE, DATAID}
 * for Role.Data with dataId 42 give "Data_R42.txt", and {ORIG_FILENAME} alone with original name
 * "a.cel" gives "a.cel". An underscore is added only after something is already in the buffer.
 */
public static String createOutputFileName(
    Role role,
    String orig_filename,
    Set<NameOpt> name_opts,
    DbDataSetDescr dset_descr)
{
    boolean include_origfilename_in_names = name_opts.contains(NameOpt.ORIG_FILENAME);
    boolean include_hybname_in_names = name_opts.contains(NameOpt.HYBNAME);
    boolean include_dataid_in_names = name_opts.contains(NameOpt.DATAID);
    boolean include_role_in_names = name_opts.contains(NameOpt.ROLE);

    StringBuilder name = new StringBuilder();
    if (include_role_in_names) {
        name.append(role.toString());
    }
    if (include_dataid_in_names) {
        if (name.length() > 0) {
            name.append("_");
        }
        // The id is prefixed with "R", so dataId 42 becomes "R42".
        name.append("R" + dset_descr.dataId());
    }
    if (include_hybname_in_names) {
        if (name.length() > 0) {
            name.append("_");
        }
        if (dset_descr.hybName != null) {
            // Hyb names go through toLegalFileName, but original file names are appended as
            // stored.
            name.append(FileUtilities.toLegalFileName(dset_descr.hybName));
        }
    }
    if (include_origfilename_in_names) {
        if (name.length() > 0) {
            name.append("_");
        }
        // A null original name adds nothing, and since this branch was taken, no extension is
        // added either.
        if (orig_filename != null) {
            name.append(orig_filename);
        }
    }
    // Without the original name, give settings/data and CEL files an extension
    else if (role == Role.Settings || role == Role.Data) {
        name.append(".txt");
    }
    else if (role == Role.CEL) {
        name.append(".cel");
    }
    return name.toString();
}

}
