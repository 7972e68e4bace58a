/*
 * Holds two numeric values for one subject in one study, tagged with a correlation identifier; the
 * constructor sets every field and the getters only return them.
 */
package NCTR.app.arraytrack.vs2.cdisc;

class CorrelationValuesPair {
    String correlationIdentifier;
    long studyId;
    String subjectId;
    /**
     * Both values are stored as given, with no null check, so either getter may return null.
     */
    Number val1;
    Number val2;

    public CorrelationValuesPair(String correlationIdentifier,long studyId,
        String subjectId,
        Number val1, Number val2) {
        this.correlationIdentifier=correlationIdentifier;
        this.studyId=studyId;
        this.subjectId=subjectId;
        this.val1=val1;
        this.val2=val2;
    }

    public String getCorrelationIdentifier() {
        return correlationIdentifier;
    }

    public long getStudyId() {
        return studyId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public Number getVal1() {
        return val1;
    }

    public Number getVal2() {
        return val2;
    }

}
