/*
 * Contract for views that highlight spots by Long id, report the selected ids, and name their
 * array type.
 */
package NCTR.app.arraytrack.vs2.viewers;

import java.util.Set;

public interface IArrayDataView {
    public abstract int hilightSpotIds(Set<Long> spot_ids);
    public abstract Set<Long> getSelectedSpotIds();
    public abstract String getArrayType();
}
