package NCTR.app.arraytrack.vs2.cdisc.sdtm;

import NCTR.database.ConnectAbility;
import NCTR.database.SQLUtils;
import NCTR.util.Func;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents attributes of a variable within the context of an SDTM data model designed to be
 * agnostic with respect to the framework's storage and access.  In particular, it provides
 * for the storage of attributes of a variable and an interface for convenience access to these.
 */
public class Variable implements Comparable<Variable>
{
   /**
    * Optionality a variable can have within one domain; stored per domain in
    * DomainVariableAttributes.
    */
   public enum Optionality
   {
      Required,
      Expected,
      Permissible,
      None
   }
   
   String varName;
   String varLabel;
   String varDescr;
   String varComments;
   String originName;
   String roleName;
   String qualifierCategoryName;
   String allowedValsRegex;
   String varTypeName;
   boolean limitToStdVals;
   String controlledTermsOrFormatDescr;
   
   /**
    * Associates this variable with domain-specific attributes.
    */
   Map<Domain,DomainVariableAttributes> domAttrsByDom;

   /** Variable type name used to identify a numeric variable. */
   public static final String NUMERIC_TYPE_NAME = "Num";
   /** Variable type name used to identify a char variable. */
   public static final String VARCHAR_TYPE_NAME = "Char";

   /**
    * The name is the variable's identity: equals, hashCode and compareTo all use only the name.
    */
   public Variable(
      String name, String label, String description, String comments, String origin_name, String role_name,
      String qualifier_cat_name, String regex, String var_type_name, boolean limit_to_std_vals, 
      String controlled_terms_or_fmt_descr)
   {
      // Null or empty names are refused because equals, hashCode and compareTo dereference
      // varName.
      if (name == null || name.length() == 0) throw new IllegalArgumentException("Non-empty name is required.");

      varName = name;
      varLabel = label;
      varDescr = description;
      varComments = comments;
      originName = origin_name;
      roleName = role_name;
      qualifierCategoryName = qualifier_cat_name;
      allowedValsRegex = regex;
      varTypeName = var_type_name;
      limitToStdVals = limit_to_std_vals;
      controlledTermsOrFormatDescr = controlled_terms_or_fmt_descr;
      // Each variable starts with no domain attributes; entries are added through
      // setDomainVariableAttributes.
      domAttrsByDom = new HashMap<Domain, DomainVariableAttributes>();
   }
   
   /**
    * Leaves description, role, qualifier category, regex and controlled terms null, and
    * limitToStdVals false.
    */
   public Variable(String name, String label, String comments, String origin_name, String var_type_name)
   {
      this(name, label, null, comments, origin_name, null, null, null, var_type_name, false, null);
   }
   
   /**
    * Returns the variable name.
    * @return the variable name.
    */
   public String getName() { return varName; }
   /**
    * Returns the variable type name.
    * @return the variable type name.
    */
   public String getTypeName() { return varTypeName; }
   /**
    * Returns the variable label (independent of domain context).
    * @return the variable label.
    */
   public String getLabel() { return varLabel; }
   
   /**
    * Returns the domain-specific label in a specified domain.
    * @param dom the domain 
    * @return the domain-specific label in a specified domain.
    */
   public String getDomainSpecificLabel(Domain dom)
   {
      DomainVariableAttributes dom_attrs = domAttrsByDom.get(dom);
      // Null when no attributes were set for this domain, so the caller cannot tell this from a
      // null label.
      if (dom_attrs == null) return null;
      return dom_attrs.getLabelInDomain();
   }
   
   /**
    * Returns the domain-specific attributes (for the specified domain) of this variable.
    * @param dom The domain in which this variable is used.
    * @return Domain-specific attributes for the specified domain.
    */
   public DomainVariableAttributes getDomainVariableAttributes(Domain dom)
   {
      return domAttrsByDom.get(dom);
   }
   
   /**
    * Sets the domain-specific attributes for a domain.
    * @param label the label for the variable in the domain
    * @param opt the optionality for the variable in the domain
    * @param seq_num the column position for the variable in the domain
    * @param sort_col_num the sort column number for the variable in the domain
    */
   protected void setDomainVariableAttributes(
      Domain dom, String label, Optionality opt, Integer seq_num, Integer sort_col_num)
   {
      // Replaces any attributes already set for the same domain.
      domAttrsByDom.put(dom, new DomainVariableAttributes(label, opt, seq_num, sort_col_num));
   }
   
