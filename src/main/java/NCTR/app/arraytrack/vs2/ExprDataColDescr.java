/*
 * Abstract, serializable description of one expression data column, giving its name, source data
 * set, gene id type code, category and whether it holds flags.
 */
package NCTR.app.arraytrack.vs2;

import java.io.Serializable;

public abstract class ExprDataColDescr implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ColumnCategory {
	SPOT, EXPR_DATA, FLAG_NCTR, FLAG_MFR, OTHER
    };

    public ExprDataColDescr() {}
    
    public abstract String getColumnName();
    public abstract DbDataSetDescr getSourceDataSetDescr();

    public abstract Integer getGeneIdTypeCode();

    public abstract ColumnCategory getColumnCategory();
    public abstract boolean isFlagColumn();
}
