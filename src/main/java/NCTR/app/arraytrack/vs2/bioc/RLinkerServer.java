package NCTR.app.arraytrack.vs2.bioc;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Runs the RLinker servlet in an embedded Jetty servlet container on this machine, at
 * http://localhost:PORT/RLink/RLinker (PORT is the first argument, 8080 by default). Clients
 * reach it when their BioC location is that URL. R must be on the PATH of this process.
 */
public class RLinkerServer
{
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/RLink");
		context.addServlet(RLinker.class, "/RLinker");
		server.setHandler(context);
		server.start();
		System.out.println("RLinker ready at http://localhost:" + port + "/RLink/RLinker");
		server.join();
	}
}
