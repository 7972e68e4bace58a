package NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Read SD file and output listing of data item tags found in the file.
 */
public class ListTags {
  public static void main (String[] argv) throws IOException {
    // Check command line argument.
    if (argv.length != 1) {
      System.err.println("Usage: must have single filename argument.");
      return;
    }

    // Prepare the SD file for reading.
    BufferedReader br = new BufferedReader(
        new InputStreamReader(new FileInputStream(argv[0])));

    // List data item tags.
    Vector already_seen = new Vector(20);
    String current_line = null;
    // The whole header line is the key, so "> <A>" and "> <A> (7)" are listed separately. Only
    // lines starting with ">" and a space are counted.
    while ((current_line = br.readLine()) != null) {
      if (current_line.startsWith("> ") &&
          !already_seen.contains(current_line)) {
        already_seen.addElement(current_line);
        System.out.println(current_line);
      }
    }
  }
}
