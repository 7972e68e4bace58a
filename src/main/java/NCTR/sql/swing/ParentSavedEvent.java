/*
 * An event type with no fields and only a no-argument constructor.
 */
package NCTR.sql.swing;

public class ParentSavedEvent {

    public ParentSavedEvent() {
    }

}
