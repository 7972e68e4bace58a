package NCTR.util;

import java.util.Collection;

/**
 * Static string helpers: joining collections, quoting and escaping.
 */
public class StringUtilities {

    /**
     * Wraps a name in double quotes (an SQL quoted identifier); undone by stripQuotes.
     */
    public static final Func<String,String> quoteF = new Func<String,String>() {
	public String apply(String s) {
	    return "\"" + s + "\"";
	}
    };

    /**
     * @return the elements' strings joined with ",".
     */
    public static String stringFrom(Collection<?> c) {
	return stringFrom(c, ",");
    }

    public static String stringFrom(Collection<?> c, String sep) {
	return stringFrom(c, sep, null);
    }

    /**
     * @param prefix written before each element (null for none)
     */
    public static String stringFrom(Collection<?> c, String sep, String prefix) {
	return stringFrom(c, sep, prefix, null, null);
    }

    public static <T> String stringFrom(Collection<? extends T> c, String sep, String prefix,
					Func<? super T,String> to_string) {
	return stringFrom(c, sep, prefix, null, to_string);
    }

    /**
     * Joins the elements with sep, writing each as prefix + element + suffix. Each element is
     * rendered by to_string, or by String.valueOf when to_string is null. Any "$el" in the suffix
     * is replaced by the rendered element, e.g. suffix " AS \"$el 1\"".
     * Null prefix/suffix mean none.
     */
    public static <T> String stringFrom(Collection<? extends T> c, String sep, String prefix, String suffix,
					Func<? super T,String> to_string) {
	StringBuilder buf = new StringBuilder();
	boolean past_first = false;
	for (T el : c) {
	    if (past_first) buf.append(sep);
	    else past_first = true;
	    String el_str = to_string != null ? to_string.apply(el) : String.valueOf(el);
	    if (prefix != null) buf.append(prefix);
	    buf.append(el_str);
	    if (suffix != null) buf.append(suffix.replace("$el", el_str));
	}
	return buf.toString();
    }

    public static boolean stringsEqualOrBothNull(String s1, String s2) {
	return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * Removes one pair of matching double or single quotes surrounding s, if present.
     */
    public static String stripQuotes(String s) {
	if (s != null && s.length() >= 2) {
	    char first = s.charAt(0);
	    if ((first == '"' || first == '\'') && s.charAt(s.length() - 1) == first)
		return s.substring(1, s.length() - 1);
	}
	return s;
    }

    public static int countOccurrences(char c, String s) {
	int count = 0;
	for (int i = 0; i < s.length(); i++)
	    if (s.charAt(i) == c) count++;
	return count;
    }

    /**
     * Converts a glob pattern ("*" any characters, "?" one character) to a regular expression to
     * be matched against the whole string.
     * @param quote_other_chars when true, every other character is matched literally; when false,
     *        other regular expression syntax in the glob is kept.
     */
    public static String globPatternToRegexp(String glob, boolean quote_other_chars) {
	StringBuilder buf = new StringBuilder();
	for (int i = 0; i < glob.length(); i++) {
	    char c = glob.charAt(i);
	    if (c == '*')
		buf.append(".*");
	    else if (c == '?')
		buf.append('.');
	    else if (quote_other_chars && "\\.[]{}()<>+-=!^$|".indexOf(c) != -1)
		buf.append('\\').append(c);
	    else
		buf.append(c);
	}
	return buf.toString();
    }

    /**
     * Doubles single quotes, for a string written as an SQL literal.
     */
    public static String escapeQuotesForSQL(String s) {
	if (s == null) return null;
	return s.replace("'", "''");
    }

    /**
     * Escapes the HTML special characters of plain text; line breaks become &lt;br&gt;.
     */
    public static String escapeForHTML(String s) {
	if (s == null) return null;
	StringBuilder buf = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<': buf.append("&lt;"); break;
	    case '>': buf.append("&gt;"); break;
	    case '&': buf.append("&amp;"); break;
	    case '"': buf.append("&quot;"); break;
	    case '\n': buf.append("<br>"); break;
	    case '\r': break;
	    default: buf.append(c);
	    }
	}
	return buf.toString();
    }

    /**
     * @return file_name without its last extension (".cel" etc.), if it has one.
     */
    public static String removeExtension(String file_name) {
	int dot_ix = file_name.lastIndexOf('.');
	return dot_ix > 0 ? file_name.substring(0, dot_ix) : file_name;
    }

    /**
     * Replaces each occurrence of c in s by repl; a null repl deletes them.
     */
    public static String replaceCharWithString(String s, char c, String repl) {
	return s.replace(String.valueOf(c), repl == null ? "" : repl);
    }
}