   /**
    * A regex used to validate values for this variable.
    * @return A regex used to validate values for this variable
    */
   public String getAllowedValuesRegex() { return allowedValsRegex; }
   /**
    * Returns comments having to do with this variable.
    * @return comments having to do with this variable.
    */
   public String getComments() { return varComments; }
   /**
    * Returns a description of this variable.
    * @return a description of this variable.
    */
   public String getDescription() { return varDescr; }
   /**
    * Returns a boolean indicating whether values for this variable are limited to the standard
    * values (e.g., as in a controlled terminology).
    * @return a boolean indicating whether values for this variable are limited to standard values.
    */
   public boolean isLimitedToStandardValues() { return limitToStdVals; }
   /**
    * Returns a descriptor for the origin of this variable (e.g., whether is eCRF or Derived).
    * @return a descriptor for the origin of this variable (e.g., whether is eCRF or Derived)
    */
   public String getOriginName() { return originName; }
   /**
    * Returns a descriptor for a qualifier category of this variable (e.g., if it qualifies a measurement).
    * @return a descriptor for a qualifier category of this variable (e.g., if it qualifies a measurement)
    */
   public String getQualifierCategoryName() { return qualifierCategoryName; }
   /**
    * Returns a descriptor for the role of this variable (e.g., whether it identifies a subject).
    * @return a descriptor for the role of this variable (e.g., whether it identifies a subject)
    */
   public String getRoleName() { return roleName; }
   /**
    * Returns a definition of the controlled terms or formatting for this variable.
    * @return a definition of the controlled terms or formatting for this variable
    */
   public String getControlledTermsOrFormatDescription() { return controlledTermsOrFormatDescr; }
   
   /**
    * Returns a boolean indicating whether this is a numeric variable.
    * @return a boolean indicating whether this is a numeric variable.
    */
   public boolean isNumeric()
   {
      // Exact, case-sensitive match, so "num" is not numeric; a null type name is non-numeric.
      if (varTypeName != null && varTypeName.equals(Variable.NUMERIC_TYPE_NAME)) return true;
      return false;
   }
   
   
   /**
    * Returns a string for rendering the variable in a user-facing display.
    * @return a string for rendering the variable in a user-facing display.
    */
   public String toString()
   {
      // For example, label "Study Identifier", name "STUDYID", type "Num" gives "Study Identifier
      // [STUDYID] (Num)". A null label renders as "null".
      return varLabel  + " [" + varName + "]" + (isNumeric() ? " (Num)" : "");
   }
   
   /**
    * Answers whether another is variable is equivalent to this one that would have the same name within
    * the context of a given study.
    * @param o a Variable.
    * @return a boolean indicating whteher this variable and <code>o</code> would have the same name
    * within the context of a study.
    */
   public boolean equals(Object o)
   {
      // Only names are compared, so two variables with the same name but different labels are
      // equal. A Set of variables keeps just one of them. Null yields false.
      if (!(o instanceof Variable)) return false;
      
      return (varName.equals(((Variable)o).varName));
   }
   
   /**
    * Generates a hash code based on the name of this variable.
    * @return a hash code based on the name of this variable.
    */
   public int hashCode()
   {
      // Name-based, to match equals.
      return varName.hashCode();
   }
   
   /**
    * Compares this variable to another for ordering if placed within the context of a dataset.
    * @param v a Variable.
    * @return A negative integer, zero, or a positive integer as this object is less than, 
    * equal to, or greater than the specified object.
    */
   public int compareTo(Variable v)
   {
      // Case-sensitive String ordering by name, consistent with equals; "AESEQ" sorts before
      // "aeseq".
      return varName.compareTo(v.varName);
   }
   
   /**
    * Creates new, transaction-managed variables.
    * 
    * @param vars the set of variables to insert.
    * @param connect_ability a <code>ConnectAbility</code> implementation.
    * @param db_obj_name_adjuster a function that translates a database object name at runtime.
    * 
    * @throws SQLException
    */
   public static void insertNewVariables(Set<Variable> vars, ConnectAbility connect_ability,
                                         Func<String,String> db_obj_name_adjuster)
      throws SQLException
   {
      Connection conn = null;
      // Set only after commit succeeds, so any exception, including the origin check, triggers the
      // rollback below.
      boolean commit_done = false;
      try
      {
         conn = connect_ability.getNewConnection();
         // Autocommit is off so the origin rows and variable rows are written or discarded
         // together.
         conn.setAutoCommit(false);
         
         insertNewVariables(vars, conn, db_obj_name_adjuster);
         
         conn.commit();
         commit_done = true;
      }
      finally
      {
         if (conn != null)
         {
            if (!commit_done) conn.rollback();
            conn.close();
         }
      }
   }
   
