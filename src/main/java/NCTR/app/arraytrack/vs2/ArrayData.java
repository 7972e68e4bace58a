package NCTR.app.arraytrack.vs2;

/**
 * Wraps raw data, flags and other information read from microarray data tables
 * or microarray-format datafiles.
 *
 */
public class ArrayData implements Cloneable {
	// The array type data describes basic info about the array - name, spatial layout,
	// geneIDs, etc.
	private ArrayTypeData arrayTypeData;
	
	// Number of columns, cached from the array type data for index calculations.
	private final int numCols;

	// Naming information
	private String dataSetName;
	/**
	 * May be null. It is passed through unchanged by withFlags and
	 * withReversedChannelDependentData.
	 */
	private DbDataSetId databaseDataSetId;
	/**
	 * Channel 1 and channel 2 names. withReversedChannelDependentData swaps each pair along with
	 * the data.
	 */
	private String label1Name, label2Name, sample1Descr, sample2Descr;
	
	// Channel dependent data; each holds one array per channel, indexed by (channel - 1).
	// A channel's array is null if that field is not available.
	private float[][] channel, channelPixelSD, channelPixelMean;
	private float[][] pctPixelsOverBgPlusBSD, pctSaturated, background, backgroundPixelSD, backgroundPixelMean;

	// Per-spot data that does not depend on the channel
	private String[] spotNotes;
	/**
	 * Per-spot arrays are indexed by the 0-based spot index (row - 1) * numCols + (col - 1). Any
	 * of them may be null when the field was not read.
	 */
	private int[] pixelCount;
	private float[] pValue;
	private int[] flags;
	
	// Access to original string flags from which numeric flags are mapped as read
	private String[] origFlags;
	
