/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package NCTR.compchem;

public class CompoundMolViewer {
}
