package NCTR.database;

/**
  The edit cannot be applied.
*/
class InvalidEditException extends Exception
{
    /**
     * A checked exception, so callers must catch or declare it.
     */
    public InvalidEditException(String msg)
	{
      super(msg) ;
	}
}