	/**
	 * Creates a new array data object with channel(s) information and (optional) information
	 * from all possible data fields. Data arrays can be null (fields that are not available);
	 * however, a proper array type data must be given. Every non-null per-channel data array
	 * must be of the same length as the number of spots in the array type data. Second-channel
	 * arrays can all be null if single channel.
	 * 
	 * @param arrayType non-null array type data for this array data object
	 * @param channel1 channel 1 data
	 * @param channel1PixelStandardDev channel 1 pixel standard deviation array
	 * @param channel1PixelMean channel 1 pixel mean array
	 * @param saturatedChannel1Pixels percent of channel 1 pixels saturated 
	 * @param background1 background intensities in channel 1
	 * @param background1PixelStandardDev pixel SD of background in channel 1
	 * @param background1PixelMean pixel mean of background in channel 1
	 * @param percentCh1PixelsOverBackgroundPlusBSD pct of channel 1 pixels over background plus background SD
	 * @param channel2 channel 2 data
	 * @param channel2PixelStandardDev channel 2 pixel standard deviation array
	 * @param channel2PixelMean channel 2 pixel mean array
	 * @param saturatedChannel2Pixels percent of channel 2 pixels saturated
	 * @param background2 background intensities in channel 2
	 * @param background2PixelStandardDev pixel SD of background in channel 2
	 * @param background2PixelMean pixel mean of background in channel 2
	 * @param percentCh2PixelsOverBackgroundPlusBSD pct of channel 2 pixels over background plus background SD
	 * @param spotFlags numeric flags for spots
	 * @param origFlagNames original (string) flags for spots
	 * @param spotNoteValues notes for spots
	 * @param pixelCounts pixel counts for spots
	 * @param pValueArray P values for spots
	 * @param dataSetNameArg name of this dataset
	 * @param dbDatasetId database id of this dataset
	 * @param label1 label name for channel 1
	 * @param label2 label name for channel 2
	 * @param sample1 sample description for channel 1
	 * @param sample2 sample description for channel 2
	 */
	public ArrayData(ArrayTypeData arrayType, float[] channel1, float[] channel1PixelStandardDev, float[] channel1PixelMean,
			float[] saturatedChannel1Pixels, float[] background1, float[] background1PixelStandardDev, float[] background1PixelMean,
			float[] percentCh1PixelsOverBackgroundPlusBSD, float[] channel2, float[] channel2PixelStandardDev, float[] channel2PixelMean,
			float[] saturatedChannel2Pixels, float[] background2, float[] background2PixelStandardDev, float[] background2PixelMean,
			float[] percentCh2PixelsOverBackgroundPlusBSD, int[] spotFlags, String[] origFlagNames, String[] spotNoteValues,
			int[] pixelCounts, float[] pValueArray, String dataSetNameArg, DbDataSetId dbDatasetId,
			String label1, String label2, String sample1, String sample2) {
		
		// Sanity check -- if channel data given, they must be same length as # spots.
		arrayTypeData = arrayType;
		// Null arrays are allowed and skipped. A length mismatch throws before any field but
		// arrayTypeData is set, and a null arrayType fails here with a NullPointerException from
		// numSpots().
		if (((channel1 != null) && (channel1.length != arrayTypeData.numSpots())) ||
				((channel1PixelStandardDev != null) && (channel1PixelStandardDev.length != arrayTypeData.numSpots())) ||
				((channel1PixelMean != null) && (channel1PixelMean.length != arrayTypeData.numSpots())) ||
				((saturatedChannel1Pixels != null) && (saturatedChannel1Pixels.length != arrayTypeData.numSpots())) ||
				((background1 != null) && (background1.length != arrayTypeData.numSpots())) ||
				((background1PixelStandardDev != null) && (background1PixelStandardDev.length != arrayTypeData.numSpots())) ||
				((background1PixelMean != null) && (background1PixelMean.length != arrayTypeData.numSpots())) ||
				((percentCh1PixelsOverBackgroundPlusBSD != null) && (percentCh1PixelsOverBackgroundPlusBSD.length != arrayTypeData.numSpots())) ||
				((channel2 != null) && (channel2.length != arrayTypeData.numSpots())) ||
				((channel2PixelStandardDev != null) && channel2PixelStandardDev.length != arrayTypeData.numSpots()) ||
				((channel2PixelMean != null) && (channel2PixelMean.length != arrayTypeData.numSpots())) ||
				((saturatedChannel1Pixels != null) && (saturatedChannel1Pixels.length != arrayTypeData.numSpots())) ||
				((background2 != null) && (background2.length != arrayTypeData.numSpots())) ||
				((background2PixelStandardDev != null) && (background2PixelStandardDev.length != arrayTypeData.numSpots())) ||
				((background2PixelMean != null) && (background2PixelMean.length != arrayTypeData.numSpots())) ||
				((percentCh2PixelsOverBackgroundPlusBSD != null) && (percentCh2PixelsOverBackgroundPlusBSD.length != arrayTypeData.numSpots())))
			throw new IllegalArgumentException("ArrayData constructor: one or more data array sizes doesn't match number of spots.");
		
		// Sanity check done, set up channelization of data fields.
		numCols = arrayTypeData.numCols();
		// Index 0 holds channel 1 and index 1 holds channel 2, so every channel accessor reads
		// [chNum - 1]. The caller's arrays are stored by reference, not copied.
		channel = new float[][] { channel1, channel2 };
		channelPixelSD = new float[][] { channel1PixelStandardDev, channel2PixelStandardDev };
		channelPixelMean = new float[][] { channel1PixelMean, channel2PixelMean };
		pctPixelsOverBgPlusBSD = new float[][] { percentCh1PixelsOverBackgroundPlusBSD, percentCh2PixelsOverBackgroundPlusBSD };
		pctSaturated = new float[][] { saturatedChannel1Pixels, saturatedChannel2Pixels };
		background = new float[][] { background1, background2 };
		backgroundPixelSD = new float[][] { background1PixelStandardDev, background2PixelStandardDev };
		backgroundPixelMean = new float[][] { background1PixelMean, background2PixelMean };
		
		// Names, labels and sample descriptions may be null. The getters return them unchanged.
		dataSetName = dataSetNameArg;
		databaseDataSetId = dbDatasetId;
		label1Name = label1; label2Name = label2;
		sample1Descr = sample1; sample2Descr = sample2;
		// The per-spot arrays below are stored by reference and their lengths are not checked
		// against numSpots, so an index valid for the channels may still fail here.
		flags = spotFlags;
		origFlags = origFlagNames;
		spotNotes = spotNoteValues;
		pixelCount = pixelCounts;
		pValue = pValueArray;
									
		// If both rows and columns are known (-1 means unknown), sanity check data array sizes.
		if ((arrayTypeData.numRows() != -1) &&
				(arrayTypeData.numCols() != -1) &&
				(channel1 != null) &&
				(channel1.length != (arrayTypeData.numRows() * arrayTypeData.numCols())))
			throw new IllegalArgumentException("ArrayData: #rows * #cols doesn't match channel 1 data array length.");
	}