   /**
    * Creates new variables.
    * 
    * @param vars the set of variables to insert.
    * @param conn a database connection.
    * @param db_obj_name_adjuster a function that translates a database object name at runtime.
    * 
    * @throws SQLException
    * @throws IllegalArgumentException if <code>conn</code> is <code>null</code>.
    */
   public static void insertNewVariables(Set<Variable> vars, Connection conn,
                                         Func<String,String> db_obj_name_adjuster) 
      throws SQLException
   {
      // A null vars set throws NullPointerException on the size check below.
      if (conn == null) throw new IllegalArgumentException("Connection is required.");
      
      // An empty set writes nothing, not even origins.
      if (vars.size() == 0) return;
      
      PreparedStatement pstmt = null; 
      try
      {
         // Origins go in first, so every originName written below already has a row in the Origin
         // table. This also rejects null origins before any variable row is inserted.
         insertNewOriginsForVariables(vars, conn, db_obj_name_adjuster);
         
         // With no adjuster, the plain table name is used.
         String var_tname = (db_obj_name_adjuster != null 
                             ? db_obj_name_adjuster.apply("Variable") 
                             : "Variable");
         pstmt =
            conn.prepareStatement(
               "INSERT INTO " + var_tname
               + " (varName, varLabel, varTypeName, allowedValsRegex, limitToStdVals, description,"
               + "comments, originName, roleName, qualifierCategoryName, controlledTermsOrFormatDescr)\n"
               + "VALUES(?,?,?,?,?,?,?,?,?,?,?)");
         for (Variable v : vars)
         {
            pstmt.setString(1, v.getName());
            pstmt.setString(2, v.getLabel());
            pstmt.setString(3, v.getTypeName());
            pstmt.setString(4, v.getAllowedValuesRegex());
            // Stored as "Y" or SQL NULL, never "N".
            pstmt.setString(5, (v.isLimitedToStandardValues() ? "Y" : null));
            pstmt.setString(6, v.getDescription());
            pstmt.setString(7, v.getComments());
            pstmt.setString(8, v.getOriginName());
            pstmt.setString(9, v.getRoleName());
            pstmt.setString(10, v.getQualifierCategoryName());
            pstmt.setString(11, v.getControlledTermsOrFormatDescription());
            // One execute per variable. A failure stops the loop, and rows already inserted stay
            // on this connection until the caller commits or rolls back.
            pstmt.execute();
         }
      }
      finally
      {
         if (pstmt != null) pstmt.close();
      }
   }

   /**
    * Inserts new origins for a collection of <code>Variable</code> objects.
    * 
    * @param vars a reference to the list of <code>Variable</code> objects to check.
    * @param conn a database connection.
    * @param db_obj_name_adjuster a function that translates a database object name at runtime.
    * 
    * @throws SQLException
    * @throws IllegalArgumentException if any origin name is <code>null</code>.
    */
   public static void insertNewOriginsForVariables(
      Set<Variable> vars, Connection conn, Func<String,String> db_obj_name_adjuster)
   throws SQLException
   {
      /*
       * Assure any new origins exist in the database for not-yet registered variables.
       */
      Statement origins_stmt = conn.createStatement();
      try
      {
         // A set, so an origin shared by many variables is looked up and inserted once.
         Set<String> origins = new HashSet<String>();
         for (Variable v : vars)
         {
            // Checked for every variable before any query runs, so a single missing origin writes
            // nothing.
            if (v.getOriginName() == null)
               throw new IllegalArgumentException("Variable must have an origin name.");
            origins.add(v.getOriginName());
         }
         String ori_tname = 
            (db_obj_name_adjuster != null 
             ? db_obj_name_adjuster.apply("Origin") 
             : "Origin");
         // Fetches which of the wanted origins already exist, in a single query.
         ResultSet existing_origins_rs =
            origins_stmt.executeQuery(
               "SELECT originName FROM " + ori_tname + "  WHERE originName IN "
               + SQLUtils.sqlLiteralListFrom(origins, true));
         Set<String> existing_origins = new HashSet<String>();
         while(existing_origins_rs.next())
         {
            existing_origins.add(existing_origins_rs.getString(1));
         }
         Set<String> new_origins = new HashSet<String>();
         new_origins.addAll(origins);
         // For example, wanted {eCRF, Derived} with Derived present leaves {eCRF} to insert.
         new_origins.removeAll(existing_origins);
         if (new_origins.size() > 0)
         {
            for(String new_origin : new_origins)
            {
               // The value is escaped because it is concatenated into the statement text rather
               // than bound.
               origins_stmt.executeUpdate(
                  "INSERT INTO " + ori_tname + " (originName) VALUES ('"
                        + SQLUtils.escapeQuotes(new_origin) + "')");
            }
         }
      }
      finally
      {
         origins_stmt.close();
      }
   }
   

   /**
    * Represents attributes of a variable specific to a specific domain context.
    */
   public static class DomainVariableAttributes
   {
      /**
       * Attributes of a variable that differ per domain. Any field may be null.
       */
      String labelInDom;
      Optionality optionalityInDom;
      Integer positionInDom;
      Integer sortColNumInDom;
      
      /**
       * Boxed Integers allow the position or sort column to be absent.
       */
      public DomainVariableAttributes(String lbl_in_dom, Optionality opt_in_dom, Integer pos_in_dom, Integer sort_col_num_in_dom)
      {
         labelInDom = lbl_in_dom;
         optionalityInDom = opt_in_dom;
         positionInDom = pos_in_dom;
         sortColNumInDom = sort_col_num_in_dom;
      }
      
      public String getLabelInDomain() { return labelInDom; }
      public Optionality getOptionalityInDomain() { return optionalityInDom; }
      public Integer getPositionInDomain() { return positionInDom; }
      public Integer getSortColumnNumberInDomain() { return sortColNumInDom; }
   }
}
