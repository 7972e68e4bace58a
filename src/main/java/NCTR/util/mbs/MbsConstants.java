/*
 * Holds the integer and character constants used by the MBS code: event and identifier codes,
 * timer and group numbers, error codes, message numbers, trial states and projected symbol
 * settings. All fields are static final, so nothing needs creating. Several groups reuse the same
 * numbers, so a value only has meaning together with the field it is read from.
 */
package NCTR.util.mbs;

public class MbsConstants {
   // CONSTANTS //

   public static final int CORRECT = 128; // symbolic codes for test & probe identifiers
   /**
    * CORRECT, INCORRECT and OBSERVE are the single bits 128, 64 and 32. They share no bits with
    * each other or with the codes 1 to 21 below.
    */
   public static final int INCORRECT = 64;
   public static final int OBSERVE = 32;
   public static final int DONT_CARE = 0;
   /**
    * IGNORE is 192, with both the CORRECT and INCORRECT bits set.
    */
   public static final int IGNORE = (CORRECT + INCORRECT); // "Don't do anything"
   public static final int INPUT_OFF = 1;
   public static final int INPUT_ON = 2;
   public static final int OUTPUT_OFF = 3;
   public static final int OUTPUT_ON = 4;
   public static final int TIMER_SET = 5;
   public static final int TIMER_EXPIRED = 6;
   public static final int START_OF_GROUP = 7;
   public static final int END_OF_GROUP = 8;
   public static final int ERROR = 9;

   /* Those things are in finite state group */
   public static final int NOTE = 10;
   public static final int COMMUNICATIONS = 11;
   public static final int ANALOG_INPUT = 12;
   public static final int PROJ_1_SYMBOL = 13;
   public static final int PROJ_2_SYMBOL = 14;
   public static final int PROJ_3_SYMBOL = 15;
   public static final int PROJ_4_SYMBOL = 16;
   public static final int OUTPUT_FLASH = 17;
   public static final int TONE = 18;
   public static final int MOVE_LEVER = 19;
   public static final int DISPENSE_NOW = 20;
   public static final int PICK_DISPENSER = 21;

   /**
    * At 100 counts per second one count is 10 milliseconds, so 250 counts is 2.5 seconds.
    */
   public static final double COUNTS_PER_SECOND = 100.0;

   public static final int TEMP_TIMER = 0;
   /**
    * The timer numbers 250, 249 and 248 are equal to the group numbers below, and TEMP_TIMER is 0,
    * the same as DONT_CARE.
    */
   public static final int TEST_TIMER = 250;
   public static final int RESPONSE_TIMER = 249;
   public static final int RE_ENFORCEMENT = 248;

   public static final int TEST_GROUP_NUM = 250;
   public static final int QUIET_TIME_GROUP_NUM = 249;
   public static final int BLINDERS_GROUP_NUM = 248;

   /**
    * Possible error codes
    **/
   public static final int OUT_OF_EVENT_SPACE = 1;
   /**
    * Error codes start at 1 and share values with the event codes above; for example,
    * OUT_OF_MEMORY and INPUT_ON are both 2.
    */
   public static final int OUT_OF_MEMORY = 2;
   public static final int DISK_ERROR = 3;
   public static final int OPERATOR_ABORTED = 4; /* lever failure error codes follow */
   public static final int LEVER_1_FAILURE = 5;
   public static final int LEVER_2_FAILURE = 6;
   public static final int LEVER_3_FAILURE = 7;
   public static final int LEVER_4_FAILURE = 8;
   public static final int LEVER_5_FAILURE = 9;
   public static final int LEVER_FAILURE = 10;
   public static final int OUT_OF_FG_EVENT_SPACE = 11;
   public static final int INTERFACE_FAILURE = 12;

   /**
    * FLASH is also 2, the same value as INPUT_ON and OUT_OF_MEMORY.
    */
   public static final int FLASH = 2;

   public static final int SERIAL_HANDSHAKE_BUSY = 0;

   public static final int TIME_LAPSE_NOTE = 1; /* # for pale system note */

   public static final int INT_REENTRY = 2; /* interface daemon */
   public static final int IRA_ERRORLESS = 5;
   public static final int OPER_ABORT = 6;

   /**
    * Message numbers are consecutive: SAY_MSG_n is n + 10, running from 11 to 25.
    */
   public static final int SAY_MSG_1 = 11;
   public static final int SAY_MSG_2 = 12;
   public static final int SAY_MSG_3 = 13;
   public static final int SAY_MSG_4 = 14;
   public static final int SAY_MSG_5 = 15;
   public static final int SAY_MSG_6 = 16;
   public static final int SAY_MSG_7 = 17;
   public static final int SAY_MSG_8 = 18;
   public static final int SAY_MSG_9 = 19;
   public static final int SAY_MSG_10 = 20;
   public static final int SAY_MSG_11 = 21;
   public static final int SAY_MSG_12 = 22;
   public static final int SAY_MSG_13 = 23;
   public static final int SAY_MSG_14 = 24;
   public static final int SAY_MSG_15 = 25;

   public static final int REINFORCE_END = 30;
   public static final int FLUSH_BACKLOG = 31;
   
   /** Trial state machine states */
   public static final int TRD_STATE_NEXT_LEVEL = 32;
   /**
    * Trial states are consecutive from 32 to 40, with TRD_STATE_UNKNOWN last.
    */
   public static final int TRD_STATE_WAIT_ON_PRESS = 33;
   public static final int TRD_STATE_PRESS_STARTED = 34;
   public static final int TRD_STATE_PRESS_OVER = 35;
   public static final int TRD_STATE_INSIDE_WINDOW = 36;
   public static final int TRD_STATE_OUTSIDE_WINDOW = 37;
   public static final int TRD_STATE_REWARD = 38;
   public static final int TRD_STATE_STOP_TEST = 39;
   public static final int TRD_STATE_UNKNOWN = 40;
   
   /** Projected symbol constants */
   public static final char SOLID = '9';
   public static final int ALL = -1;
   /**
    * NUM_SYM characters counted from FIRST_SYM cover the codes 33 through 127.
    */
   public static final int NUM_SYM = 95;
   public static final char FIRST_SYM = '!'; // dec 33
}
