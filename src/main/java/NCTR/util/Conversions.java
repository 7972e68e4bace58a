/*
 * Converts number strings between exponent notation and plain decimal notation by moving digits
 * around the decimal point as text, never through a floating-point value, so no digits are
 * rounded. getFixedPointStringFromFloating splits its input into sign, digits before and after the
 * point, and exponent, then shifts the point by the exponent; getFloatingPointStringFromFixed
 * finds the first non-zero digit and writes one digit before the point plus a power of ten. Both
 * methods are static and report unparseable input as NumberFormatException.
 */
package NCTR.util;

import java.util.StringTokenizer;

/** Converts between different string representations of values.
 */
public class Conversions {

    public static String getFixedPointStringFromFloating(String num_str)
        throws NumberFormatException
    {
        int exp;
    
        try
        {
            String dig_bef_dec;
            String dig_aft_dec;
    
            char overall_sign = '+';
            dig_bef_dec = dig_aft_dec = null;
            exp = 0;
    
            // Delimiters come back as tokens, so "-1.25e-2" yields "-1", ".", "25", "e" and "-2";
            // spaces are not delimiters and are trimmed from each piece.
            StringTokenizer str_tokr =
                new StringTokenizer(num_str, ".eE", true);
    
            // An empty input has no token, so nextToken throws NoSuchElementException, which the
            // final catch turns into NumberFormatException.
            String tok = str_tokr.nextToken().trim();
            char first_char = tok.charAt(0);
            if ((first_char == '+') || (first_char == '-'))
            {
                overall_sign = first_char;
                if (tok.length() > 1)
                {
                    tok = tok.substring(1, tok.length()).trim();
                    first_char = tok.charAt(0);
                }
                else
                {
                    // A lone sign token, as the "-" in "-.5", must be followed directly by the
                    // decimal point.
                    tok = str_tokr.nextToken();
                    first_char = tok.charAt(0);
                    if (first_char != '.')
                        throw new NumberFormatException("Digits or decimal point expected after inital sign.");
                }
            }
    
            if (first_char == '.')
            {
                dig_bef_dec = "";
                // A point with no digits after it, as in "." or "5.", leaves this call or the
                // matching one below with no token, ending in NumberFormatException.
                dig_aft_dec = str_tokr.nextToken().trim();
    
                if (str_tokr.hasMoreTokens())
                {
                    char e_char = str_tokr.nextToken().charAt(0);
                    if ((e_char == 'e') || (e_char == 'E'))
                    {
                        if (!(str_tokr.hasMoreTokens()))
                             throw new NumberFormatException();
                    }
                    else
                        throw new NumberFormatException();
                }
            }
            else
            {
                dig_bef_dec = tok;
                if (!(str_tokr.hasMoreTokens()))
                {
                    dig_aft_dec = "";
                }
                else
                {
                    char tok_char = str_tokr.nextToken().charAt(0);
                    if (tok_char == '.')
                    {
                        dig_aft_dec = str_tokr.nextToken().trim();
                                
                        if (str_tokr.hasMoreTokens())
                        {
                            char e_char = str_tokr.nextToken().charAt(0);
                            if ((e_char == 'e') || (e_char == 'E'))
                            {
                                if (!(str_tokr.hasMoreTokens()))
                                    throw new NumberFormatException();
                            }
                            else
                                throw new NumberFormatException();
                        }
                    }
                    else
                    {
                        dig_aft_dec = "";
                        if ((tok_char != 'e') && (tok_char != 'E'))
                            throw new NumberFormatException();
                        else if (!(str_tokr.hasMoreTokens()))
                            throw new NumberFormatException();
                    }
                }
            }
    
            if (str_tokr.hasMoreTokens())
            {
                tok = str_tokr.nextToken().trim();
                if (tok.charAt(0) == '+')
                    tok = tok.substring(1,tok.length());
                // The plus is removed before parsing; a minus stays and gives a negative exponent.
                exp = Integer.parseInt(tok);
            }
    
            int num_dig_bef_dec = dig_bef_dec.length();
            int num_dig_aft_dec = dig_aft_dec.length();
            int abs_exp = (exp >= 0) ? exp : -exp;
    
            if ((num_dig_bef_dec == 0) && (num_dig_aft_dec == 0))
                throw new NumberFormatException("No digits specified");
    
            int ix;
            if (num_dig_bef_dec > 0)
                for (ix = num_dig_bef_dec - 1; ix >= 0; ix--)
                    if (!Character.isDigit(dig_bef_dec.charAt(ix)))
                        throw new NumberFormatException("Non digit before decimal point");
    
            if (num_dig_aft_dec > 0)
                for (ix = num_dig_aft_dec - 1; ix >= 0; ix--)
                    if (!Character.isDigit(dig_aft_dec.charAt(ix)))
                        throw new NumberFormatException("Non digit after decimal point");
    
            StringBuffer result_buf =
                 new StringBuffer(2 + abs_exp + num_dig_bef_dec + num_dig_aft_dec);
    
            if (overall_sign == '-')
                result_buf.append('-');
    
            if (exp >= 0)
            {
                result_buf.append(dig_bef_dec);
          
                if (exp == 0)
                {
                    if (num_dig_aft_dec != 0)
                    {
                        result_buf.append('.');
                        result_buf.append(dig_aft_dec);   
                    }
                }
                else
                    if (exp > num_dig_aft_dec)
                    {
                        result_buf.append(dig_aft_dec);
    
                        // Zeros pad the places the fraction cannot supply: "1.25e3" gives "1" +
                        // "25" + "0" = "1250".
                        int num_zeros = exp - num_dig_aft_dec;
                        char zeros_array[] = new char[num_zeros];
                        for (ix = 0; ix < num_zeros; ix++)
                            zeros_array[ix] = '0';
                        result_buf.append(zeros_array);
                    }
                    else
                    {
                        // Otherwise exp fraction digits move left of the point: "1.25e1" gives
                        // "12.5", and "1.25e2" gives "125" with no point.
                        result_buf.append(dig_aft_dec.substring(0, exp));
                        if (exp != num_dig_aft_dec)
                        {
                            result_buf.append('.');
                            result_buf.append(dig_aft_dec.substring(exp, num_dig_aft_dec));
                        }
                    }
            }
            else
                if (abs_exp > num_dig_bef_dec)
                {
                    // When the negative exponent exceeds the integer digits, zeros fill the gap
                    // after "0.": "-1.25e-2" has abs_exp 2 and one integer digit, giving
                    // "-0.0125".
                    result_buf.append("0.");
    
                    int num_zeros = abs_exp - num_dig_bef_dec;
                    char zeros_array[] = new char[num_zeros];
                    for (ix = 0; ix < num_zeros; ix++)
                        zeros_array[ix] = '0';
                    result_buf.append(zeros_array);
    
                    result_buf.append(dig_bef_dec);
                    result_buf.append(dig_aft_dec);
                }
                else
                {
                    // Otherwise the point lands inside the integer digits: "123.4e-2" gives
                    // "1.234", and "12e-2" leaves none before it, so a "0" is written to give
                    // "0.12".
                    int new_num_dig_bef_dec =
                          num_dig_bef_dec - abs_exp;
                    if (new_num_dig_bef_dec != 0)
                        result_buf.append(dig_bef_dec.substring(0, new_num_dig_bef_dec));
                    else
                        result_buf.append('0');
    
                    result_buf.append('.');
                    result_buf.append(dig_bef_dec.substring(new_num_dig_bef_dec, num_dig_bef_dec));
                    result_buf.append(dig_aft_dec);
                }
    
            return result_buf.toString();
        }
        catch (NumberFormatException nfe)
        {
            throw nfe;
        }
        catch (Exception e)
        {
            // Any other exception, such as a missing token or a null input, is printed and
            // replaced by a plain NumberFormatException.
            System.out.println(e);
            throw new NumberFormatException();
        }
    }
    
