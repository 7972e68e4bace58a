/*
 * Holds either a pathway map (title, source, map id) or a GO term. For each of the three Venn
 * columns A, B and C it also keeps the matched input ids, input names and display names, plus a
 * p-value. Identity depends on the kind: pathways are equal by title and source, GO terms by GO
 * id, so hash-based collections treat rows for the same map or term as one entry. For KEGG maps
 * the constructor builds a generic map URL and setOrganism swaps in the species prefix. The URL
 * getters then append column ids with colour codes that highlight them on the map.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a pathway map or a GO term together with the input names,
 * ids and display names matched from columns A, B and C, their p-values,
 * and the KEGG urls used to show the map.
 * @see NCTR.app.arraytrack.vs2.viewers.venn.SysToxTablesView
 */

class SysToxMap {
    static final int PATHWAY = 0;
    static final int GO = 1;
    /**
     * -1 until a constructor sets PATHWAY or GO; hashCode, equals and toString branch on it.
     */
    protected int type = -1;
    protected String title;
    protected String source;
    protected String url;
    protected String std_url;
    protected String mapId;
    protected String organism;
    protected String goterm;
    protected String goid;
    protected String classid;
    protected String golevel;
    /**
     * NaN marks a p-value that has not been set.
     */
    protected double aPvalue = Double.NaN;
    protected double bPvalue = Double.NaN;
    protected double cPvalue = Double.NaN;
    /**
     * These lists are filled through the getters. The getters hand out the live lists, not copies,
     * so adding to a returned list changes this map.
     */
    protected ArrayList inputNameAList = new ArrayList();
    protected ArrayList inputNameBList = new ArrayList();
    protected ArrayList inputNameCList = new ArrayList();
    protected ArrayList inputIdAList = new ArrayList();
    protected ArrayList inputIdBList = new ArrayList();
    protected ArrayList inputIdCList = new ArrayList();
    protected ArrayList displayNameAList = new ArrayList();
    protected ArrayList displayNameBList = new ArrayList();
    protected ArrayList displayNameCList = new ArrayList();
    /**
     * Pathway constructor. Only a KEGG source gets URLs; for any other source url and std_url stay
     * null and the URL getters return null. pageSource must not be null, since equals is called on
     * it.
     */
    public SysToxMap(String pageTitle, String pageSource, String pageMapId) {
        type = PATHWAY;
        title = pageTitle;
        source = pageSource;
        mapId = pageMapId;
        if (pageSource.equals("KEGG")) {
            // "map" is replaced by the organism prefix in setOrganism
            std_url = "http://www.kegg.com/dbget-bin/show_pathway?map" + pageMapId;

            // Example: map id 00010 gives ...mark_pathway_www?@map00010 until setOrganism replaces
            // @map.
            url = "http://www.genome.jp/kegg-bin/mark_pathway_www?@map" + pageMapId;
        }
        else if (pageSource.equals("PATHART")) {
        }
    }
    /**
     * GO constructor: the term also serves as the title, the source is fixed to GO and no URLs are
     * built.
     */
    public SysToxMap(String goTerm, String goId, String classId, String goLevel) {
        type = GO;
        title = goTerm;
        source = "GO";

        goterm = goTerm;
        goid = goId;
        classid = classId;
        golevel = goLevel;
    }
    /**
     * Kept consistent with equals: a pathway hashes title plus source, a GO term hashes only its
     * GO id.
     */
    public int hashCode() {
        switch (type) {
            case PATHWAY:
                return (title != null ? title.hashCode() : 0) + (source != null ? source.hashCode() : 0);
            case GO:
                return goid != null ? goid.hashCode() : 0;
            default:
                return 0;
        }
    }
    /**
     * Uses this object's type to choose the comparison: title and source for a pathway, GO id for
     * a GO term.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof SysToxMap))
            return false;
        SysToxMap stm = (SysToxMap) obj;
        return (type == PATHWAY ? (Objects.equals(title, stm.title) && Objects.equals(source, stm.source)) :
            (type == GO ? Objects.equals(goid, stm.goid) : false)
        );
    }
    public String toString() {
        return (type == PATHWAY ? title + "(" + source + ")" : goterm);
    }
    public double getApvalue() {
        return aPvalue;
    }
    public void setApvalue(double value) {
        aPvalue = value;
    }
    public double getBpvalue() {
        return bPvalue;
    }
    public void setBpvalue(double value) {
        bPvalue = value;
    }
    public double getCpvalue() {
        return cPvalue;
    }
    public void setCpvalue(double value) {
        cPvalue = value;
    }
    public ArrayList getInputNameAList() {
        return inputNameAList;
    }
    public ArrayList getInputNameBList() {
        return inputNameBList;
    }
    public ArrayList getInputNameCList() {
        return inputNameCList;
    }
    public ArrayList getDisplayNameAList() {
        return displayNameAList;
    }
    public ArrayList getDisplayNameBList() {
        return displayNameBList;
    }
    public ArrayList getDisplayNameCList() {
        return displayNameCList;
    }
    public ArrayList getInputIdAList() {
        return inputIdAList;
    }
    public ArrayList getInputIdBList() {
        return inputIdBList;
    }
    public ArrayList getInputIdCList() {
        return inputIdCList;
    }
    public String getOrganism() {
        return organism;
    }
    public void setOrganism(String org) {
        organism = org.trim();
        if (url != null)
            url = url.replace("@map", organism.startsWith("H") ? "@hsa" : (organism.startsWith("M") ? "@mmu" : (organism.startsWith("R") ? "@rno" : "@map")));
        if (std_url != null)
            std_url = std_url.replace("?map", organism.startsWith("H") ? "?hsa" : (organism.startsWith("M") ? "?mmu" : (organism.startsWith("R") ? "?rno" : "?map")));
    }
    public String getUrl() {
        return url;
    }
    public String getStdUrl() {
        return std_url;
    }
    /**
     * Builds one URL that colours every id on the map. It starts with the default background, then
     * adds ids found only in A, only in B and only in C in their column colours. Ids found in two
     * or more columns come last, in red. %3d and %23 are an escaped = and #, and %09 is a tab
     * between id and colour. Example: A = [x, y], B = [y], C empty gives
     * url/default%3d%23E6E6FA/x%09 plus A's colour, then /y%09,red.
     */
    public String getAllUrl() {
        if (url == null)
            return null;
        String all_url = url;
        all_url += "/default%3d%23E6E6FA";
        if (getInputIdAList().size() > 0) {
            ArrayList a_unique_list = (ArrayList)getInputIdAList().clone();
            // removeAll drops every occurrence, so an id repeated in A is removed entirely if B
            // has it once.
            a_unique_list.removeAll(getInputIdBList());
            a_unique_list.removeAll(getInputIdCList());
            if (a_unique_list.size() > 0) {
                all_url += getStringFromList("/", a_unique_list, "%09" + SysToxTablesView.aColURLColor);
            }
        }
        if (getInputIdBList().size() > 0) {
            ArrayList a_unique_list = (ArrayList)getInputIdBList().clone();
            a_unique_list.removeAll(getInputIdAList());
            a_unique_list.removeAll(getInputIdCList());
            if (a_unique_list.size() > 0) {
                all_url += getStringFromList("/", a_unique_list, "%09" + SysToxTablesView.bColURLColor);
            }
        }
        if (getInputIdCList().size() > 0) {
            ArrayList a_unique_list = (ArrayList)getInputIdCList().clone();
            a_unique_list.removeAll(getInputIdAList());
            a_unique_list.removeAll(getInputIdBList());
            if (a_unique_list.size() > 0) {
                all_url += getStringFromList("/", a_unique_list, "%09" + SysToxTablesView.cColURLColor);
            }
        }
        // ids shared by at least two columns are marked red
        Set common_set = new HashSet();
        ArrayList common_list = (ArrayList)getInputIdAList().clone();
        common_list.retainAll(getInputIdBList());
        // The set removes ids picked up by more than one pairing, such as one present in all three
        // columns. Its iteration order, and so the order of the red ids, is unspecified.
        common_set.addAll(common_list);
        common_list = (ArrayList)getInputIdAList().clone();
        common_list.retainAll(getInputIdCList());
        common_set.addAll(common_list);
        common_list = (ArrayList)getInputIdBList().clone();
        common_list.retainAll(getInputIdCList());
        common_set.addAll(common_list);
        if (common_set.size() > 0) {
            all_url += getStringFromList("/", new ArrayList(common_set), "%09,red");
        }
        return all_url;
    }
    /**
     * Colours the whole map in A's colour and lists every A id, shared ones included, with no
     * per-id colour.
     */
    public String getAUrl() {
        if (url == null)
            return null;
        String a_url = url + "/default%3d" + SysToxTablesView.aColURLColor;
        if (getInputIdAList().size() > 0)
            a_url += getStringFromList("/", getInputIdAList(), "");
        return a_url;
    }
    public String getBUrl() {
        if (url == null)
            return null;
        String a_url = url + "/default%3d" + SysToxTablesView.bColURLColor;
        if (getInputIdBList().size() > 0)
            a_url += getStringFromList("/", getInputIdBList(), "");
        return a_url;
    }
    public String getCUrl() {
        if (url == null)
            return null;
        String a_url = url + "/default%3d" + SysToxTablesView.cColURLColor;
        if (getInputIdCList().size() > 0)
            a_url += getStringFromList("/", getInputIdCList(), "");
        return a_url;
    }
    /**
     * Joins the items as +a+b; an empty list gives an empty string.
     */
    protected String getStringFromList(ArrayList<String> items) {
        String s = "";
        for (String item : items)
            s += "+" + item;
        return s;
    }
    /**
     * Wraps each item in header and tail, e.g. header / and tail %09,red on [p, q] gives
     * /p%09,red/q%09,red.
     */
    protected String getStringFromList(String header, ArrayList<String> items, String tail) {
        String s = "";
        for (String item : items)
            s += header + item + tail;
        return s;
    }
    public String getTitle() {
        return title;
    }
    public String getSource() {
        return source;
    }
    public String getMapId() {
        return mapId;
    }
    public String getTerm() {
        return goterm;
    }
    public String getGoId() {
        return goid;
    }
    public String getClassId() {
        return classid;
    }
    public String getGoLevel() {
        return golevel;
    }
}
