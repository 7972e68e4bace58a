package NCTR.database;

/**
  The filter applied is invalid.
*/
class InvalidFilterException extends Exception {

    /**
     * A fixed value keeps serialized instances readable after recompiling.
     */
    private static final long serialVersionUID = 1L;

	public InvalidFilterException(String msg)
	{
      super(msg) ;
	}
}
