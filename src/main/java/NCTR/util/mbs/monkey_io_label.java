package NCTR.util.mbs;

/**
 * Channel numbers for the monkey panel. Input numbers 1 to 18 are all distinct, so input_lookup
 * names each one. Only 0 gives "PRESS_4".
 */
public class monkey_io_label extends io_label{


	// Move Levers - Inputs

		public monkey_io_label()	 {
			 MOVE_LEVER_1_IN = 50;
			 MOVE_LEVER_2_IN = 52;
			 MOVE_LEVER_3_IN = 54;
			 MOVE_LEVER_4_IN = 56;

			// Move levers - Outputs
			 MOVE_LEVER_1_OUT	= 49;
			 MOVE_LEVER_2_OUT	= 51;
			 MOVE_LEVER_3_OUT	= 53;
			 MOVE_LEVER_4_OUT	= 55;

			// Dispenser
			 DISPENSER = 37;

			// Lights
			 TRAY_LIGHT = 0;
			 HOUSE_LIGHT = 38;
			 EXTRA_LIGHT = 0;

			 // Projectors
			 PROJECTOR_1	= 1;
			PROJECTOR_2 = 13;
			PROJECTOR_3	= 25;

			// TRAY_LIGHT, EXTRA_LIGHT and PROJECTOR_4 all hold 0, so output_lookup(0) reports
			// PROJECTOR_4, the last of them checked.
			PROJECTOR_4 = 0;

			// Domes
			LEFT_LIGHT = 47;
			RIGHT_LIGHT = 48;

			//symbol lights
			 ROW_LIGHT_1 = 46;
			 ROW_LIGHT_2 = 45;
			 ROW_LIGHT_3 = 44;
			 ROW_LIGHT_4 = 43;
			 ROW_LIGHT_5 = 42;
			 ROW_LIGHT_6 = 41;
			// The colour names copy the row light values, so they must be set after the row
			// lights. Changing a row light later does not move its colour.
			S_RED  = ROW_LIGHT_1;
			S_GREEN  = ROW_LIGHT_2;
			S_YELLOW = ROW_LIGHT_3;
			S_BLUE   = ROW_LIGHT_4;
			S_ORANGE= ROW_LIGHT_5;
			S_VIOLET= ROW_LIGHT_6;

			MAX_PROJECTORS = 3;   // number of digit

			MAX_SYM_LIGHTS = 12;

			// Move Levers - Inputs
			LEVER_1_IN = 13;
			LEVER_2_IN = 14;
			LEVER_3_IN = 15;
			LEVER_4_IN = 16;

			// Move Levers - Outputs
			LEVER_1_OUT = 9;
			LEVER_2_OUT = 10;
			LEVER_3_OUT = 11;
			LEVER_4_OUT = 12;
			//Levers

			LEVER_1 = 1;
			LEVER_2 = 2;
			LEVER_3 = 3;
			LEVER_4 = 4;

			// Pellet Detector
			PELLET_DETECT_A = 17;
			PELLET_DETECT_B = 18;


			// Panel Buttons
			PRESS_1 = 5;
			PRESS_2 = 6;
			PRESS_3 = 7;
			PRESS_4	/* note - doesn't exist on monkey box */ = 0;

			// Door
			DOOR = 8;


		}
}
