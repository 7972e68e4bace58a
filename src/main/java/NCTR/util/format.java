/*
 * C-style helpers: atoi, atol and atof read leading numeric text and stop at the first character
 * that doesn't fit instead of throwing, fprintf expands %s, %d and %f with optional width and
 * precision onto a stream, and tokenLine splits a line into words. All digit accumulation goes
 * through parseLong, and fprintf reuses atoi to read widths.
 */
package NCTR.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class format {
    static public int atoi(String s) {
	return (int)atol(s);
    }

    /**
     * A "0x" prefix selects hex on the rest, any other leading '0' octal, else decimal: " 0x1F"
     * gives 31, "017" gives 15.
     */
    static public long atol(String s) {
	// skip whitespace 
	int i = 0;
	while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
	    i++;
	}
	// check for special dec, hex, or oct prefix
	long ret;
	if (i < s.length() && s.charAt(i)=='0') {
	    if (i+1 < s.length() &&
		(s.charAt(i+1) == 'x' || s.charAt(i+1) == 'X')) {
		ret = parseLong(s.substring(i+2), 16);
	    }
	    else {
		ret = parseLong(s, 8);
	    }
	}
	else {
	    ret = parseLong(s, 10);
	}
	return ret;
    }

    /**
     * Takes an optional sign, then digits below base from 0-9, A-Z or a-z; for base 10 the letter
     * ranges are empty. No digits gives 0, and values past the long range wrap.
     */
    private static long parseLong(String s, int base) {
	int i = 0;
	int sign = 1;
	long r = 0;

	// skip whitespace
	while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
	    i++;
	}

	if (i < s.length() && s.charAt(i)=='-') {
	    sign = -1;
	    i++;
	}
	else if (i < s.length() && s.charAt(i)=='+') {
	    i++;
	}

	while (i < s.length()) {
	    char ch = s.charAt(i);
	    if ('0' <= ch && ch < '0'+base) r = r*base + ch - '0';
	    else if ('A' <= ch && ch < 'A'+base-10) r = r*base + ch - 'A' + 10;
	    else if ('a' <= ch && ch < 'a'+base-10) r = r*base + ch - 'a' + 10;
	    else break;
	    i++;
	}

	return r*sign;
    }

    /**
     * Fraction digits are scaled by p, which drops tenfold per digit; "2.5e3" builds r = 2.5, then
     * parseLong reads the exponent 3, giving 2500. A second '.' ends the number.
     */
    static public double atof(String s) {
	// skip whitespace 
	int i=0;
	int sign = 1;
	double r = 0;
	double p = 1;
	int state = 0; // 0 == before decimal pt, 1 == after decimal pt

	while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
	    i++;
	}
	// check for + or -
	if (i < s.length() && s.charAt(i)=='-') {
	    sign = -1;
	    i++;
	}
	else if (i < s.length() && s.charAt(i)=='+') {
	    i++;
	}
	while (i < s.length()) {
	    char ch = s.charAt(i);
	    if ('0' <= ch && ch <= '9') {
		if (state == 0) r = r*10 + ch - '0';
		else if (state == 1) { p /= 10.0; r += p*(ch - '0'); }
	    }
	    else if (ch == '.') {
		if (state == 0) state = 1;
		else break;
	    }
	    else if (ch == 'e' || ch == 'E') {
		 long e = (int)parseLong(s.substring(i+1), 10);
		 return sign * r * Math.pow(10.0,e);
	    }
	    else
		break;
	    i++;
	}
	return sign*r;
    }

    /**
     * Each '%' consumes the next vars element in order; a null element prints as empty, and a
     * negative width means left-justify, so "%-5d" of 42 gives "42   ".
     */
    static public void fprintf(OutputStream out, String form, Object[] vars)
	throws IOException {
	int argIndex = 0;
	for (int i=0; i < form.length(); i++) {
	    char c = form.charAt(i);
	    if (c != '%') {
		out.write(c);
		continue;
	    }
	    int j=i;
	    // j ends one past the conversion letter: for "%5d", parm becomes "5d", and atoi stops at
	    // 'd' to read 5. A '%' with no later s, d or f makes charAt throw.
	    while (c != 's' && c != 'd' && c != 'f') { c = form.charAt(j++);}
	    int width = 0;
	    int precision = -1;
	    boolean leftJust = false;
	    String parm = form.substring(i+1, j);
	    int dec = parm.indexOf('.');

	    if (dec != -1) {
		width = atoi(parm.substring(0,dec));
		precision = atoi(parm.substring(dec+1));
	    } else if (parm.length() > 0) {
		width = atoi(parm);
	    }
	    if (width < 0) {
		leftJust = true;
		width = -width;
	    }
	    String field = vars[argIndex] == null ? "" : vars[argIndex].toString();

	    switch (c) {
	    case 's':
		if (precision > 0 && field.length() > precision) {
		    field = field.substring(0,precision);
		}
		break;
	    // Cuts the text at its decimal point without rounding, so "3.7" prints as "3"; empty text
	    // prints "0".
	    case 'd':
		dec = field.indexOf('.');
		if (dec != -1) {
		    field = field.substring(0,dec);
		}
		if (field.length() == 0) field = "0";
		break;
	    case 'f':
		// With no width, leading and trailing zeros and a trailing point are stripped: "10.0"
		// gives "10", "0.50" gives ".5".
		if (width == 0) {
		    int b = 0;
		    int e = field.length()-1;
		    while (b <= e && field.charAt(b) == '0') b++;
		    while (b <= e && field.charAt(e) == '0') e--;
		    if (e > 0 && field.charAt(e) == '.') e--;
		    field = (b <= e) ? field.substring(b,e+1) : "0";
		} else {
		    // Precision pads with zeros or truncates without rounding; width then grows by one, so
		    // "%8.2f" of 3.14159 gives "3.14" padded to 9 characters.
		    if (precision >= 0) {
			dec = field.indexOf('.');
			if (dec == -1) {
			    field += '.';
			    dec = field.indexOf('.');
			}
			int needs = precision - (field.length()-dec-1);
			if (needs <= 0) {
			    field = field.substring(0,dec + precision+1);
			} else {
			    field = rpad(field, field.length()+needs,'0');
			}
		    }
		    width++;
		    if (field.length() > width)
			field = field.substring(0,width);
		}
		break;
	    }
	    if (leftJust) field = rpad(field, width, ' ');
	    else field = lpad(field, width, ' ');
	    out.write(field.getBytes());
	    argIndex++;
	    i = j-1;
	}
    }
    
    private static String lpad(String s, int len, char c) {
	return repeat(c, len-s.length()) + s;
    }
    private static String rpad(String s, int len, char c) {
	return s+repeat(c, len-s.length());
    }
    private static String repeat(char c, int n) {
	if (n <= 0) return "";
	StringBuffer s = new StringBuffer(n);
	for (int i=0; i<n; i++) s.append(c);
	return s.toString();
    }

    /**
     * Delimiters come back as single tokens; a strDelim token opens or closes a phrase, and two
     * adjacent non-blank word delimiters or a trailing one yield an empty field: "a~~b~" gives a,
     * "", b, "". A phrase still open at line end is dropped.
     */
    static Vector parseQuoted (String line,
			       String wordDelim, String strDelim) {
	// handles effect of 'wordDelim' and 'strDelim' on line of ascii text
	// does not define 'escape' for strDelim
	Vector v = new Vector(40);
	boolean in_quote = false;
	StringBuffer phrase = new StringBuffer();
	String last = "", word = "";
	StringTokenizer st = new StringTokenizer(line, wordDelim +
						 strDelim, true);
	for (int i = 0; st.hasMoreTokens(); ++i) {
	    word = st.nextToken();
	    if (word.equals(strDelim)) {
		if (in_quote) {
		    v.addElement(phrase.toString());
		    in_quote = false;
		} else {
		    phrase.setLength(0);
		    in_quote = true;
		}
	    } else if (word.equals(wordDelim)) {
		if (in_quote)
		    phrase.append(word);
		else if (last.equals(word) && word.charAt(0) != ' ')

		    // this depends on the last token not mattering
		    // for non-blanks -- fudge for blank-delimited
		    // though
		    v.addElement("");
	    } else {
		if (in_quote)
		    phrase.append(word);
		else
		    v.addElement(word);
	    }
	    last = word;
	}
	if (last.equals(wordDelim) && wordDelim.charAt(0) != ' ')

	    // this depends on the last token not mattering for non-blanks
	    // -- fudge for blank-delimited though
	    v.addElement("");
	return v;
    }

    /**
     * A '~' anywhere selects tilde fields with double-quote grouping; otherwise words split on
     * spaces, with runs of spaces giving no empty fields.
     */
    public static String[] tokenLine(String line) {
	if (line.length()==0) return new String[0];
	Vector v;
	if (line.indexOf("~") != -1) {
	    v = parseQuoted(line,"~","\"");
	} else {
	    v = parseQuoted(line," ","");
	}

	int words = v.size();
	String[] list = new String[words];
	v.copyInto(list);
	return list;
    }

}
