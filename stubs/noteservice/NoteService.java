// Stand-in for the note service that the plug-in talks to (its OAuth 1.0 sign-in and note API),
// which can't be had here: an HTTP server on the loopback address, all state in memory. Its
// sign-in part checks no signatures.
package noteservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on a port the system picks on the loopback address, so a client has to build its URLs
 * from url() and not from a fixed host. Each request is matched by its path alone and answered
 * from the maps below.
 */
public class NoteService {
	private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	/** A request token: its secret, the callback, and once signed in, the user and verifier. */
	private static class Grant {
		String secret, callback, user, verifier;
	}

	private final HttpServer server;
	private final Map<String, Grant> grants = new HashMap<>();
	/** Access token to user name, and user name to [id, access token, secret, register time]. */
	private final Map<String, String> tokenUsers = new HashMap<>();
	private final Map<String, String[]> users = new HashMap<>();
	private final Map<String, byte[]> resources = new HashMap<>();
	private final Map<String, Map<String, String>> notes = new HashMap<>();

	public NoteService() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> auth = new HashMap<>();
		String header = ex.getRequestHeaders().getFirst("Authorization");
		for (Matcher m = AUTH_PARAM.matcher(header == null ? "" : header); m.find();) {
			auth.put(m.group(1), decode(m.group(2)));
		}
		Map<String, String> query = new HashMap<>();
		String rawQuery = ex.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
		if (path.equals("/oauth/request_token")) {
			String consumerKey = auth.get("oauth_consumer_key");
			if (consumerKey == null || consumerKey.isEmpty()) {
				form(ex, 401, "error=invalid_consumer&message=no consumer key");
				return;
			}
			Grant grant = new Grant();
			grant.secret = newId();
			grant.callback = auth.get("oauth_callback");
			String token = newId();
			grants.put(token, grant);
			form(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + grant.secret);
		} else if (path.equals("/oauth/authorize")) {
			Grant grant = grants.get(query.get("oauth_token"));
			if (grant == null) {
				form(ex, 401, "error=invalid_token&message=unknown request token");
				return;
			}
			// The signed-in user is whoever the user query parameter names, with no password and
			// no sign-in page, and the redirect to the callback follows at once. Under OAuth 1.0,
			// the provider authenticates the resource owner itself before it issues a verifier.
			String user = query.get("user");
			String result;
			if (user == null || user.isEmpty()) {
				result = "error=access_denied&message=" + encode("the user did not sign in");
			} else {
				grant.user = user;
				grant.verifier = newId();
				result = "oauth_token=" + query.get("oauth_token") + "&oauth_verifier=" + grant.verifier;
			}
			ex.getResponseHeaders().set("Location",
					grant.callback + (grant.callback.contains("?") ? "&" : "?") + result);
			ex.sendResponseHeaders(302, -1);
			ex.close();
		} else if (path.equals("/oauth/access_token")) {
			// Only the request token and the verifier are checked here. The timestamp, the nonce
			// and the consumer key sent with this call are never looked at.
			Grant grant = grants.get(auth.get("oauth_token"));
			if (grant == null || grant.user == null || !grant.verifier.equals(auth.get("oauth_verifier"))) {
				form(ex, 401, "error=invalid_verifier&message=unknown request token or verifier");
				return;
			}
			grants.remove(auth.get("oauth_token"));
			String[] user = users.get(grant.user);
			if (user == null) {
				user = new String[] {String.valueOf(users.size() + 1), newId(), newId(),
						String.valueOf(System.currentTimeMillis())};
				users.put(grant.user, user);
				tokenUsers.put(user[1], grant.user);
			}
			form(ex, 200, "oauth_token=" + user[1] + "&oauth_token_secret=" + user[2]);
		} else if (path.startsWith("/yws/open/resource/download/")) {
			byte[] bytes = resources.get(path.substring(path.lastIndexOf('/') + 1));
			if (bytes == null) {
				error(ex, 404, 404, "no such resource");
				return;
			}
			send(ex, 200, "application/octet-stream", bytes);
		} else if (path.startsWith("/yws/open/")) {
			String name = tokenUsers.get(auth.get("oauth_token"));
			if (name == null) {
				error(ex, 401, 307, "unknown access token");
				return;
			}
			api(ex, path, name);
		} else {
			error(ex, 404, 404, "no such path: " + path);
		}
	}

	private void api(HttpExchange ex, String path, String name) throws IOException {
		Map<String, byte[]> parts = parts(ex);
		Map<String, Object> answer = new HashMap<>();
		if (path.equals("/yws/open/user/get.json")) {
			String[] user = users.get(name);
			answer.put("id", user[0]);
			answer.put("user", name);
			answer.put("register_time", Long.parseLong(user[3]));
		} else if (path.equals("/yws/open/resource/upload.json")) {
			if (!parts.containsKey("file")) {
				error(ex, 400, 400, "no file");
				return;
			}
			String id = newId();
			resources.put(id, parts.get("file"));
			answer.put("url", url() + "/yws/open/resource/download/" + id);
		} else if (path.equals("/yws/open/note/create.json")) {
			if (!parts.containsKey("content")) {
				error(ex, 400, 400, "no content");
				return;
			}
			Map<String, String> note = new HashMap<>();
			for (String field : new String[] {"title", "author", "source", "notebook", "content"}) {
				if (parts.containsKey(field)) {
					note.put(field, new String(parts.get(field), StandardCharsets.UTF_8));
				}
			}
			String notePath = "/" + name + "/" + newId();
			notes.put(notePath, note);
			answer.put("path", notePath);
		} else if (path.equals("/yws/open/note/get.json")) {
			byte[] notePath = parts.get("path");
			Map<String, String> note = notePath == null ? null
					: notes.get(new String(notePath, StandardCharsets.UTF_8));
			if (note == null) {
				error(ex, 404, 404, "no such note");
				return;
			}
			answer.putAll(note);
		} else {
			error(ex, 404, 404, "no such path: " + path);
			return;
		}
		json(ex, 200, answer);
	}

	/** The parts of a multipart/form-data body, by name. */
	private static Map<String, byte[]> parts(HttpExchange ex) throws IOException {
		Map<String, byte[]> parts = new HashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		// ISO-8859-1 keeps every byte as one char, so a file's bytes come through unchanged.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split("--" + Pattern.quote(type.substring(at + 9)))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part);
			if (end >= 0 && name.find() && name.start() < end && part.endsWith("\r\n")) {
				parts.put(name.group(1), part.substring(end + 4, part.length() - 2)
						.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		Map<String, Object> answer = new HashMap<>();
		answer.put("error", code);
		answer.put("message", message);
		json(ex, status, answer);
	}

	private static void json(HttpExchange ex, int status, Map<String, Object> answer) throws IOException {
		send(ex, status, "application/json", new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void form(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
