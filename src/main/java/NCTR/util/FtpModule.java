package NCTR.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Minimal FTP client over one control connection. Transfers use active mode: this side listens,
 * sends its address with PORT, and the server connects in. Every command reads its reply before
 * returning, so replies stay paired with commands.
 */
public class FtpModule {

    // explicit carriage return appended to commands where the platform line separator lacks one
    static final String NO_CR_FOR_WIN =
      (System.getProperties().getProperty("line.separator").length() == 2 ? "" : "\r");
    static { // platform dependence
	// println already ends each line with the platform separator. The suffix is empty where that
	// separator is two characters, and "\r" elsewhere, so the wire line ends in "\r\n".
	if (NO_CR_FOR_WIN.length() != 0) {
	    System.out.println("UNIX platform: explicit carriage returns enabled");
	} else {
	    System.out.println("Win platform: no explicit carriage returns");
	}
    }

    /**
     * These are the first digit of a reply code as returned by checkResponse: 1xx means the
     * transfer is starting, 2xx done, 3xx more input needed. checkResponse gives 0 when the reply
     * could not be read.
     */
    private static final int 
      POSITIVE_PRELIMINARY_REPLY = 1, 
      POSITIVE_COMPLETION_REPLY  = 2, 
      POSITIVE_INTERMEDIATE_REPLY = 3; 
    /**
     * Commands check for CONNECTED and otherwise do nothing or return false.
     */
    private static final int IDLE = 1;
    private static final int CONNECTED = 2;

    private int State = IDLE;

    /** Socket to FtpServer */
    private Socket controlSocket = null;
    private BufferedReader controlInputStream = null;
    private PrintStream controlOutputStream = null;

    private void printText(String text) {
	System.out.println(text);
    }

    private void printError(String text) {
	System.err.println(text);
    }

    /** 
     * Connect to a hostname. Success value returned if connection made
     * @param hostName Name of host to connect to
     * @return Success or failure 
     */
    public boolean connect(String hostName) {

	// The old session is logged out and its sockets closed before the fields are replaced.
	if (State == CONNECTED) {
	    disconnect();
	}

	try {
	    controlSocket = new Socket(hostName, 21); // port 21 is FTP port
	    controlInputStream = new BufferedReader
	      (new InputStreamReader(controlSocket.getInputStream()));
	    controlOutputStream = new PrintStream(controlSocket.getOutputStream());

	    State = CONNECTED;
	} catch (UnknownHostException e) {
	    printError("ERR Don't know about host: " + hostName + "\n");
	    return false;
	} catch (IOException e) {
	    printError("ERR Couldn't get I/O for the connection to: " + hostName + "\n");
	    return false;
	}

	// The banner must be consumed here or the next command would read it as its own reply. Its
	// code is ignored, so a refusing banner still returns true.
	checkResponse(); // ignore welcome banner
	return true;
    }

    /**
     * Logout and disconnect from FTP server
     * Success value returned if logout successful
     */
    public boolean disconnect() {
    	// Nothing to close if connect never opened the streams.
    	if (controlSocket == null || 
    	    controlOutputStream == null ||
    	    controlInputStream == null) {
    	    return true; // no connection made
    	}
	try {
	    String tempCmd = new String("QUIT" + "\r");
	    printText(tempCmd + "\n");
	    controlOutputStream.println(tempCmd);
	    checkResponse(); // ignore sign off msg

	    controlOutputStream.close();
	    controlInputStream.close();
	    controlSocket.close();

	    // Reached only if every close succeeded; after an IOException the state stays CONNECTED
	    // and false is returned.
	    State = IDLE;
	} catch (IOException e) {
	    printError("ERR I/O failed while closing connection!" + "\n");	
	    return false;
	}
	return true;
    }
    
    /**
     * Login with specified username and password
     * @param userName Name of user to login to server
     * @param passWord Password of user 
     * @return Success or failure 
     */
    public boolean login(String userName, String passWord) {
	int result;
	// True on 2xx after USER when no password is needed, or on 2xx after PASS once USER got 3xx.
	// Anything else gives false.
	if (State == CONNECTED) {
	    // send username
	    String tempCmd = new String("USER " + userName + "\r");
	    printText(tempCmd + "\n");
	    controlOutputStream.println(tempCmd);

	    // check server response
	    result = checkResponse();
	  
	    if (result == POSITIVE_COMPLETION_REPLY) {
	    	return true;
	    } else if(result == POSITIVE_INTERMEDIATE_REPLY) {
	    	// send password
	    	tempCmd = new String("PASS " + passWord + "\r");
	    	// The echoed log masks the password; only the wire command carries it.
	    	printText("PASS xxxxxx" + "\n");
	    	controlOutputStream.println(tempCmd);
	    	
	    	// check server response
	    	result = checkResponse();
	    	if(result == POSITIVE_COMPLETION_REPLY)
	    		return true;
	    	else
	    		return false;
	    }
	}
	return false;
    }

