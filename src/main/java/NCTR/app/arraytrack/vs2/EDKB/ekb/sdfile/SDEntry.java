package NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * One SD record: a molfile section ending in "M END", then data items, then "$$$$". A single
 * object is reused for successive entries through nextEntry.
 */
public class SDEntry implements Cloneable {
  private BufferedReader entryStream;
  private String         compoundName;
  private StringBuffer   molfileSection;
  private Vector         dataItems;   
  private Vector         lastEntryLines;   
  /**
   * A running total over all entries this object has read, used to report positions.
   */
  private long           lineCount = 0;

  /** Line that terminates an entry. */
  private static final String END_ENTRY_LINE = "$$$$";

  // Constructors

  public SDEntry () {
    molfileSection = new StringBuffer(4000);
    dataItems      = new Vector(50, 50);
    lastEntryLines = new Vector(200);
  }

  /**
   * Stores the stream used by the no-argument nextEntry and skipEntry. The no-argument constructor
   * leaves it null, so with that constructor the overloads that take a reader must be used.
   */
  public SDEntry (BufferedReader entry_stream) {
    this();
    this.entryStream = entry_stream;
  }

  // Methods

  /**
   * Advances to the next entry in an SD file returning true if successful.
   * @return        True if the next entry was read and false if there was
   *                no next entry.
   */
  public boolean nextEntry (BufferedReader bufd_reader)
      throws IOException, FormatErrorException, UnexpectedNextEntryException {
    // Reinitialize all instance variables.
    // Note: it is actually preferable that stream-dependent variables
    //       not be cleared unless we succeed in reading the new
    //       next entry.  However, in practice, clients should null out
    //       references to an entry on error conditions anyway and
    //       continue to read at the next line in the stream.
    molfileSection.setLength(0);
    // Fields are cleared before reading, so after an exception the object holds a partial entry.
    dataItems.removeAllElements();
    compoundName = null;
    if (lastEntryLines == null)
      lastEntryLines = new Vector(200); 
    else
      lastEntryLines.removeAllElements();

    // Do not catch the IOException or UnexpectedNextEntryException -- throw it.
    try {
      // The molfile section must be read before the data items. Only the molfile read signals end
      // of stream. The lines read are added to lineCount even when an exception is thrown.
      readMolfileSection(bufd_reader);
      readDataItemsSection(bufd_reader);
    } catch (EOFException eof_exc) {
      return false;
    } finally {
      // Update total count of lines read, even if an error occurred.
      lineCount += lastEntryLines.size();
    }
    return true;
  }

  /**
   * Advances to the next entry in an SD file returning true if successful.
   * @return        True if the next entry was read and false if there was
   *                no next entry.
   */
  public boolean nextEntry ()
      throws IOException, FormatErrorException, UnexpectedNextEntryException {
    return nextEntry(entryStream);
  }

  /** Returns the "molfile section" of the read entry. */
  public String getMolfileSection () {
    return molfileSection.toString();
  }

  /** Gets objects of type SDDataItem (so it can address their 
   * fieldname as well as value entries). 
   * @return A clone of the vector of data items.
   */
  public Vector getDataItems () {
    // The vector is copied shallowly, so the SDDataItem objects themselves are shared.
    return (Vector)dataItems.clone();    // return a copy of vector, not direct reference
  }

  /** Gets objects of type SDDataItem (so it can address their 
   * fieldname as well as value entries). */
  public SDDataItem getDataItem (int index) {
    return (SDDataItem)dataItems.elementAt(index);
  }

  /**
   * Gets the value of the field with the specified name (case-insensitive);
   * if the value contains multiple lines, they will be returned joined
   * together into a single string, delimited by the newline characters ('\n').
   * If there is no field with the given name, then null is returned. If more
   * than one field exists with the same name, the last one is returned.
   */
  public String getFieldValue (String field_name) {
    // Searching backwards makes the last item with a given name win. getFieldName is never null,
    // because items without a name are rejected.
    for (int ix = dataItems.size() - 1; ix >= 0; ix--) {
      SDDataItem curr_item = (SDDataItem)dataItems.elementAt(ix);
      if (curr_item.getFieldName().equalsIgnoreCase(field_name))
        return curr_item.getFieldValue();
    }
    return null;
  }

  /**
   * Gets the raw text lines read for the last entry, each followed by a
   * newline character.
   * @return The text of the last entry, or null if no line buffer exists.
   */
  public String getLastEntryText () {
    // Cast elements explicit since the Vector interface is weak.
    if (lastEntryLines == null)
      return null;
    // The buffer is sized exactly: lines "ab" and "c" give 3 characters plus 2 newlines, so 5.
    int len   = 0; 
    int lines = lastEntryLines.size();
    for (int ix = lines-1; ix >= 0; ix--)
      len += ((String)lastEntryLines.elementAt(ix)).length();
    len += lines;  // count retained new-line characters
    StringBuffer ret_str_buf = new StringBuffer(len);
    for (int ix = 0; ix < lines; ix++) {
      ret_str_buf.append((String)lastEntryLines.elementAt(ix));
      ret_str_buf.append('\n');
    }
    return ret_str_buf.toString();
  } 

