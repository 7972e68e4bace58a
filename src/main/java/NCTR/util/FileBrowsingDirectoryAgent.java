package NCTR.util;

import java.io.File;

/** A public interface for agents that need to obtain (and
   manage) user input.
   <p>
   Use this interface when you need to ask the user for the directory to browse into (to select file). 
 */
public interface FileBrowsingDirectoryAgent  {
     /** Get the next directory to serve up for file selection.
         @return User's current working directory pathname that is their current browsing directory.  
       */
     public File getFileBrowsingDirectory();
     
     /** Let directory agent know that this file has been selected by the user.
     */
     public void fileSelected( File file);
  }