	/**
	 * Returns array type data for this set of data
	 * @return array type data
	 */
	public ArrayTypeData arrayTypeData() { return arrayTypeData; }
	
	/**
	 * Returns name of this dataset
	 * @return dataset name
	 */
	public String dataSetName() { return dataSetName; }
	
	/**
	 * Returns database id for this dataset.
	 * @return db id for this dataset
	 */
	public DbDataSetId databaseDataSetId() { return databaseDataSetId; }
	
	/**
	 * Returns string identifying channel (same as label name). Channel must be either 1 or 2.
	 * @param ch channel, either 1 or 2
	 * @return identifier string for given channel
	 */
	public String channelIdentifier (int ch) { return labelName(ch); }
	
	/**
	 * Returns name of specified label. Channel must be 1 or 2.
	 * @param ch channel, either 1 or 2
	 * @return label name for given channel
	 */
	public String labelName(int ch) {
		checkValidChannel(ch);
		return (ch == 1 ? label1Name : label2Name);
	}
	
	/**
	 * Returns sample description for given channel
	 * @param ch channel, either 1 or 2.
	 * @return (possibly null) description for this channel
	 */
	public String sampleDescr (int ch) {
		checkValidChannel(ch);
		return (ch == 1 ? sample1Descr : sample2Descr);
	}
	
	/**
	 * Returns the number of spots, rows and columns in this array data object, as given
	 * by the array type data.
	 * @return number of spots
	 */
	public int numSpots() { return arrayTypeData.numSpots(); }
	/**
	 * Either dimension may be -1 when unknown. Row/col accessors then cannot locate spots.
	 */
	public int numRows() { return arrayTypeData.numRows (); }
	public int numCols() { return arrayTypeData.numCols (); }
	
	/**
	 * Returns name for array type this data is from
	 * @return array type name
	 */
	public String arrayTypeName() { return arrayTypeData.arrayTypeName(); }

	/**
	 * Returns array of geneIDs for array type.
	 * @return array of geneIDs
	 */
	public String[] geneIdsArray() { return arrayTypeData.geneIdsArray(); }
	
	/**
	 * Returns array of locus ids (long values) for array type this dataset is from.
	 * @return locus id array
	 */
	public long[] spotIdsArray() { return arrayTypeData.spotIdsArray(); }
	
	/**
	 * Returns true if this array includes spot ids (locus ids)
	 * @return true if spot ids defined
	 */
	public boolean hasSpotIds() { return arrayTypeData.hasSpotIds(); }
		
	/**
	 * Returns spot's locus id.
	 * @param r spot row, 1-based
	 * @param c spot col, 1-based
	 * @return spot's locus id (long value)
	 */
	public long spotId (int r, int c) { return arrayTypeData.spotId(r, c); }
	/**
	 * The index overload is 0-based. The (r, c) overload above is 1-based.
	 */
	public long spotId (int ix) { return arrayTypeData.spotId(ix); }
	
	/**
	 * Returns true if spot coordinates defined in the array type data object.
	 * In this case spot mfr coordinates (a string) are defined and can be obtained
	 * with #spotMfrCoords.
	 * @return true if spot mfr coords defined
	 */
	public boolean hasSpotMfrCoords() { return arrayTypeData.hasSpotMfrCoords(); }
	
	/**
	 * Returns spot manufacturer's coords for spot.
	 * @param r spot row, 1-based
	 * @param c spot col, 1-based
	 * @return spot manufacturer's coords
	 */
	public String spotMfrCoords (int r, int c) { return arrayTypeData.spotMfrCoords(r, c); }
	public String spotMfrCoords (int ix) { return arrayTypeData.spotMfrCoords(ix); }

	/**
	 * Returns true if this array type data holds gene ID information.
	 * @return true if gene ID data defined
	 */
	public boolean hasGeneIds() { return arrayTypeData.hasGeneIds(); }
	
