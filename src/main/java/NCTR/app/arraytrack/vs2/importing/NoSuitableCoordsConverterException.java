package NCTR.app.arraytrack.vs2.importing;

/**
 * This exception is thrown when we try to find a GeometrySpot to match data spot 
 * x and y coordinates to and none is found.
 * 
 */
public class NoSuitableCoordsConverterException extends Exception{
	
	public NoSuitableCoordsConverterException(String msg){
		// The message is the only detail, and no cause is attached.
		super(msg);
	}
}
