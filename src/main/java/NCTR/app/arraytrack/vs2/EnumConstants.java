/*
 * Groups integer and string constants shared across the package: codes for data kind, channel
 * count, dataset type, data source and colour channel, plus string keys for output options and
 * quantity-type expressions. Constants in different groups reuse the same integers, so a value
 * only has meaning alongside the group it came from. DbDataSetId checks its type against
 * DATATYPE_RAW and DATATYPE_NORMALIZED, and ExpItem builds its two placeholder items from SELECT
 * and NEW.
 */
package NCTR.app.arraytrack.vs2;

/**
 * Shared constants for ArrayTrack data handling.
 * 
 */
public class EnumConstants {
	/**
	 * METABONOMICS_DATA equals ONE_CHANNEL_DATA and SNP_DATA equals NO_CHANNEL_DATA, so these
	 * codes cannot be told apart from channel codes by value alone.
	 */
	public static final int GENOMICS_DATA = 0;
	public static final int METABONOMICS_DATA = 1;
	public static final int SNP_DATA = 4;
	public static final int ONE_CHANNEL_DATA = 1;
	public static final int TWO_CHANNEL_DATA = 2;
	public static final int ONE_OR_TWO_CHANNEL_DATA = 3;
	public static final int NO_CHANNEL_DATA = 4;
	/**
	 * DbDataSetId rejects any type other than these two. Its toString writes raw ids with an r
	 * prefix and the rest with n, so raw id 5 becomes r5. Its hashCode negates normalized ids, so
	 * r5 and n5 hash to 5 and -5.
	 */
	public static final int DATATYPE_RAW = 0;
	public static final int DATATYPE_NORMALIZED = 1;
	/**
	 * Source codes are distinct bits, so they can be combined with | and tested with &.
	 */
	public static final int FILE_DATASOURCE = 1;
	public static final int DATABASE_RAW_DATASOURCE = 2;
	public static final int DATABASE_NORMALIZED_DATASOURCE = 4;
	/**
	 * 2|4 gives 6. FILE_DATASOURCE & 6 is 0, while either database source & 6 is nonzero.
	 */
	public static final int DATABASE_DATASOURCE = DATABASE_RAW_DATASOURCE|DATABASE_NORMALIZED_DATASOURCE;
	/**
	 * Colour channels are indexed from zero, and -1 marks an unknown colour.
	 */
	public static final int RED_CHANNEL = 0;
	public static final int GREEN_CHANNEL = 1;
	public static final int UNKNOWN_COLOR_CHANNEL = -1;
	public static final int CHAVG_ALL_CHANNEL_VALUES = 0;
	public static final int CHAVG_GRP1_CHANNEL_VALUES = 1;
	public static final int CHAVG_GRP2_CHANNEL_VALUES = 2;

	/*
	 * **********************************************************************************
	 * * Output option strings ********************************
	 * ***********************************************************************************
	 */

	public static final String OUTPUTOPT_INCLUDE_INTS = "include int";

	/**
	 * These option keys are compile-time constants, so Java inlines their text into any class that
	 * references them. Changing a value requires recompiling those classes too.
	 */
	public static final String OUTPUTOPT_SUB_BG_IN_INTS = "sub bgs in int"; // Subtract
																			// bg
																			// from
																			// each
																			// probe
																			// intens

	public static final String OUTPUTOPT_DONT_DROP_INT2_FOR_1CH_DATA = "don't omit int 2 because dataset is single channel";

	public static final String OUTPUTOPT_DONT_DROP_BG_IF_ABSENT = "don't drop bg column(s) if no background present"; // Don't
																														// drop
																														// bg(s)
																														// if
																														// dset
																														// has
																														// no
																														// bg(s)

	public static final String OUTPUTOPT_INCLUDE_LOG_INTS = "include log int";

	public static final String OUTPUTOPT_SUB_BG_IN_LOG_INTS = "sub bgs in log int";

	public static final String OUTPUTOPT_INCLUDE_RATIOS = "include ratios";

	/**
	 * The two ratio senses name the same channels in reverse order, in the same way as
	 * QUANTTYPE_CH21_RATIO and QUANTTYPE_CH12_RATIO below.
	 */
	public static final String OUTPUTOPT_RATIOSENSE_CH2_OVER_CH1 = "(ch2/ch1)";