	/**
	 * Returns "type" of gene ID (genbank, refseq, etc).
	 * @return gene ID type
	 */
	public String geneIdsType() { return arrayTypeData.geneIdsType(); }
	
	/**
	 * Returns gene (feature) id associated with spot at given row and column coordinates.
	 * Rows and cols are 1-indexed rather than 0-indexed.
	 * @param r spot row, 1-indexed 
	 * @param c spot col, 1-indexed
	 * @return gene (feature) id
	 */
	public String geneId (int r, int c) { return arrayTypeData.geneId(r, c); }
	public String geneId (int ix) { return arrayTypeData.geneId(ix); }

	/**
	 * Returns true if this array data object has feature (gene) descriptions.
	 * @return true if spot feature descriptions available
	 */
	public boolean hasGeneDescriptions() { return arrayTypeData.hasGeneDescriptions(); }

	/**
	 * Returns gene (feature) description associated with spot at given row and column coordinates.
	 * Rows and cols are 1-indexed rather than 0-indexed.
	 * @param r spot row, 1-indexed 
	 * @param c spot col, 1-indexed
	 * @return gene (feature) description
	 */
	public String geneDescription (int r, int c) { return arrayTypeData.geneDescription(r, c); }
	/**
	 * Both overloads delegate to the array type data. Gene descriptions are not stored here.
	 */
	public String geneDescription (int ix) { return arrayTypeData.geneDescription(ix); }

	// Conversions between 1-based row/col numbers and 0-based spot index
	public int indexForRowAndColNums (int rnum, int cnum) { return ((rnum - 1) * numCols + (cnum - 1)); }
	/**
	 * Inverse of indexForRowAndColNums. With numCols = 4, index 9 gives row 9/4+1 = 3 and col
	 * 9%4+1 = 2, and (3-1)*4+(2-1) = 9 maps back. A numCols of 0 makes the division throw
	 * ArithmeticException.
	 */
	public final int rowForIndex(int ix) { return (ix / numCols) + 1; }
	public final int colForIndex(int ix) { return (ix % numCols) + 1; }

	/**
	 * Returns true if spot notes were read with this array data.
	 * @return true if spot notes are defined
	 */
	public boolean hasSpotNotes() {
		if (spotNotes != null) return true;
		else return false;
	}
	
	/**
	 * Returns notes with spot indexed by row and col.
	 * @param r spot row
	 * @param c spot col
	 * @return string with spot notes for indexed spot, or null
	 */
	public String spotNotes (int r, int c) {
		// Row/col are 1-based and use the numCols cached at construction. An out-of-range index,
		// whether from bad coordinates or unknown dimensions, becomes a RuntimeException. A
		// missing notes array gives null instead.
		try { return spotNotes [(r - 1) * numCols + (c - 1)]; }
		catch (IndexOutOfBoundsException ioobe) { throw new RuntimeException ("ArrayData: row, col based access not supported since number of rows and columns are unknown."); }
		catch (NullPointerException npe) {	return null; }
	}
	
	/**
	 * Returns notes with spot indexed by single-number index.
	 * @param ix spot index
	 * @return string with spot notes for indexed spot, or null
	 */
	public String spotNotes (int ix) {
		// A null array yields null. An out-of-range index is not caught and throws
		// ArrayIndexOutOfBoundsException.
		try { return spotNotes [ix]; }
		catch (NullPointerException npe) { return null; }
	}
	
	/**
	 * Returns true if pixel counts were read with this array data (and can be retrieved).
	 * @return true if pixel counts are valid
	 */
	public boolean hasPixelCounts() {
		if (pixelCount != null) return true;
		else return false;
	}
	
	/**
	 * Returns pixel count with spot indexed by row and column.
	 * @param r spot row
	 * @param c spot col
	 * @return pixel count, or -1 if not available
	 */
	public int pixelCount (int r, int c) {
		// Returns -1 when pixel counts were not read, so callers cannot tell "absent" from a
		// stored -1 without hasPixelCounts().
		try { return (pixelCount [(r - 1) * numCols + (c - 1)]); }
		catch (IndexOutOfBoundsException ioobe) { throw new RuntimeException ("ArrayData: row, col based access not supported since number of rows and columns are unknown."); }
		catch (NullPointerException npe) { return -1; }
	}
	
