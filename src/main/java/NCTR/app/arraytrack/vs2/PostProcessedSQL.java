package NCTR.app.arraytrack.vs2;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple class encapsulating SQL query (<code>{@link String}</code>) and list of post processing codes
 * (<code>{@link List}</code>) for the <i>select</i> fields.
 * <BR><BR>
 * @see PostProcessingCode
 */
public class PostProcessedSQL {

    /**
     * Codes for post processing.
     */
    public enum PostProcessingCode {
        POSTPROCESS_APPLY_LOG, // apply log(special_value) to value
        POSTPROCESS_PARSE_PERFORM_RATIO // special code that causes the post-processor to parse the <i>comment</i>
                                        // field and perform a ratio on <i>value</i>
    }

    /**
     * Holds a query plus per-column metadata. The column names, source descriptors and
     * post-processing codes are index-matched with selectFieldSpecs.
     */
    protected String sqlQuery;
    protected List<WideDataSQLFactory.SelectFieldSpec> selectFieldSpecs;
    protected List<String> columnNames;
    protected List<DbDataSetDescr> srcDataSetDescrs;
    protected List<List<PostProcessingCode>> postProcessingCodes;

    /**
     * Simple constructor for encapsulating SQL query and fields.
     * @param qry (<code>not null</code>) the SQL query string.
     * @param sel_field_specs (<code>not null</code>) field specifications used in the select clause of the query.
     */
    public PostProcessedSQL(String qry, List<WideDataSQLFactory.SelectFieldSpec> sel_field_specs) {
        if (qry == null)
            throw new IllegalArgumentException("Query is required.");
        if (sel_field_specs == null)
            throw new IllegalArgumentException("SELECT-field specs are required.");
        sqlQuery = qry;
        // The caller's list is kept by reference. The derived lists are built once here, so later
        // changes to it do not update them.
        selectFieldSpecs = sel_field_specs;
        columnNames = new ArrayList<String>(sel_field_specs.size());
        srcDataSetDescrs = new ArrayList<DbDataSetDescr>(sel_field_specs.size());
        postProcessingCodes = new ArrayList<List<PostProcessingCode>>(sel_field_specs.size());
        // One entry per spec in each list, keeping index i aligned across all three. For example,
        // 3 specs give 3 names, 3 descriptors and 3 code lists.
        for (WideDataSQLFactory.SelectFieldSpec sf_spec : selectFieldSpecs) {
            columnNames.add(sf_spec.getColumnName());
            srcDataSetDescrs.add(sf_spec.getSourceDataSetDescr());
            postProcessingCodes.add(sf_spec.getPostProcessingCodes());
        }
    }

    /**
     * Get SQL query.
     * @return <code>{@link String}</code> the <i>generated</i> SQL query.
     */
    public String getQuery() {
        return sqlQuery;
    }

    /**
     * Get list of <i>column</i> names in the wide data result.
     * @return <code>{@link List}<<code>{@link String}</code>></code>
     */
    public List<String> getColumnNames() {
        return columnNames;
    }

    /**
     * Get the <i>list</i> of source data-set descriptions for the columns.
     * @return <code>{@link List}<</code>{@link DbDataSetDescr}<code>></code>
     */
    public List<DbDataSetDescr> getSourceDataSetDescriptions() {
        return srcDataSetDescrs;
    }

    /**
     * Get source data set description for a particular column index.
     * @param cix column index
     * @return <code>{@link DbDataSetDescr}</code> source data-set descriptor for the column
     */
    public DbDataSetDescr getSourceDataSetDescription(int cix) {
        // A negative cix passes this check and fails inside List.get instead. srcDataSetDescrs is
        // never null once constructed.
        if (srcDataSetDescrs == null || cix >= srcDataSetDescrs.size())
            throw new IllegalArgumentException("No dataset description for col at index " + cix);
        return srcDataSetDescrs.get(cix);
    }

    /**
     * Get the list (index-matched with the list of source data set descriptions) of
     * post processsing codes.
     * @return <code>{@link List}<<code>{@link List}<<code>{@link PostProcessingCode}</code>>></code>
     */
    public List<List<PostProcessingCode>> getPostProcessingCodes() {
        return postProcessingCodes;
    }

    /**
     * Get select-field specs list.
     * @return <code><{@link List}<</code>{@link SelectFieldSpec}<code>></code> the SELECT field specs.
     */
    public List<WideDataSQLFactory.SelectFieldSpec> getSelectFieldSpecs() {
        return selectFieldSpecs;
    }

}


// end of class PostProcessedSQL
