package NCTR.app.arraytrack.vs2.wizards;

/**
 * Download and tutorial links used by the wizards; each joins a shared base path to a file name
 * whose spaces are already percent-encoded.
 */
public final class ATConstants {
    /**
     * Link to the Excel template for the Simple Tox format.
     */
    public static final String HTTP_SIMPLETOX_TEMPLATE = "http://downloads.example/webstart/arraytrack/download/"+"Simple_ToxTemplate_3.4.xls";
    /** Link to the online tutorial that describes the Simple Tox format. */
    public static final String HTTP_SIMPLETOX_TUTORIAL = "http://downloads.example/webstart/arraytrack/Tutorials/"+ "Tutorial%2013-Simple%20Tox%20Format.pdf";
    /** Link to an example of an Excel file in the Simple Tox format. */
    public static final String HTTP_SIMPLETOX_EXAMPLE = "http://downloads.example/webstart/arraytrack/download/"+ "Simple_ToxFormat_3.4.xls";
    /** Link to an example of an Excel file containing Simple Tox annotation. */
    public static final String HTTP_SIMPLETOX_ANNOTATION = "http://downloads.example/webstart/arraytrack/download/"+ "SimpleTox%20annotationFinal3.xls";
    /** Link to a PDF file containing a manual for creating ArrayTypes. */
    public static final String HTTP_ARRAYTYPE_MANUAL = "http://downloads.example/webstart/arraytrack/Tutorials/"+ "create%20array%20type.pdf";
}
