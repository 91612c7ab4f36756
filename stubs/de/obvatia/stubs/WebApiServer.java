package de.obvatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.obvatia.utils.Common;
import de.obvatia.utils.MCrypt;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the vocabulary web API (api2.php) that the app's Download and Upload post to, which
 * can't be had here: a small working server on a loopback port, written from those callers and
 * JsonExportManager. A request is the form field "data", JSON {auth, meta, data} encrypted with the
 * app's MCrypt (WebApi); the answer is encrypted the same way. An account is made by its first
 * request. Uploaded notebooks are kept in memory by hash, with their owner and each account's
 * subscriptions; everything it answers comes from what was uploaded.
 */
public class WebApiServer {

	private final HttpServer server;
	private final MCrypt crypt = new MCrypt(MCrypt.CryptType.WebApi);
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Set<String>> subscriptions = new HashMap<String, Set<String>>();
	/** The uploaded data objects ({result, error, vocabulary}) by hash. */
	private final Map<String, JSONObject> vocabularies = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> owners = new HashMap<String, String>();

	private WebApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/api2.php", this::handle);
		server.start();
	}

	/** Starts a server on a free loopback port. */
	public static WebApiServer start() throws IOException {
		return new WebApiServer();
	}

	/** The address for the app's setting api_url. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/api2.php";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String data = "";
		for (String field : Common.convertStreamToString(exchange.getRequestBody()).split("&")) {
			if (field.startsWith("data=")) data = URLDecoder.decode(field.substring(5), "UTF-8");
		}
		String answer;
		try {
			answer = answer(new JSONObject(crypt.decrypt(data))).toString();
		} catch (JSONException e) {
			answer = "{\"result\":\"error\",\"error\":\"invalid request\"}";
		}
		byte[] bytes = crypt.encrypt(answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized JSONObject answer(JSONObject request) throws JSONException {
		JSONObject auth = request.getJSONObject("auth");
		String user = auth.getString("username");
		String password = auth.getString("password");
		if (!passwords.containsKey(user)) {
			passwords.put(user, password);
			subscriptions.put(user, new HashSet<String>());
		} else if (!passwords.get(user).equals(password)) {
			return error("Benutzername oder Passwort falsch");
		}
		Set<String> subscribed = subscriptions.get(user);

		String action = request.getJSONObject("meta").getString("webApiAction");
		if (action.equals("getAvailableVocabulary")) {
			JSONArray list = new JSONArray();
			for (String hash : vocabularies.keySet()) {
				if (user.equals(owners.get(hash)) || subscribed.contains(hash)) {
					JSONObject vocabulary = vocabularies.get(hash).getJSONObject("vocabulary");
					list.put(new JSONObject().put("title", vocabulary.getString("title")).put("subscribe", subscribed.contains(hash))
							.put("version", vocabulary.getString("version")).put("hash", hash));
				}
			}
			return new JSONObject().put("result", "success").put("success", list);
		}
		if (action.equals("getVocabulary")) {
			JSONArray wanted = request.getJSONArray("data");
			JSONArray data = new JSONArray();
			for (int i = 0; i < wanted.length(); i++) {
				String hash = wanted.getJSONObject(i).getString("hash");
				if (!wanted.getJSONObject(i).getBoolean("subscribe")) {
					subscribed.remove(hash);
				} else if (vocabularies.containsKey(hash)) {
					subscribed.add(hash);
					data.put(vocabularies.get(hash));
				}
			}
			return new JSONObject().put("meta", request.getJSONObject("meta")).put("data", data);
		}
		if (action.equals("uploadVocabulary")) {
			JSONObject uploaded = request.getJSONObject("data");
			JSONObject vocabulary = uploaded.getJSONObject("vocabulary");
			String hash = vocabulary.getString("hash");
			vocabularies.put(hash, uploaded);
			if (!owners.containsKey(hash)) owners.put(hash, user);
			subscribed.add(hash);
			JSONObject counter = new JSONObject().put("category", count(vocabulary.getJSONObject("category")))
					.put("vocable", count(vocabulary.getJSONObject("vocable")));
			return new JSONObject().put("result", "success").put("counter", counter);
		}
		return error("Unbekannte Aktion " + action);
	}

	private static int count(JSONObject part) throws JSONException {
		return part.getString("result").equals("success") ? part.getJSONArray("data").length() : 0;
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("result", "error").put("error", message);
	}
}
