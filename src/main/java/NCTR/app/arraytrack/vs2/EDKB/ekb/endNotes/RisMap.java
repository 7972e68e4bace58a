/*
 * One lookup entry: an RIS tag, the table and column that receive its value, and optionally a
 * fixed sequence value with its column plus a column that TranslateFile fills with the child row
 * number; unset names stay null.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.endNotes;

class RisMap {
	String RIStag = null;
	String table = null;
	String field = null;
	int seq = 0;
	String seqName = null, seq2Name = null;

	RisMap( String tag, String table, String field) {
		this.RIStag = tag; this.table = table; this.field = field;
	}

	RisMap( String tag, String table, String field, int seq, String seqName) {
		this.RIStag = tag; this.table = table; this.field = field;
		this.seq = seq; this.seqName = seqName;
	}

	RisMap( String tag, String table, String field, int seq, String seqName, String seq2Name) {
		this.RIStag = tag; this.table = table; this.field = field;
		this.seq = seq; this.seqName = seqName; this.seq2Name = seq2Name;
   }
}
