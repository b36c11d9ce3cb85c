// Stand-in server: the backend's photos (multipart uploads with their bytes and tags, tag updates, shares by e-mail and to circles, the photo and share pages).
package stubserver;

import static stubserver.Backend.error;
import static stubserver.Backend.sender;
import static stubserver.StubServer.array;
import static stubserver.StubServer.contains;
import static stubserver.StubServer.find;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Photos implements StubServer.Module {

	final Backend backend;
	/** {id, user_id (none for a guest), title, client_app, poster_title, poster_category, tags: [{title, tag_by, fb_id}]} */
	public final JSONArray photos = new JSONArray();
	/** The uploaded image bytes, by photo id. */
	public final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** {id, photo_id, user_id, by_email, circles: [circle id...], message, twitter_ids: [tw_id...]} */
	public final JSONArray shares = new JSONArray();

	Photos(Backend backend) {
		this.backend = backend;
	}

	@Override
	public boolean serve(Call call) throws Exception {
		String[] path = call.segments;
		if (call.method.equals("GET") && path.length == 2 && path[0].equals("photos") && path[1].endsWith(".jpg")) {
			byte[] image = images.get(path[1].substring(0, path[1].length() - 4));
			if (image == null)
				return false;
			call.send(200, "image/jpeg", image);
			return true;
		}
		if (call.method.equals("GET") && path.length == 2 && path[0].equals("shares"))
			return sharePage(call, path[1]);
		if (path.length < 2 || path.length > 4 || !path[0].equals("api") || !path[1].equals("photos"))
			return false;
		if (path.length == 2)
			return call.method.equals("POST") && upload(call);
		// deleting a tagged photo (876) is the albums' call
		if (call.method.equals("DELETE"))
			return false;
		JSONObject photo = find(photos, path[2]);
		if (photo == null)
			return error(call, "Photo not found");
		if (path.length == 3)
			return call.method.equals("PUT") && updateTags(call, photo);
		return path[3].equals("share") && call.method.equals("POST") && share(call, photo);
	}

	/** 869, 871, 893: a multipart upload (photo[image] and the photo's fields, albums[][..] its tags). */
	private boolean upload(Call call) throws Exception {
		byte[] image = call.parts.get("photo[image]");
		if (image == null || image.length == 0)
			return error(call, "Image can't be blank");
		String user = call.text("user[id]");
		if (user != null && backend.user(user) == null)
			return error(call, "Invalid user");
		JSONObject photo = new JSONObject().put("id", backend.newId()).put("tags", new JSONArray());
		if (user != null)
			photo.put("user_id", user);
		for (String key : new String[] { "title", "client_app", "poster_title", "poster_category" })
			if (call.text("photo[" + key + "]") != null)
				photo.put(key, call.text("photo[" + key + "]"));
		// Rails reads albums[][..] as a list of hashes: a name already in the last hash starts the next one.
		JSONObject tag = null;
		for (Map.Entry<String, byte[]> part : call.partList) {
			if (!part.getKey().startsWith("albums[]["))
				continue;
			String key = part.getKey().substring(9, part.getKey().length() - 1);
			if (tag == null || tag.has(key)) {
				tag = new JSONObject();
				photo.getJSONArray("tags").put(tag);
			}
			String value = new String(part.getValue(), StandardCharsets.UTF_8);
			tag.put(key, key.equals("tag_by") ? (Object) Boolean.valueOf(value) : value);
		}
		photos.put(photo);
		images.put(photo.getString("id"), image);
		if (user != null)
			backend.albums.tag(user, photo.getString("id"), image(photo.getString("id")), photo.getJSONArray("tags"));
		call.json(new JSONObject().put("photo", photoReply(call, photo)));
		return true;
	}

	/** 872: the photo's tags become the posted albums (keywords with tag_by true, Facebook friends with their fb_id). */
	private boolean updateTags(Call call, JSONObject photo) throws Exception {
		JSONObject body = call.json();
		if (!owner(body, photo))
			return error(call, "Photo not found");
		photo.put("tags", array(body, "albums"));
		if (photo.has("user_id"))
			backend.albums.tag(photo.getString("user_id"), photo.getString("id"), image(photo.getString("id")), photo.getJSONArray("tags"));
		call.json(new JSONObject().put("photo", photoReply(call, photo)));
		return true;
	}

	/**
	 * 611 (shared_by_email) hands out a share link; 610 shares the photo with the user's posted circles
	 * and names the circles' Twitter members, whom the app then messages.
	 */
	private boolean share(Call call, JSONObject photo) throws Exception {
		JSONObject body = call.json();
		JSONObject share = new JSONObject().put("id", backend.newId()).put("photo_id", photo.getString("id")).putOpt("user_id", sender(body));
		if (!owner(body, photo))
			return error(call, "Photo not found");
		JSONArray twitterIds = new JSONArray();
		if (body.optBoolean("shared_by_email")) {
			share.put("by_email", true);
		} else {
			JSONArray sent = array(body, "circles");
			JSONArray circles = new JSONArray();
			for (int i = 0; i < sent.length(); i++) {
				JSONObject circle = Circles.find(backend.circles.circles, share.optString("user_id"), sent.getJSONObject(i).optString("id"));
				if (circle == null)
					return error(call, "Circle not found");
				circles.put(circle.getString("id"));
			}
			if (circles.length() == 0)
				return error(call, "Select a circle to share with");
			for (int i = 0; i < backend.circles.friendships.length(); i++) {
				JSONObject friend = backend.circles.friendships.getJSONObject(i);
				boolean member = false;
				for (int c = 0; c < circles.length(); c++)
					member |= contains(friend.getJSONArray("circles"), circles.getString(c));
				if (member && friend.optString("tw_id").length() > 0 && !contains(twitterIds, friend.getString("tw_id")))
					twitterIds.put(friend.getString("tw_id"));
			}
			share.put("circles", circles).put("message", body.optString("message")).put("twitter_ids", twitterIds);
		}
		shares.put(share);
		JSONArray members = new JSONArray();
		for (int i = 0; i < twitterIds.length(); i++)
			members.put(new JSONObject().put("twitter_id", new JSONObject().put("tw_id", twitterIds.getString(i))));
		call.json(new JSONObject().put("photo", photoReply(call, photo)).put("share_url", "https://" + call.host + "/shares/" + share.getString("id"))
				.put("twitter_ids", members));
		return true;
	}

	/** The page a share link opens: the shared photo. */
	private boolean sharePage(Call call, String id) throws Exception {
		JSONObject share = find(shares, id);
		if (share == null)
			return false;
		call.send(200, "text/html", "<html><body><img src=\"" + image(share.getString("photo_id")) + "\"></body></html>");
		return true;
	}

	/** A guest's photo may be shared by anyone; a user's photo only by that user. */
	private boolean owner(JSONObject body, JSONObject photo) {
		JSONObject user = body.optJSONObject("user");
		return !photo.has("user_id") || user != null && photo.optString("user_id").equals(user.optString("id"));
	}

	private static JSONObject photoReply(Call call, JSONObject photo) throws Exception {
		return new JSONObject().put("id", photo.getString("id")).put("title", photo.optString("title"))
				.put("image_url", "https://" + call.host + image(photo.getString("id"))).put("tags", photo.getJSONArray("tags"));
	}

	/** Where a photo's image is on the backend's host. */
	static String image(String id) {
		return "/photos/" + id + ".jpg";
	}
}
