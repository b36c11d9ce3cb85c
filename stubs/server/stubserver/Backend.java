// Stand-in server: the app's own backend (config XML, web pages, poster data and the /api/ store).
package stubserver;

import static stubserver.StubServer.array;
import static stubserver.StubServer.find;
import static stubserver.StubServer.remove;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend implements StubServer.Module {

	static final String[] NETWORK_IDS = { "fb_id", "tw_id", "fl_id" };

	final StubServer server;
	public final JSONArray users;
	int nextId = 1000;
	/** The other parts of the store, each answering the calls it knows. */
	final Posters posters;
	public final Photos photos;
	public final Albums albums;
	public final Circles circles;
	public final Links links;

	Backend(StubServer server, JSONObject data) {
		this.server = server;
		users = array(data, "users");
		posters = new Posters(this);
		photos = new Photos(this);
		albums = new Albums(this);
		circles = new Circles(this);
		links = new Links(this);
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	@Override
	public boolean serve(Call call) throws Exception {
		String[] path = call.segments;
		if (call.path.endsWith("/apps/config/photos-android.xml")) {
			call.send(200, "text/xml", server.file("config.xml"));
			return true;
		}
		if (path.length >= 2 && path.length <= 3 && path[0].equals("api") && path[1].equals("users"))
			return users(call, path);
		for (StubServer.Module part : new StubServer.Module[] { posters, photos, albums, circles, links })
			if (part.serve(call))
				return true;
		byte[] file = call.method.equals("GET") ? server.file("web" + call.path) : null;
		if (file != null) {
			call.send(200, call.path.endsWith(".html") ? "text/html" : call.path.endsWith(".png") ? "image/png" : "application/octet-stream", file);
			return true;
		}
		return false;
	}

	// ---- /api/users: register (POST), tie a network (PUT), unlink a network or remove the user (DELETE)

	public JSONObject user(String id) {
		return find(users, id);
	}

	JSONObject userByNetworkId(String key, String networkId) {
		for (int i = 0; i < users.length(); i++)
			if (networkId.equals(users.optJSONObject(i).optString(key, null)))
				return users.optJSONObject(i);
		return null;
	}

	/** The user with the first of the entry's network ids that a user has, or null. */
	JSONObject userByNetworkIds(JSONObject entry) throws Exception {
		JSONObject user = null;
		for (String key : NETWORK_IDS)
			if (user == null && entry.has(key))
				user = userByNetworkId(key, entry.getString(key));
		return user;
	}

	JSONObject userReply(JSONObject user) throws Exception {
		JSONObject out = new JSONObject();
		for (String key : new String[] { "id", "primary_account_id", "email", "avatar_uri", "name", "fb_id", "tw_id", "fl_id" })
			out.put(key, user.has(key) ? user.get(key) : JSONObject.NULL);
		out.put("circles_count", String.valueOf(user.optInt("circles_count", 0)));
		return out;
	}

	private boolean users(Call call, String[] path) throws Exception {
		JSONObject sent = call.json().optJSONObject("user");
		if (call.method.equals("POST") && path.length == 2) {
			JSONObject user = userByNetworkIds(sent);
			boolean exist = user != null;
			if (!exist) {
				user = new JSONObject(sent.toString());
				user.put("id", newId());
				users.put(user);
			}
			call.json(new JSONObject().put("user", userReply(user).put("exist", exist)));
			return true;
		}
		JSONObject user = path.length == 3 ? user(path[2]) : null;
		if (user == null)
			return false;
		if (call.method.equals("PUT")) {
			for (String key : NETWORK_IDS) {
				if (!sent.has(key))
					continue;
				JSONObject owner = userByNetworkId(key, sent.getString(key));
				if (owner != null && owner != user) {
					call.json(new JSONObject().put("errors", new JSONObject().put("message", key + " has already been taken")));
					return true;
				}
				user.put(key, sent.getString(key));
			}
			call.json(new JSONObject().put("user", userReply(user)));
			return true;
		}
		if (call.method.equals("DELETE")) {
			boolean unlink = false;
			for (String key : NETWORK_IDS)
				if (sent.has(key)) {
					user.remove(key);
					unlink = true;
				}
			if (!unlink)
				remove(users, user);
			call.json(new JSONObject().put("user", userReply(user)));
			return true;
		}
		return false;
	}

	// ---- helpers the store's parts share

	/** The backend's error reply: {"error":{"message":..}}. */
	static boolean error(Call call, String message) throws Exception {
		call.json(new JSONObject().put("error", new JSONObject().put("message", message)));
		return true;
	}

	/** The id of the user the body is sent for (user.id), or null. */
	static String sender(JSONObject body) {
		JSONObject user = body.optJSONObject("user");
		return user != null ? user.optString("id", null) : null;
	}

	/** The items of the list that the user owns (user_id). */
	static List<JSONObject> owned(JSONArray list, String user) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < list.length(); i++)
			if (user.equals(list.optJSONObject(i).optString("user_id")))
				out.add(list.optJSONObject(i));
		return out;
	}
}