	/**
	 * Returns pixel count at given index (rather than row, col coords).
	 * @param ix spot index
	 * @return pixel count, or -1 if not available
	 */
	public int pixelCount (int ix) {
		// Index is 0-based. Returns -1 only when the whole array is absent.
		try { return (pixelCount [ix]); }
		catch (NullPointerException npe) { return -1; }		
	}
	
	/**
	 * Returns true if P values were read with this array data (and can be retrieved).
	 * @return true if P values are defined
	 */
	public boolean hasPValues() {
		if (pValue != null) return true;
		else return false;
	}
	
	/**
	 * Returns pValue at given spot indexed by row and column.
	 * @param r spot row
	 * @param c spot col
	 * @return P value, or -1 if not available
	 */
	public float pValue (int r, int c) {
		// The -1.0f sentinel lies outside the 0..1 range of a probability, so it marks missing P
		// values.
		try { return (pValue [(r - 1) * numCols + (c - 1)]); }
		catch (IndexOutOfBoundsException ioobe) { throw new RuntimeException ("ArrayData: row, col based access not supported since number of rows and columns are unknown."); }
		catch (NullPointerException npe) { return -1.0f; }
	}
	
	/**
	 * Returns P value at given spot index.
	 * @param ix spot index
	 * @return P value at spot, or -1 if not available
	 */
	public float pValue (int ix) {
		try { return pValue [ix]; }
		catch (NullPointerException npe) { return -1.0f; }		
	}
	
	/**
	 * Returns true if (numeric) flags are defined (and can be retrieved) in this
	 * array data object.
	 * @return true if flags are defined
	 */
	public boolean hasFlags() {
		if (flags != null) return true;
		else return false;
	}
	
	/**
	 * Returns flag at spot indexed by row and column.
	 * @param r spot row, 1-based
	 * @param c spot col, 1-based
	 * @return spot flags, or 0 if flags not available
	 */
	public int flags (int r, int c) {
		// Returns 0 when flags are absent, which is indistinguishable from a spot whose flag is 0.
		// Use hasFlags() to tell them apart.
		try { return (flags [(r - 1) * numCols + (c - 1)]); }
		catch (IndexOutOfBoundsException ioobe) { throw new RuntimeException ("ArrayData: row, col based access not supported since number of rows and columns are unknown."); }
		catch (NullPointerException npe) { return 0;}
	}
	
	/**
	 * Returns flag at spot indexed by single number.
	 * @param ix spot index (0-based)
	 * @return spot flags, or 0 if flags not available
	 */
	public int flags (int ix) {
		// Index is 0-based. Only a missing flags array is caught, and out-of-range indexes
		// propagate.
		try { return flags [ix]; }
		catch (NullPointerException npe) { return 0; }
	}
	
	/**
	 * Returns true if string flags were read (as above for numeric flags).
	 * @return true if string flags are defined
	 */
	public boolean hasOrigFlags() {
		if (origFlags != null) return true;
		else return false;
	}
	
	/**
	 * Returns string flag at spot indexed by row and column.
	 * @param r row
	 * @param c col
	 * @return string flag, or null
	 */
	public String origFlag (int r, int c) {
		try { return (origFlags [(r - 1) * numCols + (c - 1)]); }
		catch (IndexOutOfBoundsException ioobe) { throw new RuntimeException ("ArrayData: row, col based access not supported since number of rows and columns are unknown."); }
		catch (NullPointerException npe) { return null; }
	}
	
	/**
	 * Returns string flags at given spot index.
	 * @param ix spot index
	 * @return string flags at given spot, or null
	 */
	public String origFlag (int ix) {
		// Returns null both when string flags were not read and when the stored entry is null.
		try { return origFlags[ix]; }
		catch (NullPointerException npe) { return null; }
	}
	
	/**
	 * Returns if channel information is available for the indicated channel (must be 1 or 2).
	 * @param chNum channel, 1 or 2
	 * @return true if channel data is available
	 */
	public boolean hasChannel (int chNum) {
		// Out-of-range channel numbers return false here instead of throwing, unlike labelName and
		// the *Array methods, which go through checkValidChannel.
		if ((chNum >= 1) && (chNum <= channel.length) && (channel [chNum - 1] != null)) return true;
		else return false;
	}
	
