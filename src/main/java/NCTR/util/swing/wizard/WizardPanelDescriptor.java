package NCTR.util.swing.wizard;

import java.awt.Component;

/**
 * One page of a {@link Wizard}: its component and the ids of the pages before and after it.
 * Subclasses override the navigation methods and the display hooks.
 */
public class WizardPanelDescriptor {

    /** Returned by getNextPanelDescriptor() of the last page: Next becomes Finish. */
    public static final Object FINISH = "FINISH";

    private final Object identifier;
    private final Component panel;

    public WizardPanelDescriptor(Object id, Component panel) {
	this.identifier = id;
	this.panel = panel;
    }

    Object getPanelDescriptorIdentifier() {
	return identifier;
    }

    public Component getPanelComponent() {
	return panel;
    }

    /** @return the id of the next page, FINISH, or null when Next is not possible. */
    public Object getNextPanelDescriptor() {
	return null;
    }

    /** @return the id of the previous page, or null when there is none. */
    public Object getBackPanelDescriptor() {
	return null;
    }

    /** Called before the page is shown. */
    public void aboutToDisplayPanel() {
    }

    /** Called once the page is shown. */
    public void displayingPanel() {
    }

    /** Called before the wizard leaves the page. */
    public void aboutToHidePanel() {
    }
}
