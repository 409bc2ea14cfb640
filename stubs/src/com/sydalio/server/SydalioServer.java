package com.sydalio.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the localization service's SDK endpoints, which are not part of this project:
 * GET /v3/mobile-apps/sdk/<appId>/update, checkPin and screenTag with the params JSON in the
 * query, and POST .../uploadScreenshot as multipart with the PNG "file" and the JSON "stringBody".
 * Every request is signed: header hmac = HMAC-SHA256(timestamp + params or stringBody + timestamp)
 * in hex with the app's secret, else 401 with a JSON message. Each app's data is read from
 * <dataDir>/<appId>.json: apiSecret, pin, screenTags and the full update reply.
 */
public final class SydalioServer {
	private final HttpServer server;
	private final File dataDir;
	/** The last screenshot received and the stringBody that came with it. */
	public volatile byte[] screenshot;
	public volatile String stringBody;

	public SydalioServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v3/mobile-apps/sdk/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Args: port [data dir, default stubs/data/sydalio]. */
	public static void main(String[] args) throws IOException {
		SydalioServer server = new SydalioServer(new File(args.length > 1 ? args[1] : "stubs/data/sydalio"), Integer.parseInt(args[0]));
		System.out.println("Sydalio stand-in on http://127.0.0.1:" + server.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			if (path.length != 6 || !new File(dataDir, path[4] + ".json").isFile()) {
				reply(exchange, 404, message("Unknown app"));
				return;
			}
			File file = new File(dataDir, path[4] + ".json");
			JsonObject app = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
			String endpoint = path[5];
			Map<String, byte[]> parts = null;
			String signed;
			if (endpoint.equals("uploadScreenshot")) {
				parts = multipart(exchange);
				signed = new String(parts.get("stringBody"), StandardCharsets.UTF_8);
			} else {
				String query = exchange.getRequestURI().getRawQuery();
				signed = URLDecoder.decode(query.substring(query.indexOf("params=") + 7), "UTF-8");
			}
			String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
			if (!hmac(timestamp + signed + timestamp, app.get("apiSecret").getAsString()).equals(exchange.getRequestHeaders().getFirst("hmac"))) {
				reply(exchange, 401, message("Invalid hmac"));
				return;
			}
			JsonObject params = JsonParser.parseString(signed).getAsJsonObject();
			if (endpoint.equals("update")) {
				reply(exchange, 200, newerGroups(app.getAsJsonObject("update").deepCopy(), params.getAsJsonObject("groups")).toString());
			} else if (endpoint.equals("checkPin")) {
				boolean right = app.get("pin").getAsString().equals(params.get("pin").getAsString());
				reply(exchange, right ? 200 : 403, right ? "{}" : message("Wrong PIN"));
			} else if (endpoint.equals("screenTag")) {
				reply(exchange, 200, app.get("screenTags").toString());
			} else if (endpoint.equals("uploadScreenshot")) {
				screenshot = parts.get("file");
				stringBody = signed;
				reply(exchange, 200, "{}");
			} else {
				reply(exchange, 404, message("Unknown endpoint"));
			}
		} catch (Exception e) {
			reply(exchange, 400, message(e.toString()));
		}
	}

	/** Keeps in each language only the requested groups newer than the version the app has. */
	private static JsonObject newerGroups(JsonObject update, JsonObject requested) {
		for (Map.Entry<String, JsonElement> language : update.getAsJsonObject("data").entrySet()) {
			JsonObject groups = language.getValue().getAsJsonObject();
			for (String group : new ArrayList<>(groups.keySet())) {
				if (!requested.has(group) || groups.getAsJsonObject(group).get("version").getAsInt() <= requested.get(group).getAsInt()) {
					groups.remove(group);
				}
			}
		}
		return update;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String delimiter = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		int start = body.indexOf(delimiter);
		while (start >= 0) {
			int headersEnd = body.indexOf("\r\n\r\n", start);
			int end = body.indexOf(delimiter, start + delimiter.length());
			if (headersEnd < 0 || end < 0) {
				break;
			}
			String headers = body.substring(start, headersEnd);
			int name = headers.indexOf("name=\"") + 6;
			parts.put(headers.substring(name, headers.indexOf('"', name)), body.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
			start = end;
		}
		return parts;
	}

	private static String hmac(String text, String secret) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String message(String text) {
		JsonObject message = new JsonObject();
		message.addProperty("message", text);
		return message.toString();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
