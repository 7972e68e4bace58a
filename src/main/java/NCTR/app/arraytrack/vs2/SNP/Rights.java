/*
 * One-letter rights; the editor's permission check passes P's name through toString().
 */
package NCTR.app.arraytrack.vs2.SNP;

public enum Rights
{
	R,W,P;
}
