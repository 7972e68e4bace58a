package NCTR.util.math;

import NCTR.util.DoubleVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
* A useful collection of package methods. <br>
*/

public class Common {

   /** The p'th quantile, where p=0 return min, p=1 returns max, p = 0.5, returns the median, etc.
        Throws an exception if the data is empty. */
   public static final double quantile(double q, double[] data) {
      return quantile(q, data, false);
   }

   /** The p'th quantile, assumes data parameter has already been sorted in ascending order. */
   public static final double quantilePresorted(double q, double[] data) {
      return quantile(q, data, true);
   }

   /**
    * Unsorted input is cloned before sorting so the caller's array keeps its order. NaN is not
    * filtered; Arrays.sort puts it last. Example: n=4, q=0.5 gives fractional_ix=1.5, so the
    * result is data[1] + 0.5*(data[2]-data[1]). Empty data ends in an
    * ArrayIndexOutOfBoundsException.
    */
   public static final double quantile(double q, double[] data, boolean data_already_sorted) {

      if (!data_already_sorted) {
         data = (double[]) data.clone();
         Arrays.sort(data);
      }

      // Interpolates between the neighbouring ranks around position q * (n + 1), clamped to the data range.
      double fractional_ix = q * (data.length + 1) - 1;
      int lower_ix = toRange((int) Math.round(Math.floor(fractional_ix)), 0, data.length-1);
      int upper_ix = toRange((int) Math.round(Math.ceil(fractional_ix)),  0, data.length-1);

      if (lower_ix == upper_ix) {
         return data[lower_ix];
      } else {
         return data[lower_ix] + (fractional_ix - lower_ix) * (data[upper_ix] - data[lower_ix]);
      }
   }

   public static final int toRange(int i, int lower, int upper) {
      if (i < lower) {
         return lower;
      } else if (i > upper) {
         return upper;
      } else {
         return i;
      }
   }

   public static final float mean(float[] data) {
      int data_count = 0;
      float sum = 0;

      for (float d : data) {
         if (isFiniteNum(d)) {
            sum += d;
            data_count++;
         }
      }

      float m = sum / data_count;
      if (!Float.isInfinite(m)) {
         return m;
      } else {
         return Float.NaN;
      }
   }

   /**
    * Skips NaN and infinite values. With none left, 0/0 yields NaN. A sum that overflows to
    * infinity also returns NaN.
    */
   public static final double mean(double[] data) {
      int data_count = 0;
      double sum = 0;

      for (double d : data) {
         if (isFiniteNum(d)) {
            sum += d;
            data_count++;
         }
      }

      double m = sum / data_count;
      if (!Double.isInfinite(m)) {
         return m;
      } else {
         return Double.NaN;
      }
   }

   /**
    * Only values above zero are used, so zero, negatives and NaN are skipped. No positive values
    * gives 0/0, which returns NaN. Infinity makes the result infinite, which is also returned as
    * NaN.
    */
   public static double geometricMean(double[] data) {

      int data_count = 0;
      double sum_logs = 0;

      for (double d : data) {
         if (d > 0) {
            sum_logs += Math.log(d);
            data_count++;
         }
      }

      double avg_log = sum_logs / data_count;
      double gm = Math.exp(avg_log);
      if (!Double.isInfinite(gm)) {
         return gm;
      } else {
         return Double.NaN;
      }
   }

   /**
    * An even count averages the two middle values, e.g. {1,2,3,4} gives 2.5.
    */
   public static double median(double[] data) {
      List<Double> vals = new ArrayList<Double>(data.length);
      for (double d : data) {
         if (isFiniteNum(d)) {
            vals.add(d);
         }
      }
      Collections.sort(vals);

      if (vals.size() == 0) {
         return Double.NaN;
      } else if (vals.size() % 2 != 0) {
         return vals.get(vals.size() / 2);
      } else {
         return (vals.get(vals.size() / 2) + vals.get(vals.size() / 2 - 1)) / 2;
      }
   }