	/**
	 * No checks: a channel outside 1..2 or a missing channel throws a raw
	 * ArrayIndexOutOfBoundsException or NullPointerException. Test hasChannel first.
	 */
	public float channel (int chNum, int ix) { return channel[chNum - 1][ix]; }

	/**
	 * Returns channel data for the spot at given coordinates. Only works if #rows and #cols
	 * are defined in the array type data object.
	 * @param chNum channel, 1 or 2
	 * @param r spot row, 1-based
	 * @param c spot col, 1-based
	 * @return channel data for indicated channel and spot
	 */
	public float channel (int chNum, int r, int c) {
		// A missing channel raises a RuntimeException instead of returning a default. Per-spot
		// fields such as flags and pValue fall back to a default value instead.
		try { return (channel [chNum - 1][(r - 1) * numCols + (c - 1)]); }
		catch (IndexOutOfBoundsException ioobe) { throw new RuntimeException ("ArrayData: bad r,c coords or row, col based access not supported since number of rows and columns are unknown."); }
		catch (NullPointerException npe) { throw new RuntimeException ("ArrayData: requested channel information not available"); }
	}

	/**
	 * Returns true if channel pixel SD data is available for the given channel (must be
	 * 1 or 2).
	 * @param chNum channel, 1 or 2
	 * @return true if pixel SD data is available
	 */
	public boolean hasChannelPixelSD (int chNum) {
		// The same pattern applies to every has* channel test: the channel is 1 or 2 and that
		// channel's array is non-null.
		if ((chNum >= 1) && (chNum <= channelPixelSD.length) && (channelPixelSD [chNum - 1] != null)) return true;
		else return false;
	}
	
	/**
	 * Returns pixel SD data for given channel.
	 * @param chNum channel, 1 or 2
	 * @param ix spot index
	 * @return channel pixel SD at given index
	 */
	public float channelPixelSD (int chNum, int ix) { return channelPixelSD [chNum - 1][ix]; }
	
	/**
	 * Returns true if channel pixel mean data is available for the given channel (must be 1
	 * or 2).
	 * @param chNum channel, 1 or 2
	 * @return true if channel pixel mean data is available for given channel
	 */
	public boolean hasChannelPixelMean(int chNum) {
		if ((chNum >= 1) && (chNum <= channelPixelMean.length) && (channelPixelMean [chNum - 1] != null)) return true;
		else return false;		
	}
	
	/**
	 * Returns channel pixel mean at given spot index.
	 * @param chNum channel, 1 or 2
	 * @param ix spot index
	 * @return channel pixel mean at given spot
	 */
	public float channelPixelMean (int chNum, int ix) { return channelPixelMean [chNum - 1][ix]; }
	
	/**
	 * Returns true if given channel background intensity data is present.
	 * @param chNum channel, 1 or 2
	 * @return true if given channel background data is present
	 */
	public boolean hasBackground (int chNum) {
		if ((chNum >= 1) && (chNum <= background.length) && (background [chNum - 1] != null)) return true;
		else return false;
	}
	
	/**
	 * Returns background intensity for given spot index and channel.
	 * @param chNum channel, 1 or 2
	 * @param ix spot index
	 * @return background intensity
	 */
	public float background (int chNum, int ix) { return background [chNum - 1][ix]; }

	/**
	 * Returns background intensity for given spot coordinates and channel.
	 * @param chNum channel, 1 or 2
	 * @param r spot row, 1-based
	 * @param c spot col, 1-based
	 * @return background intensity for indicated channel and spot
	 */
	public float background (int chNum, int r, int c) {
		// Like channel(int, int, int), a missing background array becomes a RuntimeException, not
		// a default value.
		try { return (background [chNum - 1][(r - 1) * numCols + (c - 1)]); }
		catch (IndexOutOfBoundsException ioobe) { throw new RuntimeException ("ArrayData: bad r,c coords or row, col based access not supported since number of rows and columns are unknown."); }
		catch (NullPointerException npe) { throw new RuntimeException ("ArrayData: requested background information not available"); }
	}

