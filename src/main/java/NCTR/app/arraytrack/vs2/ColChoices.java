/*
 * Groups the column indexes chosen in a delimited text file with the delimiter characters, the
 * header line and a column-id-to-file-name map. The class has no logic; callers read and write its
 * fields directly.
 */
package NCTR.app.arraytrack.vs2;

import java.util.Map;

/**
 * Simple structure to keep track of selected columns in a text file.
 */
class ColChoices {
  /**
   * Unassigned int index fields default to 0, which is also a valid first-column index.
   */
  public int spotidCix;
  public int mfridCix;
  public int cloneidCix;
  public int casCix;
  public int cmpNameCix;
  public int refseqCix;
  public int genebankCix;
  public int genenameCix;
  public int locusCix;
  public int unigeneCix;
  public int swissCix;
  public int descrCix;
  public int notesCix;
  public int xsCix1;
  public int xsCix2;
  public int xsCix3;
  public int xsCix4;
  public int  pCix;
  public int  rankCix;
  public int  foldCix;
  public int  ipiCix;
  public int  snpidCix;
  String fieldDelimiters;
  String columnHeadersLine;
  
  Map<String, String> colIdToFileColName;
}
