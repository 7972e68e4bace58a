/*
 * Writes a temporary HTML page that carries the gene IDs, and optionally fold changes and
 * p-values, as hidden form fields, then opens it in the browser. A script on the page posts the
 * form to a gene import address as soon as the page loads. The constructor stores the parallel
 * arrays and writes and opens the page at once, so each new instance sends one upload.
 */
package NCTR.compchem.genego;

import NCTR.app.arraytrack.vs2.BrowserLauncher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class genegoConnection 
{
    int[] geneID;
    double[] foldChange=null;
    double[] pvalue=null;
    String projectName=null;
    
    public genegoConnection (int[] genes, double[] foldChange1, double[] p, String name)
    {
        geneID=genes;
        foldChange=foldChange1;
        pvalue=p;
        // name must not be null, since trim() is called on it here; an empty or blank name is
        // replaced with a default when the page is written.
        projectName=name.trim();
        
        System.out.println("---edit by svn and ant");
        writeHTMLFile();
    }
    
    // escapes text placed inside an HTML attribute value
    static String escapeHtml(String s)
    {
        // & is replaced first so the entities added by the later replaces are not escaped again:
        // a<b becomes a&lt;b, not a&amp;lt;b.
        return s.replace("&","&amp;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;");
    }
    
    void writeHTMLFile()
    {
        try
        {
	        File ff=File.createTempFile("tmp",".html");
	        // The page exists only to be opened once, so the file is removed when the JVM exits
	        // rather than right after the browser is launched.
	        ff.deleteOnExit();
	        BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ff)));
	        bw.write("<html>\n");
	        
	        // The form is submitted only when the page URL has no query string, so opening the
	        // file posts the data once without any user action.
	        bw.write("<body onLoad=\"if (location.search.length < 1)"
	                +"{document.form1.submit();}\" >\n");
	        bw.write("<h3>You are directing to GeneGo site. Please wait...."
	                +"</h3>\n");
	        
	        // the upload address can be set with -Dgenego.url=..., e.g. to a server on this machine
	        bw.write("<form name =\"form1\" action=\"" + System.getProperty("genego.url", "http://portal.genego.com/cgi/import_genes.cgi") + "\" method=\"post\">\n");
	        if(projectName==null||projectName.equals(""))
	        {
	            projectName = "ArrayTrack Data";
	        }
	        bw.write("<input type=\"hidden\" name=\"exp_name\"  value=\""+escapeHtml(projectName)+"\">\n");
	        // Field suffixes count from 1: i=0 gives llid_1, value_1 and pvalue_1. foldChange and
	        // pvalue are read at the same index, so each must be null or hold at least
	        // geneID.length entries.
	        for(int i=0; i<geneID.length; i++)
	        {
				bw.write("<input type=\"hidden\" name=\"llid_"+(i+1)+"\"  value=\""+geneID[i]
				                                                                            +"\">\n");
				if (foldChange!=null)
	        	bw.write("<input type=\"hidden\" name=\"value_"+(i+1)+"\"  value=\""+foldChange[i]
				                                                                            +"\">\n");
				if (pvalue!=null)
				bw.write("<input type=\"hidden\" name=\"pvalue_"+(i+1)+"\"  value=\""+pvalue[i]
				                                                                            +"\">\n");
	        }
			bw.write("</form>\n");
			bw.write("</body>\n");
			bw.write("</html>\n");
			// The writer is closed before the browser is launched so that the file is complete
			// when the browser reads it.
			bw.close();
	        BrowserLauncher.openURL(ff.getAbsolutePath());
        }catch(IOException ee)
        {
            // On a write failure the stack trace is printed and no page is opened.
            ee.printStackTrace();
        }
    }
}
