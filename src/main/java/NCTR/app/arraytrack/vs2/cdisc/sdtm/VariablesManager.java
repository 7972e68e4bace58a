package NCTR.app.arraytrack.vs2.cdisc.sdtm;

import NCTR.database.DynamicFieldsLocator;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An interface for entities that store, bind, and manage <code>Variable</code> objects under the framework.
 */
public interface VariablesManager
{
   /**
    * Returns a dynamic fields locator for a domain.
    * @param dom The domain.
    * @return A dynamic fields locator for the domain.
    */
   public DynamicFieldsLocator getDynamicFieldsLocator(Domain dom);
   
   /**
    * Returns the set of domains for which any variables are active.
    * @return the set of domains for which any variables are active.
    */
   public Set<Domain> getDomainsHavingActiveVariables();
   
   /**
    * Returns the names of variables used in a specified domain.
    * @param dom The Domain of interest.
    * @return A list of the names of variables used in the domain.
    */
   public List<String> getActiveVariableNames(Domain dom);

   /**
    * Returns the variables used in a specified domain.
    * @param dom The Domain of interest.
    * @return A list of the variables used in the domain.
    */
   public List<Variable> getActiveVariables(Domain dom);
   
   /**
    * Sets the variables used in a given domain to those listed in <code>names</code>.
    * @param dom The Domain of interest.
    * @param names A list of names of variables used in the domain.
    */
   public void setActiveVariableNames(Domain dom, List<String> names);
   
   /**
    * Adds a Variables change listener.
    * @param l A ActiveVariablesChangeListener.
    */
   public void addActiveVariablesChangeListener(ActiveVariablesChangeListener l);
   
   /**
    * Removes a Variables change listener.
    * @param l A ActiveVariablesChangeListener.
    */
   public void removeActiveVariablesChangeListener(ActiveVariablesChangeListener l);
   
   /**
    * Returns the standard variables for a domain.
    * @param dom the domain of interest.
    * @return the standard variables for the domain of interest.
    */
   public List<Variable> getStandardVariables(Domain dom);
   

   /**
    * Loads all known variables from persistent storage (e.g., a database).
    * 
    * @throws SQLException
    */
   public void loadAllVariables() throws SQLException;
   
   /**
    * Returns all the variables known within the scope of participating studies.
    * @return all the variables known within the scope of participating studies.
    */
   public Set<Variable> getAllVariables();
 
   /**
    * Returns the names of all variables known within the scope of participating studies.
    * @return the names of all variables known within the scope of participating studies.
    */
   public Set<String> getAllVariableNames();
   
   /**
    * Returns the variable known by a specified name.
    * 
    * @param name the name of the variable to return.
    * @return the variable.
    */
   public Variable getVariable(String name);
   
   /**
    * Returns a list indicating which variabless are bound to each domain.
    * 
    * @return a mapping of domains to variables.
    * 
    * @throws SQLException
    */
   public Map<Domain,List<String>> loadBoundVariablesByDomain() throws SQLException;
   
   /**
    * Creates new variables throguh this manager.
    * 
    * @param vars the variables to identify to the manager.
    * 
    * @throws VariableCreationException
    */
   public void createNewVariables(Set<Variable> vars) throws VariableCreationException;
   
   /**
    * Registers an ordering of variables for a given domain.
    * 
    * @param dom the domain.
    * @param var_names the ordering (list of variable names) of variables in the domain such that variable
    * <code>var_names[i]</code> is in position <code>i + 1</code>.
    * 
    * @throws SQLException
    */
   void registerDomainVariableOrdering(Domain dom, List<String> var_names)
      throws SQLException;

}
