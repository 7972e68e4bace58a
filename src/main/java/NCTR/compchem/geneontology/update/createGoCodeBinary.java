/*
 * Walks the GO term hierarchy in UPD_GO_TERM2TERM depth-first from the root term and writes one
 * line per visited term: the term id, a path code, and the code's numbers joined. A code is the
 * parent's code plus the child's 1-based position, each followed by '|', so the third child of
 * top-level term 1 gets 1|3| and 13. init must run first: it stores the connection and writer that
 * the recursive getGoCode uses, numbers the root's non-obsolete children, and closes the file once
 * every subtree is written.
 */
package NCTR.compchem.geneontology.update;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

public class createGoCodeBinary {
		
		/**
		 * Both are set by init and used by every getGoCode call.
		 */
		Connection conn ;
		BufferedWriter bw;
		
		static int NCODE=20;
	   /**
	    * Counts getGoCode calls across the whole walk; a progress line is logged every
	    * 2*BATCH_SIZE terms, which is 10000 with the default.
	    */
	   long count_total=0;
	   /**
	    * Children of term are numbered 1, 2, ... in term2_id order. A term reached through several
	    * parents is written once per path, each time with a different code. Each level keeps its
	    * Statement open while its subtrees are walked, so the number of open statements grows with
	    * depth.
	    */
	   private void getGoCode(String code, int term)
	           throws SQLException, IOException
	   {
		
	       Statement pstate=conn.createStatement();
	       int count=0;
	       count_total++;           
	       if(count_total % (2*DataUpdater.BATCH_SIZE) == 0)        
	       		GoffaLibDataUpd.logger.info("GO code count_total="+count_total);
	      
	       pstate.setFetchSize(DataUpdater.FETCH_SIZE);
	          
           ResultSet rs=pstate.executeQuery("select term2_id from UPD_GO_TERM2TERM where term1_id="+term+" order by term2_id");
	       
           String stmp="";
	       while (rs.next()) {
	           count++;
	           // Example: code 2|5| and the fourth child give 2|5|4| and score 254. Different
	           // codes can share a score, since 1|12| and 11|2| both give 112.
	           stmp=code+String.valueOf(count)+"|";
	           StringTokenizer st=new StringTokenizer(stmp, "|");
	           String score="";
	           String tmp;
	           while(st.hasMoreTokens()){
	               tmp=st.nextToken();
	               score+=tmp;
	           }
	           bw.write(rs.getInt(1)+"\t"+stmp+"\t"+score+"\n");
	           // Recursing before the next child is read places each subtree directly after its
	           // parent's line in the file.
	           getGoCode(stmp, rs.getInt(1));
	           stmp="";   
	
	       }
	       rs.close();
	       pstate.close();	       
	   }
	   /**
	    * The timestamp is formatted yyyy_MM_dd_HH_mm_ss, so two runs within the same second get
	    * the same name.
	    */
	   protected static String get_local_gocode_file_name()
	   {
		   String file_gocode = "gocode";
	       String DATE_FORMAT_NOW = "yyyy_MM_dd_HH_mm_ss";
	       Calendar cal = Calendar.getInstance();
	       SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
	       file_gocode = "gocode_"+sdf.format(cal.getTime())+".txt";
	          
	       return file_gocode;
	   }
	   public void init(Connection connection, String file_path_gocode)
	           throws SQLException, IOException
	   {
	       // The writer uses the platform default charset and replaces any existing file at that
	       // path.
	       bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(file_path_gocode))));
	       		
	       conn=connection;
	       int count=0;
	       String stmp="";
	       Statement pstate=conn.createStatement();
	       pstate.setFetchSize(DataUpdater.FETCH_SIZE);
	       // The subquery must return exactly one row; Oracle raises an error if more than one
	       // term has is_root = 1.
	       String query = "select term2_id from UPD_GO_TERM2TERM "
	    		   + "where term1_id = "
	    		   + "( select id from UPD_GO_TERM where is_root = 1) "
	    		   + "order by term2_id";
	       ResultSet rs=pstate.executeQuery(query);
	       
	       query="";
	       // Builds an OR list of the root's children, so ids 5 and 9 give id =5 or id=9. With no
	       // children the WHERE clause is left empty and the next query fails.
	       while (rs.next()) {
	           if(count==0)
	        	   query="id ="+rs.getString(1);
	           else
	        	   query+=" or id="+rs.getString(1);
	
	           count++;
	       }
	
	       count=0;        
	       query= "select id, is_obsolete from UPD_GO_TERM where "+query;
	       System.out.println(query);
	       rs=pstate.executeQuery(query);
	       ArrayList<String> list= new ArrayList<String>();
	       // Obsolete terms are dropped only here, at the top level; getGoCode keeps them at
	       // deeper levels. This query has no ORDER BY, so top-level numbering follows whatever
	       // order the database returns.
	       while(rs.next()){
	           if(rs.getInt(2)==0)
	               list.add(rs.getString(1));
	       }
	       long score=0; 
	       for(int i=0;i<list.size();i++){
	           stmp=String.valueOf(i+1)+"|";
	           String tmp="";
	           StringTokenizer st=new StringTokenizer(stmp, "|");
	           while(st.hasMoreTokens())
	               tmp+=st.nextToken();
	           
	           System.out.println("tmp="+tmp);
	           // At this level the code holds a single number, so the score equals i+1.
	           score= Long.parseLong(tmp);
	           
	           bw.write(list.get(i)+"\t"+stmp+"\t"+score+"\n");
	           GoffaLibDataUpd.logger.info("GetGOCode("+stmp+")");
	           
	           getGoCode(stmp, Integer.parseInt(list.get(i)));
	          
	       }
	       rs.close();
	       pstate.close();
	       bw.close();	       
	   }

	   /**
	    * The empty schema replaces DataUpdater's schema name, and the file name is relative, so
	    * the file is written to the working directory.
	    */
	   public static void main(String[] args) {
	   
		   if (args.length <  1){
	          System.err.println("Usage: java createGoCodeBinay <JDBC Connection String>");
	          System.out.println("Connection String Example is jdbc:oracle:thin:<userID>/<password>@<Hostname>:<Port>:<OracleSID>");
	          System.exit(-1);
	      }
		   
		   createGoCodeBinary cgc = new createGoCodeBinary();
		    
		   
		   try {			
			cgc.init(DataUpdater.initConnection("", args[0]), get_local_gocode_file_name());
		   } catch (SQLException e) {
				e.printStackTrace();
		   } catch (IOException e) {			
				e.printStackTrace();
		   }
	   }
}
