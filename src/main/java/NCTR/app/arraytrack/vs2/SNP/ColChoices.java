/*
 * Holds delimiters, header line, column-name map and chosen column indexes; the snpid, chrom and
 * bp indexes start at -1.
 */
package NCTR.app.arraytrack.vs2.SNP;

import java.util.Map;

class ColChoices {
    String fieldDelimiters;
    String columnHeadersLine;
    Map<String, String> colIdToFileColName;

    public int snpidCix = -1;
    public int chromCix = -1;
    public int bpCix = -1;
    public int pCix;
    public int rankCix;
}
