/*
 * Reads a delimited text data file of spot measurements, as chosen by a FileColumnSelections, into
 * parallel per-line arrays and wraps them in an ArrayData. doWork reads the column headers, then
 * gets the data lines from readDataLinesFrom, and splits each line with the delimiters kept as
 * tokens, so that empty fields still move the column index on. Each selected column is parsed into
 * its own array, and the coordinate columns are joined into one string per line by coordsToString.
 * On success doWork sets arrayData. If any line fails, it collects the messages in errorMsg and
 * leaves arrayData null, so callers must check both fields after doWork.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.locconversion.ArrayTypeLocConverter;
import NCTR.util.FileUtilities;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class FileDataLoadingTask extends ArrayLoadingTask
{
  /**
   * Column choices for the input file; every index field uses -1 for "column not selected", and
   * doWork reads textDataFile, fieldDelimiters and firstDataLineNumber from it too.
   */
  protected FileColumnSelections textFileCols;
  protected String datasetDescr;
  protected DbDataSetId databaseDataSetId;
  protected String label1Name;
  protected String label2Name;

  protected ArrayTypeLocConverter coordsConverter; 
  
  /**
   * Line length limit handed to the FileUtilities header routines in doWork and readDataLinesFrom.
   */
  protected static final int MAX_LINE_LEN = 4096;
  protected static final int MIN_DELIMS_IN_DATA_ROW = 2; // a row with fewer delimiters than this will not be considered to contain data

  
  /**
   * Only stores the settings; the file is first opened when doWork runs.
   */
  public FileDataLoadingTask( FileColumnSelections text_data_file_cols, String dataset_descr, 
                              String label_1, String label_2,
                              DbDataSetId db_dataset_id,
                              ArrayTypeLocConverter coords_converter )
   throws SQLException, IOException, InstantiationException, ClassNotFoundException, 
          IllegalAccessException
  {                            
    textFileCols = text_data_file_cols;

    datasetDescr = dataset_descr; 
    
    databaseDataSetId = db_dataset_id;
    
    label1Name = label_1;
    
    label2Name = label_2;
    
    this.coordsConverter = coords_converter; 
  }                            
    
    
    /**
     * Sets arrayData on success and errorMsg on failure. A single bad data line is enough to make
     * the whole load return no data.
     */
    @Override public void doWork()
    {
      try
      {
        // ISO-8859-1 maps every byte to one char, so no byte sequence in the file can make
        // decoding fail.
        final BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(textFileCols.textDataFile),"ISO-8859-1"));
        
        // The headers are read first; readDataLinesFrom skips from the file's start on a new reader.
        final List col_hdrs = FileUtilities.getColumnHeaders(is,textFileCols.fieldDelimiters,MAX_LINE_LEN,MIN_DELIMS_IN_DATA_ROW,false);
        
        // Debug output of the headers found (null when the file has none) to standard out.
        System.out.println( "col_hdrs = " + col_hdrs );
        
        // The header reader is closed here because the data lines are read through a second, fresh
        // reader on the same file.
        is.close();
        final List<String> data_lines = readDataLinesFrom(new BufferedReader(new InputStreamReader(new FileInputStream(textFileCols.textDataFile),"ISO-8859-1")), textFileCols.fieldDelimiters, textFileCols.firstDataLineNumber );
  
        // With headers, a channel's description is the header text at its selected index, so each
        // selected index must be inside the header list. Without headers, or with the channel
        // unselected, the fixed defaults are used.
        String channel1_descr = ( (col_hdrs != null) && (textFileCols.channel1Cix != -1) ? 
                                  (String) col_hdrs.get(textFileCols.channel1Cix) :
                                  "ch 1" );  // default channel names, used when the data file has no column headers
        final String channel2_descr = ( (col_hdrs != null) && (textFileCols.channel2Cix != -1) ? 
                                  (String) col_hdrs.get(textFileCols.channel2Cix) :
                                  "ch 2" );
        

        // Coordinate columns are counted only as a contiguous run from coords1Cix: each further
        // index is looked at only if all before it are set. For example, coords1Cix=0,
        // coords2Cix=1 and coords3Cix=-1 give num_coords_cols=2, whatever coords4Cix to coords6Cix
        // hold.
        int num_coords_cols = 0;
        // coords_col_names is null when the file has no headers. coordsToString then writes bare
        // values with no name prefixes.
        final List coords_col_names = (col_hdrs != null ? new ArrayList(4) : null );
        if( textFileCols.coords1Cix != -1 )
        {
          num_coords_cols++;
          if( col_hdrs != null )
            coords_col_names.add( col_hdrs.get(textFileCols.coords1Cix) );
          
          if( textFileCols.coords2Cix != -1 )
          {
            num_coords_cols++;
            if( col_hdrs != null )
              coords_col_names.add( col_hdrs.get(textFileCols.coords2Cix) );
            
            if( textFileCols.coords3Cix != -1 )
            {
              num_coords_cols++;
              if( col_hdrs != null )
                coords_col_names.add( col_hdrs.get(textFileCols.coords3Cix) );
              
              if( textFileCols.coords4Cix != -1 )
              {
                num_coords_cols++;
                if( col_hdrs != null )
                  coords_col_names.add( col_hdrs.get(textFileCols.coords4Cix) );
                
                if( textFileCols.coords5Cix != -1 )
                {
                  num_coords_cols++;
                  if( col_hdrs != null )
                    coords_col_names.add( col_hdrs.get(textFileCols.coords5Cix) );

                  if( textFileCols.coords6Cix != -1 )
                  {
                    num_coords_cols++;
                    if( col_hdrs != null )
                      coords_col_names.add( col_hdrs.get(textFileCols.coords6Cix) );
                  }
                  
                } // if( coords5Cix != -1 ) line
              }  // if( coords4Cix != -1 ) line
              
            }  // if( coords3Cix != -1 ) line
            

          }
        }
        
        
        // One scratch array is reused for every line and reset to nulls at the start of each line.
        // Its length equals the number of names in coords_col_names, which coordsToString relies
        // on.
        final String[] coords = ((num_coords_cols > 0) ? new String[num_coords_cols] : null);

        int[] row_col = new int[2];
        // num_rows and num_cols stay -1 here, so num_lines is always the count of data lines read,
        // and -1 is what ArrayTypeData receives for both.
        int num_rows = -1;
        int num_cols = -1;
        
        final int num_lines = ((num_rows != -1 && num_cols != -1) ? num_rows*num_cols : data_lines.size());
          
        // Each measurement array exists only when its column is selected and is prefilled with
        // NaN. A null array tells ArrayData the quantity is absent, and every line later writes
        // its slot.
        final float[] channel_1 = ( (textFileCols.channel1Cix != -1) ? new float[num_lines] : null );
        if( channel_1 != null )
          Arrays.fill(channel_1,Float.NaN);
        
        final float[] channel_1_sd = ( (textFileCols.channel1PixelSDCix != -1) ? new float[num_lines] : null );
        if( channel_1_sd != null )
          Arrays.fill(channel_1_sd,Float.NaN);

        final float[] channel_1_mean = ( (textFileCols.channel1PixelMeanCix != -1) ? new float[num_lines] : null );
        if( channel_1_mean != null )
          Arrays.fill(channel_1_mean,Float.NaN);

        final float[] saturated_ch1_pixels = ( (textFileCols.saturatedChannel1PixelsCix != -1) ? new float[num_lines] : null );
        if( saturated_ch1_pixels != null )
          Arrays.fill(saturated_ch1_pixels,Float.NaN);
          
        final float[] background_1 = ( (textFileCols.background1Cix != -1) ? new float[num_lines] : null );
        if( background_1 != null )
          Arrays.fill(background_1,Float.NaN);

        final float[] background_1_sd = ( (textFileCols.background1PixelSDCix != -1) ? new float[num_lines] : null );
        if( background_1_sd != null )
          Arrays.fill(background_1_sd,Float.NaN);

        final float[] background_1_mean = ( (textFileCols.background1PixelMeanCix != -1) ? new float[num_lines] : null );
        if( background_1_mean != null )
          Arrays.fill(background_1_mean,Float.NaN);

        final float[] percent_ch1_pixels_over_bg_plus_BSD = ( (textFileCols.percentChannel1PixelsOverBackgroundPlusBSDCix != -1) ? new float[num_lines] : null );
        if( percent_ch1_pixels_over_bg_plus_BSD != null )
          Arrays.fill(percent_ch1_pixels_over_bg_plus_BSD,Float.NaN);
        

        final float[] channel_2 = ( (textFileCols.channel2Cix != -1) ? new float[num_lines] : null );
        if( channel_2 != null )
          Arrays.fill(channel_2,Float.NaN);

        final float[] channel_2_sd = ( (textFileCols.channel2PixelSDCix != -1) ? new float[num_lines] : null );
        if( channel_2_sd != null )
          Arrays.fill(channel_2_sd,Float.NaN);

        final float[] channel_2_mean = ( (textFileCols.channel2PixelMeanCix != -1) ? new float[num_lines] : null );
        if( channel_2_mean != null )
          Arrays.fill(channel_2_mean,Float.NaN);

        final float[] saturated_ch2_pixels = ( (textFileCols.saturatedChannel2PixelsCix != -1) ? new float[num_lines] : null );
        if( saturated_ch2_pixels != null )
          Arrays.fill(saturated_ch2_pixels,Float.NaN);
          
        final float[] background_2 = ( (textFileCols.background2Cix != -1) ? new float[num_lines] : null );
        if( background_2 != null )
          Arrays.fill(background_2,Float.NaN);

        final float[] background_2_sd = ( (textFileCols.background2PixelSDCix != -1) ? new float[num_lines] : null );
        if( background_2_sd != null )
          Arrays.fill(background_2_sd,Float.NaN);

        final float[] background_2_mean = ( (textFileCols.background2PixelMeanCix != -1) ? new float[num_lines] : null );
        if( background_2_mean != null )
          Arrays.fill(background_2_mean,Float.NaN);

        final float[] percent_ch2_pixels_over_bg_plus_BSD = ( (textFileCols.percentChannel2PixelsOverBackgroundPlusBSDCix != -1) ? new float[num_lines] : null );
        if( percent_ch2_pixels_over_bg_plus_BSD != null )
          Arrays.fill(percent_ch2_pixels_over_bg_plus_BSD,Float.NaN);
        
        final float[] p_vals = ( (textFileCols.pvalueCix != -1) ? new float[num_lines] : null );
        if( p_vals != null )
          Arrays.fill(p_vals,Float.NaN);

        // One coordinate string per line, built by coordsToString, or null when no coordinate
        // column is selected.
        final String[] mfr_coords = ((num_coords_cols > 0) ? new String[num_lines] : null);
        
        final String[] gene_ids = ( (textFileCols.geneIdCix != -1) ? new String[num_lines] : null );
        
        final String[] spot_notes = ( (textFileCols.notesCix != -1) ? new String[num_lines] : null );
        
        // The int arrays start at 0 rather than NaN. pixel_counts gets -1 for a line without a
        // value, and flags keeps 0 unless the line's flag parses to a non-zero number.
        final int[] pixel_counts = ( (textFileCols.pixelCountCix != -1) ? new int[num_lines] : null );
        
        final int[] flags = ( (textFileCols.flagCix != -1) ? new int[num_lines] : null );

        // Keeps the flag text exactly as in the file, even when it does not parse as an integer.
        final String[] orig_flags = ( (textFileCols.flagCix != -1) ? new String[num_lines] : null );
        
                // not applicable
        final String array_type_name = null;
        final long[] spot_ids = null;
        final String[] gene_descrs = null;


        // Shared by both per-line catch blocks, so the "suppressed" note is appended at most once
        // in total.
        boolean further_error_output_supressed = false; // used to prevent excessive error output

        int error_free_data_count = 0;  // not currently used
        String tok = null;
        
        // line_ix advances in the loop header, so it advances for failed lines as well. It
        // therefore stays equal to the line's position in data_lines and in the result arrays.
        int line_ix = 0;  // 0-based index of the current data line, also used for line numbers in error messages
        for( Iterator line_it=data_lines.iterator(); line_it.hasNext(); ++line_ix )
        {
          final String line = (String) line_it.next();
          int cix = 0;  // current column index; 0-based, i.e. the first column's index is 0, second is 1 etc.
          tok = null;   // most recently encountered token
          
          try
          {
            String gene_id_str = null;
            
            // Per-line values start as NaN, or -1, 0 and null, so a line that is too short, or
            // that leaves a selected field empty, stores these markers instead of a leftover value
            // from the previous line.
            float c1 = Float.NaN;
            float c2 = Float.NaN;
            float b1 = Float.NaN;
            float b2 = Float.NaN;
            float c1mean = Float.NaN;
            float c2mean = Float.NaN;
            float c1sd = Float.NaN;
            float c2sd = Float.NaN;
            float b1sd = Float.NaN;
            float b2sd = Float.NaN;
            float b1mean = Float.NaN;
            float b2mean = Float.NaN;
            float sat_ch1_pixels = Float.NaN;
            float sat_ch2_pixels = Float.NaN;

            float pct_ch1_over_bg_plus_BSD = Float.NaN;
            
            float pct_ch2_over_bg_plus_BSD = Float.NaN;
            
            int pixel_count = -1;
            
            float p_val = Float.NaN;
            
            String notes = null;
            
            int flag = 0;
            String orig_flag = null;
            

            if( coords != null )
              for( int ix=0; ix < coords.length; ix++ )
                coords[ix] = null;
            
            // Returning the delimiters as tokens is what keeps empty fields in place. For "a,,3"
            // with "," the tokens are "a", ",", ",", "3", so "3" is read at cix 2. Without them it
            // would be taken as column 1.
            final StringTokenizer tkr = new StringTokenizer(line,textFileCols.fieldDelimiters,true);
            
            while( tkr.hasMoreTokens() )
            {
              tok = tkr.nextToken();
              
              // With returned delimiters, each delimiter arrives as its own one-character token.
              // Each one moves the column index on and carries no data.
              if( tok.length() == 1 && textFileCols.fieldDelimiters.indexOf(tok.charAt(0)) != -1 )
              {
                cix++;
                continue;
              }
              
              // Only the first matching branch takes a token, so if two selections share an index,
              // only the earlier one in this chain gets the value. Unselected indices are -1 and
              // can never equal cix, which starts at 0.
              if( cix == textFileCols.coords1Cix )
                coords[0] = tok.trim();
              else
              if( cix == textFileCols.coords2Cix )
                coords[1] = tok.trim();
              else
              if( cix == textFileCols.coords3Cix )
                coords[2] = tok.trim();
              else
              if( cix == textFileCols.coords4Cix )
                coords[3] = tok.trim();
              else
              if( cix == textFileCols.coords5Cix )
                coords[4] = tok.trim();
              else
              if( cix == textFileCols.coords6Cix )
                coords[5] = tok.trim();
              
              else

              if( cix == textFileCols.channel1Cix )
                c1 = Float.parseFloat( tok.trim() );
              else

              if( cix == textFileCols.background1Cix )
                b1 = Float.parseFloat( tok.trim() );
              else

              if( cix == textFileCols.channel2Cix )
                c2 = Float.parseFloat( tok.trim() );
              else
                
              if( cix == textFileCols.background2Cix )
                b2 = Float.parseFloat( tok.trim() );
              else
                
              if( cix == textFileCols.flagCix )
              {
                // Unlike the other fields, the flag is neither trimmed nor required to be numeric.
                // Text such as "bad" or " -50" with spaces fails parseInt, and flag then stays 0
                // for that line.
                orig_flag = tok;  // the unprocessed flag, as it was in the data file
                try
                {
                  // Integer.parseInt accepts a leading sign, so negative flags such as "-50" are
                  // read as they are.
                  flag = Integer.parseInt( tok );
                }
                catch( NumberFormatException nfe )
                {
                  // it's OK; leave as 0
                }
              }
              else
                
              if( cix == textFileCols.notesCix )
                notes = tok.trim();
              else

              if( cix == textFileCols.geneIdCix )
                gene_id_str = tok.trim();
              else

              if( cix == textFileCols.pixelCountCix )
                pixel_count = Integer.parseInt( tok.trim() );
              
              else

              if( cix == textFileCols.channel1PixelSDCix )
                c1sd = Float.parseFloat( tok.trim() );
              else

              if( cix == textFileCols.channel1PixelMeanCix )
                c1mean = Float.parseFloat( tok.trim() );
              else

              if( cix == textFileCols.channel2PixelSDCix )
                c2sd = Float.parseFloat( tok.trim() );
              else

              if( cix == textFileCols.channel2PixelMeanCix )
                c2mean = Float.parseFloat( tok.trim() );
              else
                
              if( cix == textFileCols.background1PixelSDCix )
                b1sd = Float.parseFloat( tok.trim() );
              else
                
              if( cix == textFileCols.background1PixelMeanCix )
                b1mean = Float.parseFloat( tok.trim() );
              else

              if( cix == textFileCols.background2PixelSDCix )
                b2sd = Float.parseFloat( tok.trim() );
              else

              if( cix == textFileCols.background2PixelMeanCix )
                b2mean = Float.parseFloat( tok.trim() );
              else

              if( cix == textFileCols.saturatedChannel1PixelsCix )
                sat_ch1_pixels = Float.parseFloat( tok.trim() );
              else

              if( cix == textFileCols.saturatedChannel2PixelsCix )
                sat_ch2_pixels = Float.parseFloat( tok.trim() );
              else
                  
              if( cix == textFileCols.percentChannel1PixelsOverBackgroundPlusBSDCix )
                pct_ch1_over_bg_plus_BSD = Float.parseFloat( tok.trim() );
              else
                  
              if( cix == textFileCols.percentChannel2PixelsOverBackgroundPlusBSDCix )
                pct_ch2_over_bg_plus_BSD = Float.parseFloat( tok.trim() );
              else

              if( cix == textFileCols.pvalueCix )
                p_val = Float.parseFloat( tok.trim() );
              
              // there are probably no more columns to handle...
            }  // iterating through tokens in a single line
            
            
                   // add all pieces of data from the bits of info acquired above
      
            
            int array_ix = line_ix;  // this assumes that every line has data and is not skipped for some other reason
            
            // Built from the values collected on this line, for example "B1,R3,C7" with
            // Block/Row/Column headers, or "1,3,7" without headers.
            if( coords != null )
              mfr_coords[array_ix] = coordsToString(coords,coords_col_names);
            
            if( gene_ids != null )
              gene_ids[array_ix] = gene_id_str;
            
            if( spot_notes != null )
              spot_notes[array_ix] = notes;
            
            if( pixel_counts != null )
              pixel_counts[array_ix] = pixel_count;
                 
            if( p_vals != null )
              p_vals[array_ix] = p_val;
            
            if( orig_flags != null )
              orig_flags[array_ix] = orig_flag;
            
            // Only non-zero flags are stored. Every other line keeps the array's default of 0.
            if( flags != null && flag != 0 )
              flags[array_ix] = flag;
            
      
            if( channel_1 != null )
              channel_1[array_ix] = c1;
      
            if( channel_2 != null )
              channel_2[array_ix] = c2;
      
            if( background_1 != null )
              background_1[array_ix] = b1;
      
            if( background_2 != null )
              background_2[array_ix] = b2;
      
            if( channel_1_sd != null )
              channel_1_sd[array_ix] = c1sd;
      
            if( channel_2_sd != null )
              channel_2_sd[array_ix] = c2sd;
      
            if( channel_1_mean != null )
              channel_1_mean[array_ix] = c1mean;
      
            if( channel_2_mean != null )
              channel_2_mean[array_ix] = c2mean;
      
            if( background_1_sd != null )
              background_1_sd[array_ix] = b1sd;

            if( background_2_sd != null )
              background_2_sd[array_ix] = b2sd;
      
            if( background_1_mean != null )
              background_1_mean[array_ix] = b1mean;
      
            if( background_2_mean != null )
              background_2_mean[array_ix] = b2mean;
      
            if( saturated_ch1_pixels != null )
              saturated_ch1_pixels[array_ix] = sat_ch1_pixels;
      
            if( saturated_ch2_pixels != null )
              saturated_ch2_pixels[array_ix] = sat_ch2_pixels;
       
            if( percent_ch1_pixels_over_bg_plus_BSD != null )
              percent_ch1_pixels_over_bg_plus_BSD[array_ix] = pct_ch1_over_bg_plus_BSD;

            if( percent_ch2_pixels_over_bg_plus_BSD != null )
              percent_ch2_pixels_over_bg_plus_BSD[array_ix] = pct_ch2_over_bg_plus_BSD;
            
            // Counts lines that reached this point without an exception.
            error_free_data_count++;
          }
          catch( NumberFormatException nfe )
          {
            // Messages are appended while errorMsg is at most 2000 characters. The check comes
            // before the append, so the final text can run one message past that limit. After
            // that, a single suppression note is added and later errors are dropped.
            if( errorMsg == null )
              errorMsg = "";
            
            if( errorMsg.length() <= 2000 )
            {
              String msg = "On data line # " + (line_ix+1) + ", column #" + (cix + 1) + ": " + "Number was expected, got \"" + tok + "\" instead.\n";
  
              errorMsg += msg;
            }
            else
              if( ! further_error_output_supressed )
              {
                further_error_output_supressed = true;
                
                errorMsg += "\n<Further error output supressed>\n";
                
                System.err.println( "\n<Further error output supressed>\n" );
              }
          }
          catch( Exception e )
          {
            if( errorMsg == null )
              errorMsg = "";
            
            if( errorMsg.length() <= 2000 )
            {
              // The stack trace is printed only while the message text is below the limit, so a
              // file where every line fails does not flood the error stream.
              e.printStackTrace(); // The errror message is not likely to be helpful enough by itself, so print stack trace....
          
              // Covers failures other than number parsing; cix and line_ix still point at the
              // token being handled when it was thrown.
              errorMsg += "Unexpected problem on data line # " + (line_ix+1) + ", column #" + (cix + 1) + ": " + e.getMessage() + "\n";
              
              System.err.println(errorMsg);
            }
            else
              if( ! further_error_output_supressed )
              {
                further_error_output_supressed = true;
                
                errorMsg += "\n<Further error output supressed>\n";
                
                System.err.println( "\n<Further error output supressed>\n" );
              }
          }
        }  // iterating through lines with data within the file
        
        // Any line error, or an errorMsg that was already set before this run, means no data is
        // returned, even if most lines parsed.
        if( errorMsg == null ) // if no errors produced from the above block
        {
          // The array-type part gets only line count, coordinates and gene ids; the name, spot ids
          // and gene descriptions are null, and rows/columns are -1.
          final ArrayTypeData atype_data = new ArrayTypeData(array_type_name, num_lines, num_rows, num_cols, spot_ids, mfr_coords, 
                                                             gene_ids, textFileCols.geneIdType, gene_descrs);
    
          arrayData = new ArrayData(atype_data, channel_1, channel_1_sd, channel_1_mean, saturated_ch1_pixels, background_1, 
                                    background_1_sd, background_1_mean, percent_ch1_pixels_over_bg_plus_BSD,
                                    channel_2, channel_2_sd, channel_2_mean, saturated_ch2_pixels, background_2, 
                                    background_2_sd, background_2_mean, percent_ch2_pixels_over_bg_plus_BSD,
                                    flags, orig_flags, spot_notes,
                                    pixel_counts, p_vals,
                                    datasetDescr, databaseDataSetId, 
                                    label1Name, label2Name, channel1_descr, channel2_descr );
        }
        else  // there is an error message - there were some errors - so don't return data
          arrayData = null;
      }
      catch( Exception e )
      {
        // Reached for errors outside the per-line handling, such as a failure opening or reading
        // the file. It also covers an out-of-range header lookup for the channel or coordinate
        // names.
        System.err.println( "Caught the following exception in FileDataLoadingTask.doWork(): " );
        e.printStackTrace();

        // Replaces, rather than adds to, any per-line messages collected so far.
        errorMsg = "Unexpected error: " + e.getMessage();
        arrayData = null;
      }
    }
    
    
    /**
     * Joins the coordinate values with commas, each prefixed by its column name when names exist.
     * Block, row and column headers are shortened to B, R and C. For example, values {"1","3","7"}
     * under headers "Block", "\"Row\"" and "Col" give "B1,R3,C7", while a header "X" would give
     * "X1". StringBuilder.append writes "null" for an entry that was not present on the line.
     */
    protected static String coordsToString( final String[] coords, final List coords_col_names )
    {
      final StringBuilder buf = new StringBuilder();  // using StringBuilder instead of StringBuffer as this is being used without synchronization
      for( int ix=0; ix < coords.length; ix++ )
      {
        if( ix != 0 )
          buf.append(',');
        
        if( coords_col_names != null )
        {
          // Requires coords_col_names to have at least coords.length entries. doWork builds both
          // from the same contiguous column count.
          String coord_col_name = (String) coords_col_names.get(ix);
          
          // The closing quote is removed only when there was an opening one, so a name like
          // "Row\"" keeps its quote and will not match "row".
          if( coord_col_name.startsWith("\"") )
          {
            coord_col_name = coord_col_name.substring(1);
            if( coord_col_name.endsWith("\"") )
              coord_col_name = coord_col_name.substring(0,coord_col_name.length()-1);
          }
          
          // Matching ignores case and is done after quote removal. A header such as "ROW" becomes
          // "R", and any other name is used as written.
          final String coord_name_lower = coord_col_name.toLowerCase();
          if( coord_name_lower.equals("block") ) coord_col_name = "B";
          if( coord_name_lower.equals("row") ) coord_col_name = "R";
          if( coord_name_lower.equals("column") || coord_name_lower.equals("col") ) coord_col_name = "C";
          
          buf.append(coord_col_name);
        }
          
        buf.append( coords[ix] );
      }
      
      return buf.toString();
    }
    
    
    /**
     * Positions the reader at the first data line and returns every line that
     * FileUtilities.nextNonBlankLineFrom yields until it returns null. The reader is closed before
     * returning, so the caller must not reuse it.
     */
    protected static List<String> readDataLinesFrom( final BufferedReader is, final String delims, final int first_data_line_num )
     throws IOException
    {
      String line;
      
      if( first_data_line_num >= 1 )
      {
           // skip the lines preceding the first data line
        for( int skip=first_data_line_num-1; skip > 0; skip-- )
          line = is.readLine();
      }
      else // no first data line number given: skip the column headers line
      {
        // Values of 0 or below mean no start line was given. The header line is then located and
        // consumed with the same delimiter and length rules used to find the headers in doWork.
        FileUtilities.readColumnHeadersLine(is,delims, MAX_LINE_LEN, MIN_DELIMS_IN_DATA_ROW);
      }

      // 5000 is only an initial capacity; the list grows for larger files.
      final ArrayList data_lines = new ArrayList(5000);
      
      while( (line = FileUtilities.nextNonBlankLineFrom(is)) != null )
        data_lines.add(line);

      is.close();
      
      return data_lines;
    }
  
}  // class FileDataLoadingTask
