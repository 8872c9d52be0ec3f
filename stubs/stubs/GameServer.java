/*
 * Stand-in for the game server that DownloadActivity asks at http://game-server.example/obb.jsp, which
 * cannot be had here: a JDK HTTP server on 127.0.0.1 at a free port, answering from the folder it is
 * given. obb.jsp answers "<url>;1" when the folder holds a new game, <package>.apk, "<url>;0" when it
 * holds the expansion file main.<version_code>.<package>.obb, else nothing; every other path serves
 * that file of the folder. The JVM's proxy setting points the name game-server.example at it.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class GameServer {
	public static final String URL = "http://game-server.example/";
	private final HttpServer server;

	public GameServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			byte[] body = null;
			if (name.equals("obb.jsp")) {
				Map<String, String> query = new HashMap<>();
				for (String pair : exchange.getRequestURI().getQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], kv.length > 1 ? kv[1] : "");
				}
				String packageName = query.get("package");
				File update = new File(folder, packageName + ".apk");
				File obb = new File(folder, "main." + query.get("version_code") + "." + packageName + ".obb");
				String answer = update.isFile() ? URL + update.getName() + ";1"
						: obb.isFile() ? URL + obb.getName() + ";0" : "";
				body = answer.getBytes(StandardCharsets.UTF_8);
			} else if (new File(folder, name).isFile()) {
				body = Files.readAllBytes(new File(folder, name).toPath());
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}
}
