/*
 * Exports two-color microarray data sets from the database to one tab-delimited text file.
 * promptAndExportData shows a save dialog with gene-list filter and spot-field options, then runs
 * exportData on a worker thread. exportData gathers experiment factors and calls exportDataOfType
 * once for raw sets and once for normalized sets. exportDataOfType builds a per-data-set
 * descriptive query plus a parameterized intensity query, and writes each intensity row prefixed
 * by its data set's descriptive columns. Both blocks share one writer, and only the raw block
 * writes the header row.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.database.Field;
import NCTR.database.SQLUtils;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.swing.ProgressDialog;

import java.awt.GridLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A class for going about the business of exporting data sets in the narrow database
 * format to tab-delimited text files.
 */
public class NarrowDataExporter {

  /**
   * Builds the option tabs, attaches them to the save dialog, and on approval snapshots the user's
   * choices on the calling thread before starting the export thread. Spot fields offered as
   * checkboxes are the SPOT table's fields, minus POS_COL_ALT and minus those always exported.
   */
  public void promptAndExportData(List<DbDataSetDescr> db_dataset_descrs) {
    JTabbedPane opts_pnl = new JTabbedPane();
    final SigGeneListFilterPanel gl_filter_pnl = new SigGeneListFilterPanel(db_dataset_descrs,
                                                                                   SigGeneListFilterPanel.SourcesOption.DB_ONLY,
                                                                                   null, null, true);
    gl_filter_pnl.setBorder(BorderFactory.createTitledBorder("Gene List Filtering"));
    opts_pnl.add("Gene Filtering", gl_filter_pnl);

    Set<String> default_spot_fields = getDefaultSpotFields();
    // Four columns, with the number of rows growing to fit the checkboxes.
    JPanel spot_fields_panel = new JPanel(new GridLayout(-1, 4));
    opts_pnl.add("Spot Fields", spot_fields_panel);
    final Map<String, JCheckBox> spot_field_to_checkbox_map = new HashMap<String, JCheckBox>();
    String at_schema = ArrayTrackDesk.getSharedInstance().getSchemaName();
    Set<String> always_included_spot_fields = new HashSet<String>(getAlwaysIncludedSpotFields());
    List<String> opt_spot_field_choices = new ArrayList<String>();
    for (Field f : ArrayTrackDesk.getSharedInstance().getSchema().getFieldsForTable(at_schema + ".SPOT")) {
      // The always-included names are stored in upper case and are compared here before
      // upper-casing, so the match depends on the schema's own case.
      if ((!f.fieldName().equals("POS_COL_ALT")) && !always_included_spot_fields.contains(f.fieldName())) {
        opt_spot_field_choices.add(f.fieldName().toUpperCase());
      }
    }
    for (String spot_fieldname : ListUtilities.toSortedList(opt_spot_field_choices)) {
      JCheckBox cb = new JCheckBox(spot_fieldname);
      // When no defaults are given, every checkbox starts unchecked.
      if (default_spot_fields != null) {
        cb.setSelected(default_spot_fields.contains(spot_fieldname));
      }
      spot_field_to_checkbox_map.put(spot_fieldname, cb);
      spot_fields_panel.add(cb);
    }

    // get file name for export file
    final StatefulFileChooser file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory, null);
    file_dlg.setAccessory(opts_pnl);
    if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == StatefulFileChooser.APPROVE_OPTION) {
      // create the progress dialog for reporting ongoing progress
      final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Exporting Data", false);
      prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
      prog_dlg.setVisible(true);
      // match_gl stays null when no gene list is chosen, and exportDataOfType then adds no
      // gene-list condition to the intensity query.
      final Pair<SigGeneList, String> match_gl;
      SigGeneList gl = gl_filter_pnl.getSelectedGeneList();
      String gl_match_field = gl_filter_pnl.getSelectedMatchField();
      match_gl = (gl != null ? Pair.make(gl, gl_match_field) : null);
      // Selections are read here, before the thread starts, so the worker never touches the Swing
      // checkboxes.
      final Set<String> opt_spot_fields = new HashSet<String>();
      for (String spot_fieldname : spot_field_to_checkbox_map.keySet()) {
        JCheckBox cb = spot_field_to_checkbox_map.get(spot_fieldname);
        if (cb.isSelected()) {
          opt_spot_fields.add(spot_fieldname);
        }
      }

      // The export runs off the event thread so the progress dialog stays responsive. The finally
      // block closes the dialog even if exportData throws. ".txt" is always appended, so "results"
      // becomes "results.txt" and "a.txt" becomes "a.txt.txt".
      new Thread() {
        public void run() {
          try {
            exportData(new File(file_dlg.getSelectedFile().getAbsolutePath() + ".txt"),
                       db_dataset_descrs, match_gl, opt_spot_fields, prog_dlg);
          }
          finally {
            if (prog_dlg != null) {
              prog_dlg.postClose();
            }
          }
        }
      }.start();
    }
  }

  /**
   * Exports two-color data sets to the given file in tab-delimited format.
   */
  public void exportData(File sel_file, List<DbDataSetDescr> db_dset_descrs,
                         Pair<SigGeneList, String> match_gl, Set<String> opt_spot_fields,
                         ProgressDialog prog_dlg) {
    // Raw ids go in the first list of the pair and normalized ids in the second. Factor strings
    // from both kinds are merged into one set, so both blocks select the same factor columns.
    // Cancellation is checked before the file is opened and again between blocks. Any exception is
    // printed, not rethrown, and the writer is always closed.
    BufferedWriter w = null;
    Pair<List<Long>, List<Long>> ids = separateIntoRawAndNormalizedLongs(db_dset_descrs);

    try {
      // The second argument is the data type code, 0 for raw and 1 for normalized, matching the
      // split above.
      Set<String> factor_strings = new HashSet<String>(Utils.expFactorsForDataSets(ids.fst(),
                                                                                              0).values());
      factor_strings.addAll(Utils.expFactorsForDataSets(ids.snd(), 1).values());
      Set<String> exp_factors = unionParsedFactors(factor_strings);
      if (prog_dlg.isCanceled()) {
        return;
      }
      // The file is created only after factor lookup succeeds and the user has not cancelled.
      w = new BufferedWriter(new FileWriter(sel_file));
      // Only the raw block is asked to write column headers, so a file holding only normalized
      // sets has no header row.
      if (ids.fst().size() > 0) {
        exportDataOfType(ids.fst(), 0,
                         match_gl, opt_spot_fields, w, exp_factors, true, prog_dlg);
      }
      if (prog_dlg.isCanceled()) {
        return;
      }
      if (ids.snd().size() > 0) {
        exportDataOfType(ids.snd(), 1, 
                         match_gl, opt_spot_fields, w, exp_factors, false, prog_dlg);
      }

      // The count reported is the number of data set descriptors passed in, not the number of rows
      // written.
      int data_count = db_dset_descrs.size();
      Utils.postDialog("Exported successfully from " + data_count + " data set" + (data_count == 1 ? "." : "s."),
                       "Export Complete",
                       JOptionPane.INFORMATION_MESSAGE);
    }
    catch (Exception se) {
      se.printStackTrace();
    }
    finally {
      try {
        if (w != null) {
          w.close();
        }
      }
      catch (Exception e) {
        System.err.println(e);
      }
    }
  }


  /**
   * Writes the data sets of the given type (0 for raw, otherwise normalized) with their
   * descriptive information to the writer.
   */
  @SuppressWarnings("unused")
  protected void exportDataOfType(List<Long> ids, int type,
                                  Pair<SigGeneList, String> match_gl, Set<String> opt_spot_fields,
                                  Writer w, Set<String> exp_factors, boolean write_col_hdrs,
                                  ProgressDialog prog_dlg) throws SQLException, IOException {
    // Tab is both the output separator and the character that deSep replaces in descriptive
    // values.
    char sep = '\t';
    Statement dataset_info_stmt = null;
    PreparedStatement data_pstmt = null;

    try {
      Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
      // The always-included spot fields are the leading columns of every intensity row.
      String always_included_spot_selflds = StringUtilities.stringFrom(getAlwaysIncludedSpotFields(),
                                                                       ", ", "s.", null, null);
      // The gene-list filter is a subquery that keeps only spots whose match field value appears
      // in the chosen list for its experiment. Single quotes in the list name are escaped because
      // the name is inlined as a literal.
      String gl_filter_cond = (match_gl != null
                               ? "s." + match_gl.snd() + " IN " +
                                 "(SELECT sgl." + match_gl.snd() + " FROM Significant_GeneList sgl " +
                                 "WHERE sgl.expid = " + match_gl.fst().expId() + " AND sgl.genelist_name = " +
                                 "'" + Utils.escapeQuotes(match_gl.fst().name()) + "')"
                               : null);

      // The raw and normalized queries return the same column names in the same order. The
      // normalized query fills background and p-value with NULL, so one header row fits rows from
      // both blocks. The single parameter is the data set id.
      if (type == 0) {
        // prepare statement for data query
        data_pstmt = conn.prepareStatement("SELECT " + always_included_spot_selflds + ", " +
                                            (opt_spot_fields.size() > 0 ? toSelFieldsStr(opt_spot_fields, "s") + "," : "") +
                                            "rint.intensity1, rint.background1, " +
                                            "rint.intensity2, rint.background2, " +
                                            "rint.flag_orig AS flag, rint.pvalue\n" +
                                            "FROM RawIntensity rint, Spot s\n" +
                                            "WHERE rint.arrayrawdataid = ? AND rint.spotid = s.spotid" +
                                            (gl_filter_cond != null ? "\nAND " + gl_filter_cond : ""));
      }
      else {
        // prepare statement for data query
        data_pstmt = conn.prepareStatement("SELECT " + always_included_spot_selflds + ", " +
                                            (opt_spot_fields.size() > 0 ? toSelFieldsStr(opt_spot_fields, "s") + "," : "") +
                                            "nint.intensity1, NULL as \"background1\"," +
                                            "nint.intensity2, NULL as \"background2\"," +
                                            "nint.flag_orig AS flag, NULL AS \"pvalue\"\n" +
                                            "FROM Intensity nint, Spot s\n" +
                                            "WHERE nint.normid = ? AND nint.spotid = s.spotid" +
                                            (gl_filter_cond != null ? "\nAND " + gl_filter_cond : ""));
      }

      dataset_info_stmt = conn.createStatement();

      // Factor entries carry a table prefix, and only the part after "SAMPLE." is kept here.
      // samplename is dropped because it is selected explicitly as SAMPLENAME1/2. subjectid and
      // timepoint are always added.
      List<String> sample_factors = factorsFromTable("SAMPLE", exp_factors);
      sample_factors.remove("samplename");
      if (!sample_factors.contains("subjectid")) sample_factors.add("subjectid");
      if (!sample_factors.contains("timepoint")) sample_factors.add("timepoint");
      List<String> rodentinfo_factors = factorsFromTable("RODENTINFO", exp_factors);
      List<String> hyb_factors = factorsFromTable("HYBRIDIZATION", exp_factors);
      // These hybridization fields are selected explicitly below, so they are removed to avoid
      // selecting them twice.
      hyb_factors.remove("hybname");
      hyb_factors.remove("labelname1");
      hyb_factors.remove("labelname2");
      List<String> vivodose_factors = factorsFromTable("VIVODOSE", exp_factors);
      List<String> vitrodose_factors = factorsFromTable("VITRODOSE", exp_factors);
      List<String> vivotrt_factors = factorsFromTable("VIVOTRT", exp_factors);
      List<String> vitrotrt_factors = factorsFromTable("VITROTRT", exp_factors);

      // select fields for sample:
      StringBuilder select_buf1 = new StringBuilder("SELECT\n");
      // Channel-1 columns collect in select_buf1 and channel-2 columns in select_buf2. The two are
      // joined at the end so all channel-1 columns come before all channel-2 columns.
      StringBuilder select_buf2 = new StringBuilder();
      StringBuilder from_buf =
        new StringBuilder("FROM Hybridization h, " +
                          "Sample s1, " +
                          "Sample s2, " +
                          "Image img, " +
                          "ArrayRawData ardata");
      // The (+) marks Oracle outer joins, so a hybridization still yields a row when either sample
      // is absent.
      StringBuilder where_buf =
        new StringBuilder("WHERE h.sampleid1 = s1.sampleid(+)\n" +
                          "AND h.sampleid2 = s2.sampleid(+)\n" +
                          "AND h.hybid = img.hybid\n" +
                          "AND img.imageid = ardata.imageid\n");
      if (type == 0) {
        select_buf1.append(
                "ardata.arrayrawdataid AS \"DATASETID\"," +
                "'Raw' AS \"Type\", h.hybname, ardata.description AS \"DATASETDESCRIPTION\"" // hyb factor fields selected later
                );
        // Limits the descriptive query to the requested raw data set ids. Column 1 is always
        // DATASETID, which the loop below uses as the intensity query parameter.
        where_buf.append("AND (" + SQLUtils.sqlInList("ardata.arrayrawdataid", ids) + ")");
      }
      else {
        // Normalized sets are described by their raw data description joined to the normalization
        // method with " - ".
        select_buf1.append(
                "n.normid AS \"DATASETID\"," +
                " 'Normalized' AS \"Type\", h.hybname," +
                "ardata.description || ' - ' || n.normmethod AS \"DATASETDESCRIPTION\"" // hyb factor fields selected later
                );
        from_buf.append(", Normalization n");
        where_buf.append("AND ardata.arrayrawdataid = n.arrayrawdataid\nAND (" +
                         SQLUtils.sqlInList("n.normid", ids) + ")");
      }
      if (hyb_factors.size() > 0) {
        select_buf1.append(',');
        select_buf1.append(toSelFieldsStr(hyb_factors, "h"));
      }
      select_buf1.append(",h.labelname1, s1.samplename AS \"SAMPLENAME1\"");
      select_buf2.append(",h.labelname2, s2.samplename AS \"SAMPLENAME2\"");

      if (sample_factors.size() > 0) {
        // The suffix keeps the two channels' columns apart, for example ["subjectid","timepoint"]
        // with "s1" and "1" gives s1.subjectid AS "subjectid1",s1.timepoint AS "timepoint1".
        String sample1_sel_str = toSelFieldsStr(sample_factors, "s1", "1");
        if (sample1_sel_str != null && sample1_sel_str.length() > 0) {
          select_buf1.append(',');
          select_buf1.append(sample1_sel_str);
        }
        String sample2_sel_str = toSelFieldsStr(sample_factors, "s2", "2");
        if (sample2_sel_str != null && sample2_sel_str.length() > 0) {
          select_buf2.append(',');
          select_buf2.append(sample2_sel_str);
        }
      }
      if (rodentinfo_factors.size() > 0) {
        String rodent1_sel_fields_str = toSelFieldsStr(rodentinfo_factors, "rodi1", "1");
        if (rodent1_sel_fields_str != null && rodent1_sel_fields_str.length() > 0) {
          select_buf1.append(',');
          select_buf1.append(rodent1_sel_fields_str);
        }
        String rodent2_sel_fields_str = toSelFieldsStr(rodentinfo_factors, "rodi2", "2");
        if (rodent2_sel_fields_str != null && rodent2_sel_fields_str.length() > 0) {
          select_buf2.append(',');
          select_buf2.append(rodent2_sel_fields_str);
        }
        // RodentInfo is joined once per sample, only when rodent factors exist, so the FROM list
        // stays small otherwise.
        from_buf.append(',');
        from_buf.append("RodentInfo rodi1, RodentInfo rodi2");
        where_buf.append(" AND s1.sampleid = rodi1.sampleid(+) AND s2.sampleid = rodi2.sampleid(+)\n");
      }

      // now select fields for treatment and dose
      if (vivotrt_factors.size() > 0 || vivodose_factors.size() > 0) {
        // The treatment tables are joined when either treatment or dose factors exist, because
        // dose rows are reached only through the treatment id. With dose factors alone, the
        // treatment select string is empty and the length check skips it.
        String vivotrt1_sel_str = toSelFieldsStr(vivotrt_factors, "vivotrt1", "1");
        if (vivotrt1_sel_str != null && vivotrt1_sel_str.length() > 0) {
          select_buf1.append(',');
          select_buf1.append(vivotrt1_sel_str);
        }
        String vivotrt2_sel_str = toSelFieldsStr(vivotrt_factors, "vivotrt2", "2");
        if (vivotrt2_sel_str != null && vivotrt2_sel_str.length() > 0) {
          select_buf2.append(',');
          select_buf2.append(vivotrt2_sel_str);
        }
        from_buf.append(',');
        from_buf.append("VivoTrt vivotrt1, VivoTrt vivotrt2");
        where_buf.append(" AND s1.sampleid = vivotrt1.sampleid(+) AND s2.sampleid = vivotrt2.sampleid(+)\n");

        if (vivodose_factors.size() > 0) {
          String vivodose1_sel_str = toSelFieldsStr(vivodose_factors, "vivodose1", "1");
          if (vivodose1_sel_str != null && vivodose1_sel_str.length() > 0) {
            select_buf1.append(',');
            select_buf1.append(vivodose1_sel_str);
          }
          String vivodose2_sel_str = toSelFieldsStr(vivodose_factors, "vivodose2", "2");
          if (vivodose2_sel_str != null && vivodose2_sel_str.length() > 0) {
            select_buf2.append(',');
            select_buf2.append(vivodose2_sel_str);
          }
          // Dose joins are outer joins on the treatment id, so treatments without a dose still
          // yield rows.
          from_buf.append(',');
          from_buf.append("VivoDose vivodose1, VivoDose vivodose2");
          where_buf.append(" AND vivotrt1.vivotrtid = vivodose1.vivotrtid(+) AND vivotrt2.vivotrtid = vivodose2.vivotrtid(+)\n");
        }
      }
      if (vitrotrt_factors.size() > 0 || vitrodose_factors.size() > 0) {
        // Mirrors the in-vivo block for the in-vitro treatment and dose tables.
        String vitrotrt1_sel_str = toSelFieldsStr(vitrotrt_factors, "vitrotrt1", "1");
        if (vitrotrt1_sel_str != null && vitrotrt1_sel_str.length() > 0) {
          select_buf1.append(',');
          select_buf1.append(vitrotrt1_sel_str);
        }
        String vitrotrt2_sel_str = toSelFieldsStr(vitrotrt_factors, "vitrotrt2", "2");
        if (vitrotrt2_sel_str != null && vitrotrt2_sel_str.length() > 0) {
          select_buf2.append(',');
          select_buf2.append(vitrotrt2_sel_str);
        }
        from_buf.append(',');
        from_buf.append("VitroTrt vitrotrt1, VitroTrt vitrotrt2");
        where_buf.append(" AND s1.sampleid = vitrotrt1.sampleid(+) AND s2.sampleid = vitrotrt2.sampleid(+)\n");

        if (vitrodose_factors.size() > 0) {
          String vitrodose1_sel_str = toSelFieldsStr(vitrodose_factors, "vitrodose1", "1");
          if (vitrodose1_sel_str != null && vitrodose1_sel_str.length() > 0) {
            select_buf1.append(',');
            select_buf1.append(vitrodose1_sel_str);
          }
          String vitrodose2_sel_str = toSelFieldsStr(vitrodose_factors, "vitrodose2", "2");
          if (vitrodose2_sel_str != null && vitrodose2_sel_str.length() > 0) {
            select_buf2.append(',');
            select_buf2.append(vitrodose2_sel_str);
          }
          from_buf.append(',');
          from_buf.append("VitroDose vitrodose1, VitroDose vitrodose2");
          where_buf.append(" AND vitrotrt1.vitrotrtid = vitrodose1.vitrotrtid(+) AND vitrotrt2.vitrotrtid = vitrodose2.vitrotrtid(+)\n");
        }
      }

      // The query is the channel-1 selects, then the channel-2 selects, the FROM list and the
      // WHERE conditions.
      String qry = select_buf1.toString() + select_buf2.toString() + "\n" +
                   from_buf.toString() + "\n" +
                   where_buf.toString();
      System.out.println(qry);
      ResultSet dataset_info_rs = dataset_info_stmt.executeQuery(qry);

      boolean wrote_col_hdrs = false;
      StringBuilder dataset_info_buf = new StringBuilder();
      int data_count = 0;
      // Each descriptive row is one data set, and its intensity query runs inside this loop.
      int num_dataset_info_cols = dataset_info_rs.getMetaData().getColumnCount();
      while (dataset_info_rs.next()) {
        // The descriptive columns are rendered once per data set and reused as the prefix of every
        // intensity row. A null becomes an empty field, tabs inside values become spaces, and the
        // string ends with a separator so intensity columns follow directly.
        dataset_info_buf.setLength(0);
        for (int cnum = 1; cnum <= num_dataset_info_cols; ++cnum) {
          String val = dataset_info_rs.getString(cnum);
          if (val != null) {
            dataset_info_buf.append(deSep(sep, val));
          }
          dataset_info_buf.append(sep);
        }
        String dataset_info = dataset_info_buf.toString();

        // execute data query for this data set
        long id = dataset_info_rs.getLong(1);
        data_pstmt.setLong(1, id);
        ResultSet data_rs = data_pstmt.executeQuery();

        // write out column headers once, if requested
        if (write_col_hdrs && !wrote_col_hdrs) {
          wrote_col_hdrs = true;
          w.write(getColumnHeadersString(dataset_info_rs, sep));
          w.write(sep);
          w.write(getColumnHeadersString(data_rs, sep));
          w.write('\n');
        }

        // iterate through data results and output it
        if (prog_dlg.isCanceled()) {
          return;
        }
        // Columns 1 to 3 are the data set id, the Raw or Normalized label and the hybridization
        // name.
        prog_dlg.post("Writing dataset " + dataset_info_rs.getString(1) + " " + dataset_info_rs.getString(2) +
                      " " + dataset_info_rs.getString(3));
        int num_data_cols = data_rs.getMetaData().getColumnCount();
        while (data_rs.next()) {
          w.write(dataset_info);
          for (int cnum = 1; cnum <= num_data_cols; ++cnum) {
            String val_str = data_rs.getString(cnum);
            // The first intensity column takes no leading separator because the prefix already
            // ends with one.
            if (cnum != 1) {
              w.write(sep);
            }
            if (val_str != null) {
              w.write(val_str);
            }
          }
          w.write('\n');
        }
        data_count++;
      }
    }
    finally {
      // Errors while closing are only reported, so any exception from the export itself still
      // reaches the caller.
      try {
        if (dataset_info_stmt != null) {
          dataset_info_stmt.close();
        }
        if (data_pstmt != null) {
          data_pstmt.close();
        }
      }
      catch (SQLException se) {
        System.err.println("SQLException while cleaning up during data export.");
      }
    }
  }

  /**
   * Same as the three-argument form with no column aliases.
   */
  protected String toSelFieldsStr(Collection<String> fieldnames, String table_alias) {
    return toSelFieldsStr(fieldnames, table_alias, null);
  }

  /**
   * Joins qualified field names with commas, skipping blank names, for example ["a"," ","b"] with
   * "h" gives "h.a,h.b". With a prefix, each field is aliased to its name plus that prefix. An
   * empty or all-blank input yields "", never null, which is why callers test the length.
   */
  protected String toSelFieldsStr(Collection<String> fieldnames, String table_alias, String field_alias_prefix) {
    StringBuilder buf = new StringBuilder();
    boolean first = true;
    for (String fieldname : fieldnames) {
      if (fieldname.trim().length() != 0) {
        if ( ! first) {
          buf.append(',');
        }
        else {
          first = false;
        }
        if (table_alias != null) {
          buf.append(table_alias);
          buf.append('.');
        }
        buf.append(fieldname);
        if (field_alias_prefix != null) {
          buf.append(" AS \"" + fieldname + field_alias_prefix + "\"");
        }
      }
    }
    return buf.toString();
  }

  /**
   * Keeps a value from splitting a column, for example "a\tb" becomes "a b" when sep is a tab.
   */
  protected String deSep(char sep, String str) {
    if (str == null)
      return null;
    else
      return str.replace(sep, ' ');
  }
  /**
   * Lists the column names in result order, separated but with no trailing separator.
   */
  protected String getColumnHeadersString(ResultSet rs, char sep) throws SQLException {
    StringBuilder col_hdrs_buf = new StringBuilder();
    ResultSetMetaData meta_data = rs.getMetaData();
    int ncols = meta_data.getColumnCount();
    for (int cnum = 1; cnum <= ncols; ++cnum) {
      col_hdrs_buf.append(meta_data.getColumnName(cnum));
      if (cnum != ncols) {
        col_hdrs_buf.append(sep);
      }
    }
    return col_hdrs_buf.toString();
  }

  /**
   * Each factor string holds several factors separated by semicolons, for example
   * "SAMPLE.dose;HYBRIDIZATION.batch" adds two entries. Repeats across data sets collapse in the
   * set, and StringTokenizer skips empty tokens.
   */
  protected Set<String> unionParsedFactors(Collection<String> factor_strings) {
    Set<String> factors = new HashSet<String>();
    for (String factor_str : factor_strings) {
      StringTokenizer tkr = new StringTokenizer(factor_str, ";");
      while (tkr.hasMoreTokens()) {
        factors.add(tkr.nextToken());
      }
    }
    return factors;
  }

  /**
   * Keeps only factors prefixed with the table name and a dot, and strips that prefix, for example
   * "VIVODOSE.amount" with "VIVODOSE" gives "amount". The match is case-sensitive, and input order
   * is kept.
   */
  protected List<String> factorsFromTable(String tbl_name, Collection<String> factors) {
    List<String> fac_list = new ArrayList<String>();
    String tbl_prefix = tbl_name + ".";
    for (String fac : factors) {
      if (fac.startsWith(tbl_prefix)) {
        fac_list.add(fac.substring(tbl_prefix.length()));
      }
    }
    return fac_list;
  }

  /**
   * Type 0 counts as raw and any other type as normalized. Input order is kept within each list.
   */
  public Pair<List<Long>, List<Long>> separateIntoRawAndNormalizedLongs(List<DbDataSetDescr> dataset_descrs) {
    List<Long> raw_ids = new ArrayList<Long>();
    List<Long> normd_ids = new ArrayList<Long>();
    for (DbDataSetDescr ds_descr : dataset_descrs) {
      if (ds_descr.dataType() == 0) {
        raw_ids.add(Long.valueOf(ds_descr.dataId()));
      }
      else {
        normd_ids.add(Long.valueOf(ds_descr.dataId()));
      }
    }
    return Pair.make(raw_ids, normd_ids);
  }

  /**
   * Names are upper case so they match the checkbox labels, which are upper-cased field names.
   * Entries that are also always included never match a checkbox, since those fields are not
   * offered as choices.
   */
  public Set<String> getDefaultSpotFields() {
    Set<String> spot_fields = new HashSet<String>();
    spot_fields.add("SPOTID");
    spot_fields.add("GEN_ID_MFR");
    spot_fields.add("POS_DESCR_MFR");
    spot_fields.add("GENEBANKACC");
    spot_fields.add("GEN_ID_MFR");
    spot_fields.add("GENENAME");
    spot_fields.add("LOCUSID");
    spot_fields.add("GENENAME_UPPER");
    spot_fields.add("GEN_DESCR_MFR");
    spot_fields.add("REFSEQ");
    spot_fields.add("CONTROL_TYPE");
    return spot_fields;
  }

  /**
   * The list order sets the order of the leading columns in the intensity query.
   */
  public List<String> getAlwaysIncludedSpotFields() {
    List<String> spot_fields = new ArrayList<String>();
    spot_fields.add("SPOTID");
    spot_fields.add("GEN_ID_MFR");
    spot_fields.add("POS_DESCR_MFR");
    return spot_fields;
  }

}