    /**
     * Get name of current directory on ftpServer
     * @return directory name
     */
    public String getCurrentDir() {
	// Returns the quoted path from the 257 reply without its quotes. It returns "" when not
	// connected, on a read error, or when no second token exists.
	String inLine,word;
	String workingDir = ""; //value to be returned
	if( State == CONNECTED ){
	    // send PWD
	    printText("PWD" + "\n");
	    controlOutputStream.println("PWD" + "\r");
	    // check server response
	    try {
	    	// In a multi-line reply earlier lines put '-' after the code; only a line whose fourth
	    	// character is a space ends the reply.
	    	inLine = controlInputStream.readLine();
	    	printText(inLine + "\n");
	    	// some servers print directory message
	    	// eg. 257 "/tmp" is current directory
	    	// others don't e.g. 257 is current directory
	    	
	    	// Loop over lines until space found after three digit code
	    	while(!(Character.isDigit(inLine.charAt(0)) && // can't believe there's nowt for this
	    			Character.isDigit(inLine.charAt(1)) &&
			    	Character.isDigit(inLine.charAt(2)) &&
			    	inLine.charAt(3)==(char)32))
	    	{
	    		inLine = controlInputStream.readLine();
	    		printText(inLine + "\n");
	    	}

	    } catch (IOException e) {
	    	printError("ERR Error getting reply from controlport!" + "\n");
	    	return "";
	    }
	    // split into tokens
	    StringTokenizer st = new StringTokenizer(inLine);

	    // Loop over tokens and pick token 2 (if it exists)
	    // If it doesnt exist at least we wont crash
	    int i = 0;
   	    // Example: `257 "/tmp" is current directory` gives tokens 257 and "/tmp", so /tmp is
   	    // returned. In the form without a path the second word is trimmed instead ("is" becomes
   	    // ""), the loop runs on, and "" is returned.
   	    while(st.hasMoreTokens() && workingDir.equals("")){
		word = st.nextToken();
		i++;
		if (i==2) {
	    		workingDir = new String(word.substring(1,word.length()-1)); // strip quotes from dir name eg "/tmp"
	    	}
	    }
		
	}
	return workingDir;
    }

    /**
     * Change to specified directory on ftpServer
     * @param newDir directory name
     * @return Change successful?
     */
    public boolean chdir(String newDir) {
	// True only on a 2xx reply to CWD.
	int result;
	if (State == CONNECTED) {
	    // send CWD
		String tempCmd = new String("CWD " + newDir + NO_CR_FOR_WIN);
		printText(tempCmd + "\n");
		controlOutputStream.println(tempCmd);
    	
		// check reply
		result = checkResponse();
		if(result == POSITIVE_COMPLETION_REPLY)
		    return true;
		else
		    return false;		
	}
	return false;
    } // chdir

    /**
     * Specify type of file to be transfered
     * @param mode Either ASCII or binary
     */
    public void setType(String mode)  {

	if (State == CONNECTED) {
	    // Any value other than exactly "ASCII" (case-sensitive) selects binary, so getFile's
	    // "BINARY" lands in the else branch.
	    if (mode.equals("ASCII")) {
		// Select ASCII mode
		controlOutputStream.println("TYPE A" + NO_CR_FOR_WIN);
		printText("TYPE A" + "\n");
		checkResponse();
	    } else {
		// Select Binary mode
		controlOutputStream.println("TYPE I" + NO_CR_FOR_WIN);
		printText("TYPE I" + "\n");
		checkResponse();
	    }
	}
    }

    /**
     * Specify port/ip address to send on
     * @param servSock New port number
     */
    public void setPort(ServerSocket servSock) {
	// The PORT reply is read but not checked; a refused PORT shows up as a non-1xx reply to the
	// transfer command.
	if (State == CONNECTED) {
	    String cmd =
		new String("PORT " + calcPortCmdParameter(servSock) + "\r");
	    printText(cmd + "\n");
	    controlOutputStream.println(cmd);
	    checkResponse();
	}
    }

