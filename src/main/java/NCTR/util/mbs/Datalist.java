/*
 * Holds the shared numeric constants for mbs datalists and a fixed table of Parameter descriptors,
 * and resolves a numeric identifier to that parameter's display name. The int constants fall into
 * groups: value-type codes, negative error codes, size limits, single-bit group flags with
 * combined masks, and the fixed header positions. The table entries are built from those
 * constants, so changing a size or flag here changes the table too. getParameterName is the only
 * method; it scans the table, which is built once when the class loads, so no setup call or call
 * order is needed. Every member is static and the class is final, so callers use it without
 * creating an instance.
 */
package NCTR.util.mbs;

/**
 * Constants and parameter descriptions for the datalists produced by mbs
 * interfaces.
 */

public final class Datalist {

    /**
     * Like every other constant here, this is a static final primitive set to a literal, so the
     * compiler copies the value 5 into each class that reads it. Changing any of these numbers
     * therefore takes effect only after every class that reads it is recompiled, not just this
     * one.
     */
    public static final int RETRY = 5;

    /**
     * Data types supported by Datalist.
     */

    public static final int
    STRING_TYPE = 1,
    INT_TYPE    = 2,
    LONG_TYPE   = 3,
    FLOAT_TYPE  = 4,
    DOUBLE_TYPE = 5;

    /**
     * Every error code is negative, while the type codes above run from 1 to 5, so a single int
     * can carry either a type or an error and the sign tells them apart. The four codes run from
     * -1 to -4 with no repeats, so each failure kind keeps its own value.
     */
    public static final int
    BAD_FORM         = -1,
    UNKNOWN_VARIABLE = -2,
    BAD_ARRAY_INDEX  = -3,
    BAD_VALUE_FORMAT = -4;;

    /**
     * Several of these limits are passed as the second argument of table entries, where most other
     * entries pass 1: MAX_BINS 40, MAX_GROUP 200, TRD_LEVEL 7, CPR_STIM 8, MTS_DELAY 20, IRA_LEVEL
     * 6, BIN_IRA 10 and VIG_DELAY 10. Some also feed the offset sums in the fifth argument. With
     * IRA_LEVEL 6 and BIN_IRA 10, IRA_correct_response gets 49 + 6 + 10 + 9 = 74 and the next
     * entry 74 + 6 = 80. With CPR_DELAY 6, CPR_max_delay gets 6 + 120 = 126. Changing one of these
     * limits therefore moves every value derived from it, not only the array size.
     */
    public static final int
    MAX_TRIALS    = 400,
    MAX_GROUP     = 200,
    TRD_LEVEL     = 7,
    CPR_STIM      = 8,
    CPR_DELAY     = 6,
    MTS_DELAY     = 20,
    IRA_LEVEL     = 6,
    BIN_IRA       = 10,
    VIG_DELAY     = 10,
    VIG_DIST      = 5,
    VIG_TONE      = 9,
    VIG_SYM       = 2,
    MTS_SYM_LIST  = 8,
    MAX_BINS      = 40;

    /**
     * These bounds are doubles because 0.02 has no int form. 0.02 is also not exact in binary
     * floating point, so a comparison against MIN_BIN_SIZE tests against the nearest double, not
     * the decimal value exactly. Together they give a range of 0.02 to 1.0, and no int constant in
     * this class falls inside it.
     */
    public static final double
    MIN_BIN_SIZE = 0.02,
    MAX_BIN_SIZE = 1.0;
    ;

    /**
     * Every flag except ALL_SUM is a distinct power of two, from 1 (CHA_SUM) to 8192 (PI_SUM), so
     * flags can be OR-ed into one int without clashing. ALL_SUM is 0 and sets no bit. The combined
     * masks work out as follows: FI_PI = 4096 | 8192 = 12288. PR_FR_TRD_DRL = 2 | 128 | 4 | 64 |
     * 12288 = 12486, so it also carries the FI and PI bits. MTS_TMT = 16 | 512 = 528,
     * PR_FR_TRD_MTS_DRL = 12486 | 528 = 13014, and IRA_TIR = 32 | 1024 = 1056. The first argument
     * of every table entry is one of these constants or an OR of them, for example CPR_SUM |
     * TCP_SUM = 264.
     */
    public static final int
    ALL_SUM  = 0,
    CHA_SUM  = 1,
    PR_SUM   = 2,
    TRD_SUM  = 4,
    CPR_SUM  = 8,
    MTS_SUM  = 16,
    IRA_SUM  = 32,
    DRL_SUM  = 64,
    FR_SUM   = 128,
    TCP_SUM  = 256,
    TMT_SUM  = 512,
    TIR_SUM  = 1024,
    VIG_SUM  = 2048,
    FI_SUM   = 4096,
    PI_SUM   = 8192,

    FI_PI = FI_SUM | PI_SUM,
    PR_FR_TRD_DRL = PR_SUM | FR_SUM | TRD_SUM | DRL_SUM | FI_PI,
    MTS_TMT = MTS_SUM | TMT_SUM,
    PR_FR_TRD_MTS_DRL = PR_FR_TRD_DRL | MTS_TMT,
    IRA_TIR = IRA_SUM | TIR_SUM;

    /**
     * The first four table entries (Test_Name, Subject_ID, Date and Sequence) use these values 1
     * to 4 as their third argument. Later ALL_SUM entries continue that argument with plain
     * literals from 5 upward. Renumbering a constant here therefore changes those four entries and
     * no others.
     */
    public static final int
    TEST_POS    = 1,
    SUBJECT_POS = 2,
    DATE_POS    = 3,
    SEQ_POS     = 4;

    // Parameter descriptions, looked up by their UID.

