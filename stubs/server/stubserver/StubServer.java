// Stand-in server: one local server for every server the app names (its backend, Facebook's Graph
// API, Twitter's REST API, Flickr's API, the image hosts). It listens on 127.0.0.1 ports 80 and
// 443 (TLS from stubs/keystore.p12); stubs/hosts routes every host name there. Start data comes
// from stubs/data/*.json; what is posted is kept in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

	/** Serves one part of the world; answers false for a call it does not know. */
	public interface Module {
		boolean serve(Call call) throws Exception;
	}

	private static StubServer instance;

	public final File dir;
	public Backend backend;
	public Graph graph;
	public Twitter twitter;
	public Flickr flickr;

	private StubServer(File dir) {
		this.dir = dir;
		reset();
	}

	/** Starts the server once per JVM and returns it with its start data loaded afresh. */
	public static synchronized StubServer start() throws Exception {
		// Each Robolectric sandbox (another SDK or graphics mode) loads this class anew: the ports
		// bound first stay, kept in the system properties, and serve the instance started last.
		HttpServer http = (HttpServer) System.getProperties().get("stubserver.http");
		HttpsServer https = (HttpsServer) System.getProperties().get("stubserver.https");
		if (instance == null) {
			instance = new StubServer(new File(System.getProperty("stubs.dir", "stubs")));
		} else {
			instance.reset();
		}
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(instance.tls()));
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
			System.getProperties().put("stubserver.http", http);
			System.getProperties().put("stubserver.https", https);
		} else {
			http.removeContext("/");
			https.removeContext("/");
		}
		http.createContext("/", instance);
		https.createContext("/", instance);
		return instance;
	}

	/** Forgets what was posted and loads the start data again. */
	public synchronized void reset() {
		backend = new Backend(this, load("backend"));
		graph = new Graph(this, load("facebook"));
		twitter = new Twitter(this, load("twitter"));
		flickr = new Flickr(this, load("flickr"));
	}

	public JSONObject load(String name) {
		try {
			File file = new File(dir, "data/" + name + ".json");
			return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
		} catch (Exception e) {
			throw new IllegalStateException("bad data file " + name, e);
		}
	}

	/** Bytes of a file under stubs/data/, or null when there is none. */
	public byte[] file(String name) throws Exception {
		File file = new File(dir, "data/" + name);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	// ---- store helpers the parts share

	/** The item of the list with this id, or null. */
	static JSONObject find(JSONArray list, String id) {
		for (int i = 0; i < list.length(); i++)
			if (list.optJSONObject(i).optString("id").equals(id))
				return list.optJSONObject(i);
		return null;
	}

	static boolean contains(JSONArray list, String value) {
		for (int i = 0; i < list.length(); i++)
			if (value.equals(list.optString(i)))
				return true;
		return false;
	}

	static void remove(JSONArray list, Object item) {
		for (int i = list.length() - 1; i >= 0; i--)
			if (item.equals(list.opt(i)))
				list.remove(i);
	}

	/** The object's array under key, or an empty one when it has none. */
	static JSONArray array(JSONObject object, String key) {
		return object.optJSONArray(key) != null ? object.optJSONArray(key) : new JSONArray();
	}

	private SSLContext tls() throws Exception {
		char[] password = "stubpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			Call call = new Call(exchange);
			Module module = call.host.endsWith("facebook.com") ? graph
					: call.host.endsWith("twitter.com") || call.host.endsWith("twimg.com") ? twitter
					: call.host.contains("flickr.com") ? flickr : backend;
			boolean served;
			synchronized (this) {
				served = module.serve(call);
			}
			if (!served)
				call.send(404, "application/json", "{\"error\":{\"message\":\"not found: " + call.path + "\"}}");
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}
}
