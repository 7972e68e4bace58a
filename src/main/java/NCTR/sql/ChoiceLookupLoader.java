package NCTR.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * Used to load a Choice (combo box) with the results of an SQL Query. Also
 * loads two Properties objects (hash tables) for description-to-database value
 * conversion and vice versa. Query results are cached in DBSession, stored as
 * Vector[] = [result set "desc" column as Vector, result set "code" column as Vector]
 * 
 * It is assumed the query retrieves 2 columns, column 1 is the code value
 * and column 2 is the short description of that code (to show in the combo box).
 * loadData() loads the two columns of data from the query into separate
 * Vectors. The combo box choice is loaded from data in the "desc" vector.
 * Then when the combo choice is selected the corresponding "code" value can be looked up.
 * This Loader can also be used to lookup the description for any code-value.
 * 
 * If the cached Vectors are found they will not be loaded from the database
 * and so the SQL code is not executed.
 * 
 * Usage notes: 1) It is most useful as a choice loader. 2) This is not a subtype of DBObjLoader.
 * 
 */
public class ChoiceLookupLoader extends Thread {

    JComboBox choice = null;

    String query;

    String alt;

    String def;

    /**
     * Maps description to code. May be null, in which case it is not filled.
     */
    Properties prop;

    /**
     * Maps code to description. May be null.
     */
    Properties revprop;
    Vector dispVec; // = descriptions

    Vector codeVec; // = value in the database and on screen.

    /**
     * Description of the row whose code equals def; null when no row matches.
     */
    String defDesc = null;

    String queryResultsKey;

    /**
     * Construct a loader for the specified SQL query to put values into the
     * specified Choice list. Values will be put into the Properties objects
     * with the description as the "key" for look-up.
     */
    public ChoiceLookupLoader(JComboBox myChoice, String queryString, Properties prop, Properties revprop, String selection) {
        choice = myChoice;
        query = queryString;
        this.prop = prop;
        this.revprop = revprop;
        def = selection;
        alt = null;
        // Same key format as ChoiceLoader. The cached value here is a Vector[] of length 2, so the
        // two classes must not share a query text.
        queryResultsKey = DBSession.getCachedQueryResultsKeyPrefix() + query;
    }

    /**
     * Construct a loader for the specified SQL query to put values into the
     * specified Choice list. Values will be put into the Properties objects
     * with the description as the "key" for look-up.
     */
    public ChoiceLookupLoader(JComboBox myChoice, String queryString, Properties prop, Properties revprop, String selection, String alt) {
        this(myChoice, queryString, prop, revprop, selection);
        this.alt = alt;
    }

    /*
     * Load the choice field with the records in the query.
     */
    public void fillChoice() {
        choice.setModel(new DefaultComboBoxModel(dispVec));
        if (defDesc != null)
            choice.setSelectedItem(defDesc);
        else {
            int n = choice.getItemCount();
            if (n < 1) {
                System.out.println("ChoiceLookupLoader has nothing (" + n + " items) to load with SQL: " + query);
            } else {
                choice.setSelectedIndex(0);
            }
        }
    }

    /**
     * Looks up the data on this thread, then fills the choice on the event dispatch thread.
     */
    public void run() {
        lookupData();

        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fillChoice();
                }
            });
        } catch (Exception ie) {
            System.out.println("ChoiceLookupLoader.run() " + ie);
        }
    }

    // Fill the vectors and Properties from the cached results, or load them from the database.
    private void lookupData() {
        // Locks on the query String instance. Only loaders holding the same instance exclude each
        // other.
        synchronized (query) {
            Vector[] vecArray = null;
            Object ob = DBSession.retrieveObject(queryResultsKey);
            if (ob != null) {
                if (ob instanceof Vector[]) {
                    vecArray = (Vector[]) ob;
                } else
                    System.out.println(" BSession.retrieveObject(" + queryResultsKey + ") returned " + ob.getClass() + 
                            " was expecting Vector[]");
            }

            // Anything other than exactly two Vectors is treated as a miss. The data is then
            // reloaded and the cache entry is overwritten.
            if (vecArray != null && vecArray.length == 2) {
                dispVec = vecArray[0];
                codeVec = vecArray[1];

                // Assumes the cached vectors came from a loader that also had an alt, so index 0
                // is the alt row with code "".
                int first_ix = 0;
                if (alt != null) {
                    // skip loading first alt element.
                    first_ix = 1;
                }

                // Walking backwards means the earliest row is written last. For duplicate codes or
                // descriptions, the earliest row wins here, while loadData walks forward and the
                // latest row wins.
                for (int ix = dispVec.size() - 1; ix >= first_ix; ix--) {
                    String desc = (String) dispVec.elementAt(ix);
                    String code = (String) codeVec.elementAt(ix);

                    if ((code != null) && (code.equals(def)))
                        defDesc = desc;

                    // Properties rejects null keys, and desc is the key in prop and the value in
                    // revprop. Rows with null desc stay in the vectors but not in the maps.
                    if (desc != null) {
                        if (prop != null)
                            prop.put(desc, code);
                        if (revprop != null)
                            revprop.put(code, desc);
                    }
                }
            } else
                loadData();
        }
    }

    private void loadData() {
        dispVec = new Vector(100);
        codeVec = new Vector(100);

        Connection load_connection = null;
        Statement load_statement = null;

        try {
            load_connection = DBSession.getNewConnection();
            load_statement = load_connection.createStatement();
            DBTableDesc.logSQL(query);
            load_statement.executeQuery(query);
            ResultSet res_set = load_statement.getResultSet();
            ResultSetMetaData meta_data = res_set.getMetaData();
            int columns = meta_data.getColumnCount();
            // With fewer than two columns, getString(2) throws SQLException. Only the alt row, if
            // any, is then kept and cached.
            if (columns < 2)
                System.out.println("ChoiceLookupLoader uses first 2 columns, only " + columns + " provided.");
            if (columns > 2)
                System.out.println("ChoiceLookupLoader all " + columns + " but first 2 columns ignored.");

            if (alt != null) {
                // pre-load first alt element.
                dispVec.addElement(alt);
                // The empty code keeps dispVec and codeVec index-aligned with the alt row.
                codeVec.addElement("");
            }
            int r = 1;
            while (res_set.next()) {
                String code = res_set.getString(1);
                String desc = res_set.getString(2);
                // Null descriptions are still added so both vectors stay aligned by index.
                dispVec.addElement(desc);
                codeVec.addElement(code);

                if ((code != null) && (code.equals(def)))
                    defDesc = desc;

                if (desc != null) {
                    if (prop != null)
                        prop.put(desc, code);
                    if (revprop != null)
                        revprop.put(code, desc);
                }
                ++r;
            }
            res_set.close();
        } catch (SQLException e) {
            System.out.println("SQL Error: " + e.toString() + "\n" + query);
        } finally {
            try {
                if (load_statement != null)
                    load_statement.close();
                if (load_connection != null)
                    load_connection.close();
            } catch (SQLException e) {
            }
        }
        // Order matters: descriptions at index 0 and codes at index 1, as read back in lookupData.
        // This is stored even after an SQL error.
        DBSession.storeObject(queryResultsKey, new Vector[] { dispVec, codeVec });
    }
}
