package NCTR.util.math;

/** Holder of the x 'column' of data elements in a statistics calculation  */
public class XHolder {
   /**
    * Plain public field with no checks; callers read and write it directly.
    */
   public double x;
}
