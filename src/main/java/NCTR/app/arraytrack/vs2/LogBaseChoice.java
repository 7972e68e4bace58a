/*
 * Combo box for picking a log base: log2, log10, ln or no log. getLogBase turns the selection into
 * a number. getLogDescriptionForBase turns a number back into the item label, so values pass back
 * and forth between the two.
 */
package NCTR.app.arraytrack.vs2;

import javax.swing.JComboBox;

// A choice of the base of the logarithm.
public class LogBaseChoice extends JComboBox {
  public static String LOG2_ITEM  = "log2";
  public static String LOG10_ITEM = "log10";
  public static String LN_ITEM    = "ln";
  public static String NO_LOG_ITEM    = "no log";
  public LogBaseChoice() {
    super(new String[]{LOG2_ITEM, LOG10_ITEM, LN_ITEM, NO_LOG_ITEM});
  }

  public double getLogBase() {
    if( getSelectedItem().equals(LOG2_ITEM) ) {
      return 2.0;
    } else if( getSelectedItem().equals(LOG10_ITEM) ) {
      return 10.0;
    } else if( getSelectedItem().equals(LN_ITEM) ) {
      return Math.E;
    } else {
      // "no log" yields NaN, which getLogDescriptionForBase maps back to null.
      return Double.NaN;
    }
  }
  public String getLogDescription() {
    if (getSelectedItem()!=null && getSelectedItem().equals(NO_LOG_ITEM)) {
      // Null stands for "no log"; any other selection is returned as its own label.
      return null;
    }
else 
{
	Object o=getSelectedItem();
	String s=(String)o;
	return s;
	}
	}

  public static String getLogDescriptionForBase(double logBase) {
    if (Double.isNaN(logBase)) return null;
    // Exact equality is used, so only exactly 2, 10 or Math.E match; for example, 2.718 throws.
    if( logBase == 2 ) {
      return LOG2_ITEM;
    } else if( logBase == 10 ) {
      return LOG10_ITEM;
    } else if( logBase == Math.E ) {
      return LN_ITEM;
    } else {
      throw new IllegalArgumentException("Unrecognized log base: "+logBase);
    }
  }
}
