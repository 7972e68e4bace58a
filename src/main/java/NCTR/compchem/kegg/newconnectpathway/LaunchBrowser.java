/*
 * Opens a URL in the user's browser, either through the JNLP BasicService or through
 * java.awt.Desktop; errors are printed rather than thrown.
 */
package NCTR.compchem.kegg.newconnectpathway;

import java.awt.Desktop;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

public class LaunchBrowser {
	  static void showURL(String surl)
	  {
	    try
	    {
	      // The service is looked up by name when the call is made, so outside a JNLP launch this
	      // ends in the UnavailableServiceException branch.
	      BasicService bs = (BasicService)
	      ServiceManager.lookup("javax.jnlp.BasicService");
	      bs.showDocument(new URL(surl));
	    }
	    catch (UnavailableServiceException ue)
	    { System.out.println("user E="+ue.getMessage()); }
	    catch (MalformedURLException murle)
	    { System.out.println("mal URL="+murle.getMessage()); }
	  }


	public static void showURLByDesktop(String surl) {
		try {
			// Bad URI syntax and I/O failures are printed, and the method returns normally.
			Desktop.getDesktop().browse(new URI(surl));
		} catch (URISyntaxException murle) {
			System.out.println("mal URL=" + murle.getMessage());
		}catch (IOException ex) {
			System.out.println("Can not reach the specified URL. Please "
					+ "try it later. \n" + ex.getMessage());
			ex.printStackTrace();
		} 
	}

}