    /**
     * Delete specified file on FtpServer
     * @param fileName Name of file to delete
     */
    public void delete(String fileName) {
	if (State == CONNECTED) {
	    // The reply is read to keep the control stream in step, but its code is discarded, so the
	    // caller cannot tell if the delete worked.
	    String cmd = new String("DELE " + fileName + NO_CR_FOR_WIN);
	    printText(cmd + "\n");
	    controlOutputStream.println(cmd);
	    checkResponse();
	}
    }

    /**
     * Make specified directory on FtpServer
     * @param dirName Name of directory to make
     */
    public void mkdir(String dirName) {
	if (State == CONNECTED) {
	    // As with delete, the reply code is discarded.
	    String cmd = new String("MKD " + dirName + NO_CR_FOR_WIN);
	    printText(cmd + "\n");
	    controlOutputStream.println(cmd);
	    checkResponse();
	}
    }

    /**
     * Remove specified directory on FtpServer
     * @param dirName Name of directory to remove
     */
    public void rmdir(String dirName) {
	if (State == CONNECTED) {
	    String cmd = new String("RMD " + dirName + NO_CR_FOR_WIN);
	    printText(cmd + "\n");
	    controlOutputStream.println(cmd);
	    checkResponse();
	}
    }

    /**
     * Rename specified file; sends ABOR if the server rejects RNFR
     * @param oldName Name of file to rename
     * @param newName New name for file
     */
    public void rename(String oldName, String newName) {

	// RNTO follows only a 3xx reply to RNFR. Otherwise ABOR is sent and its reply read instead.
	if (State == CONNECTED) {
	    String tempCmd = new String("RNFR " + oldName + NO_CR_FOR_WIN);
	    printText(tempCmd + "\n");
	    controlOutputStream.println(tempCmd);
	    int result = checkResponse();
	  
	    // send off New name
	    if (result != POSITIVE_INTERMEDIATE_REPLY) {
		controlOutputStream.println("ABOR" + "\r");
		checkResponse();
	    } else {
		tempCmd = new String("RNTO " + newName + NO_CR_FOR_WIN);
		printText(tempCmd + "\n");
		controlOutputStream.println(tempCmd);
		checkResponse();
	    } 

	}
    }

    /**
     * Send specified file
     * @param allowOverrite Allow overwriting of existing file
     * @param mode Specify file is binary or ascii
     * @param fileName Name of file to send
     * @return Success or failure 
     */
    public boolean sendFile(boolean allowOverrite, String mode, String fileName) {

	// Order matters. The listening socket must exist before PORT can carry its address, TYPE and
	// PORT precede STOR/STOU, and the server connects only after a 1xx reply, so accept comes
	// last. Returns true only if the final reply after the data socket closes is 2xx.
	ServerSocket serverSocket = null; // socket responding for client
	Socket clientSocket = null;
	
	// Check we are connected
	if( State != CONNECTED ){
	    printError("ERR Not connected, unable to send file!" + "\n");
	    return false;
	}

	// Port 0 lets the OS pick any free port; calcPortCmdParameter reads it back.
	try {
	    // Get any port to listen on
	    serverSocket = new ServerSocket(0); 
	} catch (IOException e) {
	    printError("ERR Could not get port for listening: " + serverSocket.getLocalPort() + ", " + e);
	    return false;
	}

	// set type and port
	if (mode != null) {
	    setType(mode);
	}
	setPort(serverSocket);

	// create STOR or STOU command
	String command;
	// STOU has the server store under a unique name instead of replacing an existing file.
	if (allowOverrite) {
	    command = new String("STOR " + fileName + NO_CR_FOR_WIN);
	} else {
	    command = new String("STOU " + fileName + NO_CR_FOR_WIN);
	}

	// Send command and check result
	controlOutputStream.println(command);
	printText(command + "\n");
	int result = checkResponse();

	// accept blocks until the server opens the data connection, with no timeout.
	if (result == POSITIVE_PRELIMINARY_REPLY) {
	    try {
		// Connect to our local port
		clientSocket = serverSocket.accept();
	    } catch (IOException e) {
		printError("ERR Accept failed: " + serverSocket.getLocalPort() + ", " + e + "\n");
		return false;
	    }
	
	    // Get output stream of the socket
	    try {
		OutputStream outdataport = clientSocket.getOutputStream();
	  
		// Open the file for reading
		byte[] buffer = new byte[1024];
	  
		// Names that resolve outside user.dir throw IOException and the send returns false.
		File newFile = resolveInCurrentDir(fileName); // create file name
		RandomAccessFile infile = new RandomAccessFile(newFile, "r");
	  
		int amount;
		while ((amount = infile.read(buffer)) > 0) {
		    outdataport.write(buffer, 0, amount);
		}
	  		
		printText("\n");
	  
		infile.close();
		// Closing the data socket marks end of file for the server. The completion reply comes
		// only after that, so checkResponse must follow the closes.
		outdataport.close();
		clientSocket.close();
	  
		serverSocket.close();
		
		result = checkResponse();
	    } catch (IOException e) {
		printError("ERR " + e.toString() + "\n" );
		return false;
	    }
	}else{
	    printError("ERR while trying to send file." + "\n");
	    try {
		serverSocket.close();
		return false;
	    } catch (IOException e) {
		printError("ERR closing server socket." + "\n");
		return false;
	    }
	}
	if( result != POSITIVE_COMPLETION_REPLY )
	    printError("FtpModule: Wha? Seemed to finish the sending but response was not POSITIVE_COMPLETION_REPLY (2) !?");
	
	if( result == POSITIVE_COMPLETION_REPLY )
	    return true;
	return false;
    } // sendFile()
    
