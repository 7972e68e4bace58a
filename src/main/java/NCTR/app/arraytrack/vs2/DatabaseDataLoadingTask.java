/*
 * Loads one microarray data set, either raw or normalized, from the database into an ArrayData
 * object. A first query reads the array layout (rows, columns, array type, labels, samples and a
 * display name). A second, prepared query then reads every spot's intensities, flags and optional
 * extras into flat per-spot arrays indexed by grid position. Callers set options with the setters,
 * call doWork, and then read either the arrayData result or errorMsg. Per-array-type spot metadata
 * is shared through a cache on ArrayTrackDesk, except when a gene-list filter is set.
 */
package NCTR.app.arraytrack.vs2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

public class DatabaseDataLoadingTask extends ArrayLoadingTask {

    /**
     * Identifies the data set by its id and its type, where 1 selects the normalized tables and 0
     * the raw ones.
     */
    protected DbDataSetId dataSetId;
    /**
     * Only honoured for raw data sets (type 0); for normalized sets the pixel statistics columns
     * are never selected.
     */
    protected boolean loadSpotPixelStats;
    /**
     * When set, only spots whose match field appears in this gene list are fetched, and the
     * array-type cache is neither read nor written.
     */
    protected SigGeneList filteringGeneList;
    /**
     * Column name used on both Spot and Significant_GeneList in the filter subquery; it is checked
     * by sqlIdentifier before it is spliced into the SQL.
     */
    protected String filteringGeneListMatchField;

    public DatabaseDataLoadingTask(DbDataSetId dset_id) {
        this.dataSetId = dset_id;
    }

    public DatabaseDataLoadingTask(int data_type, long data_id) {
        // 1 = corrected (normalized) data set, 0 = raw data set
        if (data_type != 0  &&  data_type != 1)
            throw new IllegalArgumentException("Bad data_type passed to DatabaseDataLoadingTask constructor");
        // DbDataSetId takes (id, type), the reverse of this constructor's parameter order.
        this.dataSetId = new DbDataSetId(data_id, data_type);
    }

    /**
     * Must be called before doWork to have any effect.
     */
    public void setLoadSpotPixelStatistics(boolean load) {
        this.loadSpotPixelStats = load;
    }

    /**
     * Both values are read only when doWork builds its query, so set them before calling it; a
     * null list disables filtering.
     */
    public void setFilteringGeneList(SigGeneList gl_filter, String gl_match_field) {
        this.filteringGeneList = gl_filter;
        this.filteringGeneListMatchField = gl_match_field;
    }

