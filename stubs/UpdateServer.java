// Stand-in for the editor's update server, which can't be had here: serves the one zip file
// it is given on 127.0.0.1 as an attachment under that file's own name, 404 when it does not exist.
// Start: java stubs/UpdateServer.java PORT ZIPFILE
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		final File zip = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			if (zip.isFile()) {
				byte[] body = Files.readAllBytes(zip.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/zip");
				exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + zip.getName() + "\"");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Serving " + zip.getAbsolutePath() + " on http://127.0.0.1:" + args[0] + "/");
	}
}
