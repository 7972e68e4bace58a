/*
 * Reports Java heap figures from Runtime in whole megabytes, each getter printing its value before
 * returning it; main prints the figures, fills a large list, then prints them again.
 */
package NCTR.util;

import java.util.ArrayList;

public class JVMMemUtil {

   /**
    * Bytes per megabyte; integer division truncates, so 1572863 bytes reports as 1 MB.
    */
   private final static int MegaBytes = (1024*1024);

   public static long getJVMFreeMemMB() {
       long freeMemory = Runtime.getRuntime().freeMemory()/MegaBytes;
       System.out.println("JVM freeMemory: " + freeMemory);
       return freeMemory;
   }
  
   public static long getJVMTotalMemMB() {
       long totalMemory = Runtime.getRuntime().totalMemory()/MegaBytes;
       System.out.println("totalMemory in JVM shows current size of java heap : " + totalMemory );
       return totalMemory;
   }

   public static long getJVMMaxMemMB() {
       long maxMemory = Runtime.getRuntime().maxMemory() / MegaBytes;
       System.out.println( "maxMemory in JVM: " + maxMemory );
	return maxMemory;
   }

   public static long getJVMUsedMemMB() {
       long usedMemory = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().freeMemory())/MegaBytes;
       System.out.println( "Used Memory in JVM: " + usedMemory );
	return usedMemory;
   }

   public static void main(String args[]) {
      // Each getter also prints its own line, so every figure appears twice in main's output.
      System.out.println("JVM freeMemory: " + getJVMFreeMemMB() );

      System.out.println("JVM totalMemory also equals to initial heap size of JVM : " + getJVMTotalMemMB() );

      System.out.println("JVM maxMemory also equals to maximum heap size of JVM: " + getJVMMaxMemMB() );

	ArrayList objects = new ArrayList();

	// Ten million adds of one interned literal grow the list's backing array rather than
	// allocating new strings.
	for (int i = 0; i < 10000000; i++) {
	   objects.add("27100");
	}

       // Read again after the fill so the numbers reflect the heap growth.
       long freeMemory = Runtime.getRuntime().freeMemory()/MegaBytes;
       long totalMemory = Runtime.getRuntime().totalMemory()/MegaBytes;
       long maxMemory = Runtime.getRuntime().maxMemory() / MegaBytes;

       System.out.println( "Used Memory in JVM: " + (maxMemory-freeMemory) );
       System.out.println( "freeMemory in JVM: " + freeMemory );
       System.out.println( "totalMemory in JVM shows current size of java heap : " + totalMemory );
       System.out.println( "maxMemory in JVM: " + maxMemory );
   }
}
