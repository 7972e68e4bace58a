package NCTR.app.arraytrack.vs2;

/**
 * An expression value read from an exported data file. A cell holds a plain number (an intensity,
 * log intensity or log ratio, e.g. "7.25"), a ratio of two channel intensities written as
 * "numerator/denominator" (e.g. "1200/800"), or the log of such a ratio, written "log2(1200/800)",
 * "log10(...)" or "ln(...)", which is how the wide-data export writes ratios in symbolic form.
 * The channel intensities of a ratio are kept as the embedded numerator and denominator; a plain
 * number is its own numerator and has no denominator (NaN).
 */
public class ParsedExpressionValue {

    private final double expressionValue;
    private final double embeddedRatioNumerator;
    private final double embeddedRatioDenominator;

    ParsedExpressionValue(double expression_value, double numerator, double denominator) {
        expressionValue = expression_value;
        embeddedRatioNumerator = numerator;
        embeddedRatioDenominator = denominator;
    }

    /**
     * Throws NumberFormatException when the text is empty or not one of the forms above. A ratio
     * with a zero denominator, or the log of a ratio that is not positive, gives the value NaN.
     */
    public static ParsedExpressionValue fromString(String val_str) throws NumberFormatException {
        String s = val_str.trim();
        double log_divisor = Double.NaN;
        if (s.endsWith(")")) {
            int open_ix = s.indexOf('(');
            if (open_ix == -1) {
                throw new NumberFormatException("Unbalanced parentheses in expression value: " + val_str);
            }
            String fn = s.substring(0, open_ix).trim().toLowerCase();
            if (fn.equals("ln")) {
                log_divisor = 1.0;
            } else if (fn.startsWith("log") && fn.length() > 3) {
                log_divisor = Math.log(Double.parseDouble(fn.substring(3)));
            } else {
                throw new NumberFormatException("Unknown function in expression value: " + val_str);
            }
            s = s.substring(open_ix + 1, s.length() - 1).trim();
        }
        int slash_ix = s.indexOf('/');
        double num, den = Double.NaN, val;
        if (slash_ix == -1) {
            num = Double.parseDouble(s);
            val = num;
        } else {
            num = Double.parseDouble(s.substring(0, slash_ix));
            den = Double.parseDouble(s.substring(slash_ix + 1));
            val = (den == 0) ? Double.NaN : num / den;
        }
        if (!Double.isNaN(log_divisor)) {
            val = (val > 0) ? Math.log(val) / log_divisor : Double.NaN;
        }
        return new ParsedExpressionValue(val, num, den);
    }

    public double getExpressionValue() {
        return expressionValue;
    }

    public double getEmbeddedRatioNumerator() {
        return embeddedRatioNumerator;
    }

    public double getEmbeddedRatioDenominator() {
        return embeddedRatioDenominator;
    }
}
