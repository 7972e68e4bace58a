package NCTR.database.browser;

import NCTR.database.TableEdit;

/**
 * Allows easy creation of extensions for TableEdit class.
 */
public interface TableEditExtension{
  /**
   * Method which is invoked when the TableEdit program was started.
   * @param schemaBrowser SchemaBrowser
   */
  public void startupCompleted(SchemaBrowser schemaBrowser);


  /**
   * Method which is invoked whenever new common TableEdit table is created.
   * @param eTable TableEdit
   * @param schemaBrowser SchemaBrowser
   */
  public void addToTable(TableEdit eTable, SchemaBrowser schemaBrowser);


  /**
   * Returns a String list of table names this extension should be applied to.
   * @return String[]
   */
  public String[] applicableTables();
}
