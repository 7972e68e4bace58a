/*
 * Command-line tool that loads every non-directory entry of the jar files named as arguments into
 * one shared list, then reports entries whose names match a regular expression and names found in
 * more than one jar. main calls scanJar for each path as it reads the arguments, so all scanning
 * is done before showPat or showDups run. showDups reorders the shared list by entry name.
 */
package NCTR.util.jar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public class WhichJar  {


   /**
    * One scanned entry: the jar path it came from, its full name inside the jar, and its
    * modification time in milliseconds (-1 when the jar records none).
    */
   class EntryInfo implements Comparable {

      String jarName;   
      String className;
      long time;
   
      public EntryInfo() {
         jarName = null;
         className = null;
         time = 0;
      }
   
      public EntryInfo(String _jarName, String _className, long _time) {
         jarName = _jarName;
         className = _className;
         time = _time;
      }
      
      /**
       * Compares by entry name only, so same-named entries from different jars are equal and sort
       * next to each other.
       */
      public int compareTo(Object o) {
         EntryInfo e = (EntryInfo) o;
         return className.compareTo(e.className);
      }
      
      public String toString() {
         Date d = new Date(time);
         return jarName + " : " + className + " " + d;
      }
   }
   
   ArrayList<EntryInfo> list = new ArrayList<EntryInfo>();


   public WhichJar() {
   }

   
   public void scanJar(String fname) {
      try {
         JarFile jf = new JarFile(fname);
      
         Enumeration<JarEntry> entries = jf.entries();
         for (Enumeration e = entries; e.hasMoreElements() ;) {
            JarEntry entry = (JarEntry) e.nextElement();
         
            if (entry != null && !entry.isDirectory() && !entry.getName().startsWith("META-INF")) {
               EntryInfo info = new EntryInfo(fname, entry.getName(), entry.getTime());
               list.add(info);
            }   
         }
      }
      catch(Exception e) {
         // A jar that cannot be read is reported and skipped. Entries already added from it stay,
         // and later arguments are still scanned.
         System.out.println("*** Error scanning " + fname + " " + e);
         System.out.println("");
      }
   }


   public void showPat(String pat) {
      for(EntryInfo entry : list) {
         // Pattern.matches must match the whole entry name, so .*Foo\.class is needed to find Foo
         // in any package.
         if (Pattern.matches(pat, entry.className)) {
            System.out.println(entry);
         }
      }
   }


   public void showDups() {
   
      Collections.sort(list);

      // Compares neighbouring pairs, so a name found in jars A, B and C prints A,B then B,C. An
      // empty list never enters the loop.
      for(int i = 0; i < list.size()-1; i++) {
         EntryInfo a = list.get(i);
         EntryInfo b = list.get(i+1);
         
         if (a.className.equals(b.className)) {
            System.out.println(a);      
            System.out.println(b);      
            System.out.println("");      
         }
      }
   }



   public static void main(String[] args) {

      boolean dupFlag = false;
      boolean patFlag = false;
      boolean havePattern = false;
      String pattern = "";
      
      WhichJar wj = new WhichJar();
      
      for(String s : args) {
         if (s.equals("-?")){
            System.out.println("How to use: NCTR.util.jar.WhichJar {options} {jar file} {jar file} {jar file} ");
            System.out.println("    options: ");
            System.out.println("              -?                           print this help   ");
            System.out.println("              -p 'class name pattern'      report all the jar files that contain class names matching this pattern ");
            System.out.println("              -d                           display classes defined in multiple jar files ");
         }
         else if (s.equals("-d")){
            dupFlag = true;
         }
         else if (s.equals("-p")){
            patFlag = true;
         }
         else if (patFlag) {
            // The argument right after -p is always taken as the pattern, and a later -p pattern
            // replaces an earlier one.
            pattern = s;
            patFlag = false;
            havePattern = true;
         }
         else {
            wj.scanJar(s);
         }
      }
      
      if (havePattern) {
         wj.showPat(pattern);
      }
      
      if (dupFlag) {
         wj.showDups();
      }
   }
}
