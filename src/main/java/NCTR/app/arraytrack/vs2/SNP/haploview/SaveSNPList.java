/*
 * Runs an RMI server that saves SNP lists sent by remote clients. Both main and initialize create
 * a registry on port 1099 in this JVM and bind a SaveSNPList object under "SNPTRACK-SERVER".
 * Failures are printed, not thrown. saveListToDB turns the PLINK data path into an experiment id
 * and passes the list text to SNP_List_Data for storage.
 */
package NCTR.app.arraytrack.vs2.SNP.haploview;

import NCTR.app.arraytrack.vs2.SNP.SNP_List_Data;
import NCTR.app.arraytrack.vs2.SNP.SNP_Utils;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

public class SaveSNPList extends UnicastRemoteObject implements FileTransferInterface {
    
	private static final int PORT = 1099;
	
    /**
     * Set by initialize before the registry is created, so initialize returns it even if registry
     * creation or binding then failed.
     */
    private static SaveSNPList me = null;

    
	public SaveSNPList () throws RemoteException{
	}


	public static SaveSNPList initialize()
	{
		
	    try {
	    	me = new SaveSNPList();

	    	LocateRegistry.createRegistry(PORT);
	    	// rebind replaces any object already bound under this name instead of failing.
	    	Naming.rebind("SNPTRACK-SERVER", me);
	    } catch (MalformedURLException me) {
	    	System.out.println ("Malformed URL: " + me.toString());
	    }

	    catch (RemoteException re) {
	    	System.out.println ("Remote exception: " + re.toString());
	    }

	    return me;
	}
	
	
	public int saveListToDB(String listName, String dataPath, String listNotes, String list) throws RemoteException{


		long expId = SNP_Utils.getExpIdFromPlinkDataPath(dataPath);
		
		SNP_List_Data.insertDataByHaploview(expId, listName, listNotes, list);
		// The return value is always 0, whatever the insert does.
		return 0;

	}
	

	public void test() throws RemoteException{
		String test_data_path = "C:\\SNPTrack\\PLINK\\TESTUSER\\TESTUSER_Warfarin_CYP4F2";
		String test_list_name = "rmiTest";
		String test_list_notes = "test rmi server in saving snp list";
		// Tab-separated table: a header row followed by two data rows, each ending in a newline.
		String test_list = "ch\tsnp\tbp\twhat\tP\tjunk\n1\trs34\t23675475\thello\t0.003\tme\n3\trs56\t2367556\trelly\t0.003\tyou\n";
		saveListToDB(test_list_name, test_data_path, test_list_notes, test_list);
	}
	

    public static void main( String[] args ) 
    {
	    try {
	        System.setSecurityManager(new RMISecurityManager());
		    SaveSNPList Server = new SaveSNPList();
		    LocateRegistry.createRegistry(PORT);
		    Naming.rebind("SNPTRACK-SERVER", Server);

		    System.out.println("Server waiting.....");
	    } catch (MalformedURLException me) {
	    	System.out.println ("Malformed URL: " + me.toString());
	    }

	    catch (RemoteException re) {
			System.out.println ("Remote exception: " + re.toString());
	    }

    }
    
}
