package NCTR.app.arraytrack.vs2.importing;

import NCTR.util.FileFormatException;
import NCTR.util.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

/** Lets the preview/import screens sort out at launch() time whether we're being asked
 *  to import expressions or to update them.
 */
@SuppressWarnings("unchecked")
class AsyncImporterTask {

	/**
	 * Exactly one of importer and updater is set, chosen by the constructor; the other stays null.
	 */
	HTImporter importer; // set for a new import (not an "expression update")
    HTUpdater updater;

    public AsyncImporterTask(HTImporter imp) {
        if (imp == null)
            throw new IllegalArgumentException("HTImporter is required.");

        this.importer=imp;
    }

    public AsyncImporterTask(HTUpdater upd) {
        if (upd == null)
            throw new IllegalArgumentException("HTUpdater is required.");

        this.updater=upd;
    }

    public JTable getPreviewTable(List<String> cols) throws IOException, FileFormatException {
        if (importer != null)
            return importer.getPreviewTable(cols);
        else if (updater != null) {
            // Builds a new importer for the updater's experiment on every call.
            HTImporter import_obj=updater.createImporter(updater.getExpId());
            return import_obj.getPreviewTable(cols);
        }
        return null; // shouldn't happen
    }

    /**
     * Looks at all pre-import warnings and errors and returns an HTML
     * string that summarizes them.  Returns null if there are none.
     */
    public String getPreviewWarningsAndErrorsHtml() {
        // Errors are listed after warnings under the single WARNINGS heading.
        List<String> warnings = this.importer!=null ? this.importer.getPreImportWarnings() : this.updater.getPreImportWarnings();
        List<String> errors = this.importer!=null ? this.importer.getPreImportErrors() : this.updater.getPreImportErrors();

        if(errors!=null) {
            if(warnings==null)
                warnings=new ArrayList<String>();

            warnings.addAll(errors);
        }

        // Returns null when there are neither warnings nor errors, including when both lists are
        // null.
        if(warnings!=null && warnings.size()>0) {
            StringBuilder buf=new StringBuilder("<html><body>");
            buf.append("<font size=+2 color=red>WARNINGS</font>");

            for(String warning : warnings) {
                // Each entry is HTML-escaped so message text cannot change the surrounding markup.
                buf.append("<li>" + StringUtilities.escapeForHTML(warning) + "</li>");
            }

            buf.append("</body></html>");

            return buf.toString();
        }

        return null;
    }

    /** Looks at all pre-import errors and returns an HTML string that summarizes them.  Returns null if there are none. */
    public String getErrorsHtml() {
        List<String> errors = this.importer!=null ? this.importer.getPreImportErrors() : this.updater.getPreImportErrors();

        if(errors!=null && errors.size()>0) {
            StringBuilder buf=new StringBuilder("<html><body>");
            buf.append("<font size=+2 color=red>ERRORS</font>");

            for(String err : errors) {
                buf.append("<li>" + StringUtilities.escapeForHTML(err) + "</li>");
            }

            buf.append("</body></html>");

            return buf.toString();
        }

        return null;
    }

    /**
     * Runs only the side that was set by the constructor.
     */
    public void launch() {
        if (this.importer != null)
            this.importer.launchImports();
        else if (this.updater != null)
            this.updater.launchUpdates();
    }
}
