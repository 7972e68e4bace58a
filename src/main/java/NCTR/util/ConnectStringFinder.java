/*
 * Finds a database connect string by loading NCTR.util.ConnectStringFinderImpl through reflection,
 * creating it with its no-argument constructor and calling its findConnectStringFor(String)
 * method. Any failure during that setup is shown to the user in an error dialog and leaves both
 * fields null.
 */
package NCTR.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

/** Wrapper that loads ConnectStringFinderImpl by reflection, so that this
 * class does not depend on it at compile time.
 */
public class ConnectStringFinder {

    Object finderImpl;
    Method finderMethod;

    public ConnectStringFinder() {
        try {
            Class impl_class = Class.forName("NCTR.util.ConnectStringFinderImpl");
            finderImpl = impl_class.newInstance();

            Class[] param_types = {java.lang.String.class};
            finderMethod = impl_class.getMethod("findConnectStringFor", param_types);
        } catch(Throwable t) {
            if(t instanceof InvocationTargetException) {
                String msg = t.getMessage();

                JOptionPane.showMessageDialog(null,
                        "There was an error looking up the database connect string:\n" + msg,
                        "Error During JDBC String Lookup", JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, "Error: " + t.getMessage(), "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }   // end of catch()
    }   // end of ConnectStringFinder()    

    public String findConnectStringFor(String database)
            throws IllegalAccessException, InvocationTargetException {
        Object[] args = {database};
        // Exceptions thrown inside the implementation arrive wrapped in InvocationTargetException;
        // if the constructor failed, finderMethod is null and this call throws
        // NullPointerException.
        return (String) finderMethod.invoke(finderImpl, args);
    }   // end of findConnectStringFor()

    public static void main(String[] args) throws Exception {
        // The time measured covers construction, which in the implementation includes fetching and
        // parsing the XML file, as well as the lookup itself.
        long start_millis = System.currentTimeMillis();

        ConnectStringFinder db_lookup = new ConnectStringFinder();
        String connect_str = db_lookup.findConnectStringFor("PROD.WORLD");

        long end_millis = System.currentTimeMillis();
        System.out.println("Got connect string : " + connect_str + " in " 
                + (end_millis - start_millis) + " ms");
    }   // end of main()
    
}
