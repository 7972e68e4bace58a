/*
 * Stands in for the Oracle server: rewrites the Oracle-only SQL that the program sends
 * ((+) outer joins, SELECT UNIQUE / COUNT(UNIQUE, CONNECT BY, TABLE(fn()), EMPTY_BLOB(),
 * 3-part package calls, the SQL/XML functions XMLSerialize/XMLRoot/XMLElement/XMLAttributes/XMLAgg) into SQL that H2 in Oracle mode runs with the same result.
 * When H2 rejects AVG or SUM of text (which Oracle converts to a number), the statement is rewritten
 * once more with those arguments converted to numbers.
 * A row count over a query that names a column twice (H2 rejects the names) is counted over the same
 * rows without their names.
 * Everything else passes through unchanged.
 */
package standin.oracle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleSql {

	/** The rewritten text and, when parameters moved or repeat, the original index of each new one. */
	static final class Rewritten {
		final String sql;
		final int[] paramMap;
		Rewritten(String sql, int[] paramMap) { this.sql = sql; this.paramMap = paramMap; }
	}

	private static final Pattern NEEDS = Pattern.compile(
		"\\(\\s*\\+\\s*\\)|\\bUNIQUE\\b|\\bXML(ELEMENT|SERIALIZE|ROOT|AGG)\\s*\\(|\\bCONNECT\\s+BY\\b|\\bEMPTY_BLOB\\s*\\(|\\bTABLE\\s*\\(|\\{\\s*(\\?\\s*=\\s*)?CALL\\s+\\w+\\.\\w+\\.\\w+",
		Pattern.CASE_INSENSITIVE);

	private OracleSql() {}

	static Rewritten rewrite(String sql) {
		return rewrite(sql, false);
	}

	/** With textAggregates, the arguments of AVG and SUM are converted to numbers, as Oracle does with text. */
	static Rewritten rewrite(String sql, boolean textAggregates) {
		if (sql == null || !textAggregates && !NEEDS.matcher(mask(sql)).find())
			return new Rewritten(sql, null);
		String s = markParams(sql);
		s = replaceMasked(s, Pattern.compile("\\b(EMPTY_BLOB\\s*\\(\\s*\\))", Pattern.CASE_INSENSITIVE), "X''");
		s = replaceMasked(s, Pattern.compile("\\bSELECT\\s+(UNIQUE)\\b", Pattern.CASE_INSENSITIVE), "DISTINCT");
		s = replaceMasked(s, Pattern.compile("\\bCOUNT\\s*\\(\\s*(UNIQUE)\\b", Pattern.CASE_INSENSITIVE), "DISTINCT");
		s = replaceMasked(s, Pattern.compile("\\{\\s*(?:\\?\\s*=\\s*)?CALL\\s+(\\w+\\.)\\w+\\.\\w+", Pattern.CASE_INSENSITIVE), "");
		s = tableFunctions(s);
		if (textAggregates)
			s = numericAggregates(s);
		s = sqlXml(s);
		for (int guard = 0; guard < 50; guard++) {
			String n = connectBy(s);
			if (n == null) break;
			s = n;
		}
		for (int guard = 0; guard < 50; guard++) {
			String n = outerJoins(s);
			if (n == null) break;
			s = n;
		}
		return unmarkParams(s);
	}

	// ---- masking: string literals, quoted names and comments are blanked so that patterns only see SQL text

	static String mask(String s) {
		char[] c = s.toCharArray();
		int i = 0, n = c.length;
		while (i < n) {
			if (c[i] == '\'' || c[i] == '"') {
				char q = c[i];
				int j = i + 1;
				while (j < n) {
					if (c[j] == q) {
						if (j + 1 < n && c[j + 1] == q) { c[j] = '#'; c[j + 1] = '#'; j += 2; continue; }
						break;
					}
					c[j] = q == '"' ? 'Q' : '#';
					j++;
				}
				i = j + 1;
			} else if (c[i] == '/' && i + 1 < n && c[i + 1] == '*') {
				int j = s.indexOf("*/", i + 2);
				j = j < 0 ? n : j + 2;
				for (int k = i; k < j; k++) c[k] = ' ';
				i = j;
			} else if (c[i] == '-' && i + 1 < n && c[i + 1] == '-') {
				int j = s.indexOf('\n', i);
				j = j < 0 ? n : j;
				for (int k = i; k < j; k++) c[k] = ' ';
				i = j;
			} else i++;
		}
		return new String(c);
	}

	/** Replaces group 1 of each match of p in the SQL text (comments and literals not searched). */
	private static String replaceMasked(String s, Pattern p, String repl) {
		Matcher mt = p.matcher(mask(s));
		StringBuilder out = new StringBuilder();
		int last = 0;
		while (mt.find()) {
			out.append(s, last, mt.start(1)).append(repl);
			last = mt.end(1);
		}
		return last == 0 ? s : out.append(s.substring(last)).toString();
	}

	// ---- parameters: every ? gets its ordinal as a comment, so rewrites may move or repeat it

	private static final Pattern PMARK = Pattern.compile("\\?/\\*P(\\d+)\\*/");

	private static String markParams(String s) {
		String m = mask(s);
		StringBuilder out = new StringBuilder();
		int k = 0;
		for (int i = 0; i < s.length(); i++) {
			out.append(s.charAt(i));
			if (m.charAt(i) == '?') out.append("/*P").append(++k).append("*/");
		}
		return out.toString();
	}

	private static Rewritten unmarkParams(String s) {
		Matcher mt = PMARK.matcher(s);
		List<Integer> map = new ArrayList<>();
		StringBuilder out = new StringBuilder();
		boolean moved = false;
		while (mt.find()) {
			int orig = Integer.parseInt(mt.group(1));
			map.add(orig);
			if (orig != map.size()) moved = true;
			mt.appendReplacement(out, "?");
		}
		mt.appendTail(out);
		int[] pm = null;
		if (moved) {
			pm = new int[map.size()];
			for (int i = 0; i < pm.length; i++) pm[i] = map.get(i);
		}
		return new Rewritten(out.toString(), pm);
	}

	// ---- scanning helpers on the masked text

	private static int[] depths(String m) {
		int[] d = new int[m.length() + 1];
		int cur = 0;
		for (int i = 0; i < m.length(); i++) {
			char ch = m.charAt(i);
			if (ch == '(') { d[i] = cur; cur++; }
			else if (ch == ')') { cur--; d[i] = cur; }
			else d[i] = cur;
		}
		d[m.length()] = cur;
		return d;
	}

	/** Start and end of the query block (depth d) that holds position pos. */
	private static int[] block(String m, int[] d, int pos) {
		int dp = d[pos];
		int start = 0;
		for (int i = pos; i >= 0; i--) {
			if (d[i] < dp) { start = i + 1; break; }
		}
		int end = m.length();
		for (int i = pos; i < m.length(); i++) {
			if (d[i] < dp) { end = i; break; }
		}
		return new int[] { start, end, dp };
	}

	/** First position of a keyword (regex) at depth dp within [from, to), or -1. */
	private static int find(String m, int[] d, int dp, int from, int to, String regex) {
		Matcher mt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(m);
		mt.region(from, to);
		while (mt.find()) if (d[mt.start()] == dp) return mt.start();
		return -1;
	}

	private static int firstOf(String m, int[] d, int dp, int from, int to, String... regexes) {
		int best = to;
		for (String r : regexes) {
			int p = find(m, d, dp, from, to, r);
			if (p >= 0 && p < best) best = p;
		}
		return best;
	}

	private static List<int[]> split(String m, int[] d, int dp, int from, int to, String sepRegex) {
		List<int[]> parts = new ArrayList<>();
		Matcher mt = Pattern.compile(sepRegex, Pattern.CASE_INSENSITIVE).matcher(m);
		mt.region(from, to);
		int last = from;
		boolean between = false;
		while (mt.find()) {
			if (d[mt.start()] != dp) continue;
			if (mt.group().trim().equalsIgnoreCase("AND")) {
				// the AND of BETWEEN x AND y does not separate conjuncts
				String before = m.substring(last, mt.start()).toUpperCase();
				if (Pattern.compile("\\bBETWEEN\\b").matcher(before).find() && !between) { between = true; continue; }
			}
			between = false;
			parts.add(new int[] { last, mt.start() });
			last = mt.end();
		}
		parts.add(new int[] { last, to });
		return parts;
	}

	// ---- TABLE(fn(...)) in a FROM list: H2 calls a table function without TABLE()

	private static String tableFunctions(String s) {
		for (int guard = 0; guard < 20; guard++) {
			String m = mask(s);
			Matcher mt = Pattern.compile("(\\bFROM|,|\\bJOIN)\\s*(TABLE\\s*\\()", Pattern.CASE_INSENSITIVE).matcher(m);
			if (!mt.find()) return s;
			int open = mt.end(2) - 1;
			int[] d = depths(m);
			int close = -1;
			for (int i = open + 1; i < m.length(); i++) if (m.charAt(i) == ')' && d[i] == d[open]) { close = i; break; }
			if (close < 0) return s;
			s = s.substring(0, mt.start(2)) + s.substring(open + 1, close) + s.substring(close + 1);
		}
		return s;
	}

	// ---- SELECT COUNT(*) FROM (query naming a column twice): Oracle counts the rows, H2 rejects the names

	/** H2's error for a derived table whose select list names a column twice. */
	static final int DUPLICATE_COLUMN_ERROR = 42121;

	/**
	 * The count with the inner select list replaced by a constant (the names do not matter to the count),
	 * or null when the statement is no such count or the inner query's select list decides its rows
	 * (DISTINCT, set operators).
	 */
	static String countWithoutColumnNames(String sql) {
		String m = mask(sql);
		Matcher cm = Pattern.compile("(?is)^\\s*SELECT\\s+COUNT\\s*\\(\\s*\\*\\s*\\)\\s+FROM\\s*\\(").matcher(m);
		if (!cm.find())
			return null;
		int open = cm.end() - 1;
		int[] d = depths(m);
		int close = -1;
		for (int i = open + 1; i < m.length(); i++)
			if (m.charAt(i) == ')' && d[i] == d[open]) { close = i; break; }
		if (close < 0 || !m.substring(close + 1).matches("(?s)\\s*\\w*\\s*"))
			return null;
		int dp = d[open] + 1;
		Matcher sel = Pattern.compile("(?is)^\\s*SELECT\\s+").matcher(m.substring(open + 1, close));
		if (!sel.find())
			return null;
		int listStart = open + 1 + sel.end();
		int from = find(m, d, dp, listStart, close, "\\bFROM\\b");
		if (from < 0 || Pattern.compile("(?i)^(DISTINCT|UNIQUE)\\b").matcher(m.substring(listStart, from).trim()).find()
			|| find(m, d, dp, from, close, "\\b(UNION|MINUS|INTERSECT|EXCEPT)\\b") >= 0)
			return null;
		return sql.substring(0, listStart) + "1 " + sql.substring(from);
	}

	// ---- AVG(x) / SUM(x): Oracle takes text that spells a number; H2 only numbers

	/** H2's error for AVG or SUM of a value that is not a number. */
	static final int TEXT_AGGREGATE_ERROR = 90015;

	private static final Pattern NUMERIC_AGGREGATE = Pattern.compile("\\b(?:AVG|SUM)\\s*\\(\\s*((?:DISTINCT|ALL)\\s+)?", Pattern.CASE_INSENSITIVE);

	private static String numericAggregates(String s) {
		String m = mask(s);
		int[] d = depths(m);
		// insertion points: {position, text index}, the aggregate and its argument each as DOUBLE PRECISION
		String[] text = { "CAST(", " AS DOUBLE PRECISION)" };
		List<int[]> at = new ArrayList<>();
		Matcher mt = NUMERIC_AGGREGATE.matcher(m);
		while (mt.find()) {
			int open = m.lastIndexOf('(', mt.end() - 1);
			int close = -1;
			for (int i = open + 1; i < m.length(); i++)
				if (m.charAt(i) == ')' && d[i] == d[open]) { close = i; break; }
			if (close < 0 || m.substring(mt.end(), close).trim().isEmpty()) continue;
			at.add(new int[] { mt.end(), 0 });
			at.add(new int[] { close, 1 });
			if (!Pattern.compile("(?i)^\\s*OVER\\b").matcher(m.substring(close + 1)).find()) {
				at.add(new int[] { mt.start(), 0 });
				at.add(new int[] { close + 1, 1 });
			}
		}
		// from the end, so that the positions of nested calls stay right
		at.sort((x, y) -> y[0] != x[0] ? y[0] - x[0] : x[1] - y[1]);
		StringBuilder out = new StringBuilder(s);
		for (int[] a : at)
			out.insert(a[0], text[a[1]]);
		return out.toString();
	}

	// ---- SQL/XML: XMLSerialize, XMLRoot, XMLElement (with XMLAttributes) and XMLAgg build the XML text

	private static final String XML_MARK = "/*XML*/";
	private static final Pattern XML_FN = Pattern.compile("\\bXML(ELEMENT|SERIALIZE|ROOT|AGG)\\s*\\(", Pattern.CASE_INSENSITIVE);

	private static String sqlXml(String s) {
		for (int guard = 0; guard < 1000; guard++) {
			String m = mask(s);
			Matcher mt = XML_FN.matcher(m);
			int start = -1, open = -1;
			String fn = null;
			while (mt.find()) { start = mt.start(); open = mt.end() - 1; fn = mt.group(1).toUpperCase(); }
			if (start < 0) return s;
			int[] d = depths(m);
			int close = -1;
			for (int i = open + 1; i < m.length(); i++) if (m.charAt(i) == ')' && d[i] == d[open]) { close = i; break; }
			if (close < 0) return s;
			List<String> args = new ArrayList<>();
			for (int[] a : split(m, d, d[open] + 1, open + 1, close, ","))
				args.add(s.substring(a[0], a[1]).trim());
			String out;
			if (fn.equals("ELEMENT")) {
				String name = args.get(0).replaceFirst("(?is)^NAME\\s+", "").replace("\"", "");
				StringBuilder sb = new StringBuilder("('<").append(name).append("'");
				int i = 1;
				Matcher am = Pattern.compile("(?is)^XMLATTRIBUTES\\s*\\((.*)\\)$").matcher(i < args.size() ? args.get(i) : "");
				if (am.matches()) {
					String inner = am.group(1);
					String mi = mask(inner);
					for (int[] a : split(mi, depths(mi), 0, 0, mi.length(), ",")) {
						String[] ev = inner.substring(a[0], a[1]).trim().split("(?i)\\s+AS\\s+");
						String an = ev.length > 1 ? ev[1].replace("\"", "") : ev[0].substring(ev[0].lastIndexOf('.') + 1);
						sb.append(" || XMLATTR('").append(an).append("', ").append(ev[0]).append(")");
					}
					i++;
				}
				sb.append(" || '>'");
				for (; i < args.size(); i++)
					sb.append(" || ").append(xmlArg(args.get(i)));
				out = XML_MARK + sb.append(" || '</").append(name).append(">')");
			} else if (fn.equals("AGG")) {
				String[] xo = args.get(0).split("(?i)\\s+ORDER\\s+BY\\s+", 2);
				out = XML_MARK + "LISTAGG(" + xo[0] + ", '')" + (xo.length > 1 ? " WITHIN GROUP (ORDER BY " + xo[1] + ")" : "");
			} else if (fn.equals("ROOT")) {
				StringBuilder decl = new StringBuilder("<?xml");
				for (int i = 1; i < args.size(); i++) {
					Matcher vm = Pattern.compile("(?is)^(VERSION|STANDALONE)\\s+'?([^']*)'?$").matcher(args.get(i));
					if (vm.matches()) decl.append(' ').append(vm.group(1).toLowerCase()).append("=\"").append(vm.group(2).toLowerCase()).append('"');
				}
				out = XML_MARK + "('" + decl + "?>' || " + xmlArg(args.get(0)) + ")";
			} else {
				String x = args.get(0).replaceFirst("(?is)^(DOCUMENT|CONTENT)\\s+", "");
				Matcher tm = Pattern.compile("(?is)^(.*)\\s+AS\\s+(\\w+(\\s*\\(\\s*\\d+\\s*\\))?)$").matcher(x);
				out = tm.matches() ? "CAST((" + tm.group(1) + ") AS " + tm.group(2) + ")" : "(" + x + ")";
			}
			s = s.substring(0, start) + out + s.substring(close + 1);
		}
		return s;
	}

	/** An XML value as it is (element text already built), any other value escaped as XML text. */
	private static String xmlArg(String a) {
		if (a.startsWith(XML_MARK))
			return a.substring(XML_MARK.length());
		// an element built by a scalar subquery (SELECT XMLElement(..., XMLAgg(...)) FROM ...)
		return a.matches("(?is)^\\(\\s*(SELECT\\s+)?/\\*XML\\*/.*") ? a : "XMLTEXT(" + a + ")";
	}

	// ---- Oracle (+) outer joins -> LEFT OUTER JOIN

	private static final Pattern PLUS = Pattern.compile("\\(\\s*\\+\\s*\\)");
	private static final Pattern OPT_REF = Pattern.compile("([A-Za-z_][\\w$#]*)\\s*\\.\\s*[A-Za-z_][\\w$#]*\\s*\\(\\s*\\+\\s*\\)");
	private static final Pattern REF = Pattern.compile("([A-Za-z_][\\w$#]*)\\s*\\.\\s*[A-Za-z_\"][\\w$#\"]*");

	private static String outerJoins(String s) {
		String m = mask(s);
		Matcher pm = PLUS.matcher(m);
		if (!pm.find()) return null;
		int[] d = depths(m);
		int[] b = block(m, d, pm.start());
		// a (+) inside parentheses that only group conditions belongs to the query around them
		while (b[2] > 0 && find(m, d, b[2], b[0], b[1], "\\bSELECT\\b") < 0)
			b = block(m, d, b[0] - 1);
		int dp = b[2];
		int where = find(m, d, dp, b[0], b[1], "\\bWHERE\\b");
		int from = find(m, d, dp, b[0], where < 0 ? b[1] : where, "\\bFROM\\b");
		if (where < 0 || from < 0) return null;
		int whereEnd = firstOf(m, d, dp, where + 5, b[1], "\\bGROUP\\s+BY\\b", "\\bORDER\\s+BY\\b", "\\bHAVING\\b",
			"\\bUNION\\b", "\\bMINUS\\b", "\\bINTERSECT\\b", "\\bCONNECT\\s+BY\\b", "\\bSTART\\s+WITH\\b", "\\bFOR\\s+UPDATE\\b");

		// FROM items and their aliases
		Map<String, String> items = new LinkedHashMap<>();
		for (int[] it : split(m, d, dp, from + 4, where, ",")) {
			String txt = s.substring(it[0], it[1]).trim();
			String mtxt = m.substring(it[0], it[1]).trim();
			String[] words = mtxt.split("\\s+");
			String alias = words[words.length - 1];
			if (alias.endsWith(")")) alias = "";
			else if (words.length == 1) alias = alias.substring(alias.lastIndexOf('.') + 1);
			items.put(alias.toUpperCase(), txt);
		}
		// conjuncts of the WHERE clause
		List<String> plain = new ArrayList<>();
		Map<String, List<String>> on = new LinkedHashMap<>();
		Map<String, List<String>> deps = new LinkedHashMap<>();
		for (int[] c : conjuncts(m, d, dp, where + 5, whereEnd)) {
			String txt = s.substring(c[0], c[1]).trim();
			String mtxt = m.substring(c[0], c[1]);
			Matcher om = OPT_REF.matcher(mtxt);
			if (!om.find()) { plain.add(txt); continue; }
			String opt = om.group(1).toUpperCase();
			String cleaned = PLUS.matcher(txt).replaceAll("");
			on.computeIfAbsent(opt, k -> new ArrayList<>()).add(cleaned);
			Matcher rm = REF.matcher(PLUS.matcher(mtxt).replaceAll(""));
			List<String> dl = deps.computeIfAbsent(opt, k -> new ArrayList<>());
			while (rm.find()) {
				String a = rm.group(1).toUpperCase();
				if (!a.equals(opt) && items.containsKey(a) && !dl.contains(a)) dl.add(a);
			}
		}
		StringBuilder fromTxt = new StringBuilder();
		List<String> placed = new ArrayList<>();
		for (Map.Entry<String, String> e : items.entrySet()) {
			if (on.containsKey(e.getKey())) continue;
			fromTxt.append(placed.isEmpty() ? "" : " CROSS JOIN ").append(e.getValue());
			placed.add(e.getKey());
		}
		List<String> pending = new ArrayList<>(on.keySet());
		while (!pending.isEmpty()) {
			String next = null;
			for (String a : pending) {
				boolean ready = true;
				for (String dep : deps.get(a)) if (!placed.contains(dep)) { ready = false; break; }
				if (ready) { next = a; break; }
			}
			if (next == null) next = pending.get(0);
			String item = items.get(next);
			if (item == null) return null;
			fromTxt.append(placed.isEmpty() ? "" : " LEFT OUTER JOIN ").append(item);
			if (!placed.isEmpty()) fromTxt.append(" ON ").append(String.join(" AND ", on.get(next)));
			else plain.addAll(on.get(next));
			placed.add(next);
			pending.remove(next);
		}
		String whereTxt = plain.isEmpty() ? "1=1" : String.join(" AND ", plain);
		return s.substring(0, from + 4) + " " + fromTxt + " WHERE " + whereTxt + " " + s.substring(whereEnd);
	}

	/** The AND-ed conditions of [from, to), those of parenthesized groups of AND-ed conditions among them. */
	private static List<int[]> conjuncts(String m, int[] d, int dp, int from, int to) {
		List<int[]> out = new ArrayList<>();
		for (int[] c : split(m, d, dp, from, to, "\\bAND\\b")) {
			int s = c[0], e = c[1];
			while (s < e && Character.isWhitespace(m.charAt(s))) s++;
			while (e > s && Character.isWhitespace(m.charAt(e - 1))) e--;
			if (s < e && m.charAt(s) == '(' && m.charAt(e - 1) == ')' && d[e - 1] == dp && closes(m, d, s) == e - 1
				&& find(m, d, dp + 1, s + 1, e - 1, "\\b(OR|SELECT)\\b") < 0)
				out.addAll(conjuncts(m, d, dp + 1, s + 1, e - 1));
			else
				out.add(c);
		}
		return out;
	}

	/** The position of the parenthesis that closes the one at open. */
	private static int closes(String m, int[] d, int open) {
		for (int i = open + 1; i < m.length(); i++)
			if (m.charAt(i) == ')' && d[i] == d[open]) return i;
		return -1;
	}

	// ---- START WITH ... CONNECT BY [NOCYCLE] PRIOR a = b -> a join with the ConnectBy.walk table function

	private static String connectBy(String s) {
		String m = mask(s);
		Matcher cm = Pattern.compile("\\bCONNECT\\s+BY\\b", Pattern.CASE_INSENSITIVE).matcher(m);
		if (!cm.find()) return null;
		int[] d = depths(m);
		int[] b = block(m, d, cm.start());
		int dp = b[2];
		int sel = find(m, d, dp, b[0], b[1], "\\bSELECT\\b");
		int from = find(m, d, dp, sel, b[1], "\\bFROM\\b");
		int start = find(m, d, dp, from, b[1], "\\bSTART\\s+WITH\\b");
		int conn = cm.start();
		int order = find(m, d, dp, from, b[1], "\\bORDER\\s+BY\\b");
		int tail = order < 0 ? b[1] : order;
		int where = find(m, d, dp, from, tail, "\\bWHERE\\b");
		int fromEnd = Math.min(Math.min(start < 0 ? tail : start, conn), where < 0 ? tail : where);
		String selList = s.substring(sel + 6, from).trim();
		String fromTxt = s.substring(from + 4, fromEnd).trim();
		String whereTxt = where < 0 ? null : s.substring(where + 5, Math.min(start < 0 ? tail : start, conn)).trim();
		String startTxt = start < 0 ? null
			: s.substring(start, start < conn ? conn : tail).replaceFirst("(?is)^START\\s+WITH", "").trim();
		String connTxt = s.substring(conn, conn < start ? start : tail).replaceFirst("(?is)^CONNECT\\s+BY\\s*(NOCYCLE\\b)?", "").trim();
		String orderTxt = order < 0 ? "" : s.substring(order, b[1]);
		Matcher pr = Pattern.compile("(?is)^(?:PRIOR\\s+(.+?)\\s*=\\s*(.+)|(.+?)\\s*=\\s*PRIOR\\s+(.+))$").matcher(connTxt);
		if (!pr.matches()) return null;
		String parent = pr.group(1) != null ? pr.group(1) : pr.group(4);
		String child = pr.group(1) != null ? pr.group(2) : pr.group(3);
		boolean distinct = selList.toUpperCase().startsWith("DISTINCT ");
		if (distinct) selList = selList.substring(9);
		String startCond = startTxt == null ? "1=1" : "(" + startTxt + ")";
		String filter = whereTxt == null ? "" : " AND (" + whereTxt + ")";
		// the walk runs in ConnectBy.walk; the bind variables of START WITH become its arguments
		String startSql = "SELECT " + parent + ", " + child + " FROM " + fromTxt + " WHERE " + startCond;
		String stepSql = "SELECT " + parent + ", " + child + " FROM " + fromTxt + " WHERE " + child + " = ?";
		StringBuilder call = new StringBuilder("PUBLIC.STANDIN_CONNECT_BY(").append(literal(startSql)).append(", ").append(literal(stepSql));
		Matcher pm = PMARK.matcher(startSql);
		while (pm.find())
			call.append(", ").append(pm.group());
		call.append(") CB_T");
		String lv = "(?i)(?<![\\w.\"])LEVEL(?![\\w\"])";
		String body = "SELECT " + (distinct ? "DISTINCT " : "") + selList.replaceAll(lv, "CB_T.CB_LEVEL AS \"LEVEL\"") + " FROM " + fromTxt
			+ ", " + call + " WHERE " + parent + " IS NOT DISTINCT FROM CB_T.CB_P AND " + child + " IS NOT DISTINCT FROM CB_T.CB_C" + filter
			+ " " + orderTxt.replaceAll(lv, "\"LEVEL\"");
		return s.substring(0, sel) + body + s.substring(b[1]);
	}

	/** A SQL string literal of a statement text, its parameter marks back to plain "?". */
	private static String literal(String sql) {
		return "'" + PMARK.matcher(sql).replaceAll("?").replace("'", "''") + "'";
	}
}
