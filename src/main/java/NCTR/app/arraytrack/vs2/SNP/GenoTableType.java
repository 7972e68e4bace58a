/*
 * Two table orientation values; DataReader tags its table H_Sample.
 */
package NCTR.app.arraytrack.vs2.SNP;

enum GenoTableType { H_Sample, V_Sample }