    private static final Parameter[] parameterList = {
        new Parameter(ALL_SUM,  1,   TEST_POS,    "Test_Name",                 1,
            "%s",    "test_name"),
        new Parameter(ALL_SUM,  1,   SUBJECT_POS, "Subject_ID",                2,
            "%s",    "subject_id"),
        new Parameter(ALL_SUM,  1,   DATE_POS,    "Date",                      3,
            "%s",    "date"),
        new Parameter(ALL_SUM,  1,   SEQ_POS,     "Sequence",                  4,
            "%d",    "sequence"),
        new Parameter(ALL_SUM,  1,   5,           "Initialize_error",          5,
            "%d",    "initialize_err"),
        new Parameter(ALL_SUM,  1,   6,           "Queue_size",                6,
            "%ld",   "queue_size"),
        new Parameter(ALL_SUM,  1,   7,           "Panel_ID",                  7,
            "%d",    "panel_id"),
        new Parameter(ALL_SUM,  1,   8,           "Interface_ID",              8,
            "%d",    "interface_id"),
        new Parameter(ALL_SUM,  1,   60,          "Start_time",                9,
            "%s",    "start_time"),
        new Parameter(ALL_SUM,  1,   9,           "Slave_Version",            10,
            "%s",    "slave_version"),
        new Parameter(ALL_SUM,  1,   10,          "Dark_time",                11,
            "%lf",   "dark_time"),
        new Parameter(ALL_SUM,  1,   11,          "Quiet_Time",               12,
            "%lf",   "quiet_time"),
        new Parameter(ALL_SUM,  1,   12,          "Max_test_time",            13,
            "%lf",   "test_time"),
        new Parameter(ALL_SUM,  1,   13,          "Max_response_delay",       14,
            "%lf",   "max_resp_time"),
        new Parameter(ALL_SUM,  1,   14,          "Reinforcement_delay",      15,
            "%lf",   "reinf_time"),
        new Parameter(ALL_SUM,  1,   15,          "Time_bin_size",            16,
            "%lf",   "bin_size"),
        new Parameter(ALL_SUM,  1,   16,          "Max_pellets",              17,
            "%d",    "max_pellet"),
        new Parameter(ALL_SUM,  1,   17,          "Correct_trials",           18,
            "%d",    "correct_trials"),
        new Parameter(ALL_SUM,  1,   18,          "Test_ellapsed_time",       19,
            "%lf",   "elapse"),
        new Parameter(ALL_SUM,  1,   19,          "Total_responses_made",     20,
            "%d",    "resp_made"),
        new Parameter(ALL_SUM,  1,   20,          "Reinforcements_earned",    21,
            "%d",    "reinf_earn"),
        new Parameter(ALL_SUM,  1,   21,          "Reinforcements_received",  22,
            "%d",    "reinf_received"),
        new Parameter(ALL_SUM,  1,   22,          "Quiet_period_responses",   23,
            "%d",    "quiet_resp"),
        new Parameter(ALL_SUM,  1,   23,          "Total_delay_timeout",      24,
            "%lf",   "delay_timeout"),
        new Parameter(ALL_SUM, MAX_BINS, 24,      "Tot_irtd",                 25,
            "%d",    "T_irtd"),
        new Parameter(PR_FR_TRD_MTS_DRL, MAX_GROUP, 100, "Level_reinf_earned", 1001,
            "%d",    "L_reinf_earn"),
        new Parameter(PR_FR_TRD_MTS_DRL, MAX_GROUP, 101, "Level_reinf_reveived", 1002,
            "%d",    "L_reinf_received"),
        new Parameter(PR_FR_TRD_DRL, MAX_GROUP, 150,   "Pellets_per_level",    1003,
            "%d",    "pel_level"),
        new Parameter(PR_FR_TRD_DRL, 1,         151,   "Max_groups",           1004,
            "%d",    "max_group"),
        new Parameter(PR_FR_TRD_DRL, 1,         152,   "Last_Ratio_Completed", 65,
            "%d",    "ratio_completed"),
        new Parameter(PR_FR_TRD_DRL, MAX_BINS,  153,   "Tot_rld",              1005,
            "%d",    "T_rld[0]"),
        new Parameter(PR_FR_TRD_DRL, MAX_GROUP, 154,   "Max_Responses_per_Group", 1006,
            "%d",    "level[0]"),
        new Parameter(PR_FR_TRD_DRL, MAX_GROUP, 155,   "Level_response_count", 1007,
            "%d",    "L_resp_cnt[0]"),
        new Parameter(PR_FR_TRD_DRL, MAX_GROUP, 156,   "Level_session_length", 1008,
            "%lf",   "L_session_length[0]"),
        new Parameter(PR_FR_TRD_DRL, MAX_GROUP, 157,   "Level_prepress_time",  1009,
            "%lf",   "L_prepress_time[0]"),
        new Parameter(PR_FR_TRD_DRL, MAX_GROUP, 158,   "Level_prepress_time_sq", 1010,
            "%lf",   "L_prepress_time_sq[0]"),
        new Parameter(PR_FR_TRD_DRL, MAX_GROUP, 159,   "Level_press_time",     1011,
            "%lf",   "L_press_time[0]"),
        new Parameter(PR_FR_TRD_DRL, MAX_GROUP, 160,   "Level_press_time_sq",  1012,
            "%lf",   "L_press_time_sq[0]"),
        new Parameter(PR_FR_TRD_DRL, MAX_BINS,  161,   "Level_press",          1013,
            "%d",    "L_press[0]"),
        new Parameter(PR_SUM | FR_SUM,  1,   200, "Initial_ratio",             66,
            "%d",    "init_ratio"),
        new Parameter(PR_SUM,  1,   201,          "PR_ratio_increment",        67,
            "%d",    "pr_inc"),
        new Parameter(PR_SUM,  1,   202,          "Post_reinf_pause",          68,
            "%lf",   "post_reinf_pause"),
        new Parameter(PR_SUM,  1,   203,          "Post_reinf_pause_sq",       69,
            "%lf",   "post_reinf_pause_sq"),
        new Parameter(PR_SUM,  1,   204,          "Post_reinf_pause_cnt",      70,
            "%d",    "post_reinf_pause_cnt"),
        new Parameter(PR_SUM,  1,   205,          "Pr_break_cnt",              71,
            "%d",    "pr_break_cnt"),
        new Parameter(PR_SUM,  1,   206,          "Pr_break_time",             72,
            "%lf",   "pr_break_time"),
        new Parameter(PR_SUM,  MAX_GROUP,207,     "Level_Increment",           73,
            "%d",    "level_inc[0]"),
        new Parameter(PR_SUM,  3,   208,          "Pr_runrate_trial",          80,
            "%lf",   "pr_runrate_trial[0]"),
        new Parameter(PR_SUM,  3,   209,          "Pr_reinter_trial",          83,
            "%lf",   "pr_reinter_trial[0]"),
        new Parameter(PR_SUM,  3,   210,          "Pr_runrate_time",           86,
            "%lf",   "pr_runrate_time[0]"),
        new Parameter(PR_SUM,  3,   211,          "Pr_reinter_time",           89,
            "%lf",   "pr_reinter_time[0]"),
        new Parameter(PR_SUM,  3,   212,          "Pr_time_trials",            92,
            "%d",    "pr_time_trials[0]"),

        new Parameter(TRD_SUM,  TRD_LEVEL, 250,   "TRD_lower_time_limit",     66,
            "%lf",   "trd_shortest_press[0]"),
        new Parameter(TRD_SUM,  TRD_LEVEL, 251,   "TRD_upper_time_limit",     116,
            "%lf",   "trd_longest_press[0]"),
        new Parameter(TRD_SUM,  1,   252,         "TRD_prepress_time",         166,
            "%lf",   "trd_prepress_time"),
        new Parameter(TRD_SUM,  1,   253,         "TRD_prepress_time_sq",      167,
            "%lf",   "trd_prepress_time_sq"),
        new Parameter(TRD_SUM,  1,   254,         "TRD_press_time",            168,
            "%lf",   "trd_press_time"),
        new Parameter(TRD_SUM,  1,   255,         "TRD_press_time_sq",         169,
            "%lf",   "trd_press_time_sq"),
        new Parameter(TRD_SUM,  1,   256,         "TRD_stimulus_light",        170,
            "%s",    "stimulus_light[0]"),

        new Parameter(CHA_SUM,  1,   300,         "CHA_Min_response",          65,
            "%lf",   "cha_min_delay"),
        new Parameter(CHA_SUM,  1,   301,         "CHA_Max_response",          66,
            "%lf",   "cha_max_delay"),
        new Parameter(CHA_SUM,  1,   302,         "CHA_percent_correct",       67,
            "%lf",   "cha_percent_correct"),
        new Parameter(CHA_SUM,  1,   303,         "CHA_percent_incorrect",     68,
            "%lf",   "cha_percent_incorrect"),
        new Parameter(CHA_SUM,  1,   304,         "CHA_percent_dont_care",     69,
            "%lf",   "cha_percent_dont_care"),
        new Parameter(CHA_SUM,  1,   305,         "CHA_total_correct",         70,
            "%d",    "cha_total_correct"),
        new Parameter(CHA_SUM,  1,   306,         "CHA_total_incorrect",       71,
            "%d",    "cha_total_incorrect"),
        new Parameter(CHA_SUM,  1,   307,         "CHA_total_dont_care",       72,
            "%d",    "cha_total_dont_care"),

        new Parameter(CPR_SUM | TCP_SUM,  1,   350, "CPR_incorrect_timeout",    65,
            "%lf",   "cpr_incorrect_timeout"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   351, "CPR_random_seq",           66,
            "%s",    "cpr_random_seq[0]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   352, "CPR_stimuli_seq",          67,
            "%s",    "cpr_stimuli_seq[0]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   353, "CPR_stim_seq1",            68,
            "%s",    "cpr_stim_seq1[0]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   354, "CPR_stim_seq2",            69,
            "%s",    "cpr_stim_seq2[0]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   355, "CPR_stim_seq3",            70,
            "%s",    "cpr_stim_seq3[0]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   356, "CPR_stim_seq4",            71,
            "%s",    "cpr_stim_seq4[0]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   357, "CPR_sym_seq1",             72,
            "%s",    "cpr_sym_seq1[0]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   358, "CPR_sym_seq2",             73,
            "%s",    "cpr_sym_seq2[0]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   359, "CPR_sym_seq3",             74,
            "%s",    "cpr_sym_seq3[0]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   360, "CPR_sym_seq4",             75,
            "%s",    "cpr_sym_seq4[0]"),

        new Parameter(CPR_SUM | TCP_SUM,  1,   361, "CPR_tot_correct",          76,
            "%d",    "cpr_tot_correct"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   362, "CPR_num_trials",           77,
            "%d",    "cpr_num_trials"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   363, "CPR_corr_trials",          78,
            "%d",    "cpr_corr_trials"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   364, "CPR_inc_trials",           79,
            "%d",    "cpr_inc_trials"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   365, "CPR_tot_dark",             80,
            "%d",    "cpr_tot_dark"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   366, "CPR_tot_light",            81,
            "%d",    "cpr_tot_light"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   367, "CPR_center_elapse",        82,
            "%lf",   "cpr_center_elapse"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   368, "CPR_center_elapse_sq",     83,
            "%lf",   "cpr_center_elapse_sq"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   369, "CPR_left_corr_elapse",     84,
            "%lf",   "cpr_left_corr_elapse"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   370, "CPR_left_corr_elapse_sq",  85,
            "%lf",   "cpr_left_corr_elapse_sq"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   371, "CPR_right_corr_elapse",    86,
            "%lf",   "cpr_right_corr_elapse"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   372, "CPR_right_corr_elapse_sq", 87,
            "%lf",   "cpr_right_corr_elapse_sq"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   373, "CPR_left_inc_elapse",      88,
            "%lf",   "cpr_left_inc_elapse"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   374, "CPR_left_inc_elapse_sq",   89,
            "%lf",   "cpr_left_inc_elapse_sq"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   375, "CPR_right_inc_elapse",     90,
            "%lf",   "cpr_right_inc_elapse"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   376, "CPR_right_inc_elapse_sq",  91,
            "%lf",   "cpr_right_inc_elapse_sq"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   377, "CPR_left_panel",           92,
            "%d",    "cpr_left_panel"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   378, "CPR_right_panel",          93,
            "%d",    "cpr_right_panel"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   379, "CPR_left_correct",         94,
            "%d",    "cpr_left_correct"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   380, "CPR_right_correct",        95,
            "%d",    "cpr_right_correct"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   381, "CPR_darkened_left",        96,
            "%d",    "cpr_darkened_left"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   382, "CPR_darkened_right",       97,
            "%d",    "cpr_darkened_right"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   383, "CPR_lighted_left",         98,
            "%d",    "cpr_lighted_left"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   384, "CPR_lighted_right",        99,
            "%d",    "cpr_lighted_right"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   385, "CPR_dont_care",            100,
            "%d",    "cpr_dont_care"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   386, "CPR_obs_resp",             101,
            "%d",    "cpr_obs_resp"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   387, "CPR_sym",                  102,
            "%d",    "cpr_sym"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   388, "CPR_tone",                 103,
            "%d",    "cpr_tone"),

        new Parameter(CPR_SUM | TCP_SUM, CPR_STIM, 389, "CPR_stim_corr",        104,
            "%d",    "cpr_stim_corr[0]"),
        new Parameter(CPR_SUM | TCP_SUM, CPR_STIM, 390, "CPR_stim_pres",        112,
            "%d",    "cpr_stim_pres[0]"),

        new Parameter(CPR_SUM | TCP_SUM,  1,   391, "CPR_1st_delay",            CPR_DELAY * 0 + 120,
            "%lf",   "cpr_th_delay[0]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   392, "CPR_2nd_delay",            CPR_DELAY * 0 + 120 + 1,
            "%lf",   "cpr_th_delay[1]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   393, "CPR_3rd_delay",            CPR_DELAY * 0 + 120 + 2,
            "%lf",   "cpr_th_delay[2]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   394, "CPR_4th_delay",            CPR_DELAY * 0 + 120 + 3,
            "%lf",   "cpr_th_delay[3]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   395, "CPR_5th_delay",            CPR_DELAY * 0 + 120 + 4,
            "%lf",   "cpr_th_delay[4]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   396, "CPR_6th_delay",            CPR_DELAY * 0 + 120 + 5,
            "%lf",   "cpr_th_delay[5]"),
        new Parameter(CPR_SUM | TCP_SUM,  1,   397, "CPR_max_delay",            CPR_DELAY * 1 + 120,
            "%lf",   "cpr_max_delay"),

        new Parameter(TCP_SUM,  1,   400,         "CPR_1st_pellets",          CPR_DELAY * 1 + 121,
            "%d",    "cpr_1st_pellets"),
        new Parameter(TCP_SUM,  1,   401,         "CPR_2nd_pellets",          CPR_DELAY * 1 + 122,
            "%d",    "cpr_2nd_pellets"),
        new Parameter(TCP_SUM,  1,   402,         "CPR_3rd_pellets",          CPR_DELAY * 1 + 123,
            "%d",    "cpr_3rd_pellets"),
        new Parameter(TCP_SUM,  1,   403,         "CPR_4th_pellets",          CPR_DELAY * 1 + 124,
            "%d",    "cpr_4th_pellets"),
        new Parameter(TCP_SUM,  1,   404,         "CPR_5th_pellets",          CPR_DELAY * 1 + 125,
            "%d",    "cpr_5th_pellets"),
        new Parameter(TCP_SUM,  1,   405,         "CPR_6th_pellets",          CPR_DELAY * 1 + 126,
            "%d",    "cpr_6th_pellets"),

        /*Here were the last of the TCP parameters.*/

        new Parameter(MTS_TMT,  1,   450,         "MTS_incorrect_time",         65,
            "%lf",   "mts_incorrect_time"),
        new Parameter(MTS_TMT,  1,   451,         "MTS_correct_time",           66,
            "%lf",   "mts_correct_time"),

        new Parameter(MTS_TMT,  1,            452, "MTS_matching_forms",        67,
            "%s",    "mts_matching_forms[0]"),
        new Parameter(MTS_TMT,  1,            453, "MTS_maximum_forms",         68,
            "%d",    "mts_maximum_forms"),
        new Parameter(MTS_TMT,  1,            454, "MTS_forms_order",           69,
            "%s",    "mts_forms_order[0]"),
        new Parameter(MTS_TMT,  1,            455, "MTS_delay_reinforcers",     70,
            "%d",    "mts_delay_reinforcers"),

        new Parameter(MTS_TMT,  1, 456,           "MTS_1st_time",             (MTS_DELAY * 0) + 71,
            "%lf",   "mts_th_time[0]"),
        new Parameter(MTS_TMT,  1, 457,           "MTS_2nd_time",             (MTS_DELAY * 0) + 71 + 1,
            "%lf",   "mts_th_time[1]"),
        new Parameter(MTS_TMT,  1, 458,           "MTS_3rd_time",             (MTS_DELAY * 0) + 71 + 2,
            "%lf",   "mts_th_time[2]"),
        new Parameter(MTS_TMT,  1, 459,           "MTS_4th_time",             (MTS_DELAY * 0) + 71 + 3,
            "%lf",   "mts_th_time[3]"),
        new Parameter(MTS_TMT,  1, 460,           "MTS_5th_time",             (MTS_DELAY * 0) + 71 + 4,
            "%lf",   "mts_th_time[4]"),
        new Parameter(MTS_TMT,  1, 461,           "MTS_6th_time",             (MTS_DELAY * 0) + 71 + 5,
            "%lf",   "mts_th_time[5]"),

        new Parameter(MTS_TMT, MTS_DELAY, 462,    "MTS_total_correct",        77,
            "%d",    "mts_total_correct[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 463,    "MTS_num_trials",           83, "%d",    "mts_num_trials[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 464,    "MTS_center_elapse",        89, "%lf",   "mts_center_elapse[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 465,    "MTS_center_elapse_sq",     95, "%lf",   "mts_center_elapse_sq[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 466,    "MTS_left_corr_elapse",     101, "%lf",   "mts_left_corr_elapse[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 467,    "MTS_left_corr_elapse_sq",  107, "%lf",   "mts_left_corr_elapse_sq[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 468,    "MTS_cent_corr_elapse",     113, "%lf",   "mts_cent_corr_elapse[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 469,    "MTS_cent_corr_elapse_sq",  119, "%lf",   "mts_cent_corr_elapse_sq[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 470,    "MTS_right_corr_elapse",    125, "%lf",  "mts_right_corr_elapse[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 471,    "MTS_right_corr_elapse_sq", 131, "%lf",  "mts_right_corr_elapse_sq[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 472,    "MTS_left_inc_elapse",      137, "%lf",  "mts_left_inc_elapse[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 473,    "MTS_left_inc_elapse_sq",   143, "%lf",  "mts_left_inc_elapse_sq[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 474,    "MTS_cent_inc_elapse",      149, "%lf",  "mts_cent_inc_elapse[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 475,    "MTS_cent_inc_elapse_sq",   155, "%lf",  "mts_cent_inc_elapse_sq[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 476,    "MTS_right_inc_elapse",     161, "%lf",  "mts_right_inc_elapse[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 477,    "MTS_right_inc_elapse_sq",  167, "%lf",  "mts_right_inc_elapse_sq[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 478,    "MTS_left_correct",         173, "%d",   "mts_left_correct[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 479,    "MTS_cent_correct",         179, "%d",   "mts_cent_correct[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 480,    "MTS_right_correct",        185, "%d",  "mts_right_correct[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 481,    "MTS_dark_left",            191, "%d",  "mts_dark_left[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 482,    "MTS_dark_right",           197, "%d",  "mts_dark_right[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 483,    "MTS_light_left",           203, "%d",  "mts_light_left[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 484,    "MTS_light_cent",           209, "%d",  "mts_light_cent[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 485,    "MTS_light_right",          215, "%d",  "mts_light_right[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 486,    "MTS_tot_dark",             221, "%d",  "mts_tot_dark"),
        new Parameter(MTS_TMT, MTS_DELAY, 487,    "MTS_tot_light",            227, "%d", "mts_tot_light"),

        new Parameter(MTS_TMT, 1,  488,     "MTS_observe",         233, "%s",    "mts_observe[0]"),
        new Parameter(MTS_TMT, MTS_DELAY, 489,    "MTS_dark_cent",            234, "%d",  "mts_dark_cent"),
        new Parameter(MTS_TMT, MTS_DELAY, 490,    "MTS_incorrect",            240, "%d",  "mts_inc_trials[0]"),
        new Parameter(MTS_TMT, 1,  491,     "MTS_dont_care",            246, "%d",  "mts_dont_care"),
        new Parameter(MTS_TMT, 1,  492,     "MTS_obs_resp",             247, "%d",  "mts_obs_resp"),
        new Parameter(MTS_TMT, 1,  493,     "MTS_flash",                248, "%s",    "mts_flash[0]"),
        new Parameter(MTS_TMT, 1,  494,     "MTS_flash_rate",           249, "%lf",   "mts_flash_rate"),
        new Parameter(MTS_TMT, 1,  495,     "MTS_elim",                 250, "%s",    "mts_elim[0]"),

        new Parameter(TMT_SUM,  1,   500,         "MTS_1st_pellets",          251,
            "%d",    "mts_1st_pellets"),
        new Parameter(TMT_SUM,  1,   501,         "MTS_2nd_pellets",          252,
            "%d",    "mts_2nd_pellets"),
        new Parameter(TMT_SUM,  1,   502,         "MTS_3rd_pellets",          253,
            "%d",    "mts_3rd_pellets"),
        new Parameter(TMT_SUM,  1,   503,         "MTS_4th_pellets",          254,
            "%d",    "mts_4th_pellets"),
        new Parameter(TMT_SUM,  1,   504,         "MTS_5th_pellets",          255,
            "%d",    "mts_5th_pellets"),
        /*End of the MTS_TMT parameters*/

        /*Here are the IRA and IRA_TIR parameters*/

        new Parameter(IRA_TIR, 1, 550,      "IRA_errorless_sequence",     49 + IRA_LEVEL + BIN_IRA + 0,
            "%d",    "ira_errorless_sequence"),
        new Parameter(IRA_TIR, 1, 551,      "IRA_errorless_levels",       49 + IRA_LEVEL + BIN_IRA + 1,
            "%d",    "ira_errorless_levels"),
        new Parameter(IRA_TIR, 1, 552,      "IRA_correct_timeout",        49 + IRA_LEVEL + BIN_IRA + 2,
            "%lf",   "ira_correct_timeout"),
        new Parameter(IRA_TIR, 1, 553,      "IRA_incorrect_timeout",      49 + IRA_LEVEL + BIN_IRA + 3,
            "%lf",   "ira_incorrect_timeout"),
        new Parameter(IRA_TIR, 1, 554,      "IRA_interlevel_timeout",     49 + IRA_LEVEL + BIN_IRA + 4,
            "%lf",   "ira_interlevel_timeout"),
        new Parameter(IRA_TIR, 1, 555,       "IRA_levers",               49 + IRA_LEVEL + BIN_IRA + 5,
            "%s",    "ira_lever_response[0]"),
        new Parameter(IRA_TIR, 1, 556,       "IRA_time_bin",             49 + IRA_LEVEL + BIN_IRA + 6,
            "%lf",   "ira_time_bin"),
        new Parameter(IRA_TIR, 1, 557,       "IRA_incorrect_tone",       49 + IRA_LEVEL + BIN_IRA + 7,
            "%s",    "ira_incorrect_tone[0]"),
        new Parameter(IRA_TIR, 1, 558,       "IRA_correct_tone",         49 + IRA_LEVEL + BIN_IRA + 8,
            "%s",    "ira_correct_tone[0]"),

        new Parameter(IRA_TIR, IRA_LEVEL, 559,"IRA_correct_response",      49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 0,
            "%d",    "ira_correct_response[0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 560,"IRA_aft_obs_resp",          49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 1,
            "%d",    "ira_aft_obs_resp[0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 561,"IRA_1st_elapse",            49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 2,
            "%lf",   "ira_1st_elapse[0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 562,"IRA_1st_elapse_sq",         49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 3,
            "%lf",   "ira_1st_elapse_sq[0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 563,"IRA_num_trials",            49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 4,
            "%d",    "ira_num_trials[0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 564,"IRA_non_initial",           49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 5,
            "%d",    "ira_non_initial[0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 565,"IRA_between_elapse",        49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 6,
            "%lf",   "ira_between_elapse[0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 566,"IRA_between_elapse_sq",     49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 7,
            "%lf",   "ira_between_elapse_sq[0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 567,"IRA_between_errors",        49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 8,
            "%d",    "ira_between_errors[0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 568,"IRA_within_errors",         49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 9,
            "%d",    "ira_within_errors[0]"),

        new Parameter(IRA_TIR, IRA_LEVEL, 569,"IRA_lever1_response",       49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 10 + 0,
            "%d",    "ira_lev_response[0][0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 570,"IRA_lever2_response",       49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 11 + 0,
            "%d",    "ira_lev_response[1][0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 571,"IRA_lever3_response",       49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 12 + 0,
            "%d",    "ira_lev_response[2][0]"),

        new Parameter(IRA_TIR, IRA_LEVEL, 572,"IRA_lever1_required",       49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 13 + 0,
            "%d",    "ira_lever_required[0][0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 573,"IRA_lever2_required",       49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 14 + 0,
            "%d",    "ira_lever_required[1][0]"),
        new Parameter(IRA_TIR, IRA_LEVEL, 574,"IRA_lever3_required",       49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 15 + 0,
            "%d",    "ira_lever_required[2][0]"),

        new Parameter(IRA_TIR, BIN_IRA,  575,"IRA_time_between_errors",    49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 16 + 0,
            "%d",    "ira_time_between_errors[0]"),
        new Parameter(IRA_TIR, BIN_IRA,  576,"IRA_time_within_errors",     49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 16 + BIN_IRA + 0,
            "%d",    "ira_time_within_errors[0]"),
        new Parameter(IRA_TIR, BIN_IRA,  577,"IRA_time_reinforce",         49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 16 + BIN_IRA * 2,
            "%d",    "ira_time_reinforce[0]"),
        new Parameter(IRA_TIR, BIN_IRA,  578,"IRA_blk_between_errors",     49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 16 + BIN_IRA * 3,
            "%d",    "ira_blk_between_errors[0]"),
        new Parameter(IRA_TIR, BIN_IRA,  579,"IRA_blk_within",             49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 16 + BIN_IRA * 4,
            "%d",    "ira_blk_within_errors[0]"),
        new Parameter(IRA_TIR, BIN_IRA,  580,"IRA_blk_reinforce",          49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 16 + BIN_IRA * 5,
            "%d",    "ira_blk_reinforce[0]"),
        new Parameter(IRA_SUM, 1,  681, "IRA_errorless_cnt",               49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 16 + BIN_IRA * 6,
            "%d",    "ira_errorless_cnt"),
        /*IRA Parameters Complete*/

        new Parameter(TIR_SUM,  1,   600,         "IRA_1st_pellets",          49 + IRA_LEVEL + BIN_IRA + 9 + IRA_LEVEL * 16 + BIN_IRA * 6,
            "%d",    "ira_1st_pellets"),

        new Parameter(TIR_SUM,  1,   601,         "IRA_2nd_pellets",          49 + IRA_LEVEL + BIN_IRA + 10 + IRA_LEVEL * 16 + BIN_IRA * 6,
            "%d",    "ira_2nd_pellets"),
        new Parameter(TIR_SUM,  1,   602,         "IRA_3rd_pellets",          49 + IRA_LEVEL + BIN_IRA + 11 + IRA_LEVEL * 16 + BIN_IRA * 6,
            "%d",    "ira_3rd_pellets"),
        new Parameter(TIR_SUM,  1,   603,         "IRA_4th_pellets",          49 + IRA_LEVEL + BIN_IRA + 12 + IRA_LEVEL * 16 + BIN_IRA * 6,
            "%d",    "ira_4th_pellets"),

        new Parameter(TIR_SUM,  1,   604,         "IRA_errorless_cnt",        49 + IRA_LEVEL + BIN_IRA + 13 + IRA_LEVEL * 16 + BIN_IRA * 6,
            "%d",    "ira_errorless_cnt"),
        /*Final of TIR Parameters Complete*/

        new Parameter(FI_PI | DRL_SUM, TRD_LEVEL, 650, "DRL_lower_time_limit", 66, "%lf", "drl_lower_limit"),
        new Parameter(FI_PI | DRL_SUM, TRD_LEVEL, 651, "DRL_upper_time_limit", 116, "%lf", "drl_upper_limit"),
        new Parameter(FI_PI | DRL_SUM, 1, 652, "DRL_prepress_time", 166, "%lf", "drl_prepress_time"),
        new Parameter(FI_PI | DRL_SUM, 1, 653, "DRL_prepress_time_sq", 167, "%lf", "drl_prepress_time_sq"),
        new Parameter(FI_PI | DRL_SUM, 1, 654, "DRL_press_time", 168, "%lf", "drl_press_time"),
        new Parameter(FI_PI | DRL_SUM, 1, 655, "DRL_press_time_sq", 169, "%lf", "drl_press_time_sq"),
        new Parameter(FI_PI | DRL_SUM, 1, 656, "DRL_stimulus_light", 170, "%s", "stimulus_light[0]"),
        new Parameter(DRL_SUM, 1, 657, "DRL_Lever_used", 171, "%d", "drl_lever_used"),

        new Parameter(VIG_SUM, 1, 700, "VIG_levers", 65, "%s", "vig_levers[0]"),
        new Parameter(VIG_SUM, 1, 701, "VIG_delay_rein", 66, "%d", "vig_delay_reinforcers"),
        new Parameter(VIG_SUM, 1, 702, "VIG_distract_dur", 67, "%lf", "vig_distract_duration"),
        new Parameter(VIG_SUM, 1, 703, "VIG_cue_dur", 68, "%lf", "vig_cue_duration"),

        new Parameter(VIG_SUM, 1, 704, "VIG_cue1", 69 + 0, "%s", "vig_cue_tone[0][0]"),
        new Parameter(VIG_SUM, 1, 705, "VIG_cue2", 69 + 1, "%s", "vig_cue_tone[1][0]"),
        new Parameter(VIG_SUM, 1, 706, "VIG_cue3", 69 + 2, "%s", "vig_cue_tone[2][0]"),
        new Parameter(VIG_SUM, 1, 707, "VIG_cue4", 69 + 3, "%s", "vig_cue_tone[3][0]"),
        new Parameter(VIG_SUM, 1, 708, "VIG_cue5", 69 + 4, "%s", "vig_cue_tone[4][0]"),
        new Parameter(VIG_SUM, 1, 709, "VIG_cue6", 69 + 5, "%s", "vig_cue_tone[5][0]"),
        new Parameter(VIG_SUM, 1, 710, "VIG_cue7", 69 + 6, "%s", "vig_cue_tone[6][0]"),
        new Parameter(VIG_SUM, 1, 711, "VIG_cue8", 69 + 7, "%s", "vig_cue_tone[7][0]"),
        new Parameter(VIG_SUM, 1, 712, "VIG_cue9", 69 + 8, "%s", "vig_cue_tone[8][0]"),
        new Parameter(VIG_SUM, 1, 713, "VIG_cue10", 69 + 9, "%s", "vig_cue_tone[9][0]"),

        new Parameter(VIG_SUM, VIG_DELAY, 714, "VIG_cue_time", 69 + VIG_DELAY * 1 + 0, "%lf", "vig_cue_time[0]"),
        new Parameter(VIG_SUM, VIG_DELAY, 715, "VIG_iti_delay", 69 + VIG_DELAY * 2 + 0, "%lf", "vig_iti_delay[0]"),

        new Parameter(VIG_SUM, 1, 716, "VIG_sym1", 69 + VIG_DELAY * 3 + 0, "%s", "vig_sym[0][0]"),
        new Parameter(VIG_SUM, 1, 717, "VIG_sym2", 69 + VIG_DELAY * 3 + 1, "%s", "vig_sym[1][0]"),
        new Parameter(VIG_SUM, 1, 718, "VIG_sym3", 69 + VIG_DELAY * 3 + 2, "%s", "vig_sym[2][0]"),
        new Parameter(VIG_SUM, 1, 719, "VIG_sym4", 69 + VIG_DELAY * 3 + 3, "%s", "vig_sym[3][0]"),
        new Parameter(VIG_SUM, 1, 720, "VIG_sym5", 69 + VIG_DELAY * 3 + 4, "%s", "vig_sym[4][0]"),
        new Parameter(VIG_SUM, 1, 721, "VIG_sym6", 69 + VIG_DELAY * 3 + 5, "%s", "vig_sym[5][0]"),
        new Parameter(VIG_SUM, 1, 722, "VIG_sym7", 69 + VIG_DELAY * 3 + 6, "%s", "vig_sym[6][0]"),
        new Parameter(VIG_SUM, 1, 723, "VIG_sym8", 69 + VIG_DELAY * 3 + 7, "%s", "vig_sym[7][0]"),
        new Parameter(VIG_SUM, 1, 724, "VIG_sym9", 69 + VIG_DELAY * 3 + 8, "%s", "vig_sym[8][0]"),
        new Parameter(VIG_SUM, 1, 725, "VIG_sym10", 69 + VIG_DELAY * 3 + 9, "%s", "vig_sym[9][0]"),

        new Parameter(VIG_SUM, VIG_DELAY, 726, "VIG_sym_dur", 69 + VIG_DELAY * 4 + 0, "%lf", "vig_sym_dur[0]"),
        new Parameter(VIG_SUM, VIG_DELAY, 727, "VIG_after_valid", 69 + VIG_DELAY * 5 + 0, "%lf", "vig_after_valid[0]"),

        new Parameter(VIG_SUM, 1, 728, "VIG_occurance_low", 69 + VIG_DELAY * 6 + 0, "%lf", "vig_occurance_low"),
        new Parameter(VIG_SUM, 1, 729, "VIG_occurance_high", 69 + VIG_DELAY * 6 + 1, "%lf", "vig_occurance_high"),

        new Parameter(VIG_SUM, 1, 730, "VIG_dist_tone1", 69 + VIG_DELAY * 6 + 2, "%s", "vig_dist_tone[0][0]"),
        new Parameter(VIG_SUM, 1, 731, "VIG_dist_tone2", 69 + VIG_DELAY * 6 + 3, "%s", "vig_dist_tone[1][0]"),
        new Parameter(VIG_SUM, 1, 732, "VIG_dist_tone3", 69 + VIG_DELAY * 6 + 4, "%s", "vig_dist_tone[2][0]"),
        new Parameter(VIG_SUM, 1, 733, "VIG_dist_tone4", 69 + VIG_DELAY * 6 + 5, "%s", "vig_dist_tone[3][0]"),
        new Parameter(VIG_SUM, 1, 734, "VIG_dist_tone5", 69 + VIG_DELAY * 6 + 6, "%s", "vig_dist_tone[4][0]"),
        new Parameter(VIG_SUM, 1, 735, "VIG_dist_symbol1", 69 + VIG_DELAY * 6 + 7, "%s", "vig_dist_symbol[0][0]"),
        new Parameter(VIG_SUM, 1, 736, "VIG_dist_symbol2", 69 + VIG_DELAY * 6 + 8, "%s", "vig_dist_symbol[1][0]"),
        new Parameter(VIG_SUM, 1, 737, "VIG_dist_symbol3", 69 + VIG_DELAY * 6 + 9, "%s", "vig_dist_symbol[2][0]"),
        new Parameter(VIG_SUM, 1, 738, "VIG_dist_symbol4", 69 + VIG_DELAY * 6 + 10, "%s", "vig_dist_symbol[3][0]"),
        new Parameter(VIG_SUM, 1, 739, "VIG_dist_symbol5", 69 + VIG_DELAY * 6 + 11, "%s", "vig_dist_symbol[4][0]"),

        new Parameter(VIG_SUM, 1, 740, "VIG_Incorrect_timeout", 69 + VIG_DELAY * 6 + 12, "%lf", "vig_incorrect_timeout"),
        new Parameter(VIG_SUM, 1, 741, "VIG_false_reset", 69 + VIG_DELAY * 6 + 13, "%s", "vig_false_reset[0]"),

        new Parameter(VIG_SUM, 1, 742, "VIG_incorrect", 69 + VIG_DELAY * 6 + 14, "%d", "vig_incorrect"),
        new Parameter(VIG_SUM, 1, 743, "VIG_correct", 69 + VIG_DELAY * 6 + 15, "%d", "vig_correct"),
        new Parameter(VIG_SUM, 1, 744, "VIG_miss", 69 + VIG_DELAY * 6 + 16, "%d", "vig_miss"),
        new Parameter(VIG_SUM, 1, 745, "VIG_false", 69 + VIG_DELAY * 6 + 17, "%d", "vig_false"),

        new Parameter(VIG_SUM, 1, 775, "VIG_mean_hold", 69 + VIG_DELAY * 6 + 18, "%lf", "vig_mean_hold"),
        new Parameter(VIG_SUM, 1, 776, "VIG_blank_rej", 69 + VIG_DELAY * 6 + 19, "%d", "vig_blank_rej"),
        new Parameter(VIG_SUM, 1, 777, "VIG_blank", 69 + VIG_DELAY * 6 + 20, "%d", "vig_blank"),
        new Parameter(VIG_SUM, 1, 778, "VIG_prev_false", 69 + VIG_DELAY * 6 + 21, "%d", "vig_prev_false"),
        new Parameter(VIG_SUM, 1, 779, "VIG_inter_dont_care", 69 + VIG_DELAY * 6 + 22, "%d", "vig_inter_dont_care"),
        new Parameter(VIG_SUM, 1, 780, "VIG_tone_dont_care", 69 + VIG_DELAY * 6 + 23, "%d", "vig_tone_dont_care"),
        new Parameter(VIG_SUM, 1, 781, "VIG_post_dont_care", 69 + VIG_DELAY * 6 + 24, "%d", "vig_post_dont_care"),
        new Parameter(VIG_SUM, 1, 782, "VIG_mean_false", 69 + VIG_DELAY * 6 + 25, "%lf", "vig_mean_false"),

        /*Here are the FI parameters*/
        new Parameter(FI_PI, 1, 750, "FI_incorrect_timeout", 171, "%lf", "fi_incorrect_timeout"),
        new Parameter(FI_PI, 1, 751, "FI_tone", 172, "%s", "fi_tone[0]"),
        new Parameter(FI_PI, 1, 752, "FI_lever", 173, "%d", "fi_lever"),
        new Parameter(FI_PI, 1, 753, "Tone_que", 174, "%s", "tone_que[0]"),

        /*Here are the PI parameters*/
        new Parameter(PI_SUM, 1, 800, "PI_inter_timeout", 175, "%lf", "pi_inter_timeout"),
        new Parameter(PI_SUM, 1, 801, "PI_inter_len", 176, "%lf", "pi_inter_len"),
        new Parameter(PI_SUM, 1, 802, "PI_inter_percent", 177, "%lf", "pi_inter_percent")
    };

    /**
     * Resolves a unique integer identification to a string containing a parameter 
     * description.
     * 
     * @param UID The unique identifier used in the interfaces.
     * @return Description or a message that it was unknown.
     */

    public static String getParameterName(Integer UID) {
        // Unboxing the Integer here means a null argument throws NullPointerException before the
        // scan starts. The comparisons below then work on a plain int, so each one is a primitive
        // equality test rather than an object comparison.
        int uid = UID.intValue();
        // i is declared outside the loop so its value survives the loop. After a break it still
        // holds the index of the matching entry, which the return statement then reads.
        int i;
        // Caching the length is valid because parameterList is final and its length never changes
        // after class load. max is also the value i holds if the loop runs to the end without a
        // match.
        int max = parameterList.length;
        // found tells the two ways out of the loop apart. Without it, i alone would be ambiguous:
        // after a full pass with no match i equals max, and reading parameterList[max] would throw
        // ArrayIndexOutOfBoundsException.
        boolean found = false;

        // This is a linear scan in declaration order, so the cost grows with the number of table
        // entries and nothing needs to be sorted. Because the loop stops at the first match, if
        // two entries carried the same uid the one declared earlier would always win and the later
        // one could never be reached. An empty table would skip the loop and fall through to the
        // unknown-parameter message.
        for (i = 0; i < max; i++)
            if (parameterList[i].uid == uid) {
                // The flag is set before the break so the test after the loop can trust it. i is
                // not advanced past the match, so it still indexes the matching entry.
                found = true;
                // Leaving here, rather than letting the loop finish, keeps i on the first match.
                // Without the break, i would always end at max and the lookup would fail even
                // after a hit.
                break;
            }

        // On a hit this returns the matched entry's name as stored, with no formatting. On a miss
        // it builds a message from the argument instead of throwing, so a caller always gets a
        // non-null String back. For example, a UID that matches no entry, such as 9999, produces
        // "Unknown Parameter: 9999", since Integer.toString gives the plain decimal form.
        if (found) return parameterList[i].name;
        else return "Unknown Parameter: " + UID.toString();
    }

}
