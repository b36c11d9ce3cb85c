// Stand-in server: the backend's tagged albums (a user's albums, their photos, deleting an album or a photo from one).
package stubserver;

import static stubserver.Backend.error;
import static stubserver.Backend.owned;
import static stubserver.Backend.sender;
import static stubserver.StubServer.array;
import static stubserver.StubServer.contains;
import static stubserver.StubServer.find;
import static stubserver.StubServer.remove;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Albums implements StubServer.Module {

	final Backend backend;
	/** {id, user_id, title, fb_id (faces tagged as that Facebook user), photos: [photo id...]} */
	public final JSONArray albums;
	/** {id, user_id, image: path on the backend's host} */
	public final JSONArray photos;

	Albums(Backend backend) {
		this.backend = backend;
		JSONObject data = backend.server.load("albums");
		albums = array(data, "albums");
		photos = array(data, "photos");
	}

	/**
	 * Files a tagged photo of the user (its image a path on the backend's host) into the albums it was tagged
	 * with ({"title", "fb_id"} as the app posts them with an upload or a tag update): the user's album of the
	 * same title, else a new one. The photo hub's store (Photos) calls it.
	 */
	public void tag(String user, String photo, String image, JSONArray tags) throws Exception {
		if (find(photos, photo) == null)
			photos.put(new JSONObject().put("id", photo).put("user_id", user).put("image", image));
		for (int i = 0; i < tags.length(); i++) {
			JSONObject tag = tags.getJSONObject(i);
			JSONObject album = null;
			for (JSONObject a : owned(albums, user))
				if (a.getString("title").equals(tag.optString("title")))
					album = a;
			if (album == null) {
				album = new JSONObject().put("id", backend.newId()).put("user_id", user).put("title", tag.optString("title"))
						.put("photos", new JSONArray());
				if (tag.optString("fb_id").length() > 0)
					album.put("fb_id", tag.getString("fb_id"));
				albums.put(album);
			}
			if (!contains(album.getJSONArray("photos"), photo))
				album.getJSONArray("photos").put(photo);
		}
	}

	@Override
	public boolean serve(Call call) throws Exception {
		String[] path = call.segments;
		if (path.length < 3 || !path[0].equals("api"))
			return false;
		JSONObject body = call.json();
		String user = sender(body);
		if (path.length == 4 && path[1].equals("users") && path[3].equals("albums"))
			return userAlbums(call, path[2]);
		if (path[1].equals("albums") && path.length == 4 && path[3].equals("photos"))
			return albumPhotos(call, path[2]);
		if (path[1].equals("albums") && path.length == 3 && call.method.equals("DELETE"))
			return deleteAlbum(call, user, path[2]);
		if (path[1].equals("photos") && path.length == 3 && call.method.equals("DELETE"))
			return deletePhoto(call, user, path[2], body.optJSONObject("album"));
		return false;
	}

	/** 818: the user's albums. */
	private boolean userAlbums(Call call, String user) throws Exception {
		if (backend.user(user) == null)
			return false;
		call.json(new JSONObject().put("albums", reply(owned(albums, user), "http://" + call.host)));
		return true;
	}

	/** 875: an album's photos. */
	private boolean albumPhotos(Call call, String id) throws Exception {
		JSONObject album = find(albums, id);
		if (album == null)
			return error(call, "Album not found");
		JSONArray out = new JSONArray();
		for (JSONObject photo : photos(album)) {
			String url = "http://" + call.host + photo.getString("image");
			out.put(new JSONObject().put("photo", new JSONObject().put("id", photo.getString("id"))
					.put("image_url", url).put("thumb_url", url)));
		}
		call.json(new JSONObject().put("photos", out));
		return true;
	}

	/** 874: the user deletes one of the user's albums. */
	private boolean deleteAlbum(Call call, String user, String id) throws Exception {
		JSONObject album = find(albums, id);
		if (album == null || !album.getString("user_id").equals(user))
			return error(call, "Album not found");
		remove(albums, album);
		call.json(new JSONObject().put("album", new JSONObject().put("id", id)));
		return true;
	}

	/** 876: the user takes a photo out of one of the user's albums. */
	private boolean deletePhoto(Call call, String user, String id, JSONObject sent) throws Exception {
		JSONObject album = sent != null ? find(albums, sent.optString("id")) : null;
		if (album == null || !album.getString("user_id").equals(user) || !contains(album.getJSONArray("photos"), id))
			return error(call, "Photo not found");
		remove(album.getJSONArray("photos"), id);
		call.json(new JSONObject().put("photo", new JSONObject().put("id", id)));
		return true;
	}

	/**
	 * The albums a friend's profile shows (846): the friend's own albums when the friend has joined, and the
	 * user's albums of the faces tagged as the friend's Facebook id; their image_url is a path on the backend.
	 */
	JSONArray friendAlbums(String user, JSONObject account, String fbId) throws Exception {
		List<JSONObject> out = account != null ? owned(albums, account.getString("id")) : new ArrayList<JSONObject>();
		for (JSONObject album : owned(albums, user))
			if (fbId != null && fbId.equals(album.optString("fb_id")))
				out.add(album);
		return reply(out, "");
	}

	/** Albums as the screens read them: {"album": {id, title, count, image_url, thumb_url}}, the cover being the latest photo. */
	private JSONArray reply(List<JSONObject> list, String host) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject album : list) {
			List<JSONObject> in = photos(album);
			String cover = in.isEmpty() ? "" : host + in.get(in.size() - 1).getString("image");
			out.put(new JSONObject().put("album", new JSONObject().put("id", album.getString("id")).put("title", album.getString("title"))
					.put("count", String.valueOf(in.size())).put("image_url", cover).put("thumb_url", cover)));
		}
		return out;
	}

	private List<JSONObject> photos(JSONObject album) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray ids = album.getJSONArray("photos");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject photo = find(photos, ids.getString(i));
			if (photo != null)
				out.add(photo);
		}
		return out;
	}
}
