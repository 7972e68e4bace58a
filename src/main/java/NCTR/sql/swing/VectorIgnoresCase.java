package NCTR.sql.swing;

/**
 * an internal java.util.Vector subclass only for case-insensitive searches implementation use.
 *
 * @see java.util.Vector
 */
class VectorIgnoresCase extends java.util.Vector {

  public VectorIgnoresCase() {
    super();
  }

  public VectorIgnoresCase(int init) {
    super(init);
  }

  public VectorIgnoresCase(int init, int inc) {
    super(init, inc);
  }


  /**
   * Returns the index of the first element whose toString equals the search's toString ignoring
   * case, or -1. A null search is logged and returns -1.
   */
  public int indexOfIgnoreCase(Object search) {

    if (search == null) {
      System.out.println("DBView::VectorIgnoresCase::indexOfIgnoreCase(null) called");
      return -1;
    }

    //turn to string for processing
    String search_str = search.toString();

    // Null elements are skipped rather than compared.
    for (int i = 0; i < elementCount; i++) {
      Object elem_i = elementData[i];
      if (elem_i != null && search_str.equalsIgnoreCase(elem_i.toString())) {
        return i;
      }
    }

    return -1;

  }//indexOfIgnoreCase()

}