	public static final String OUTPUTOPT_RATIOSENSE_CH1_OVER_CH2 = "(ch1/ch2)";

	public static final String OUTPUTOPT_SUB_BG_IN_RATIOS = "sub bgs in ratios";

	public static final String OUTPUTOPT_INCLUDE_LOG_RATIOS = "include log ratios";

	public static final String OUTPUTOPT_SUB_BG_IN_LOG_RATIOS = "sub bgs in log ratios";

	public static final String OUTPUTOPT_LOG_BASE = "log base";

	public static final String OUTPUTOPT_INCLUDE_SEP_BG = "include sep bgs";

	public static final String OUTPUTOPT_DONT_DROP_BG2_FOR_1CH_DATA = "don't omit bg 2 because dataset is single channel";

	public static final String OUTPUTOPT_INCLUDE_FLAG = "include flag";

	public static final String OUTPUTOPT_INCLUDE_ORIG_FLAG_STRING = "include orig flag string";

	public static final String OUTPUTOPT_INCLUDE_A_VALS = "include avg spot intensities";

	public static final String OUTPUTOPT_SUB_BG_IN_A_VALS = "sub bgs in avg spot intensities";

	public static final String OUTPUTOPT_INCLUDE_SPOT_PIXEL_STATS = "include spot pixel stats";

	public static final String OUTPUTOPT_INCLUDE_PROBE_PVALS = "include probe pvals";

	public static final String OUTPUTOPT_SPOTFIELDS_SET = "spot fields";

	public static final String OUTPUTOPT_GROUP_COLS_BY_SAMPLE_CALC = "group cols by sample calc";

	public static final String OUTPUTOPT_GROUP_COLS_BY_LABEL_CALC = "group cols by label calc";

	public static final String OUTPUTOPT_GROUP_COLS_BY_DATASET = "group cols by dataset";

	public static final String OUTPUTOPT_HYB_NAME = "include hyb name";

	public static final String OUTPUTOPT_RAW_DATASET_DESCR = "include raw dataset descr";

	public static final String OUTPUTOPT_NORM_DESCR = "include norm descr";

	public static final String OUTPUTOPT_MAINTAIN_ORIG_DATASET_ORDER_WITHIN_COL_GRPS = "orig dset order";

	public static final String OUTPUTOPT_GENELIST_FILTER = "genelist filter";

	public static final String OUTPUTOPT_GENELIST_FILTER_MATCH_FIELD = "genelist filter match field";

	public static final String OUTPUTOPT_LABEL_CALC_IN_EXPR_COL_NAMES = "label calculation in expr val col names";

	public static final String OUTPUTOPT_SAMPLES_IN_EXPR_COL_NAMES = "samples in expr val col names";

	public static final String OUTPUTOPT_BRACES_AROUND_HYB_NAME = "braces around hybridization name";

	public static final String OUTPUTOPT_DIGITS_AFTER_DECIMAL_TO_SHOW = "digits after decimals";

	public static final String OUTPUTOPT_EXCLUDE_NEGATIVELY_FLAGGED_SPOTS = "exclude neg nctr flagged data";

	/**
	 * ******************************************************************************
	 * * * * END Output option strings *******************************
	 * *******************************************************************************
	 */

	/**
	 * Quantity type expressions over the channel values.
	 */
	public static final String QUANTTYPE_CH1 = "<ch1>";

	public static final String QUANTTYPE_BG1 = "<ch1> background";

	public static final String QUANTTYPE_CH12_RATIO = "<ch1>/<ch2>";

	public static final String QUANTTYPE_CH2 = "<ch2>";

	public static final String QUANTTYPE_BG2 = "<ch2> background";

	public static final String QUANTTYPE_CH21_RATIO = "<ch2>/<ch1>";

	/**
	 * This is the geometric mean of the two channels: values 4 and 16 give sqrt(64) = 8.
	 */
	public static final String QUANTTYPE_CH_AVG = "sqrt(<ch1> * <ch2>)";

	public static final int TYPICAL_ARRAY_SIZED_PRIME = 20011;

	/**
	 * Both placeholder strings start with dashes, and ExpItem pairs each one with id -1.
	 */
	public final static String SELECT = "--Select--";

	public final static String NEW = "--New";
}
