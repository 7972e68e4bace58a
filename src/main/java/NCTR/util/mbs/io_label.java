/*
 * Turns numbered panel events into readable text for logging. The per-panel channel numbers are
 * instance fields, which the rat_io_label and monkey_io_label constructors fill in. input_lookup
 * and output_lookup map a channel number back to a field name. Both explain_event methods build a
 * message from an event type and number, calling those lookups for input and output on/off events.
 * Results depend on which subclass filled the fields, and any field left unassigned keeps Java's
 * default of 0.
 */
package NCTR.util.mbs;

public class io_label extends MbsConstants {


// Types of inputs and outputs

public static int INPUT_ACTIVE	= 0;

/**
 * Static direction and state flags shared by every panel; they are not read by the lookups or
 * explain_event.
 */
public static int IN = 0;
public static int OUT = 1;
public static int ON = 1;
public static int OFF	= 0;


// Enumerations for the various I/O devices, by type.
// They can have different values depending on the type of panel.
public static int RAT_PANEL	= 0;
/**
 * Panel kind codes, for comparison with panel_type.
 */
public static int MONKEY_PANEL	= 1;

/**
 * Starts as RAT_PANEL; neither subclass constructor changes it, so a monkey_io_label also reports
 * RAT_PANEL unless a caller sets it.
 */
public int panel_type = RAT_PANEL;

// Move Levers - Inputs
public int MOVE_LEVER_1_IN ;
public int MOVE_LEVER_2_IN;
public int MOVE_LEVER_3_IN ;
public int MOVE_LEVER_4_IN;

// Move levers - Outputs
public int MOVE_LEVER_1_OUT ;
public int MOVE_LEVER_2_OUT;
public int MOVE_LEVER_3_OUT ;
public int MOVE_LEVER_4_OUT ;

// Dispenser
public int DISPENSER ;

// Lights
public int TRAY_LIGHT ;
public int HOUSE_LIGHT ;
public int EXTRA_LIGHT ;

// Projectors
public int PROJECTOR_1	;
public int PROJECTOR_2 ;
public int PROJECTOR_3 ;
public int PROJECTOR_4 ;

// Domes
public int LEFT_LIGHT ;
public int RIGHT_LIGHT;

// symbol lights
public int ROW_LIGHT_1;
public int ROW_LIGHT_2;
public int ROW_LIGHT_3;
public int ROW_LIGHT_4;
public int ROW_LIGHT_5;
public int ROW_LIGHT_6;

/**
 * Colour names are aliases for the row lights and are set by the subclasses after the row lights,
 * e.g. rat S_RED = ROW_LIGHT_1 = 26.
 */
public int S_RED ;
public int S_GREEN ;
public int S_YELLOW ;
public int S_BLUE ;
public int S_ORANGE;
public int S_VIOLET;


/**
 * Set per panel: rat_io_label uses 4 projectors and 9 symbol lights, monkey_io_label uses 3 and
 * 12.
 */
public int MAX_PROJECTORS; // number of digit

public int MAX_SYM_LIGHTS;

// Move Levers - Inputs
public int LEVER_1_IN ;
public int LEVER_2_IN ;
public int LEVER_3_IN;
public int LEVER_4_IN;

// Move Levers - Outputs
public int LEVER_1_OUT ;
public int LEVER_2_OUT ;
public int LEVER_3_OUT;
public int LEVER_4_OUT;

//Levers
public int LEVER_1 ;
public int LEVER_2 ;
public int LEVER_3 ;
public int LEVER_4 ;

// Pellet Detector
public int PELLET_DETECT_A ;
public int PELLET_DETECT_B ;

// Panel Buttons
public int PRESS_1;
public int PRESS_2;
public int PRESS_3;
public int PRESS_4;

// Door
public int DOOR ;




/**
 * Compares num against each input field in turn with no else, so when several fields share a
 * number the last match in the order below wins. With no match it returns an empty string.
 */
String  input_lookup(int num) {

						String msg = "";
					
					    // INPUTS
					    if (LEVER_1_IN == num)
					        msg ="LEVER_1_IN";
					    if (LEVER_2_IN == num)
					        msg ="LEVER_2_IN";
					    if (LEVER_3_IN == num)
					        msg ="LEVER_3_IN";
					    if (LEVER_4_IN == num)
					        msg ="LEVER_4_IN";


					    // On the rat panel LEVER_n_IN and LEVER_n_OUT are equal, so
					    // input_lookup(1) there returns "LEVER_1_OUT", not "LEVER_1_IN".
					    if (LEVER_1_OUT == num)
					        msg ="LEVER_1_OUT";
					    if (LEVER_2_OUT == num)
					        msg ="LEVER_2_OUT";
					    if (LEVER_3_OUT == num)
					        msg ="LEVER_3_OUT";
					    if (LEVER_4_OUT == num)
					        msg ="LEVER_4_OUT";


					    // Rat LEVER_1..4 are 5..8, the same as PRESS_1..4, so those numbers end up
					    // labelled PRESS_n.
					    if (LEVER_1 == num)
					        msg ="LEVER_1";
					    if (LEVER_2 == num)
					        msg ="LEVER_2";
					    if (LEVER_3 == num)
					        msg ="LEVER_3";
					    if (LEVER_4 == num)
					        msg ="LEVER_4";


					    if (PELLET_DETECT_A == num)
					        msg ="PELLET_DETECT_A";
					    if (PELLET_DETECT_B == num)
					        msg ="PELLET_DETECT_B";

					    if (PRESS_1 == num)
					        msg ="PRESS_1";
					    if (PRESS_2 == num)
					        msg ="PRESS_2";
					    if (PRESS_3 == num)
					        msg ="PRESS_3";
					    if (PRESS_4 == num)
					        msg ="PRESS_4";


					    // Checked last, so it overrides any earlier match. Rat DOOR is 0, so input
					    // 0 on the rat panel reads "DOOR"; monkey PRESS_4 is 0, but DOOR is 8
					    // there.
					    if (DOOR == num)
					        msg ="DOOR";
					    
					    return msg;

					};

/**
 * Same last-match-wins scan as input_lookup, over the output fields. Example on the monkey panel:
 * TRAY_LIGHT, EXTRA_LIGHT and PROJECTOR_4 are all 0, so output_lookup(0) returns "PROJECTOR_4".
 */
String  output_lookup(int num) {

						String msg = "";
					

					// -1 and 255 start as "ALL", but any field equal to num overwrites it, because
					// the checks below still run.
					if ( (num == -1) || (num == 255) )
					    msg = "ALL";

					    if (MOVE_LEVER_1_IN == num)
					        msg = "MOVE_LEVER_1_IN";
					    if (MOVE_LEVER_2_IN == num)
					        msg = "MOVE_LEVER_2_IN";
					    if (MOVE_LEVER_3_IN == num)
					        msg = "MOVE_LEVER_3_IN";
					    if (MOVE_LEVER_4_IN == num)
					        msg = "MOVE_LEVER_4_IN";

 		    // Rat MOVE_LEVER_n_IN and MOVE_LEVER_n_OUT are both n, so output 1..4 there reads
 		    // MOVE_LEVER_n_OUT.
 		    if (MOVE_LEVER_1_OUT == num)
					        msg  = "MOVE_LEVER_1_OUT";
					    if (MOVE_LEVER_2_OUT == num)
					        msg = "MOVE_LEVER_2_OUT";
					    if (MOVE_LEVER_3_OUT == num)
					        msg = "MOVE_LEVER_3_OUT";
					    if (MOVE_LEVER_4_OUT == num)
					        msg = "MOVE_LEVER_4_OUT";


					    if (DISPENSER == num)
					        msg = "DISPENSER";

					    if (TRAY_LIGHT == num)
					        msg = "TRAY_LIGHT";
					    if (HOUSE_LIGHT == num)
					        msg = "HOUSE_LIGHT";
					    if (EXTRA_LIGHT == num)
					        msg = "EXTRA_LIGHT";


					    // Some rat projector and row-light numbers coincide (PROJECTOR_2 and
					    // ROW_LIGHT_3 are 18, PROJECTOR_3 and ROW_LIGHT_6 are 33), and the later
					    // row-light test wins.
					    if (PROJECTOR_1 == num)
					        msg ="PROJECTOR_1";
					    if (PROJECTOR_2 == num)
					        msg ="PROJECTOR_2";
					    if (PROJECTOR_3 == num)
					        msg ="PROJECTOR_3";
					    if (PROJECTOR_4 == num)
					        msg ="PROJECTOR_4";


					    if (LEFT_LIGHT == num)
					        msg ="LEFT_LIGHT";
					    if (RIGHT_LIGHT == num)
					        msg ="RIGHT_LIGHT";

                        if (ROW_LIGHT_1 == num)
					        msg ="ROW_LIGHT_1";
					    if (ROW_LIGHT_2 == num)
					        msg ="ROW_LIGHT_2";
					    if (ROW_LIGHT_3 == num)
					        msg ="ROW_LIGHT_3";
					    if (ROW_LIGHT_4 == num)
					        msg ="ROW_LIGHT_4";
					    if (ROW_LIGHT_5== num)
					        msg ="ROW_LIGHT_5";
					    if (ROW_LIGHT_6 == num)
					        msg ="ROW_LIGHT_6";

		    return msg;

					};



// explain_event





public String explain_event(MbsTransaction tr) {

											// Pulls the type and number out of the transaction and
											// passes them to the int overload, so both overloads
											// produce identical text.
											int event_type  = tr.getEventType();
											int event_num   = tr.getEventNum();

											return(explain_event( event_type, event_num));


	}


////********************************
//  explain_event
//

public String explain_event( int event_type, int  num  ) {

			     // Stays " ???? " only when event_type matches no case below.
			     String msg = " ???? ";


					    // Types 1 and 2 describe inputs, 3 and 4 outputs, each as OFF or ON. If
					    // the lookup finds no name, the result is just " OFF" or " ON" with a
					    // leading space.
					    switch (event_type) {
										    case  1:
						        msg = (input_lookup(num) +  " OFF");
										        break;
										    case  2:
						        msg = (input_lookup(num) +  " ON");
										        break;
										    case  3:
						        msg = (output_lookup(num) +  " OFF");
										        break;
										    case  4:
						        msg = (output_lookup(num) +  " ON");
										        break;
										    // In types 5 to 8, numbers 248, 249 and 250 have fixed
										    // meanings. Any other number is reported as a plain
										    // timer or group number, e.g. type 6 with num 3 gives
										    // "Timer 3 expired ".
										    case 5:
										        switch (num) {
										            case 248:
										                msg = "Start Re-Enforce timer ";
										                break;
										            case 249:
										                msg = "Start Response timer ";
										                break;
										            case 250:
							                msg = "Start Test timer ";
										                break;
							            default: 
							               msg = "Start Timer " + num;
			                   };

										        break;
										    case 6:
										        switch (num) {
														case 248:
										                msg = "Re-Enforcement timer expired ";
										                break;
										            case 249:
										                msg = "Response timer expired ";
										                break;
										            case 250:
							                msg = "Test timer expired ";
										                break;
						              default: 
										               msg = "Timer " + num  + " expired ";
										
										
			                   }
										       break;


					        // Types 7 and 8 mark the start and end of a group, with the same three
					        // reserved numbers given names.
					        case 7:
					           switch (num) {
										           case 248:
				                 msg = "Start Move Lever (BLIND)";
				                 break;
										           case 249:
				                msg = "Start of Quiet Time";
				                break;
										            case 250:
							               msg = "Start of Test ";
							               break;
							            default:
           		             msg = "Start of group " +   num  ;

										        }
				             break;

					        case 8:
					            switch (num) {
										            case 248:
                            msg = "End of Lever Movement";
				                   break;
										            case 249:
				                   msg = "End of Quiet Time";
				                   break;
										            case 250:
							           msg = "End of Test ";
				               break;
							            default:

           		               msg = "End of group " + num  ;

										                }
				                    break;



					        // Error codes 1 to 3 and 5 to 9 have text. 4 and anything else fall to
					        // the default, e.g. num 4 gives "ERROR: number 4".
					        case 9:
						            switch (num) {
												        case 1:
         	 		                    msg = "ERROR: Out of event space";
         		                        break;
												        case 2:
							               msg = "ERROR: Out of Memory ";
							                     break;
												        case 3:
										                    msg = "ERROR: Disk Error ";
										                    break;
												        case 5:
										                    msg = "ERROR: Lever 1 Faulure ";
										                    break;
												        case 6:
							                msg = "ERROR: Lever 2 Faulure ";
							                break;
												        case 7:
							               msg = "ERROR: Lever 3 Faulure ";
									                    break;
												        case 8:
										                    msg = "ERROR: Lever 4 Faulure ";
										                    break;
												        case 9:
											                    msg = "ERROR: Lever 5 Faulure ";
											                   break;
													        default:
								             msg = "ERROR: number " + num  ;

												}
					            break;



					    // Case 1 and case 30 are notes; 11 to 25 are spoken "Say:" messages.
					    // Numbers outside these, such as 2 to 10, come out as "NOTE:  number n".
					    case 10:

						            switch (num) {
												case 1:
							            msg = "NOTE:  2 sec of nothing ";
							            break;
									    case 30:
						                msg = "NOTE:  Signal stopped looking for pellets ";
						                  break;
										case 11:
							            msg = "Say: Out of Memory!";
							            break;
										case 12:
											msg = "Say: No Heartbeat!";
											break;
										case 13:
											msg = "Say: System Failure!";
											break;
										case 14:
											msg = "Say: Ready for Testing";
											break;
										case 15:
											msg = "Say: Check Dispenser";
											break;
										case 16:
											msg = "Say: Load Chamber";
											break;
										case 17:
											msg = "Say: Check Pellet Detector";
											break;
										case 18:
											msg = "Say: Power Up";
											break;
										case 19:
											msg = "Say: Lever Error";
											break;
										case 20:
											msg = "Say: No Panel";
											break;
										case 21:
											msg = "Say: (unused)";
											break;
										case 22:
											msg = "Say: (unused)";
											break;
										case 23:
											msg = "Say: (unused)";
											break;
										case 24:
											msg = "Say: (unused)";
											break;
										case 25:
											msg = "Say: (unused)";
											break;




										default:
								                msg = "NOTE:  number "+  num;

											}

			                  break;

					        // Communications and analog input events have no lookup and just show
					        // the raw number.
					        case 11:
             					 msg = "COMMUNICATIONS: number " + num  ;
             					  break;
					       case 12:
	              				 msg = "ANALOG_INPUT: number " + num  ;
	            				  break;

					      case 13:

									    // Types 13 to 16 cast num to a char, so the symbol shows
									    // as the character with that code; for example, num 65
									    // prints 'A'.
									    msg = "Projector 1 Symbol '" + (char)num  + "' ";

					            break;

					       case 14:

									    msg = "Projector 2 Symbol '" + (char) num  + "' ";

					            break;

					       case 15:

									    msg = "Projector 3 Symbol '" + (char)num  + "' ";

					            break;

					       case 16:

									    msg = "Projector 4 Symbol '" + (char)num  + "' ";


					            break;
					       case 17:

						        // Flash and tone events show only the number, with no channel name
						        // lookup.
						        msg = "Output Flash " + num;

				             break;
					       case 18:

					           	 msg = "Tone " + num;

				             break;




					     // Leaves msg as " ???? " for types 0, 19 and above, and negatives.
					     default:
							        // nothing
							     break;
							        }


				return	msg ;
			}



	};
