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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's backend (the game's server is not rebuilt). The SDK posts each event as JSON to
 * /events/&lt;name&gt;; the stand-in prints it, keeps it in {@link #events}, and answers with the reply in
 * &lt;name&gt;.json of its data folder, or {} when there is none. GET /files/&lt;name&gt; serves the data folder's
 * files/ (images and pages). What the game's update events send, player data and game states, it keeps for the
 * sending user and returns on request.
 *
 * Start: BackendServer &lt;port&gt; [data folder, default stubs/data/backend]
 */
public class BackendServer {

	public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());

	/** By user: the wallet and inventory, and the private and public game state, as last sent. */
	private final Map<String, JsonObject> playerData = new HashMap<>();
	private final Map<String, JsonObject> gameStates = new HashMap<>();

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

		JsonObject kept = keep(event);
		if (kept != null) {
			return kept.toString();
		}
		File file = new File(dataFolder, event.get("name").getAsString() + ".json");
		if (!file.isFile()) {
			return "{}";
		}
		return new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("{{backend}}", getUrl())
			.replace("{{now}}", String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Keeps what an update event sends and answers the requests for it; null for other events, and for a request of
	 * player data that nothing was kept for yet (the data file answers). The user is the game's own user id when it
	 * set one, else the SDK's uid.
	 */
	private synchronized JsonObject keep(JsonObject event) {

		JsonObject data = event.getAsJsonObject("data");
		JsonObject customData = event.getAsJsonObject("customData");
		String user = data.has("externalUserId") ? key(data.getAsJsonObject("externalUserId"))
			: data.get("uid").getAsString();
		switch (event.get("name").getAsString()) {
			case "updatePlayerData":
				JsonObject sent = new JsonObject();
				for (String part : new String[]{"wallet", "inventory"}) {
					if (customData.has(part)) {
						sent.add(part, customData.get(part));
						kept(playerData, user).add(part, customData.get(part));
					}
				}
				return response("playerData", "update", sent);
			case "requestPlayerData":
				return playerData.containsKey(user) ? response("playerData", "request", playerData.get(user)) : null;
			case "updateGameState":
				kept(gameStates, user).add(customData.get("access").getAsString(), customData.get("data"));
				return new JsonObject();
			case "requestGameState":
				return response("gameState", "request", kept(gameStates, user));
			case "requestOtherUsersGameState":
				JsonObject other = customData.deepCopy();
				JsonObject states = gameStates.get(key(customData));
				if (states != null && states.has("public")) {
					other.add("data", states.get("public"));
				}
				return response("otherUsersGameState", "request", other);
		}
		return null;
	}

	private static String key(JsonObject externalUserId) {

		return externalUserId.get("provider").getAsString() + ":" + externalUserId.get("userId").getAsString();
	}

	private static JsonObject kept(Map<String, JsonObject> byUser, String user) {

		if (!byUser.containsKey(user)) {
			byUser.put(user, new JsonObject());
		}
		return byUser.get(user);
	}

	private static JsonObject response(String name, String action, JsonObject data) {

		JsonObject response = new JsonObject();
		response.addProperty("name", name);
		response.addProperty("type", name);
		response.addProperty("action", action);
		response.add("data", data);
		return response;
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
