// Stand-in for the framework that loads the plug-in: its HTTP helper, over HttpURLConnection. When
// the system property network.server is set (e.g. http://127.0.0.1:8080), every request goes to
// that server, keeping its path and query.
package cn.sharesdk.framework.network;

import cn.sharesdk.framework.ShareSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

public class i {
	private static final i instance = new i();

	public static i a() {
		return instance;
	}

	/** GET; the values go into the query. Returns the body, whatever the HTTP status. */
	public String a(String url, ArrayList<e<String>> values, ArrayList<e<String>> headers,
			Integer timeout, String api, int platformId) {
		ShareSDK.logApiEvent(api, platformId);
		return a(url, values, headers, timeout);
	}

	public String a(String url, ArrayList<e<String>> values, ArrayList<e<String>> headers,
			Integer timeout) {
		StringBuilder query = new StringBuilder(url);
		if (values != null) {
			for (e<String> value : values) {
				query.append(query.indexOf("?") < 0 ? '?' : '&').append(encode(value.a))
						.append('=').append(encode(value.b));
			}
		}
		try {
			return new String(read(open(query.toString(), headers)), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/** POST of a text body; the callback gets the response's stream. */
	public void a(String url, ArrayList<e<String>> headers, l body, RawNetworkCallback callback,
			String api, int platformId) {
		ShareSDK.logApiEvent(api, platformId);
		a(url, headers, body, callback);
	}

	public void a(String url, ArrayList<e<String>> headers, l body, RawNetworkCallback callback) {
		try {
			HttpURLConnection conn = open(url, headers);
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = response(conn)) {
				callback.onResponse(in);
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/** multipart/form-data POST of the values and of the file at file.b, in the part named file.a. */
	public String a(String url, ArrayList<e<String>> values, e<String> file,
			ArrayList<e<String>> headers, Integer timeout, String api, int platformId) {
		ShareSDK.logApiEvent(api, platformId);
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection conn = open(url, headers);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream out = conn.getOutputStream()) {
				if (values != null) {
					for (e<String> value : values) {
						write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
								+ value.a + "\"\r\n\r\n" + value.b + "\r\n");
					}
				}
				Path path = Path.of(file.b);
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.a
						+ "\"; filename=\"" + path.getFileName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				Files.copy(path, out);
				write(out, "\r\n--" + boundary + "--\r\n");
			}
			return new String(read(conn), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private static HttpURLConnection open(String url, ArrayList<e<String>> headers)
			throws IOException {
		URL target = new URL(url);
		String server = System.getProperty("network.server");
		if (server != null) {
			target = new URL(server + target.getFile());
		}
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		if (headers != null) {
			for (e<String> header : headers) {
				conn.setRequestProperty(header.a, header.b);
			}
		}
		return conn;
	}

	private static InputStream response(HttpURLConnection conn) throws IOException {
		InputStream error = conn.getResponseCode() >= 400 ? conn.getErrorStream() : null;
		return error != null ? error : conn.getInputStream();
	}

	private static byte[] read(HttpURLConnection conn) throws IOException {
		try (InputStream in = response(conn)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toByteArray();
		}
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
