/*
 * Builds an Oracle thin JDBC URL from a set of properties and loads the JDBC driver class that
 * matches a URL. All three getJDBCString overloads end in the Properties version. That version
 * fills in default credentials, maps the instance name to a SID and a destination host, and picks
 * a URL template. It then expands the template's $[key] placeholders from the same Properties,
 * which it writes the resolved values into.
 */
package NCTR.sql;

import NCTR.util.SessionEnv;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

public class DBnetInfo_NCTR implements DBnetInfo {

  static String sqlnet=
                   "jdbc:oracle:thin:$[db.username]/$[db.userpass]@$[db.destination]:1521:$[db.instance]";
  /**
   * Routed template: it reaches host.name on port 1610 and goes on from there to the destination
   * on port 1521 with source routing.
   */
  static String net8=
                   "jdbc:oracle:thin:$[db.username]/$[db.userpass]@(description=(address_list=(address=(protocol=tcp)(host=$[host.name])(port=1610))(address=(protocol=tcp)(host=$[db.destination])(port=1521))) (source_route=yes)(connect_data=(sid=$[db.instance])))";


  /**
   * db.destination is not set here, so the destination comes from the instance mapping or the
   * built-in default.
   */
  public String getJDBCString( String user, String pass, String DBinst, String hostname) {
    Properties prop= new Properties();

    prop.put("db.username", user);
    prop.put("db.userpass", pass);
    prop.put("db.instance", DBinst);
    prop.put("host.name", hostname);

    return getJDBCString(prop);
  }


  public String getJDBCString() {
    return getJDBCString(SessionEnv.getProperties());
  }



  /**
   * Credentials from user.name and user.pass are copied in only when db.username or db.userpass is
   * absent, so explicit values win.
   */
  public String getJDBCString(Properties prop) {
    String pc_user= prop.getProperty("user.name", "scott");
    String pc_pass= prop.getProperty("user.pass", "tiger");
    if (prop.getProperty("db.username")==null) prop.put("db.username", pc_user); 
    if (prop.getProperty("db.userpass")==null) prop.put("db.userpass", pc_pass); 

    String  inst= prop.getProperty("db.instance", "prod.world");
    String  dest= prop.getProperty("db.destination", "dbhost-a.example");
    String  host= prop.getProperty("host.name",  "dbhost-b.example"); 
    String  sid= inst;
    // The checks run in order and a later match overwrites an earlier one, so an instance
    // containing both "prod" and "devl" ends with SID "devl". With no match, the whole instance
    // string becomes the SID.
    if (inst.indexOf("prod")!= -1) { sid= "PROD";
                                     dest= "dbhost-c.example"; }
    if (inst.indexOf("test")!= -1) { sid= "test";
                                     dest= "dbhost-a.example"; }
    if (inst.indexOf("devl")!= -1) { sid= "devl";
                                     dest= "dbhost-a.example"; }
    if (inst.indexOf("ekb" )!= -1) { sid= "ekb";
                                     dest= "dbhost-b.example"; }
    if (inst.indexOf("ora8d")!= -1) { sid= "ora8d";
                                      dest= "dbhost-d.example"; }

    prop.put("db.instance", sid);
    prop.put("db.destination", dest);

    // The direct template is used when either host name contains the other, e.g. host "db1" and
    // destination "db1.site".
    String dss= prop.getProperty("db.jdbcString");
    if (dss==null)
      if (host.equals(dest)||(host.indexOf(dest)!=-1)||(dest.indexOf(host)!=-1))
        dss= sqlnet; 
      else
        dss= net8;

    return variableSusbstitute( dss, "$[", "]", prop);
  }


  /**
   * Replaces each head...tail span with the value stored under the enclosed key and drops keys
   * that have no value. For example, "a$[x]b" gives "a1b" with x=1 and "ab" with x unset. p.get
   * sees only entries put directly, not Properties defaults.
   */
  private static String variableSusbstitute(String s, 
                                     String head, String tail,
                                     Hashtable p) {
    String answer= "";
    int begin= 0;
    int hlen= head.length();
    int tlen= tail.length();

    for (int h= s.indexOf(head, begin); 
         h != -1; 
         h= s.indexOf(head, begin)) {
      int t= s.indexOf(tail, h+hlen);
      if (t== -1) t= s.length();

      String key= s.substring(h+hlen, t);
      answer+= s.substring(begin, h);
      begin= t + tlen;

      String value= (String) p.get(key);
      if (value!= null) answer += value;
    }

    answer+= s.substring(begin);

    return answer;
  }


  /**
   * Picks the driver class from the URL prefix and instantiates it by reflection. Any failure is
   * rethrown as SQLException.
   */
  public void loadDriver( String connectString) 
                         throws SQLException {
    String driverClass= null;

    if (connectString.startsWith("jdbc:oracle:thin"))
      driverClass= "oracle.jdbc.driver.OracleDriver";

    if (connectString.startsWith("jdbc:vortex:"))
      driverClass= "vortex.sql.vortexDriver";

    try {
      (Class.forName(driverClass)).newInstance();
    } catch (Exception e) {
      throw new SQLException("Error loading "+driverClass+" class: " + e.toString());
    }

  }
}
