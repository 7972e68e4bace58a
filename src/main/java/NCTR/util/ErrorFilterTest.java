package NCTR.util;

public class ErrorFilterTest {

  public ErrorFilterTest() {
     DBErrorPatternTrigger trig;
     ErrorFilter ef = new ErrorFilter();
     
     ef.activate();

     test();

     ef.deactivate();

     test(); // System.out, etc. has been restored...

     System.out.println( "==============================");

     // 1. Create a message to give the user....
     trig = new DBErrorPatternTrigger(
         "@ORACLE@SUBJECT@Key",
         "Subject ID required for saving","do nothing");

     //2. Action: do something as a result of the messages trigger....
    PatternErrorFilter pef = new PatternErrorFilter();

    // The leading "@" is the delimiter, so the trigger needs ORACLE, SUBJECT and Key on one line.
    pef.addPattern( trig);
    pef.activate();

    test();               // And now the test(s) are also rerouted..

    // This line contains all three patterns, so it satisfies the trigger's check.
    System.out.println( "ORACLE -- SUBJECT -- Key");  // Key should also be captured


     // ef holds the streams saved when it was built, which are the original ones, so this call
     // restores them.
     ef.deactivate();

     test(); // System.out, etc. has been restored...



  }

  private void test() {
     for (int i=1; i<20;i++)
        System.out.println( " "+i);
  }
 
  public static void main( String args[]) {
      new ErrorFilterTest();
  }

}
