/*
 * Remote RMI contract through which a client asks a server to store a named SNP list.
 */
package NCTR.app.arraytrack.vs2.SNP.haploview;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FileTransferInterface extends Remote {

    public int saveListToDB(String name, String fullPlinkPath, String desc, String whatIsThis)
        throws RemoteException;

}
