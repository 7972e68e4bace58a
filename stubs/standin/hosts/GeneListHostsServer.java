package standin.hosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in, on this machine, for the outside web servers that gene lists are sent to (Ingenuity
 * IPA data upload, GeneGo import, KeyMolNet relation search) and for the PathArt server that the
 * PathArt window checks before it shows a pathway. Every request gets a page listing the
 * parameters it carried (query string or posted form).
 *
 * Start: java standin.hosts.GeneListHostsServer [port]   (default 8089, loopback only), then set
 *   PathArt server URL  http://localhost:8089/pathart/
 *   KeyMolNet URL       http://localhost:8089/keymolnet/
 *   IPA URL             http://localhost:8089/ipa/dataupload
 *   GeneGo              -Dgenego.url=http://localhost:8089/genego/import_genes.cgi
 */
public class GeneListHostsServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", GeneListHostsServer::answer);
		server.start();
		return server;
	}

	static void answer(HttpExchange ex) throws IOException {
		String params = ex.getRequestURI().getRawQuery();
		if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
			params = read(ex.getRequestBody());
		StringBuilder page = new StringBuilder("<html><body><h3>Stand-in server: ")
				.append(escape(ex.getRequestURI().getPath())).append("</h3><table border=1>");
		if (params != null && params.length() > 0) {
			for (String pair : params.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				page.append("<tr><td>").append(escape(name)).append("</td><td>").append(escape(value)).append("</td></tr>");
			}
		}
		page.append("</table></body></html>");
		byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		return buf.toString(StandardCharsets.UTF_8);
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("Stand-in gene list hosts on http://localhost:" + port + "/ (pathart/, keymolnet/, ipa/dataupload, genego/import_genes.cgi)");
	}
}
