/*
 * A checked exception with no fields, message or constructors of its own.
 */
package NCTR.sql.swing;

class NullFieldNameException extends Exception {
}
