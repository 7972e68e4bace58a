package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;

import java.util.List;

/**
 * Classification variant of the gene-list filter panel whose combo opens on a placeholder, so no
 * real gene list is chosen until the user picks one.
 */
public class SigGeneListFilterPanelForClassification extends SigGeneListFilterPanel {

    public SigGeneListFilterPanelForClassification(List<DbDataSetDescr> dset_descrs,
            SourcesOption src_opt, SigGeneList default_gl, String default_match_field,
            boolean show_match_field_chooser) {
        super(dset_descrs, src_opt, default_gl, default_match_field, show_match_field_chooser);
        // The placeholder goes in at index 0, which shifts every real gene list down by one index
        // in the combo. Without readable gene lists there is no combo.
        if (getGeneListCombo() == null) return;
        getGeneListCombo().insertItemAt("Please select a gene list", 0);
        getGeneListCombo().setSelectedIndex(0);
    }
}