    /**
     * On success, sets arrayData. On failure, sets errorMsg and leaves arrayData null. The failure
     * cases are a missing layout row, an out-of-range spot coordinate, or any SQLException, which
     * includes an invalid identifier rejected by sqlIdentifier.
     */
    public void doWork() {
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement data_stmt = null;
        try {
            float[] background_1 = null, background_2 = null;
            long[] spot_ids = null;
            String[] spot_mfr_coords = null;
            String[] gene_ids = null;
            String[] gene_descrs = null;
            float[] p_vals = null;
            String data_set_name = null;

            // spot pixels stats
            int[] total_pixels = null;
            float[] channel1_pixels_mean = null;
            float[] channel2_pixels_mean = null;
            float[] channel1_pixels_sd = null;
            float[] channel2_pixels_sd = null;
            float[] channel1_pixels_pct_sat = null;
            float[] channel2_pixels_pct_sat = null;
            float[] channel1_pixels_pct_bgplus1sd = null;
            float[] channel2_pixels_pct_bgplus1sd = null;
            float[] background1_pixels_mean = null;
            float[] background2_pixels_mean = null;
            float[] background1_pixels_sd = null;
            float[] background2_pixels_sd = null;

            // The connection is opened here and closed in the finally block, so every return path
            // releases it.
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // A large fetch size hints to the driver to pull rows in big batches, since a data set
            // returns one row per spot.
            stmt.setFetchSize(5000);
            stmt.setFetchDirection(ResultSet.FETCH_FORWARD);

            // get some description fields, particularly the number of rows & columns in the data
            String general_descr_qry;
            // For normalized data the layout is reached through Normalization to ArrayRawData. The
            // (+) outer joins let a hybridization with a missing sample still return a row, with
            // null sample names.
            if (this.dataSetId.dataSetType() == 1) {
                general_descr_qry = "SELECT /*+ RULE */ at.numberrows, at.numbercolumns, at.arraytypename, h.labelname1, h.labelname2, s1.samplename, s2.samplename, at.geneidtype,"
                    + "h.hybname||' '||ard.description||' '||n.normdescr\n"
                    + "FROM ArrayType at, Hybridization h, Sample s1, Sample s2, Image i, ArrayRawData ard, Normalization n\n"
                    + "WHERE n.normid = "+this.dataSetId.dataId()+" AND n.arrayrawdataid = ard.arrayrawdataid AND ard.imageid = i.imageid AND i.hybid = h.hybid AND h.arrayTypeName = at.arrayTypeName AND "
                    + "h.sampleid1 = s1.sampleid(+) AND h.sampleid2 = s2.sampleid(+)";
            } else {
                general_descr_qry = "SELECT /*+ RULE */ at.numberrows, at.numbercolumns, at.arraytypename, h.labelname1, h.labelname2, s1.samplename, s2.samplename, at.geneidtype,"
                    + "h.hybname||' '||ard.description\n"
                    + "FROM ArrayType at, Hybridization h, Sample s1, Sample s2, Image i, ArrayRawData ard\n"
                    + "WHERE ard.arrayrawdataid = "+this.dataSetId.dataId()+" AND "
                    + "ard.imageid = i.imageid AND i.hybid = h.hybid AND h.arrayTypeName = at.arrayTypeName AND "
                    + "h.sampleid1 = s1.sampleid(+) AND h.sampleid2 = s2.sampleid(+)";
            }
            ResultSet rs = stmt.executeQuery(general_descr_qry);
            // No row means the data id did not resolve to an array type; the else branch reports
            // that.
            if (rs.next()) {
                int num_rows = rs.getInt(1),
                    num_cols = rs.getInt(2);
                String array_type = rs.getString(3), label1_name = rs.getString(4), label2_name = rs.getString(5),
                    sample1_descr = rs.getString(6), sample2_descr = rs.getString(7), gene_ids_type = rs.getString(8);
                data_set_name = rs.getString(9);

                // Picks the Spot column that holds gene ids; the chosen name is later validated
                // and used as a column in the spot query.
                if (gene_ids_type == null)
                    gene_ids_type = "GENEBANKACC";

                rs.close();

                // The arrays are sized for the full grid, for example 48 rows × 20 columns gives
                // 960 slots, whether or not every spot has a data row.
                int num_spots = num_rows * num_cols;

                if (this.progDlg != null) {
                    this.progDlg.postSetRange(0, num_spots);
                    this.progDlg.post("Loading "+data_set_name);
                }

                // is the array type data already present?  if so, don't reload it, but do range checking
                ArrayTypeData cached_array_type_data = this.filteringGeneList == null
                    ? ArrayTrackDesk.getSharedInstance().getCachedArrayTypeDataIfAvailable(array_type) : null;
                // Fresh spot metadata is loaded only when no cached copy was found, and a filtered
                // load always loads fresh.
                boolean load_arraytype_data = cached_array_type_data == null;

                // A second channel exists only when the hybridization has a second label. NaN
                // marks spots that received no value, so spots absent from the query stay NaN.
                float[] channel_1 = new float[num_spots], channel_2 = label2_name != null ? new float[num_spots] : null;
                Arrays.fill(channel_1, Float.NaN);
                if (channel_2 != null)
                    Arrays.fill(channel_2, Float.NaN);
                // Spots with no data row keep flag 0 and a null original flag.
                int[] flags = new int[num_spots];
                String[] orig_flags = new String[num_spots];

                if  (load_arraytype_data) {
                    spot_mfr_coords = new String[num_spots];
                    spot_ids = new long[num_spots];
                    gene_ids = new String[num_spots]; 
                    gene_descrs = new String[num_spots]; 

                    // -1 marks grid positions for which no spot row was returned.
                    Arrays.fill(spot_ids, -1);
                }

                // Pixel statistics and p-values exist only in the raw intensity table, so both are
                // limited to type 0.
                boolean load_pixel_stats = this.dataSetId.dataSetType() == 0 && this.loadSpotPixelStats,
                        load_pvals = this.dataSetId.dataSetType() == 0;

                String intensity_table_name = this.dataSetId.dataSetType() == 1
                    ? "Intensity" : "RawIntensity";

                String intensity_key_name = this.dataSetId.dataSetType() == 1
                    ? "normId" : "arrayRawDataId";

                String maybe_pval_field = !load_pvals
                    ? ""
                    : ",i.pvalue";

                // Spot metadata columns are selected only when they will be stored. This keeps the
                // column count in step with the cnum reads below.
                String maybe_spot_fields = !load_arraytype_data
                    ? ""
                    : ",s.spotid, s.pos_descr_mfr, s."+sqlIdentifier(gene_ids_type)+", s.gen_id_mfr || ';  ' || s.description";

                String maybe_pixel_stats_fields = !load_pixel_stats
                    ? ""
                    : ",i.total_pixels, i.channel1_pixels_mean, i.channel2_pixels_mean, i.channel1_pixels_sd, i.channel2_pixels_sd, i.channel1_pixels_pct_sat, i.channel2_pixels_pct_sat, i.channel1_pixels_pct_bgplus1sd, i.channel2_pixels_pct_bgplus1sd, i.background1_pixels_mean, i.background2_pixels_mean, i.background1_pixels_sd, i.background2_pixels_sd";

                // The match-field name is a column and cannot be a bind parameter, hence the
                // identifier check. The experiment id and list name are bound as parameters 2 and
                // 3.
                String maybe_gl_filter = this.filteringGeneList == null
                    ? ""
                    : "\nAND (s."+sqlIdentifier(this.filteringGeneListMatchField)+" IN (SELECT sgl."+sqlIdentifier(this.filteringGeneListMatchField)+" FROM Significant_GeneList sgl WHERE sgl.expid = ? AND sgl.genelist_name = ?))";

                // Column order here is the order in which the loop reads with cnum. That order is
                // fixed columns, then p-value, then spot fields, then pixel stats, and any change
                // must be mirrored in both places.
                String qry = "SELECT /*+ RULE */ s.pos_row, s.pos_col, i.intensity1, i.intensity2, i.background1, i.background2, i.flag, i.flag_orig"
                    +maybe_pval_field
                    +maybe_spot_fields
                    +maybe_pixel_stats_fields
                    +"\n"
                    +"FROM Spot s, "
                    +intensity_table_name
                    +" i\n"
                    +"WHERE i."+intensity_key_name+" = ?"
                    +" AND i.spotid = s.spotid"
                    +maybe_gl_filter;

                data_stmt = conn.prepareStatement(qry, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                data_stmt.setFetchSize(5000);
                data_stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                // Parameter 1 is always the data id; parameters 2 and 3 exist only when the filter
                // clause was appended.
                data_stmt.setLong(1, this.dataSetId.dataId());
                if (this.filteringGeneList != null) {
                    data_stmt.setObject(2, this.filteringGeneList.expId());
                    data_stmt.setString(3, this.filteringGeneList.name());
                }

                rs = data_stmt.executeQuery();
                
                // Progress is posted on records 0, 100, 200 and so on, to limit dialog updates.
                for (int rcd_count = 0; rs.next(); rcd_count++) {
                    int cnum = 1, r = rs.getInt(cnum++), c = rs.getInt(cnum++);
                    // Only the upper bounds are compared against the layout from the first query;
                    // the whole load aborts on the first bad coordinate.
                    if (r > num_rows || c > num_cols) {
                        this.errorMsg = "Coordinate ("+r+","+c+") encountered in data is out of range\n"
                            +"for this type of array.  Please notify the programming staff to help diagnose\n"
                            +"the problem.";
                        this.arrayData = null;
                        return;
                    }
                    // Row-major index from 1-based coordinates, for example r=2, c=3 with 10
                    // columns gives 1*10 + 2 = 12.
                    int ix = ((r - 1) * num_cols) + (c - 1);
                    if (this.progDlg != null  &&  (rcd_count % 100) == 0)
                        this.progDlg.post(rcd_count);

                    float i1 = rs.getFloat(cnum++);
                    // getFloat returns 0 for SQL NULL, so wasNull is consulted only when the value
                    // is 0. A stored 0 is kept, while a NULL leaves the slot NaN.
                    if (i1 != 0.0f  ||  !rs.wasNull())
                        channel_1[ix] = i1;

                    // The value is read even when there is no second channel, so that cnum still
                    // advances past the column.
                    float i2 = rs.getFloat(cnum++);
                    if (i2 != 0.0f  ||  !rs.wasNull())
                        if (channel_2 != null)
                            channel_2[ix] = i2;

                    // Background arrays are allocated only once a non-null value appears, so they
                    // remain null when every row's value is NULL.
                    float b1 = rs.getFloat(cnum++);
                    if (b1 != 0.0f  ||  !rs.wasNull()) {
                        if (background_1 == null) {
                            background_1 = new float[channel_1.length];
                            Arrays.fill(background_1, Float.NaN);
                        }
                        background_1[ix] = b1;
                    }

                    float b2 = rs.getFloat(cnum++);
                    if (b2 != 0.0f  ||  !rs.wasNull()) {
                        if (background_2 == null) {
                            background_2 = new float[channel_1.length];
                            Arrays.fill(background_2, Float.NaN);
                        }
                        background_2[ix] = b2;
                    }

                    // A NULL flag reads as 0 here, because getInt gives no NULL marker and wasNull
                    // is not checked.
                    flags[ix] = rs.getInt(cnum++);
                    orig_flags[ix] = rs.getString(cnum++);

                    if (load_pvals) {
                        // A p-value array is created only when some row has a non-null p-value;
                        // otherwise p_vals stays null.
                        float p = rs.getFloat(cnum++);
                        if (!rs.wasNull()) {
                            if (p_vals == null) {
                                p_vals = new float[num_spots];
                                Arrays.fill(p_vals, Float.NaN);
                            }
                            p_vals[ix] = p;
                        }
                    }

                    // These columns are present in the result only when load_arraytype_data is
                    // true, matching maybe_spot_fields.
                    if (load_arraytype_data) {
                        spot_ids[ix] = rs.getLong(cnum++);
                        spot_mfr_coords[ix] = rs.getString(cnum++);
                        gene_ids[ix] = rs.getString(cnum++);
                        gene_descrs[ix] = rs.getString(cnum++);
                    }

                    if (load_pixel_stats) {
                        // The pixel count uses -1 instead of NaN as its "missing" marker because
                        // it is an int array.
                        int tot_pix = rs.getInt(cnum++);
                        if (tot_pix != 0  ||  !rs.wasNull()) {
                            if (total_pixels == null) {
                                total_pixels = new int[num_spots];
                                Arrays.fill(total_pixels, -1);
                            }
                            total_pixels[ix] = tot_pix;
                        }

                        float c1mean = rs.getFloat(cnum++);
                        if (c1mean != 0.0f  ||  !rs.wasNull()) {
                            if (channel1_pixels_mean == null) {
                                channel1_pixels_mean = new float[num_spots];
                                Arrays.fill(channel1_pixels_mean, Float.NaN);
                            }
                            channel1_pixels_mean[ix] = c1mean;
                        }

                        float c2mean = rs.getFloat(cnum++);
                        if (c2mean != 0.0f  ||  !rs.wasNull()) {
                            if (channel2_pixels_mean == null) {
                                channel2_pixels_mean = new float[num_spots];
                                Arrays.fill(channel2_pixels_mean, Float.NaN);
                            }
                            channel2_pixels_mean[ix] = c2mean;
                        }

                        float c1sd = rs.getFloat(cnum++);
                        if (c1sd != 0.0f  ||  !rs.wasNull()) {
                            if (channel1_pixels_sd == null) {
                                channel1_pixels_sd = new float[num_spots];
                                Arrays.fill(channel1_pixels_sd, Float.NaN);
                            }
                            channel1_pixels_sd[ix] = c1sd;
                        }

                        float c2sd = rs.getFloat(cnum++);
                        if (c2sd != 0.0f  ||  !rs.wasNull()) {
                            if (channel2_pixels_sd == null) {
                                channel2_pixels_sd = new float[num_spots];
                                Arrays.fill(channel2_pixels_sd, Float.NaN);
                            }
                            channel2_pixels_sd[ix] = c2sd;
                        }

                        float c1sat = rs.getFloat(cnum++);
                        if (c1sat != 0.0f  ||  !rs.wasNull()) {
                            if (channel1_pixels_pct_sat == null) {
                                channel1_pixels_pct_sat = new float[num_spots];
                                Arrays.fill(channel1_pixels_pct_sat, Float.NaN);
                            }
                            channel1_pixels_pct_sat[ix] = (int) c1sat;
                        }

                        float c2sat = rs.getFloat(cnum++);
                        if (c2sat != 0.0f  ||  !rs.wasNull()) {
                            if (channel2_pixels_pct_sat == null) {
                                channel2_pixels_pct_sat = new float[num_spots];
                                Arrays.fill(channel2_pixels_pct_sat, Float.NaN);
                            }
                            channel2_pixels_pct_sat[ix] = c2sat;
                        }

                        float c1bgplussd = rs.getFloat(cnum++);
                        if (c1bgplussd != 0.0f  ||  !rs.wasNull()) {
                            if (channel1_pixels_pct_bgplus1sd == null) {
                                channel1_pixels_pct_bgplus1sd = new float[num_spots];
                                Arrays.fill(channel1_pixels_pct_bgplus1sd, Float.NaN);
                            }
                            channel1_pixels_pct_bgplus1sd[ix] = (int) c1bgplussd;
                        }

                        float c2bgplussd = rs.getFloat(cnum++);
                        if (c2bgplussd != 0.0f  ||  !rs.wasNull()) {
                            if (channel2_pixels_pct_bgplus1sd == null) {
                                channel2_pixels_pct_bgplus1sd = new float[num_spots];
                                Arrays.fill(channel2_pixels_pct_bgplus1sd, Float.NaN);
                            }
                            channel2_pixels_pct_bgplus1sd[ix] = (int) c2bgplussd;
                        }

                        float b1mean = rs.getFloat(cnum++);
                        if (b1mean != 0.0f  ||  !rs.wasNull()) {
                            if (background1_pixels_mean == null) {
                                background1_pixels_mean = new float[num_spots];
                                Arrays.fill(background1_pixels_mean, Float.NaN);
                            }
                            background1_pixels_mean[ix] = b1mean;
                        }

                        float b2mean = rs.getFloat(cnum++);
                        if (b2mean != 0.0f  ||  !rs.wasNull()) {
                            if (background2_pixels_mean == null) {
                                background2_pixels_mean = new float[num_spots];
                                Arrays.fill(background2_pixels_mean, Float.NaN);
                            }
                            background2_pixels_mean[ix] = b2mean;
                        }

                        float b1sd = rs.getFloat(cnum++);
                        if (b1sd != 0.0f  ||  !rs.wasNull()) {
                            if (background1_pixels_sd == null) {
                                background1_pixels_sd = new float[num_spots];
                                Arrays.fill(background1_pixels_sd, Float.NaN);
                            }
                            background1_pixels_sd[ix] = b1sd;
                        }

                        float b2sd = rs.getFloat(cnum++);
                        if (b2sd != 0.0f  ||  !rs.wasNull()) {
                            if (background2_pixels_sd == null) {
                                background2_pixels_sd = new float[num_spots];
                                Arrays.fill(background2_pixels_sd, Float.NaN);
                            }
                            background2_pixels_sd[ix] = b2sd;
                        }

                    }

                }
                // The cached object is reused as is, so the spot arrays built above are used only
                // when nothing was cached.
                ArrayTypeData atype_data = cached_array_type_data != null
                    ? cached_array_type_data
                    : new ArrayTypeData(array_type, num_spots, num_rows, num_cols, spot_ids, spot_mfr_coords, gene_ids, gene_ids_type, gene_descrs);

                // The array data will hang on to the cached ArrayTypeData, which it shares
                // with other arrays.

                // don't cache array type data if this is filtered!!
                if (this.filteringGeneList == null)
                    ArrayTrackDesk.getSharedInstance().cacheArrayTypeData(atype_data);
                // Any optional array (backgrounds, p-values, pixel statistics, channel 2) may be
                // null here if no row supplied a value for it.
                this.arrayData = new ArrayData(atype_data, channel_1, channel1_pixels_sd, channel1_pixels_mean, channel1_pixels_pct_sat, background_1, background1_pixels_sd, background1_pixels_mean, channel1_pixels_pct_bgplus1sd, channel_2, channel2_pixels_sd, channel2_pixels_mean, channel2_pixels_pct_sat, background_2, background2_pixels_sd, background2_pixels_mean, channel2_pixels_pct_bgplus1sd, flags, orig_flags, null,
                                               total_pixels, p_vals,
                                               data_set_name, dataSetId, label1_name, label2_name, sample1_descr, sample2_descr);
                rs.close();
            } else {
                // Leaves arrayData null so callers can tell that the load failed.
                this.errorMsg = "Couldn't get ArrayType record for data id "+this.dataSetId.dataId()+".";
                this.arrayData = null;
                return;
            }
                    
        } catch (SQLException se) {
            // The SQL error is printed and also kept in errorMsg for the caller; arrayData is
            // cleared so no partial result is exposed.
            System.err.println("While trying to load array data:\n");
            se.printStackTrace();
            this.errorMsg = "Error during query: "+se.getMessage();
            this.arrayData = null;
        } finally {
            // Each close sits in its own try, so a failure closing the prepared statement does not
            // stop the plain statement and the connection from being closed.
            try {
                if (data_stmt != null)
                    data_stmt.close();
            } catch (Exception e) { }
            try {
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    conn.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Guards column names that are concatenated into SQL. It accepts a letter followed by letters,
     * digits, _, $ or #, so "gen_id_mfr" passes while "a b" or null throws, and doWork's catch
     * turns the throw into errorMsg.
     */
    private static String sqlIdentifier(String name) throws SQLException {
        if (name == null  ||  !name.matches("[A-Za-z][A-Za-z0-9_$#]*"))
            throw new SQLException("Invalid column name: "+name);
        return name;
    }

}
