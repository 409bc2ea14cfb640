package com.ixdanix.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's backend (the game's server is not rebuilt). The SDK posts each event as JSON to
 * /events/&lt;name&gt;; the stand-in prints it, keeps it in {@link #events}, and answers with the reply in
 * &lt;name&gt;.json of its data folder, or {} when there is none. GET /files/&lt;name&gt; serves the data folder's
 * files/ (images and pages).
 *
 * Start: BackendServer &lt;port&gt; [data folder, default stubs/data/backend]
 */
public class BackendServer {

	public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());

	private final HttpServer server;
	private final File dataFolder;

	public BackendServer(int port, File dataFolder) throws IOException {

		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/events/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {

				JsonObject event = JsonParser.parseString(new String(read(exchange.getRequestBody()), "UTF-8")).getAsJsonObject();
				events.add(event);
				System.out.println("Backend received " + event);
				respond(exchange, 200, reply(event).getBytes("UTF-8"), "application/json");
			}
		});
		server.createContext("/files/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {

				File file = new File(new File(dataFolder, "files"), exchange.getRequestURI().getPath().substring("/files/".length()));
				if (file.isFile()) {
					respond(exchange, 200, Files.readAllBytes(file.toPath()), null);
				} else {
					respond(exchange, 404, new byte[0], null);
				}
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {

		int port = Integer.parseInt(args[0]);
		BackendServer backend = new BackendServer(port, new File(args.length > 1 ? args[1] : "stubs/data/backend"));
		System.out.println("Backend stand-in at " + backend.getUrl());
	}

	public String getUrl() {

		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {

		server.stop(0);
	}

	/**
	 * The reply kept for the event's name; the text {{backend}} in it stands for this stand-in's own address, {{now}}
	 * for its time in milliseconds.
	 */
	private String reply(JsonObject event) throws IOException {

		File file = new File(dataFolder, event.get("name").getAsString() + ".json");
		if (!file.isFile()) {
			return "{}";
		}
		return new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("{{backend}}", getUrl())
			.replace("{{now}}", String.valueOf(System.currentTimeMillis()));
	}

	private static byte[] read(InputStream in) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		return out.toByteArray();
	}

	private static void respond(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {

		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
