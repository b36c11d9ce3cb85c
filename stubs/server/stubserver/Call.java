// Stand-in server: one HTTP call, with its query, form, JSON and multipart parameters read.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads one HttpExchange eagerly in its constructor: the whole body, the host lowercased without
 * its port, the path segments with repeated slashes collapsed, and the query plus any url-encoded
 * form into params, or a multipart body into parts and partList. Responses go out through send,
 * which sets the Content-Type and writes the bytes. json always sends status 200, and redirect
 * sends a 302 with no body. Multipart is split on its boundary as ISO-8859-1 text, so file bytes
 * come back unchanged.
 */
public class Call {

	public final HttpExchange exchange;
	public final String method, host, path;
	/** The path's parts, a run of slashes counting as one (the app sends .../albums/<id>//photos). */
	public final String[] segments;
	public final byte[] body;
	/** Query and url-encoded form parameters. */
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	/** Multipart parts by name (file parts keep their bytes). */
	public final Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
	/** Every multipart part in the order sent, repeated names kept (form arrays such as albums[][title]). */
	public final List<Map.Entry<String, byte[]>> partList = new ArrayList<Map.Entry<String, byte[]>>();

	Call(HttpExchange exchange) throws Exception {
		this.exchange = exchange;
		method = exchange.getRequestMethod();
		String h = exchange.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
		path = exchange.getRequestURI().getRawPath();
		segments = path.replaceAll("/+", "/").replaceAll("^/|/$", "").split("/");
		body = readAll(exchange.getRequestBody());
		decode(exchange.getRequestURI().getRawQuery());
		String type = header("Content-Type");
		if (type == null)
			type = "";
		if (type.startsWith("application/x-www-form-urlencoded"))
			decode(new String(body, StandardCharsets.UTF_8));
		else if (type.startsWith("multipart/"))
			multipart(type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
	}

	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	public String param(String name) {
		return params.get(name);
	}

	/** The body as JSON, or an empty object. */
	public JSONObject json() {
		try {
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public String text(String part) {
		byte[] b = parts.get(part);
		return b == null ? params.get(part) : new String(b, StandardCharsets.UTF_8);
	}

	public void send(int status, String type, byte[] data) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	public void send(int status, String type, String text) throws Exception {
		send(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Image bytes: PNG when they start with its signature, else JPEG. */
	public void sendImage(byte[] b) throws Exception {
		send(200, b.length > 0 && b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
	}

	public void json(Object value) throws Exception {
		send(200, "application/json", String.valueOf(value));
	}

	public void redirect(String location) throws Exception {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	private void decode(String query) throws Exception {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private void multipart(String boundary) {
		String data = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : data.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String head = part.substring(0, split);
			int n = head.indexOf("name=\"");
			if (n < 0)
				continue;
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			String value = part.substring(split + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
			partList.add(new AbstractMap.SimpleEntry<String, byte[]>(name, parts.get(name)));
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
