package NCTR.util.mbs;

public class rat_io_label extends io_label {

/**
 * Several rat channels share numbers. LEVER_n_IN equals LEVER_n_OUT, and LEVER_n equals PRESS_n,
 * so input_lookup reports the _OUT and PRESS names for 1 to 8.
 */
public rat_io_label() 	 {

		// Move Levers - Inputs

		 MOVE_LEVER_1_IN = 1;
		 MOVE_LEVER_2_IN = 2;
		 MOVE_LEVER_3_IN = 3;
		 MOVE_LEVER_4_IN = 4;

		// Move levers - Outputs
		 MOVE_LEVER_1_OUT = 1;
		 MOVE_LEVER_2_OUT = 2;
		 MOVE_LEVER_3_OUT = 3;
		 MOVE_LEVER_4_OUT = 4;

		// Dispenser
		 DISPENSER = 5;

		// Lights
		 TRAY_LIGHT = 6;
		 HOUSE_LIGHT = 7;
		 EXTRA_LIGHT = 8;

		 // Projectors
		 PROJECTOR_1	= 9;
		PROJECTOR_2 = 18;
		PROJECTOR_3	= 33;

		PROJECTOR_4 = 42;

		// Domes
		LEFT_LIGHT = 13;
		RIGHT_LIGHT = 37;

		//S_LIGHTS
		 ROW_LIGHT_1 = 26;
		 ROW_LIGHT_2 = 21;
		 ROW_LIGHT_3 = 18;
		 ROW_LIGHT_4 = 41;
		 ROW_LIGHT_5 = 36;
		 ROW_LIGHT_6 = 33;
		 // Set after the row lights, since these copy their current values.
		 S_RED  = ROW_LIGHT_1;
		S_GREEN  = ROW_LIGHT_2;
		S_YELLOW = ROW_LIGHT_3;
		S_BLUE   = ROW_LIGHT_4;
		S_ORANGE= ROW_LIGHT_5;
		S_VIOLET= ROW_LIGHT_6;

		MAX_PROJECTORS	= 4;  // number of digit

		MAX_SYM_LIGHTS	= 9;

		// Move Levers - Inputs
		LEVER_1_IN = 1;
		LEVER_2_IN = 2;
		LEVER_3_IN = 3;
		LEVER_4_IN = 4;

		// Move Levers - Outputs
		LEVER_1_OUT = 1;
		LEVER_2_OUT = 2;
		LEVER_3_OUT = 3;
		LEVER_4_OUT = 4;

		//Levers

		LEVER_1 = 5;
		LEVER_2 = 6;
		LEVER_3 = 7;
		LEVER_4 = 8;

		// Pellet Detector
		PELLET_DETECT_A = 9;
		PELLET_DETECT_B = 10;


		// Panel Buttons
		PRESS_1 = 5;
		PRESS_2 = 6;
		PRESS_3 = 7;
		PRESS_4 = 8;

		// Door
		DOOR = 0;


	}
}
