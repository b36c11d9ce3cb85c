// Stand-in server: the backend's circles and friendships (a user's circles, their members, adding and removing them).
package stubserver;

import static stubserver.Backend.error;
import static stubserver.Backend.owned;
import static stubserver.Backend.sender;
import static stubserver.StubServer.array;
import static stubserver.StubServer.contains;
import static stubserver.StubServer.remove;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Circles implements StubServer.Module {

	/** The keys that tell one friend from another: a network id, else the e-mail address. */
	static final String[] FRIEND_KEYS = { "fb_id", "tw_id", "fl_id", "email_id" };

	final Backend backend;
	/** {id, user_id, title} */
	public final JSONArray circles;
	/** {id, user_id, name, url, fb_id, tw_id, fl_id, email_id, circles: [circle id...]} */
	public final JSONArray friendships;

	Circles(Backend backend) {
		this.backend = backend;
		JSONObject data = backend.server.load("circles");
		circles = array(data, "circles");
		friendships = array(data, "friendships");
	}

	@Override
	public boolean serve(Call call) throws Exception {
		String[] path = call.segments;
		if (path.length < 2 || path.length > 4 || !path[0].equals("api"))
			return false;
		JSONObject body = call.json();
		if (path.length == 4 && path[1].equals("users") && path[3].equals("circles"))
			return userCircles(call, path[2]);
		if (path.length == 4 && path[1].equals("users") && path[3].equals("friendships"))
			return friendProfile(call, path[2], body.optJSONObject("friend"));
		String user = sender(body);
		if (path.length > 3 || user == null || backend.user(user) == null)
			return false;
		if (path[1].equals("circles"))
			return path.length == 2 ? createCircle(call, user, body) : circle(call, user, path[2]);
		if (path[1].equals("friendships"))
			return path.length == 2 ? addFriends(call, user, body) : friendship(call, user, path[2], body);
		return false;
	}

	// ---- circles

	/** 836: the user's circles with their member counts. */
	private boolean userCircles(Call call, String user) throws Exception {
		if (backend.user(user) == null)
			return false;
		JSONArray out = new JSONArray();
		for (JSONObject circle : owned(circles, user))
			out.put(new JSONObject().put("user_circle", circleReply(circle)));
		call.json(new JSONObject().put("user_circles", out));
		return true;
	}

	/** 837: a new circle named by circle.title. */
	private boolean createCircle(Call call, String user, JSONObject body) throws Exception {
		if (!call.method.equals("POST"))
			return false;
		String title = body.optJSONObject("circle") != null ? body.optJSONObject("circle").optString("title").trim() : "";
		if (title.isEmpty())
			return error(call, "Title can't be blank");
		JSONObject circle = new JSONObject().put("id", backend.newId()).put("user_id", user).put("title", title);
		circles.put(circle);
		call.json(new JSONObject().put("circle", circleReply(circle)));
		return true;
	}

	/** 838 (DELETE) removes a circle and its memberships; 839 (POST or GET) lists its members. */
	private boolean circle(Call call, String user, String id) throws Exception {
		JSONObject circle = find(circles, user, id);
		if (circle == null)
			return error(call, "Circle not found");
		if (call.method.equals("DELETE")) {
			remove(circles, circle);
			for (int i = 0; i < friendships.length(); i++)
				remove(friendships.getJSONObject(i).getJSONArray("circles"), id);
			call.json(new JSONObject().put("circle", circleReply(circle)));
			return true;
		}
		JSONArray out = new JSONArray();
		for (JSONObject friend : owned(friendships, user))
			if (contains(friend.getJSONArray("circles"), id))
				out.put(new JSONObject().put("friend", friendReply(friend)));
		call.json(new JSONObject().put("friends", out));
		return true;
	}

	private JSONObject circleReply(JSONObject circle) throws Exception {
		int count = 0;
		for (int i = 0; i < friendships.length(); i++)
			if (contains(friendships.getJSONObject(i).getJSONArray("circles"), circle.getString("id")))
				count++;
		return new JSONObject().put("id", circle.getString("id")).put("title", circle.getString("title")).put("friends_count", count);
	}

	// ---- friendships

	/**
	 * 846: what the user keeps about a friend given by one network id: the friendship (its id is the one
	 * AddToCircles takes) and its circles, the user's links holding that account, the friend's own account
	 * when the friend has joined, and the friend's tagged albums.
	 */
	private boolean friendProfile(Call call, String user, JSONObject friend) throws Exception {
		String key = null;
		for (String k : Backend.NETWORK_IDS)
			if (key == null && friend != null && friend.optString(k).length() > 0)
				key = k;
		if (backend.user(user) == null || key == null)
			return false;
		String id = friend.getString(key);
		JSONObject out = new JSONObject();
		JSONArray in = new JSONArray();
		JSONObject friendship = match(user, friend);
		if (friendship != null) {
			out.put("friend", friendReply(friendship));
			for (int i = 0; i < friendship.getJSONArray("circles").length(); i++) {
				JSONObject circle = find(circles, user, friendship.getJSONArray("circles").getString(i));
				if (circle != null)
					in.put(new JSONObject().put("circle", circleReply(circle)));
			}
		}
		out.put("circles", in);
		out.put("links", backend.links.of(user, key, id));
		JSONObject account = backend.userByNetworkId(key, id);
		if (account != null)
			out.put("friend_acc", backend.userReply(account));
		out.put("albums", backend.albums.friendAlbums(user, account, key.equals("fb_id") ? id : null));
		call.json(out);
		return true;
	}

	/** 844 and 849: each posted friend (a new friendship or the one already kept) goes into each posted circle. */
	private boolean addFriends(Call call, String user, JSONObject body) throws Exception {
		if (!call.method.equals("POST"))
			return false;
		JSONArray sent = array(body, "friendships");
		JSONArray out = new JSONArray();
		for (int i = 0; i < sent.length(); i++) {
			JSONObject entry = sent.getJSONObject(i);
			JSONObject friend = match(user, entry);
			if (friend == null) {
				friend = new JSONObject().put("id", backend.newId()).put("user_id", user).put("circles", new JSONArray());
				friendships.put(friend);
			}
			for (String key : new String[] { "name", "url", "fb_id", "tw_id", "fl_id", "email_id" })
				if (entry.optString(key).length() > 0)
					friend.put(key, entry.getString(key));
			for (String circle : circleIds(user, body))
				if (!contains(friend.getJSONArray("circles"), circle))
					friend.getJSONArray("circles").put(circle);
			out.put(new JSONObject().put("friend", friendReply(friend)));
		}
		call.json(new JSONObject().put("friends", out));
		return true;
	}

	/** 850 (PUT) puts a friend in exactly the posted circles; 843 (DELETE) takes a friend out of them. */
	private boolean friendship(Call call, String user, String id, JSONObject body) throws Exception {
		JSONObject friend = find(friendships, user, id);
		if (friend == null)
			return error(call, "Friend not found");
		JSONArray in = friend.getJSONArray("circles");
		if (call.method.equals("PUT")) {
			friend.put("circles", new JSONArray(circleIds(user, body)));
		} else if (call.method.equals("DELETE")) {
			for (String circle : circleIds(user, body)) {
				if (!contains(in, circle))
					return error(call, "Selected friend was already removed from this circle");
				remove(in, circle);
			}
		} else {
			return false;
		}
		call.json(new JSONObject().put("friendship", friendReply(friend)));
		return true;
	}

	/** The user's friendship with the same network id as the entry, or with its e-mail address when it has none. */
	private JSONObject match(String user, JSONObject entry) throws Exception {
		for (String key : FRIEND_KEYS) {
			String value = entry.optString(key);
			if (value.isEmpty())
				continue;
			for (JSONObject friend : owned(friendships, user))
				if (value.equals(friend.optString(key)))
					return friend;
			return null;
		}
		return null;
	}

	/** The friend as the screens read it: every key present, JSON null where there is no value. */
	private JSONObject friendReply(JSONObject friend) throws Exception {
		JSONObject out = new JSONObject().put("id", friend.getString("id"));
		for (String key : new String[] { "name", "url", "fb_id", "tw_id", "fl_id", "email_id" })
			out.put(key, friend.has(key) ? friend.get(key) : JSONObject.NULL);
		JSONObject account = backend.userByNetworkIds(friend);
		out.put("primary_account_id", account != null && account.has("primary_account_id") ? account.get("primary_account_id") : JSONObject.NULL);
		return out;
	}

	/** Ids of the posted circles ({"circles":[{"id":..}]}) that the user owns. */
	private List<String> circleIds(String user, JSONObject body) throws Exception {
		List<String> out = new ArrayList<String>();
		JSONArray sent = array(body, "circles");
		for (int i = 0; i < sent.length(); i++) {
			String id = sent.getJSONObject(i).optString("id");
			if (find(circles, user, id) != null && !out.contains(id))
				out.add(id);
		}
		return out;
	}

	// ---- store helpers

	/** The item of the list with this id when the user owns it, else null. */
	static JSONObject find(JSONArray list, String user, String id) {
		JSONObject item = StubServer.find(list, id);
		return item != null && user.equals(item.optString("user_id")) ? item : null;
	}
}
