/*
 * Builds a comma-separated list of gene ids, cut short so that a query carrying the list stays
 * near a length limit, and asks the user whether to go on when ids were dropped. It then writes a
 * temporary HTML page whose hidden form sends the list to the server's search page, and opens that
 * page through BrowserLauncher. The constructor does all of this through init, so creating an
 * instance shows the dialog and launches the browser.
 */
package NCTR.compchem.keymolnet;

import NCTR.app.arraytrack.vs2.BrowserLauncher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JOptionPane;

public class KeyMolNetAdaptor {
    String SURL;
    int[] genes;
    /**
     * Maximum character count for the base query URL plus the id list. The check runs after each
     * append, so the id that crosses the limit is still kept.
     */
    int LIMIT = 1000;

    public KeyMolNetAdaptor(int[] geneID,String url) {
        SURL = url;
        genes = geneID;
        init();
    }

    void init() {
        String url = SURL + "search.do?frame=off&service=allrel&" +
            "idType=LocusLink&srcIdList=";
        String glist = "";
        // genes must hold at least one id, since the first one is read unconditionally.
        glist = String.valueOf(genes[0]);
        int len = url.length();
        int i;
        for ( i=1; i<genes.length; i++ ) {
            glist += ","+String.valueOf(genes[i]);
            if ( (len+glist.length() ) > LIMIT )
                break;
        }
        // i equals genes.length only when the loop ran to the end without breaking; for example,
        // with nine ids and no break, i is 9.
        if ( i!= genes.length ) {
            int choice = JOptionPane.showConfirmDialog(null, "KeyMolNet only take first "+(i+1)+" genes at this monent.  Do you want to continue?", "Information", JOptionPane.YES_NO_OPTION);
            if ( choice == JOptionPane.NO_OPTION )
                return;
        }
        try {
            File ff = File.createTempFile("tmp", ".html");
            url = SURL + "search.do";
            BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(ff) ) );
            bw.write("<html>\n");
            // Submits the form on load, but only while the page's own address has no query string,
            // so the page does not resubmit after the search runs.
            bw.write("<body onLoad=\"if (location.search.length < 1){document.form1.submit();}\" >\n");
            bw.write("<form name =\"form1\" action=\""+url+"\"  method=\"get\" target=\"_parent\">\n");
            bw.write("<input type=\"hidden\" name=\"frame\" value=\"off\">\n");
            bw.write("<input type=\"hidden\" name=\"service\" value=\"allrel\">\n");
            bw.write("<input type=\"hidden\" name=\"idType\" value=\"LocusLink\">\n");
            bw.write("<input type=\"hidden\" name=\"srcIdList\" value=\""+glist+"\">\n");
            bw.write("</form>\n");
            bw.write("</body>\n");
            bw.write("</html>\n");
            bw.close();
            BrowserLauncher.openURL(ff.getAbsolutePath());
        }catch (IOException ee) {
            ee.printStackTrace();
        }

    }

    public static void main(String[] args) {
        int[] genes = {19273,3127,233806,19218,11049,54308,18707,89827,15107 };
        new KeyMolNetAdaptor(genes,"http://molnet.example:8080/kmserver/");
    }
}
