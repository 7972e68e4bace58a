/*
 * Checks string helpers used to build SQL and display text: glob-to-regex conversion, joining a
 * list with a prefix and suffix per element, quote stripping and HTML escaping.
 */
package NCTR.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

public class StringUtilitiesTest {

    // The database tree's "select by simple pattern" search.
    @Test
    public void globPatternMatchesWholeNames() {
	// In the glob, ? matches exactly one character and * any run, while the dot and parentheses
	// stay literal. matches() needs the whole name, so rat12 fails (two characters where ? allows
	// one) and x-cel fails for lacking the dot.
	Pattern p = Pattern.compile(StringUtilities.globPatternToRegexp("liver (rat?)*.cel", true), Pattern.CASE_INSENSITIVE);
	assertTrue(p.matcher("Liver (rat1) day 3.CEL").matches());
	assertFalse(p.matcher("Liver (rat12) day 3.CEL").matches());
	assertFalse(p.matcher("liver (rat1) x-cel").matches());
    }

    // SQL select lists are built with prefixes and "$el" aliases.
    @Test
    public void stringFromWritesPrefixAndSuffixPerElement() {
	List<String> cols = Arrays.asList("NAME", "DOSE");
	assertEquals("s1.NAME AS \"NAME 1\",s1.DOSE AS \"DOSE 1\"",
		     StringUtilities.stringFrom(cols, ",", "s1.", " AS \"$el 1\"", null));
	assertEquals("Q1.\"NAME\" AS \"NAME\"",
		     StringUtilities.stringFrom(Arrays.asList("NAME"), ",", "Q1.", " AS $el", StringUtilities.quoteF));
	// The one-argument form joins with commas, and an empty list yields an empty string.
	assertEquals("?,?,?", StringUtilities.stringFrom(Arrays.asList("?", "?", "?")));
	assertEquals("", StringUtilities.stringFrom(Arrays.asList(), ","));
	assertEquals("NAME", StringUtilities.stripQuotes(StringUtilities.quoteF.apply("NAME")));
    }

    @Test
    public void escapeForHTMLKeepsLogReadable() {
	assertEquals("a &lt;b&gt; &amp; c<br>next", StringUtilities.escapeForHTML("a <b> & c\nnext"));
    }
}
