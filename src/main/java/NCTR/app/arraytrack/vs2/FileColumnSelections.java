/*
 * Holds the column choices for one delimited text data file, plus per-channel labels. Every column
 * index field defaults to -1, meaning no column is chosen. switchChannels swaps the channel 1 and
 * channel 2 indexes, and clearChannelColumnIndexes resets them. loadArrayDatas feeds these
 * selections to a FileDataLoadingTask and returns the single array it loads.
 */
package NCTR.app.arraytrack.vs2;

import java.io.File;

public class FileColumnSelections extends DataSourceSelections implements Cloneable
{
  public File textDataFile;
  public int firstDataLineNumber;
  public String fieldDelimiters;
  public String columnHeadersLine;
  /**
   * A value of -1 in any ...Cix field means that column was not selected.
   */
  public int coords1Cix = -1, coords2Cix = -1, coords3Cix = -1, coords4Cix = -1, coords5Cix = -1, coords6Cix = -1;
  public int geneIdCix = -1;  public String geneIdType;
  public int channel1Cix = -1;  public Double channel1LogBase;
  public int channel1PixelSDCix = -1, channel1PixelMeanCix = -1, background1Cix = -1, background1PixelSDCix = -1, background1PixelMeanCix = -1, percentChannel1PixelsOverBackgroundPlusBSDCix = -1;
  public int saturatedChannel1PixelsCix = -1;
  public String channel1Label;
  public int channel2Cix = -1, channel2PixelSDCix = -1, channel2PixelMeanCix = -1, background2Cix = -1, background2PixelSDCix = -1, background2PixelMeanCix = -1, percentChannel2PixelsOverBackgroundPlusBSDCix = -1;
  public int saturatedChannel2PixelsCix = -1;
  public String channel2Label;
  public int flagCix = -1;
  public int notesCix = -1;
  public int pvalueCix = -1;
  public int pixelCountCix = -1;

  /**
   * Swaps eight index pairs between the channels: signal, background, their pixel SDs and means,
   * percent over background plus SD, and saturated pixels. Gene id, coordinates, flag, notes,
   * p-value and pixel count stay as they are. Labels swap only when switch_label_values_too is
   * true.
   */
  public void switchChannels(boolean switch_label_values_too)
  { int old_ch1 = channel1Cix, old_bg1 = background1Cix, old_ch1_sd = channel1PixelSDCix, old_bg1_sd = background1PixelSDCix, old_pct_ch1 = percentChannel1PixelsOverBackgroundPlusBSDCix, old_sat_ch1 =
      saturatedChannel1PixelsCix, old_ch1_mean = channel1PixelMeanCix,
      old_bg1_mean = background1PixelMeanCix;
    channel1Cix = channel2Cix;
    background1Cix = background2Cix;
    channel1PixelSDCix = channel2PixelSDCix;
    background1PixelSDCix = background2PixelSDCix;
    percentChannel1PixelsOverBackgroundPlusBSDCix = percentChannel2PixelsOverBackgroundPlusBSDCix;
    saturatedChannel1PixelsCix = saturatedChannel2PixelsCix;
    channel1PixelMeanCix = channel2PixelMeanCix;
    background1PixelMeanCix = background2PixelMeanCix;
    channel2Cix = old_ch1;
    background2Cix = old_bg1;
    channel2PixelSDCix = old_ch1_sd;
    background2PixelSDCix = old_bg1_sd;
    percentChannel2PixelsOverBackgroundPlusBSDCix = old_pct_ch1;
    saturatedChannel2PixelsCix = old_sat_ch1;
    channel2PixelMeanCix = old_ch1_mean;
    background2PixelMeanCix = old_bg1_mean;
    if ( switch_label_values_too )
    {
      String orig_label_1 = channel1Label;
      channel1Label = channel2Label;
      channel2Label = orig_label_1;
    }
  }
  /**
   * Sets the same eight indexes of both channels to -1 and leaves all other selections unchanged.
   */
  public void clearChannelColumnIndexes()
  {  channel2Cix = channel1Cix = -1;
    background2Cix = background1Cix = -1;
    channel2PixelSDCix = channel1PixelSDCix = -1;
    background2PixelSDCix = background1PixelSDCix = -1;
    percentChannel2PixelsOverBackgroundPlusBSDCix = percentChannel1PixelsOverBackgroundPlusBSDCix = -1;
    saturatedChannel2PixelsCix = saturatedChannel1PixelsCix = -1;
    channel2PixelMeanCix = channel1PixelMeanCix = -1;
    background2PixelMeanCix = background1PixelMeanCix = -1;
  }

  /**
   * A file selection gives exactly one data set, matching the one-element array returned by
   * loadArrayDatas.
   */
  public int numDataSets() { return 1; }

  /**
   * Runs the loading task on the calling thread. Any exception, including one from a null
   * textDataFile, is printed to stderr and turns into a null return, so callers must check for
   * null.
   */
  public ArrayData[] loadArrayDatas(boolean monitor_progress) {
  try {
    ArrayLoadingTask loading_task = new FileDataLoadingTask(this,"Data from file " +textDataFile.getName(),channel1Label,channel2Label,null,null);
    loading_task.doWork();
    return new ArrayData[] { loading_task.arrayData() };
  } catch ( Exception e ) {
    System.err.println(e);
    return null;
  }
  }
  
  /**
   * Copies through super.clone and returns null if cloning is refused.
   */
  public Object clone()
  {
    try {
      return super.clone();
    } catch ( CloneNotSupportedException cnse ) {  // This should never happen...
      System.err.println("Huh? Can't clone FileColumnSelections:  "+cnse);
      return null;
    }
  }

  public FileColumnSelections()
  {
  }

}