	/**
	 * Returns true if background pixel SD data is present for indicated channel (must be 1 or 2).
	 * @param chNum channel, 1 or 2
	 * @return true if given channel background pixel SD data available
	 */
	public boolean hasBackgroundPixelSD (int chNum) {
		if ((chNum >= 1) && (chNum <= backgroundPixelSD.length) && (backgroundPixelSD [chNum - 1] != null)) return true;
		else return false;
	}
	
	/**
	 * Returns given channel background pixel SD data.
	 * @param chNum channel, 1 or 2
	 * @param ix spot index
	 * @return background pixel SD for indicated channel and spot
	 */
	public float backgroundPixelSD (int chNum, int ix) { return backgroundPixelSD [chNum - 1][ix]; }

	/**
	 * Returns true if background pixel mean data is present in this array.
	 * @param chNum channel, 1 or 2
	 * @return if this channel background mean data are present
	 */
	public boolean hasBackgroundPixelMean (int chNum) {
		if ((chNum >= 1) && (chNum <= backgroundPixelMean.length) && (backgroundPixelMean [chNum - 1] != null)) return true;
		else return false;		
	}
	
	/**
	 * Returns background pixel mean data for indicated channel and spot index.
	 * @param chNum channel, 1 or 2
	 * @param ix spot index
	 * @return background pixel mean
	 */
	public float backgroundPixelMean (int chNum, int ix) { return backgroundPixelMean [chNum - 1][ix]; }

	/**
	 * Returns true if data on the percent of pixels over background plus background SD
	 * is available for the given channel.
	 * @param chNum channel, 1 or 2
	 * @return true if percent pixels over background data is available
	 */
	public boolean hasPercentChannelPixelsOverBackgroundPlusBSD (int chNum) {
		if ((chNum >= 1) && (chNum <= pctPixelsOverBgPlusBSD.length) && (pctPixelsOverBgPlusBSD [chNum - 1] != null)) return true;
		else return false;		
	}
	
	/**
	 * Returns percent pixels in spot in indicated channel that are over background plus background SD.
	 * @param chNum channel, 1 or 2
	 * @param ix spot index
	 * @return pct of spot pixels in indicated channel over background plus BSD
	 */
	public float percentChannelPixelsOverBackgroundPlusBSD (int chNum, int ix) { return pctPixelsOverBgPlusBSD [chNum - 1][ix]; }

	/**
	 * Returns true if percent of saturated pixels data is available.
	 * @param chNum channel, 1 or 2
	 * @return true if percent saturated pixels data can be obtained
	 */
	public boolean hasPercentSaturated (int chNum) {
		if ((chNum >= 1) && (chNum <= pctSaturated.length) && (pctSaturated [chNum - 1] != null)) return true;
		else return false;		
	}
	
	/**
	 * Returns percent saturated for given spot index and channel.
	 * @param chNum channel, 1 or 2
	 * @param ix spot index
	 * @return percent saturated at given spot index
	 */
	public float percentSaturated (int chNum, int ix) { return pctSaturated [chNum - 1][ix]; }

	/**
	 * Misc convenience methods to return entire arrays of attributes. These return
	 * copies of the arrays, or null if the array is not defined in this object.
	 */
	public float[] channelArray (int ch) {
		// The clone is a full copy of the float array, so callers may modify it without affecting
		// this object. The accessors above read the stored array directly.
		checkValidChannel (ch);
		return (channel [ch - 1] != null ? channel [ch - 1].clone() : null);
	}

	public float[] channelPixelSDArray (int ch) {
		checkValidChannel(ch);
		return (channelPixelSD [ch - 1] != null ? channelPixelSD [ch - 1].clone() : null);
	}
	
	public float[] channelPixelMeanArray (int ch) {
		checkValidChannel(ch);
		return (channelPixelMean [ch - 1] != null ? channelPixelMean [ch - 1].clone() : null);
	}
	
	public float[] backgroundArray (int ch) {
		checkValidChannel(ch);
		return (background [ch - 1] != null ? background [ch - 1].clone() : null);
	}

	public float[] backgroundPixelSDArray (int ch) {
		checkValidChannel(ch);
		return (backgroundPixelSD [ch - 1] != null ? backgroundPixelSD [ch - 1].clone() : null);
	}
	