 // =============================================
    /**
     * Send specified file
     * @param allowOverrite Allow overwriting of existing file
     * @param mode Specify file is binary or ascii
     * @param fileName Name of file being sent
     * @param is input stream
     * @return Success or failure 
     */
    public boolean sendFile(boolean allowOverrite, String mode, String fileName, InputStream is) {

	// Same exchange as the file-based sendFile, but the bytes come from the given stream. That
	// stream is closed here only after a full copy; on other paths it is left open.
	ServerSocket serverSocket = null; // socket responding for client
	Socket clientSocket = null;
	
	// Check we are connected
	if( State != CONNECTED ){
	    printError("ERR Not connected, unable to send file!" + "\n");
	    return false;
	}

	try {
	    // Get any port to listen on
	    serverSocket = new ServerSocket(0); 
	} catch (IOException e) {
	    printError("ERR Could not get port for listening: " + serverSocket.getLocalPort() + ", " + e);
	    return false;
	}

	// set type and port
	if (mode != null) {
	    setType(mode);
	}
	setPort(serverSocket);

	// create STOR or STOU command
	String command;
	if (allowOverrite) {
	    command = new String("STOR " + fileName + NO_CR_FOR_WIN);
	} else {
	    command = new String("STOU " + fileName + NO_CR_FOR_WIN);
	}

	// Send command and check result
	controlOutputStream.println(command);
	printText(command + "\n");
	int result = checkResponse();

	if (result == POSITIVE_PRELIMINARY_REPLY) {
	    try {
		// Connect to our local port
		clientSocket = serverSocket.accept();
	    } catch (IOException e) {
		printError("ERR Accept failed: " + serverSocket.getLocalPort() + ", " + e + "\n");
		return false;
	    }
	
	    // Get output stream of the socket
	    try {
		OutputStream outdataport = clientSocket.getOutputStream();
	  
		// Read the input stream
		byte[] buffer = new byte[1024];
	  		
		int amount;
		while ((amount = is.read(buffer)) > 0) {
		    outdataport.write(buffer, 0, amount);
		}
	  		
		printText("\n");
	  
		is.close();
		outdataport.close();
		clientSocket.close();
	  
		serverSocket.close();
		
		result = checkResponse();
	    } catch (IOException e) {
		printError("ERR " + e.toString() + "\n" );
		return false;
	    }
	}else{
	    printError("ERR while trying to send file." + "\n");
	    try {
		serverSocket.close();
		return false;
	    } catch (IOException e) {
		printError("ERR closing server socket." + "\n");
		return false;
	    }
	}
	if( result == POSITIVE_COMPLETION_REPLY )
	    return true;
	return false;
    } // sendFile()

// =============================================
    /**
     * Get specified file on FtpServer and download to current directory
     * @param fileName Name of file to download
     * @return Success or failure
     */
    public boolean getFile(String fileName) {
	
	// Always switches to binary so bytes are stored unchanged. The file is written under user.dir
	// with the same name.
	ServerSocket serverSocket=null;  // socket responding for server
	
	// Check we are connected
	if( State != CONNECTED ) {
	    printError("ERR Not connected, unable to get file!" + "\n"); 
	    return false;
	}
	
	try { // get any port to listen on
    	serverSocket = new ServerSocket(0); 
	} catch (IOException e) {
	    printError("ERR Could not get port for listening:  " + serverSocket.getLocalPort() + ", " + e );
	    return false;
	}

	setType("BINARY");
	setPort(serverSocket);

	//send off RETR and check reply
	String command = new String("RETR " + fileName + NO_CR_FOR_WIN);
	printText(command + "\n");
	controlOutputStream.println(command);
	int result = checkResponse();

	if( result == POSITIVE_PRELIMINARY_REPLY ){

	    // connect to our local port to transfer the file over
	    Socket clientSocket = null;
	    try {
		clientSocket = serverSocket.accept();
	    } catch (IOException e) {
		printError("ERR Accept failed: " + serverSocket.getLocalPort() + ", " + e );
		return false;
	    }

	    //get input stream and read file
	    //output/write file reply 
	    try{
		InputStream is = clientSocket.getInputStream();
		byte[] buffer = new byte[1024];

		File newFile = resolveInCurrentDir(fileName); // create file name

		RandomAccessFile outfile = new RandomAccessFile(newFile, "rw");
				
		int amount;
				
		// The server closes the data connection at end of file, which read reports as -1.
		while ((amount = is.read(buffer)) != -1)
		    outfile.write(buffer, 0, amount);

		printText("\n");

		outfile.close();

 		// The server sends its completion reply after closing its data end, so it is read only
 		// once the copy loop has seen -1.
 		result = checkResponse();
  
  		is.close();
  		clientSocket.close();
  		
  	}catch (IOException e){
  		printError("ERR " + e.toString() + "\n" );
  		return false;
  	}
	}else{
  		printError("ERR while trying to get file."+"\n");
  		try {
  			serverSocket.close();
  			return false;
  		} catch (IOException e) {
  			printError("ERR closing server socket." + "\n");
  			return false;
  		}
    	}
  	if( result == POSITIVE_COMPLETION_REPLY )
  		return true;
  	return false;
  }
    