   /** Statistics functions */
   /* The (unbiased) variance. */
   public static float sampleVariance(float[] data) {
      // The mean uses the same finite-value filter, so it and count cover the same values.
      float mean = mean(data);
      int count = 0;
      float ss = 0;

      for (float d : data) {
         if (isFiniteNum(d)) {
            float diff = d - mean;
            ss += diff * diff;
            count++;
         }
      }

      if (count < 2) {
         return Float.NaN;
      }

      float var = ss / (count - 1);

      if (!Float.isInfinite(var)) {
         return var;
      } else {
         return Float.NaN;
      }
   }

   public static double sampleVariance(double[] data) {
      double mean = mean(data);
      int count = 0;
      double ss = 0;

      for (double d : data) {
         if (isFiniteNum(d)) {
            double diff = d - mean;
            ss += diff * diff;
            count++;
         }
      }

      if (count < 2) {
         return Double.NaN;
      }

      double var = ss / (count - 1);

      if (!Double.isInfinite(var)) {
         return var;
      } else {
         return Double.NaN;
      }
   }

   /** Calculates the sum Square Error of the Data from the Mean.  Use with regression */
   public static double sumSquareDeviationsFromMean(double[] data) {
      // Unlike the variances, a single finite value gives 0 rather than NaN.
      double mean = mean(data);
      int count = 0;
      double ss = 0;

      for (double d : data) {
         if (isFiniteNum(d)) {
            double diff = d - mean;
            ss += diff * diff;
            count++;
         }
      }

      if (count == 0) {
         return Double.NaN;
      }

      if (!Double.isInfinite(ss)) {
         return ss;
      } else {
         return Double.NaN;
      }
   }

   /** The (biased) variance. */
   public static double populationVariance(double[] data) {
      // Divides by count, not count-1, but still returns NaN below two finite values.
      double mean = mean(data);
      int count = 0;
      double ss = 0;

      for (double d : data) {
         if (isFiniteNum(d)) {
            double diff = d - mean;
            ss += diff * diff;
            count++;
         }
      }

      if (count < 2) {
         return Double.NaN;
      }

      double var = ss / (count);

      if (!Double.isInfinite(var)) {
         return var;
      } else {
         return Double.NaN;
      }
   }

   /** The sample standard deviation, the square root of the sample variance. */
   public static double sampleStandardDeviation(double[] data) {
      return Math.sqrt(sampleVariance(data));
   }

   /** Coefficient of Variation. */
   public static final double coefficientOfVariation(double[] data) {
      // A zero mean makes the ratio infinite or NaN, and both come back as NaN.
      double cv = sampleStandardDeviation(data) / mean(data);
      if (!Double.isInfinite(cv)) {
         return cv;
      } else {
         return Double.NaN;
      }
   }

   /** Returns the median of the deviations of the numbers from the median of the numbers.
        Note: the current implementation ignores Infinite or NaN numbers, and does not return them.
        Note: that if all numbers ignored because of Infinite or NaN, then returns NaN */
   public static final double medianAbsoluteDeviationFromMedian(double[] data) {
      double med = median(data);

      DoubleVector devs = new DoubleVector();
      for (double d : data) {
         if (isFiniteNum(d)) {
            devs.add(Math.abs(d - med));
         }
      }

      return median(devs.toArray());
   }

   /** MATH SUPPORT METHODS **/
   // More efficient/explicit than Math.pow(x, 2).
   public static final float sq(float x) {
      return x * x;
   }

   public static final double sq(double x) {
      return x * x;
   }

   public static final boolean isFiniteNum(float f) {
      if ((Float.isNaN(f) || Float.isInfinite(f))) {
         return false;
      }
      return true;
   }

   public static final boolean isFiniteNum(double d) {
      if ((Double.isNaN(d) || Double.isInfinite(d))) {
         return false;
      }
      return true;
   }
   
   /**
    * Uses the same finite test as mean, so this equals the count mean divides by.
    */
   public static int countNumbers (double[] data) {
      int count = 0;
      for (double d : data) {
         if (isFiniteNum(d)) {
            count++;
         }
      }
      return count;
   }
}