	public float[] backgroundPixelMeanArray (int ch) {
		checkValidChannel(ch);
		return (backgroundPixelMean [ch - 1] != null ? backgroundPixelMean [ch - 1].clone() : null);
	}
	
	public float[] percentSaturatedArray (int ch) {
		checkValidChannel(ch);
		return (pctSaturated [ch - 1] !=  null ? pctSaturated [ch - 1].clone() : null);
	}
	
	public float[] percentPixelsOverBackgroundPlusBSDArray (int ch) {
		checkValidChannel(ch);
		return (pctPixelsOverBgPlusBSD [ch - 1] != null ? pctPixelsOverBgPlusBSD [ch - 1].clone() : null);
	}
	
	/** Clones array */
	public int[] flagsArray() { return (flags != null ? flags.clone() : null); }
	/**
	 * The clone is a new array but shares the String elements with this object.
	 */
	public String[] origFlagsArray() { return (origFlags != null ? origFlags.clone() : null); }
		
	/**
	 * Creates a new ArrayData object with a reversed label and sample channelization.
	 * The new ArrayData object shares the original ArrayData object's flags
	 * and other information but has its channel, sample and label assignments reversed.
	 * <br>
	 * Note that this method will throw a RuntimeException if called on a single channel array data.
	 *  
	 * @return new ArrayData identical to this object except all channel dependent information reversed
	 */
	public ArrayData withReversedChannelDependentData() {
		// Only channel 2 is tested. Channel 1 may be null, in which case the new object has no
		// channel 2.
		if (!hasChannel(2)) throw new RuntimeException ("Can't reverse channels on single channel ArrayData object");
		
		// Arguments follow the constructor's order with channel 1 and channel 2 swapped. The
		// constructor re-runs its checks, and the rows*cols check now applies to the old channel 2
		// data. Per-spot arrays, names and the array type are shared by reference.
		return new ArrayData (
				arrayTypeData,
				channel[1],
				channelPixelSD[1],
				channelPixelMean[1],
				pctSaturated[1],
				background[1],
				backgroundPixelSD[1],
				backgroundPixelMean[1],
				pctPixelsOverBgPlusBSD[1],
				channel[0],
				channelPixelSD[0],
				channelPixelMean[0],
				pctSaturated[0],
				background[0],
				backgroundPixelSD[0],
				backgroundPixelMean[0],
				pctPixelsOverBgPlusBSD[0],
				flags,
				origFlags,
				spotNotes,
				pixelCount,	
				pValue,
				dataSetName,
				databaseDataSetId,
				label2Name,
				label1Name,
				sample2Descr,
				sample1Descr);
	}
	
	/**
	 * Returns a new ArrayData object with this object's basic information (including raw and
	 * log ratio data) but with altered flag data.
	 * 
	 * @param alternateFlags replacement flags
	 * @return new ArrayData sharing all other information with this object
	 */
	public ArrayData withFlags (int[] alternateFlags) {
		// This class implements Cloneable, so clone() is the shallow Object copy: every array,
		// including the channel arrays, stays shared with this object. Only the flags reference is
		// replaced.
		ArrayData reflaggedAdata = null;
		
		try {
			reflaggedAdata = (ArrayData) clone();				
			// alternateFlags is not length-checked. A null value makes hasFlags() false and
			// flags() return 0 on the copy.
			reflaggedAdata.flags = alternateFlags;
		}
		
		catch (CloneNotSupportedException cnse) { 
			// Unreachable while the class implements Cloneable. It is kept only because clone()
			// declares the checked exception.
			System.err.println ("Huh? Clone not supported for ArrayData?!");
			return null;
		}
		
		return reflaggedAdata;
	}

	/**
	 * Throws IllegalArgumentException if bad channel requested.
	 * @param ch channel to check for validity - must be 1 or 2
	 */
	protected void checkValidChannel (int ch) {
		// Valid channels are exactly 1 and 2, matching the two-element channel arrays built in the
		// constructor.
		if ((ch < 1) || (ch > 2)) throw new IllegalArgumentException (new StringBuilder ("Bad channel: ").append (ch).toString());
	}
}