    public static String getFloatingPointStringFromFixed(String fix_str)
         throws NumberFormatException
    {
        try
        {
            int fix_len = fix_str.length();
            int ix;
    
            char overall_sign;
    
            // The first minus anywhere in the string makes the result negative, and the scan below
            // starts just after it.
            ix = fix_str.indexOf('-');
            if (ix != -1)
            {
                overall_sign = '-';
                ix++;
            }
            else
            {
                overall_sign = '+';
                ix = 0;
            }
            // skip to the first non-zero digit
            char ch;
            // Zeros, points and other non-digits are skipped; if no non-zero digit exists, as for
            // "", "0" or "0.000", the result is "0.0".
            while (ix < fix_len && !(
                Character.isDigit(ch = fix_str.charAt(ix)) && (ch != '0')))
                    ix++;
    
            if (ix != fix_len)
            {
                int leading_ix = ix;
    
                // find position of decimal
                int dec_ix = fix_str.indexOf('.');
    
                // Without a point the value is an integer whose point follows its last character.
                if (dec_ix == -1)
                    dec_ix = fix_len;
    
                // The exponent counts places from the leading digit to the point: for "123.45" the
                // digit is at 0 and the point at 3, giving 3-0-1 = 2; for "-0.00123" the digit is
                // at 5 and the point at 2, giving 2-5 = -3, since the point already lies between
                // them.
                int exp = (leading_ix > dec_ix ? dec_ix - leading_ix : dec_ix - leading_ix - 1);
    
                StringBuffer res_buf = new StringBuffer(fix_len + 10);
                if (overall_sign == '-')
                    res_buf.append('-');
    
                char ch1;
                boolean wrote_digit_after_decimal = false;
                res_buf.append(fix_str.charAt(leading_ix));
                res_buf.append('.');
                // Later digits are copied with the point skipped, and the first other character
                // ends the mantissa, so "123.45" yields "1.2345" and "-0.00123" yields "-1.23".
                for (ix = leading_ix + 1; ix < fix_len; ix++)
                {
                    ch1 = fix_str.charAt(ix);
                    if (Character.isDigit(ch1))
                    {
                        res_buf.append(ch1);
                        wrote_digit_after_decimal = true;
                    }
                    else
                    {
                        if (ch1 != '.')
                            break;
                    }
                }
    
                // A single digit such as "5" gets a "0" so the mantissa reads "5.0".
                if (!wrote_digit_after_decimal)
                    res_buf.append('0');
    
                // The exponent suffix is left off when it is zero, so "5" returns "5.0" while
                // "123.45" returns "1.2345E2".
                if (exp != 0)
                {
                    res_buf.append('E');
                    res_buf.append(String.valueOf(exp));
                }
    
                return res_buf.toString();
            }
            else
                return "0.0";
        }
        catch (Exception e)
        {
            // Exceptions such as the NullPointerException from a null input all surface as
            // NumberFormatException.
            throw new NumberFormatException();
        }
    }
    
}
