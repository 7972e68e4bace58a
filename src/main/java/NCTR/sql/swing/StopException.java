/*
 * A package-private checked exception, built only through its empty constructor.
 */
package NCTR.sql.swing;

class StopException extends Exception {
  StopException() { }
}