  /** 
   * Get line number within the overall stream (can be used as a proxy of 
   * the stream position or as a means of reporting errors with an accurate
   * line number).
   * @return Cumulative count of lines.
   */
  public long getLineCount () {
    return lineCount;
  }

  // Parsing of elementary pieces

  /**
   * Read the molfile section -- we don't actually analyze or parse it.
   * Lines retrieved by this method are appended into the instance buffer.
   */
  protected void readMolfileSection (BufferedReader bufd_reader)
      throws IOException, FormatErrorException, EOFException {
    String next_line;
    // Molfile lines are kept as read, including leading spaces. "//" lines are dropped from the
    // section but still logged.
    while ((next_line = getNextNonCommentLine(bufd_reader)) != null) { 
      // The rest of the entry is skipped first, so after the exception the stream is at the next
      // entry.
      if (next_line.startsWith(">")){
        skipEntry(bufd_reader);
        throw new FormatErrorException(
          "'>' line encountered in molfile section: missing 'M END' terminator to molfile section.");
      }
      else if (isTerminatorOfEntry(next_line))
        throw new FormatErrorException("End of entry without end of molfile section");
      molfileSection.append(next_line).append("\n");
      // The terminator line itself is kept in the section.
      if (isTerminatorOfMolfileSection(next_line))
        break;
    }
    // End of stream anywhere in the molfile section, even after some lines, makes nextEntry return
    // false.
    if (next_line == null)
      throw new EOFException();
  }

  /**
   * Read the data items section; adds them to the Vector of data items.
   * Reading stops normally when no more data items remain. On a
   * FormatErrorException, skipEntry() is called and the exception re-thrown.
   */
  protected void readDataItemsSection (BufferedReader bufd_reader)
      throws IOException, FormatErrorException, UnexpectedNextEntryException {
    try {
      while (true) {
        SDDataItem data_item = new SDDataItem(bufd_reader, lastEntryLines);
                                                 // ^Constructor may consume several lines.
        dataItems.addElement(data_item);
      }
    } catch (NoMoreDataItemsException e) { }        // No problem.
    catch (FormatErrorException fee) {
      // Skipping here lets the caller continue with the next entry after catching the exception.
      skipEntry(bufd_reader);
      throw fee;
    } 
    // Do not catch UnexpectedNextEntryException because there is nothing to clean up
    // (skipEntry() did not know where the next entry began).
  }

  /**
   * Skips the rest of the entry in the stream.
   * This puts it to just before the start of the next entry (if any exists)
   * or its end-of-stream.
   */
  public void skipEntry (BufferedReader bufd_reader) throws IOException {
    String next_line;
    // Consumes lines up to and including "$$$$", skipping blank and "//" lines.
    while ((next_line = getNextNonBlankNonCommentLineTrimmed(bufd_reader)) != null &&
            ! isTerminatorOfEntry(next_line)) { /* body is empty */ }
  }

  public void skipEntry () throws IOException {
    skipEntry(this.entryStream);
  }

  // Simplified validation predicates

  /** 
   * Determines whether the string consists of a molfile section terminator.
   * Accepts both "M END" and "MEND" variations.
   */
  protected static boolean isTerminatorOfMolfileSection (String
          line_in_question) {
    // Matches "M  END" with any spacing and also "MEND". Molfile lines are not trimmed, so a
    // leading space prevents a match.
    if (line_in_question.startsWith("M") && line_in_question.endsWith("END"))
      return true;
    return false;
  }

  /** Determines whether the string consists of an entry terminator. */
  public static boolean isTerminatorOfEntry (String line_in_question) {
    // This is an exact match, so callers that don't trim will not match "$$$$" with surrounding
    // spaces.
    return line_in_question.equals(END_ENTRY_LINE);
  }

  // Utility methods

  /**
   * Reads the next line of text, after trimming whitespace.  If end-of-stream
   * is encountered null is returned.  Blank lines and lines starting
   * with "//" are not returned but simply consumed from input stream.
   * <p>All lines, including non-returned ones, are added to the vector
   * of last entry lines.</p>
   */
  protected String getNextNonBlankNonCommentLineTrimmed (BufferedReader bufd_reader)
      throws IOException {
    String next_line;
    while ((next_line = bufd_reader.readLine()) != null) {
      // The raw line is stored before trimming, so getLastEntryText reproduces the input text.
      lastEntryLines.addElement(next_line);
      next_line = next_line.trim();
      if (! next_line.equals("") && ! next_line.startsWith("//"))
        break;
    }
    return next_line;
  }

  /**
   * Reads the next line of text, without trimming any whitespace.  
   * If end-of-stream is encountered null is returned.  
   * Lines starting with "//" are not returned but simply consumed 
   * from input stream. All lines read are added to the vector of last
   * entry lines.
   */
  protected String getNextNonCommentLine (BufferedReader bufd_reader)
      throws IOException {
    String next_line;
    while ((next_line = bufd_reader.readLine()) != null) {
      lastEntryLines.addElement(next_line);
      if (! next_line.startsWith("//"))
        break;
    }
    return next_line;
  }

} // end: class SDEntry
