/*
 * Loads the plotted compounds from the tab-separated resource RO2_Most_None.dat next to this
 * class, one Point per line, with columns ID, name, type, AlogP and daily dose.
 */
package NCTR.app.arraytrack.vs2.LTKB.RO2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RO2ReadPoint {
	
	public RO2ReadPoint(){
		this.getdata();
	}
		
	/**
	 * Any exception, including a missing resource or a malformed line, is printed and ends
	 * reading, and the points parsed so far are returned. Because i stays 0, each row is inserted
	 * at the front, so the list comes out in reverse file order.
	 */
	public ArrayList<Point> getdata(){
		 final ArrayList<Point> data = new ArrayList<Point>();
		try{
			 InputStream stream = NCTR.app.arraytrack.vs2.LTKB.RO2.RO2ReadPoint.class.getResourceAsStream( "RO2_Most_None.dat" );
		    // Open the resource
		    BufferedReader br = new BufferedReader(new InputStreamReader(stream));
			String strLine;
			int i=0;
		
			//Read File Line By Line
				while ((strLine = br.readLine()) != null)   {
					String[] splitOut = strLine.split("\t");
					data.add(i, new Point(Integer.parseInt(splitOut[0]),splitOut[1], splitOut[2], Double.parseDouble(splitOut[3]), Double.parseDouble(splitOut[4])));
					
				}
				
		}catch (Exception e){
			e.printStackTrace();
		}
		//returns all the data as an arraylist to be painted
		return data;
	 }
	
	/**
	 * An inner class, so creating one needs an RO2ReadPoint instance; the constructor stores x as
	 * logp and y as dd.
	 */
	public class Point{
		double dd;
		double logp;
		String type;
		String name;
		int ID;
		
		public Point(int ID, String Name, String type, double x, double y){
			logp=x;
			dd=y;
			this.type=type;
			this.name=Name;
			this.ID=ID;
		}
		public double getdd(){
			return dd;
		}
		public double getlogp(){
			return logp;
		}
		public String gettype(){
			return type;
		}
		public String getname(){
			return name;
		}
		public int getID(){
			return ID;
		}
		
	}
}
