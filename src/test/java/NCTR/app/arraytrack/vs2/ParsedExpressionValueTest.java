/*
 * Checks how ParsedExpressionValue.fromString turns the text of one data-file cell into a number.
 * It covers plain numbers, "a/b" ratios, and log2, log10 or ln of a ratio, along with the inputs
 * that give NaN or throw.
 */
package NCTR.app.arraytrack.vs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cell forms of exported data files that the analyses read. */
public class ParsedExpressionValueTest {

   @Test
   public void readsPlainRatioAndLogRatioValues() {
      // The blanks around 7.25 are tolerated. A plain number is its own numerator, and its
      // denominator is NaN because there is no ratio.
      ParsedExpressionValue plain = ParsedExpressionValue.fromString(" 7.25 ");
      assertEquals(7.25, plain.getExpressionValue(), 0);
      assertEquals(7.25, plain.getEmbeddedRatioNumerator(), 0);
      assertTrue(Double.isNaN(plain.getEmbeddedRatioDenominator()));

      ParsedExpressionValue ratio = ParsedExpressionValue.fromString("1200/800");
      assertEquals(1.5, ratio.getExpressionValue(), 1e-12);
      assertEquals(1200, ratio.getEmbeddedRatioNumerator(), 0);
      assertEquals(800, ratio.getEmbeddedRatioDenominator(), 0);

      // The log is taken of the ratio's value: log2(1200/300) = log2(4) = 2, and log10(10/100) =
      // log10(0.1) = -1.
      assertEquals(2.0, ParsedExpressionValue.fromString("log2(1200/300)").getExpressionValue(), 1e-12);
      assertEquals(-1.0, ParsedExpressionValue.fromString("log10(10/100)").getExpressionValue(), 1e-12);
      assertEquals(Math.log(4), ParsedExpressionValue.fromString("ln(8/2)").getExpressionValue(), 1e-12);
   }

   @Test
   public void zeroDenominatorAndNonPositiveLogGiveNaN() {
      // A zero denominator gives NaN instead of infinity or an exception. A log of 0/5 = 0 is also
      // NaN.
      assertTrue(Double.isNaN(ParsedExpressionValue.fromString("5/0").getExpressionValue()));
      assertTrue(Double.isNaN(ParsedExpressionValue.fromString("log2(0/5)").getExpressionValue()));
   }

   @Test(expected = NumberFormatException.class)
   public void emptyCellIsRejected() {
      ParsedExpressionValue.fromString("");
   }

   @Test(expected = NumberFormatException.class)
   public void unknownFunctionIsRejected() {
      // Only the log2, log10 and ln function names are accepted here; sqrt is rejected.
      ParsedExpressionValue.fromString("sqrt(4/1)");
   }
}
