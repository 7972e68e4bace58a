/*
 * Describes one column of a table: its JDBC type, length and scale, display name, flags and
 * optional generating sequence and foreign-key reference. The single name field is read in three
 * ways depending on the flags. fieldName, getCalculation and dynamicFieldName each return it only
 * when the flags match, and return null otherwise. The members are package-private, so classes in
 * this package can change them after construction. clone gives a shallow copy through
 * Object.clone.
 */
package NCTR.database;

public class Field implements Cloneable
{
	String name;
    String displayName;
    boolean isHidden;
	int jdbcType;
    int length, scale;
	boolean isCalculated, isKnownToBeNotNullable, isDynamic, isKey;
	String generatingSequence;
    String foreignTableRefd, primaryKeyRefd;

    public Field(String name, String display_name, boolean is_hidden, int type, int length, int scale,
        boolean is_calculated, boolean is_known_to_be_not_nullable, boolean is_dynamic, boolean is_key,
        String generating_sequence, String foreign_table_refd, String primary_key_refd)
    {
        this.name = name;
        this.displayName = display_name;
        this.isHidden = is_hidden;
        this.jdbcType = type;
        this.length = length;
        this.scale = scale;
        this.isCalculated = is_calculated;
        this.isKnownToBeNotNullable = is_known_to_be_not_nullable;
        this.isDynamic = is_dynamic;
        this.isKey = is_key;
        this.generatingSequence = generating_sequence;
        this.foreignTableRefd = foreign_table_refd;
        this.primaryKeyRefd = primary_key_refd;
    }

    // The name holds a plain field name, a calculation or a dynamic field name, depending on the flags.
    public String fieldName()
    {
        // Returns null when either flag is set. If both flags are set, getCalculation and
        // dynamicFieldName both return the same name text.
        return (this.isCalculated || this.isDynamic) ? null : this.name;
    }

    public String getCalculation()
    {
        return this.isCalculated ? this.name : null;
    }

    public String dynamicFieldName()
    {
        return this.isDynamic ? this.name : null;
    }

    public String displayName()
    {
        return this.displayName;
    }

    public int jdbcType()
    {
        return this.jdbcType;
    }

    public int length()
    {
        return this.length;
    }

    public int scale()
    {
        return this.scale;
    }

    public boolean isDynamic()
    {
        return this.isDynamic;
    }

    public boolean isKey()
    {
        return this.isKey;
    }

    public boolean isCalculated()
    {
        return this.isCalculated;
    }

    public boolean isKnownToBeNotNullable()
    {
        return this.isKnownToBeNotNullable;
    }

    public boolean isHidden()
    {
        return this.isHidden;
    }

    public String generatingSequence()
    {
        return this.generatingSequence;
    }

    public String foreignTableReferenced()
    {
        return this.foreignTableRefd;
    }

    public String primaryKeyReferenced()
    {
        return this.primaryKeyRefd;
    }

    /**
     * Shallow copy: the copy shares the String references, which is harmless because Strings are
     * immutable.
     */
    public Object clone()
    {
        try { return super.clone(); }
        catch (CloneNotSupportedException cnse) { System.err.println("Huh? super.clone() failed from Field.clone(): " + cnse); throw new RuntimeException("Field clone() failed."); }
    }
    
    /**
     * Returns the raw name whatever the flags say, so it may be calculation text rather than a
     * column name.
     */
    public String toString() { return this.name; }

}  // End class Field
