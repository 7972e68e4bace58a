/*
 * Holds a threshold as a numeric value and a string value, both as given.
 */
package NCTR.app.arraytrack.vs2;

import java.math.BigDecimal;

class ThresholdValue
{
  public BigDecimal nVal;
  public String sVal;
  
  public ThresholdValue(BigDecimal num_val, String str_val)
  {
    this.nVal = num_val;
    this.sVal = str_val;
  }
}
