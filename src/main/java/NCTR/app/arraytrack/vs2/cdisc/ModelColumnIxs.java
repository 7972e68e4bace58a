/*
 * Plain holder of four public int indexes, each zero until assigned.
 */
package NCTR.app.arraytrack.vs2.cdisc;

class ModelColumnIxs {
    public int studyNameModColIx;
    public int studyIdModColIx;
    public int accessLvlModColIx;
    public int subjectVarModColIx;
}
