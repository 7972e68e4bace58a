package NCTR.database;

import java.util.List;

/** Locates the child table holding the names and values of dynamic fields.
  */
public interface DynamicFieldsLocator
{
  public String getChildTableName();

  /**
   * Column names in the child table: the key to the main table, the field name and the field
   * value.
   */
  public String getChildTableFkToMainTable();
  public String getChildTableFieldNameField();
  public String getChildTableFieldValueField();
  public List<String> getActiveDynamicFields();
  public boolean isKnownToBeNumericStringValued( final String fld_name);
}
