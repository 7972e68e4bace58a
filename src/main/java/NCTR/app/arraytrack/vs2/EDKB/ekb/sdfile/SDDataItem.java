package NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One data item of an SD entry: a header line starting with '>', followed by value lines up to a
 * blank line.
 */
public class SDDataItem {
  protected String     externalRegistryID; 
  protected long       internalRegistryID;
  protected String     fieldName;     
  protected long       fieldNumber;
  protected boolean    pushBackWarningGiven = false;
  protected StringBuffer fieldValue;

  /**
   * Read in, parse, extract, etc. the data item found at the current
   * position in the (buffered) SDFile (input) stream.
   */
  SDDataItem (BufferedReader bufd_reader, Vector audit_log)
      throws FormatErrorException, NoMoreDataItemsException,
             IOException, UnexpectedNextEntryException {
    // -1 marks an absent number. The duplicate checks below rely on this value.
    internalRegistryID = -1L;
    fieldNumber        = -1L;
    // Leading blank lines are skipped. End of stream or "$$$$" means the entry has no more items.
    String next_line = getNextNonBlankLineTrimmed(bufd_reader, audit_log);

    // Check for a terminator of the record.
    if (next_line == null ||
        SDEntry.isTerminatorOfEntry(next_line)) 
      throw new NoMoreDataItemsException();
    if (! next_line.startsWith(">")) 
      throw new FormatErrorException(
        "'>' expected when trying to read new data item");

    // Pop off opening '>' and parse the rest of the line.
    next_line = next_line.substring(1, next_line.length());
    // Header tokens are split on whitespace: "(X1)" is the external id, "<MW>" the field name,
    // "DT3" field number 3, and any other token is read as the internal id. A field name
    // containing a space splits into separate tokens and is rejected.
    StringTokenizer str_tok = new StringTokenizer(next_line);
    try {
      while (str_tok.hasMoreTokens()) {
        String tok = str_tok.nextToken();
        if (tok.startsWith("(") && tok.endsWith(")")) {
          if (externalRegistryID != null)
            throw new FormatErrorException(
              "External registry id encountered twice in data item header line");
          externalRegistryID = tok.substring(1, tok.length()-1);
        } else if (tok.startsWith("<") && tok.endsWith(">")) {
          if (fieldName != null)
            throw new FormatErrorException(
              "Field name encountered twice in data item header line");
          fieldName = tok.substring(1, tok.length()-1);
        } else if (tok.startsWith("DT")) {
          try {
            if (fieldNumber != -1)
              throw new FormatErrorException(
                "Field number encountered twice in data item header line");
            // A bare "DT" leaves an empty number, which is reported as an unexpected token.
            fieldNumber = Long.parseLong(tok.substring(2, tok.length()));
          } catch (NumberFormatException e) {
            throw new FormatErrorException(
              "Unexpected token in data item header: " + tok);
          }
        } else {
          // Probably should not be encountered for SD files.
          try {
            if (internalRegistryID != -1)
              throw new FormatErrorException(
                "Internal registry id encountered twice in data item header line");
            internalRegistryID = Long.parseLong(tok);
          } catch (NumberFormatException e) {
            throw new FormatErrorException(
              "Unexpected token in data item header: " + tok);
          }
        }
      }
    } catch (NoSuchElementException e) { /* No problem. */ }
    // The field name is the only part of the header that must be present.
    if (fieldName == null)
      throw new FormatErrorException(
        "No field name in data item header line");

    // Now read in the value(s) of the data item.
    fieldValue = new StringBuffer(200);
    boolean stream_markable = bufd_reader.markSupported();
    if (! stream_markable && ! pushBackWarningGiven) {
      pushBackWarningGiven = true;
      System.err.println("Warning: the input stream does not support pushback operations, so strict conformance to having blank lines after all data items is necessary.");
    }
    // The mark lets a "$$$$" line that directly follows the value be pushed back. A value line
    // longer than 400 characters can invalidate the mark, and reset then throws.
    if (stream_markable) 
      bufd_reader.mark(400);
    boolean first_line_of_value = true;
    while ((next_line = bufd_reader.readLine()) != null) {
      if (audit_log != null)
        audit_log.addElement(next_line);
      // Values are trimmed line by line, so indentation is lost, and a whitespace-only line ends
      // the value.
      next_line = next_line.trim();
      if (next_line.equals(""))
        break;
      else if (! SDEntry.isTerminatorOfEntry(next_line)) {
        // Multi-line values are joined with '\n', e.g. "a" and "b" become "a\nb".
        fieldValue.append((first_line_of_value ? "" : "\n") + next_line);
        first_line_of_value = false;
        // The mark is moved past each accepted line, so reset returns to just before the
        // terminator.
        if (stream_markable) 
          bufd_reader.mark(400);
      } else { 
        // The entry terminator followed the value without a blank line;
        // push it back so the entry can see it.
        if (! stream_markable)
          throw new UnexpectedNextEntryException(
            "Unexpected end of entry line ($$$$) was read, which could not be pushed back onto the stream." +
            " Data items should be terminated with a blank line, even those at the end of an entry.");
        // The terminator line is taken out of the log here because reading it again logs it again.
        if (audit_log != null)
          audit_log.removeElementAt(audit_log.size() - 1);
        bufd_reader.reset();
        break;
      }
    }
  } // end: constructor

  // Methods

  /** 
   * Gets the "external registry ID" associated with the data item.  
   * This is returned as a String since external registry IDs are often
   * string text, sometimes numeric text, and sometimes a mixture of both.
   * @return The external registry ID or null if none. */
  public String getExternalRegistryID() {
    return externalRegistryID;
  }

  /** Gets the "internal registry ID" associated with the data item.
   * @return The internal registry ID or -1 if none. */
  public long getInternalRegistryID() {
    return internalRegistryID;
  }

  /** Gets the field name of the data item. */
  public String getFieldName() {
    return fieldName;
  }

  /** Gets the field number of the data item.
   * @return The field number or -1 if none. */
  public long getFieldNumber() {
    return fieldNumber;
  }

  /** 
   * Gets the text value of the data item as a String. 
   * Multiple lines in the original file of data item value text are joined
   * with newline characters.
   */
  public String getFieldValue () {
    return fieldValue.toString();
  }

  // Utility methods

  /**
   * Reads lines from the stream until a non-blank line is found and
   * returns it trimmed, or null at end of stream.
   */
  protected String getNextNonBlankLineTrimmed (BufferedReader bufd_reader, Vector audit_log)
      throws IOException {
    String next_line;
    // Every line read, including blank ones, goes into the audit log untrimmed.
    while ((next_line = bufd_reader.readLine()) != null) {
       if (audit_log != null)
	        audit_log.addElement(next_line);
       next_line = next_line.trim();
       if (! next_line.equals(""))
          break;
    }
    return next_line;
  }

} // end: class SDDataItem