    /**
     * Resolves a file name against the current directory, keeping it inside that directory
     */
    private static File resolveInCurrentDir(String fileName) throws IOException {
	// Canonical paths resolve ".." and symbolic links, so "../x" or a link pointing out of
	// user.dir fails the check. Path.startsWith compares whole name elements, so /home/ab does not
	// count as inside /home/a.
	String curDir = System.getProperty("user.dir"); // get file dir
	File base = new File(curDir).getCanonicalFile();
	File target = new File(curDir + java.io.File.separatorChar + fileName).getCanonicalFile();
	if (!target.toPath().startsWith(base.toPath())) {
	    throw new IOException("File is outside the current directory: " + fileName);
	}
	return target;
    }

    /**
     * Read in response from FTP server and print output to screen
     * @return Code from FTP server 
     */
    public int checkResponse() {
  		// Returns the first digit of the final reply line, e.g. "226 Transfer complete" gives 2,
  		// or 0 on a read error. Lines whose fourth character is not a space are skipped.
  		String line; // current line
    	try { // Loop over lines until we hit a 3 digit number followed by a space
    	    do {
    		line = controlInputStream.readLine();
    		printText(line + "\n");
    	    } while(!(Character.isDigit(line.charAt(0)) && 
    		      Character.isDigit(line.charAt(1)) &&
    		      Character.isDigit(line.charAt(2)) &&
    		      line.charAt(3)==(char)32));
    	} catch (IOException e) {
    	    printError("ERR Error getting response from controlport!");
    	    return 0;
    	}
    
    	return Integer.parseInt(line.substring(0,1)); // just return first digit
    }
    

    /**
     * turns ServerSocket address and port num into format needed for FTP PORT command
     * @param sock ServerSocket to be turned into string
     * @return PORT command parameter, or empty string if the local host is unknown
     */
    public String calcPortCmdParameter(ServerSocket sock) {
	int localPort = sock.getLocalPort();
	InetAddress localIp;
	String rVal;
	try {
	    localIp = InetAddress.getLocalHost();
	} catch (UnknownHostException e) { 
	    return "";
	}
	byte[] addrbytes = localIp.getAddress();

	short[] addrshorts = new short[4];
	for (int i=0; i<=3; i++) {
	    // Java bytes are signed, so an octet of 192 arrives as -64 and adding 256 restores it.
	    addrshorts[i] = (short) addrbytes[i];
	    if (addrshorts[i] < 0) { addrshorts[i] += 256; }
	}

	rVal =
	  new String(addrshorts[0] + "," +
		     addrshorts[1] + "," +
		     addrshorts[2] + "," +
		     addrshorts[3] + "," +
		     ((localPort & 0x0000ff00) >> 8) + "," +
		     (localPort & 0x000000ff)
		     );
	return rVal;
    }

// =============================================

} // class FtpModule
