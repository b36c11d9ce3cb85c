// Stand-in server: the backend's links (a user ties one friend's accounts on Facebook, Twitter and Flickr together).
package stubserver;

import static stubserver.Backend.error;
import static stubserver.Backend.sender;
import static stubserver.StubServer.array;
import static stubserver.StubServer.find;

import org.json.JSONArray;
import org.json.JSONObject;

public class Links implements StubServer.Module {

	final Backend backend;
	/** {id, user_id, fb_id, tw_id, fl_id} */
	public final JSONArray links;

	Links(Backend backend) {
		this.backend = backend;
		JSONObject data = backend.server.load("links");
		links = array(data, "links");
	}

	@Override
	public boolean serve(Call call) throws Exception {
		String[] path = call.segments;
		if (path.length < 2 || path.length > 3 || !path[0].equals("api") || !path[1].equals("links"))
			return false;
		JSONObject body = call.json();
		String user = sender(body);
		JSONObject sent = body.optJSONObject("link");
		if (user == null || backend.user(user) == null || sent == null)
			return false;
		JSONObject link;
		if (path.length == 2 && call.method.equals("POST")) {
			// 855: a new link
			link = new JSONObject().put("id", backend.newId()).put("user_id", user);
			links.put(link);
		} else if (path.length == 3 && call.method.equals("PUT")) {
			// 857: the link's accounts as sent now
			link = find(links, path[2]);
			if (link == null || !link.getString("user_id").equals(user))
				return error(call, "Link not found");
		} else {
			return false;
		}
		for (String key : Backend.NETWORK_IDS) {
			if (sent.isNull(key))
				link.remove(key);
			else
				link.put(key, sent.getString(key));
		}
		call.json(new JSONObject().put("link", reply(link)));
		return true;
	}

	/** The user's links that hold the friend's account (846), as {"link": {id, fb_id, tw_id, fl_id}}. */
	JSONArray of(String user, String key, String friendId) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < links.length(); i++) {
			JSONObject link = links.getJSONObject(i);
			if (link.getString("user_id").equals(user) && friendId.equals(link.optString(key)))
				out.put(new JSONObject().put("link", reply(link)));
		}
		return out;
	}

	/** Every key present, JSON null where the link has no account of that network. */
	private static JSONObject reply(JSONObject link) throws Exception {
		JSONObject out = new JSONObject().put("id", link.getString("id"));
		for (String key : Backend.NETWORK_IDS)
			out.put(key, link.has(key) ? link.get(key) : JSONObject.NULL);
		return out;
	}
}
