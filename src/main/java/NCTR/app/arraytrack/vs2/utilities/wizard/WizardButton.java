/*
 * Makes a wizard button whose label and action command come from an integer type code unless a
 * label is given. The constructor stores the type and name, then sets the text, either the given
 * label or the type's default, and derives the command from the type. Both accessors for the
 * action command are overridden so that the command lives in this class's own field.
 */
package NCTR.app.arraytrack.vs2.utilities.wizard;

import javax.swing.JButton;

/**
 * Each button has three properties: <tt>buttonType</tt>, <tt>buttonName</tt>,
 * <tt>actionCommand</tt>.
 */

public class WizardButton extends JButton {
	public final static int BACK_BUTTON = 1;
	public final static int NEXT_BUTTON = 2;
	public final static int CANCEL_BUTTON = 3;
	public final static int SAVE_BUTTON = 4;
	public final static int COMMIT_BUTTON = 5;
	public final static int FINISH_BUTTON = 6;
	public final static int CLOSE_BUTTON = 7;
	public final static int CUSTOMIZED_BUTTON = 0;

	public final static String BACK_COMMAND = "Back_Button_Cmd";
	public final static String NEXT_COMMAND = "Next_Button_Cmd";
	public final static String CANCEL_COMMAND = "Cancel_Button_Cmd";
	public final static String SAVE_COMMAND = "Save_Button_Cmd";
	public final static String COMMIT_COMMAND = "Commit_Button_Cmd";
	public final static String FINISH_COMMAND = "Finish_Button_Cmd";
	public final static String CLOSE_COMMAND = "Close_Button_Cmd";
	public final static String CUSTOMIZED_COMMAND = "Customized_Button_Cmd";

	public final static String BACK_TEXT = "Back";
	public final static String NEXT_TEXT = "Next";
	public final static String CANCEL_TEXT = "Cancel";
	public final static String SAVE_TEXT = "Save";
	public final static String COMMIT_TEXT = "Commit";
	public final static String FINISH_TEXT = "Finish";
	public final static String CLOSE_TEXT = "Close";
	public final static String CUSTOMIZED_TEXT = "Unknown";

	/**
	 * Holds one of the *_BUTTON codes; a code with no case in the switches gets the customized
	 * text and command.
	 */
	private int buttonType = -1;
	private String buttonName = "Unknown";
	private String actionCommand = CUSTOMIZED_COMMAND;

	/**
	 * A null display_text falls back to the type's default, so (NEXT_BUTTON, name, null) gets the
	 * text "Next" and the command "Next_Button_Cmd". A given label changes only the text, never
	 * the command.
	 */
	public WizardButton(int button_type, String button_name, String display_text) {
		this.buttonType = button_type;
		this.buttonName = button_name;
		if (display_text != null)
			setText(display_text);
		else
			setDisplayText();
		setActionCommand();
	}

	private void setDisplayText() {
		switch (this.buttonType) {
		case CUSTOMIZED_BUTTON:
			setText(CUSTOMIZED_TEXT);
			break;
		case BACK_BUTTON:
			setText(BACK_TEXT);
			break;
		case NEXT_BUTTON:
			setText(NEXT_TEXT);
			break;
		case SAVE_BUTTON:
			setText(SAVE_TEXT);
			break;
		case COMMIT_BUTTON:
			setText(COMMIT_TEXT);
			break;
		case FINISH_BUTTON:
			setText(FINISH_TEXT);
			break;
		case CANCEL_BUTTON:
			setText(CANCEL_TEXT);
			break;
		default:
			setText(CUSTOMIZED_TEXT);
			break;
		}
	}

	/**
	 * Stores the command in this class's field, which the overridden getActionCommand returns.
	 */
	@Override
	public void setActionCommand(String cmd) {
		this.actionCommand = cmd;
	}

	/**
	 * Resets the command from the button type, which discards any command set earlier through
	 * setActionCommand(String).
	 */
	public void setActionCommand() {

		switch (this.buttonType) {
		case CUSTOMIZED_BUTTON:
			this.actionCommand = CUSTOMIZED_COMMAND;
			break;
		case BACK_BUTTON:
			this.actionCommand = BACK_COMMAND;
			break;
		case NEXT_BUTTON:
			this.actionCommand = NEXT_COMMAND;
			break;
		case SAVE_BUTTON:
			this.actionCommand = SAVE_COMMAND;
			break;
		case COMMIT_BUTTON:
			this.actionCommand = COMMIT_COMMAND;
			break;
		case FINISH_BUTTON:
			this.actionCommand = FINISH_COMMAND;
			break;
		case CANCEL_BUTTON:
			this.actionCommand = CANCEL_COMMAND;
			break;
		default:
			this.actionCommand = CUSTOMIZED_COMMAND;
			break;
		}
	}

	@Override
	public String getActionCommand() {
		return this.actionCommand;
	}

	public String getButtonName() {
		return buttonName;
	}

	public void setButtonName(String buttonName) {
		this.buttonName = buttonName;
	}

}
