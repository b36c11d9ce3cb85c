// Stand-in server: Flickr's REST API, OAuth sign-in, photo upload and the farmN image hosts.
package stubserver;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Flickr implements StubServer.Module {

	static final Pattern IMAGE_HOST = Pattern.compile("farm\\d+\\.static\\.?flickr\\.com");
	static final Pattern PHOTO_PATH = Pattern.compile("/[^/]+/(\\d+)_([0-9a-f]+)(_\\w)?\\.\\w+");
	static final Pattern ICON_PATH = Pattern.compile("/[^/]+/buddyicons/([^/]+)\\.\\w+");
	/** The buddy icon of a person without one (www.flickr.com); the timeline shows it for photo owners. */
	static final String DEFAULT_ICON = "/images/buddyicon.jpg";

	final StubServer server;
	final String me;
	public final List<JSONObject> people, contacts, photos, photosets, comments, favorites;
	/** Request token -> callback, request token -> verifier, access token -> user nsid. */
	final Map<String, String> callbacks = new HashMap<String, String>(), verifiers = new HashMap<String, String>(),
			sessions = new HashMap<String, String>();
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	int next = 9000;

	Flickr(StubServer server, JSONObject data) {
		this.server = server;
		me = data.optString("me");
		people = list(data, "people");
		contacts = list(data, "contacts");
		photos = list(data, "photos");
		photosets = list(data, "photosets");
		comments = list(data, "comments");
		favorites = list(data, "favorites");
	}

	static List<JSONObject> list(JSONObject data, String key) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray array = data.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++)
			out.add(array.optJSONObject(i));
		return out;
	}

	static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list)
			if (o.optString(key).equals(value))
				return o;
		return null;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * No step here checks an OAuth signature, nonce or consumer key: a token alone is enough at
	 * each stage. Flickr itself rejects requests that are not signed with the app's consumer
	 * secret and token secret.
	 */
	@Override
	public boolean serve(Call call) throws Exception {
		if (IMAGE_HOST.matcher(call.host).matches() || call.path.equals(DEFAULT_ICON))
			return image(call);
		if (call.path.startsWith("/services/oauth/request_token")) {
			String token = "rt" + next++;
			callbacks.put(token, call.param("oauth_callback"));
			form(call, "oauth_callback_confirmed", "true", "oauth_token", token, "oauth_token_secret", "rs" + next++);
			return true;
		}
		if (call.path.startsWith("/services/oauth/authorize")) {
			// The sign-in stand-in: the user approves at once.
			String token = call.param("oauth_token");
			String callback = callbacks.get(token);
			if (callback == null)
				return false;
			String verifier = "v" + next++;
			verifiers.put(token, verifier);
			call.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier);
			return true;
		}
		if (call.path.startsWith("/services/oauth/access_token")) {
			String verifier = verifiers.remove(call.param("oauth_token"));
			if (verifier == null || !verifier.equals(call.param("oauth_verifier"))) {
				call.send(401, "text/plain", "oauth_problem=token_rejected");
				return true;
			}
			String token = "at" + next++;
			sessions.put(token, me);
			JSONObject user = find(people, "nsid", me);
			form(call, "fullname", user.optString("realname"), "oauth_token", token, "oauth_token_secret", "as" + next++,
					"user_nsid", me, "username", user.optString("username"));
			return true;
		}
		if (call.path.startsWith("/services/upload"))
			return upload(call);
		if (call.path.startsWith("/services/rest"))
			return rest(call);
		return false;
	}

	void form(Call call, String... pairs) throws Exception {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			out.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		call.send(200, "text/plain", out.toString());
	}

	// ---- images: photos at /{server}/{id}_{secret}[_size].jpg, buddy icons at /{server}/buddyicons/{nsid}.jpg

	boolean image(Call call) throws Exception {
		byte[] bytes = null;
		Matcher icon = ICON_PATH.matcher(call.path);
		Matcher photo = PHOTO_PATH.matcher(call.path);
		if (icon.matches()) {
			JSONObject person = find(people, "nsid", icon.group(1));
			bytes = person == null ? null : server.file(person.optString("icon"));
		} else if (call.path.equals(DEFAULT_ICON)) {
			bytes = server.file("flickr/people/buddyicon.png");
		} else if (photo.matches()) {
			JSONObject p = find(photos, "id", photo.group(1));
			if (p != null && p.optString("secret").equals(photo.group(2)))
				bytes = uploads.containsKey(p.optString("id")) ? uploads.get(p.optString("id")) : server.file(p.optString("file"));
		}
		if (bytes == null)
			return false;
		call.sendImage(bytes);
		return true;
	}

	// ---- upload: multipart with the photo and its meta data, answered in Flickr's XML

	boolean upload(Call call) throws Exception {
		String caller = sessions.get(call.text("oauth_token"));
		byte[] bytes = call.parts.get("photo");
		if (caller == null || bytes == null) {
			call.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\">\n<err code=\""
					+ (caller == null ? "98\" msg=\"Invalid auth token" : "2\" msg=\"No photo specified") + "\" />\n</rsp>");
			return true;
		}
		String id = String.valueOf(next++);
		// Only the title and description are kept from the upload's fields, and every upload gets
		// server 301 and farm 1. Flickr also applies fields such as tags and the visibility flags
		// sent with the photo, and picks the server and farm itself.
		JSONObject photo = new JSONObject().put("id", id).put("owner", caller).put("secret", Long.toHexString(id.hashCode() * 2654435761L))
				.put("server", "301").put("farm", 1).put("title", text(call, "title")).put("description", text(call, "description"))
				.put("dateupload", now()).put("views", 0);
		photos.add(photo);
		uploads.put(id, bytes);
		call.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n<photoid>" + id + "</photoid>\n</rsp>");
		return true;
	}

	static String text(Call call, String name) {
		String value = call.text(name);
		return value == null ? "" : value;
	}

	// ---- REST: the method named in the call, answered in JSON (format=json&nojsoncallback=1)

	boolean rest(Call call) throws Exception {
		String method = text(call, "method");
		// The caller is whoever the oauth_token maps to in sessions. No signature is checked,
		// unlike Flickr, which refuses unsigned REST calls made for a user.
		String caller = sessions.get(call.param("oauth_token"));
		JSONObject out = new JSONObject();
		Set<String> extras = new HashSet<String>(Arrays.asList(text(call, "extras").split(",")));
		String photoId = call.param("photo_id");
		JSONObject photo = photoId == null ? null : find(photos, "id", photoId);
		if (method.equals("flickr.people.getInfo")) {
			JSONObject person = find(people, "nsid", text(call, "user_id"));
			if (person == null)
				return fail(call, 1, "User not found");
			out.put("person", person(person));
		} else if (method.equals("flickr.photosets.getList")) {
			String owner = call.param("user_id") != null ? call.param("user_id") : caller;
			JSONArray sets = new JSONArray();
			for (JSONObject set : photosets)
				if (set.optString("owner").equals(owner))
					sets.put(photoset(set));
			out.put("photosets", new JSONObject().put("page", 1).put("pages", 1).put("perpage", sets.length())
					.put("total", sets.length()).put("photoset", sets));
		} else if (method.equals("flickr.photosets.getPhotos")) {
			JSONObject set = find(photosets, "id", text(call, "photoset_id"));
			if (set == null)
				return fail(call, 1, "Photoset not found");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < set.optJSONArray("photos").length(); i++)
				list.add(find(photos, "id", set.optJSONArray("photos").optString(i)));
			JSONObject page = page(call, list, 500, extras, caller);
			for (int i = 0; i < page.optJSONArray("photo").length(); i++) {
				JSONObject p = page.optJSONArray("photo").optJSONObject(i);
				p.put("isprimary", p.optString("id").equals(set.optString("primary")) ? "1" : "0");
			}
			out.put("photoset", photoset(set).put("ownername", find(people, "nsid", set.optString("owner")).optString("username"))
					.put("photo", page.optJSONArray("photo")).put("page", page.opt("page")).put("pages", page.opt("pages"))
					.put("per_page", page.opt("perpage")).put("perpage", page.opt("perpage")).put("total", page.opt("total")));
		} else if (method.equals("flickr.photos.getFavorites")) {
			if (photo == null)
				return fail(call, 1, "Photo not found");
			List<JSONObject> faves = new ArrayList<JSONObject>();
			for (JSONObject f : favorites)
				if (f.optString("photo_id").equals(photoId))
					faves.add(f);
			faves = newestFirst(faves, "favedate");
			int perPage = Math.min(number(call, "per_page", 10), 50), page = number(call, "page", 1);
			JSONArray persons = new JSONArray();
			for (int i = (page - 1) * perPage; i < Math.min(faves.size(), page * perPage); i++) {
				JSONObject user = find(people, "nsid", faves.get(i).optString("user"));
				persons.put(new JSONObject().put("nsid", user.optString("nsid")).put("username", user.optString("username"))
						.put("realname", user.optString("realname")).put("favedate", String.valueOf(faves.get(i).optLong("favedate")))
						.put("iconserver", user.optString("iconserver")).put("iconfarm", user.optInt("iconfarm")));
			}
			out.put("photo", new JSONObject().put("id", photoId).put("secret", photo.optString("secret"))
					.put("server", photo.optString("server")).put("farm", photo.optInt("farm")).put("page", page)
					.put("pages", (faves.size() + perPage - 1) / perPage).put("perpage", perPage).put("total", faves.size())
					.put("person", persons));
		} else if (method.equals("flickr.photos.comments.getList")) {
			if (photo == null)
				return fail(call, 1, "Photo not found");
			JSONArray list = new JSONArray();
			for (JSONObject c : comments) {
				if (!c.optString("photo_id").equals(photoId))
					continue;
				JSONObject author = find(people, "nsid", c.optString("author"));
				list.put(new JSONObject().put("id", c.optString("id")).put("author", c.optString("author"))
						.put("authorname", author.optString("username")).put("datecreate", String.valueOf(c.optLong("datecreate")))
						.put("permalink", "https://www.flickr.com/photos/" + photo.optString("owner") + "/" + photoId + "/#comment" + c.optString("id"))
						.put("iconserver", author.optInt("iconserver")).put("iconfarm", author.optInt("iconfarm"))
						.put("_content", c.optString("text")));
			}
			out.put("comments", new JSONObject().put("photo_id", photoId).put("comment", list));
		} else if (caller == null) {
			// Every method below acts for the signed-in user.
			return fail(call, 98, "Invalid auth token");
		} else if (method.equals("flickr.people.getPhotos")) {
			String owner = text(call, "user_id").equals("me") ? caller : text(call, "user_id");
			if (find(people, "nsid", owner) == null)
				return fail(call, 2, "Unknown user");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject p : newestFirst(photos, "dateupload"))
				if (p.optString("owner").equals(owner))
					list.add(p);
			out.put("photos", page(call, list, 100, extras, caller));
		} else if (method.equals("flickr.contacts.getList")) {
			JSONArray list = new JSONArray();
			for (JSONObject c : contacts) {
				if (!c.optString("owner").equals(caller))
					continue;
				JSONObject person = find(people, "nsid", c.optString("nsid"));
				list.put(new JSONObject().put("nsid", person.optString("nsid")).put("username", person.optString("username"))
						.put("iconserver", person.optString("iconserver")).put("iconfarm", person.optInt("iconfarm"))
						.put("ignored", 0).put("rev_ignored", 0).put("realname", person.optString("realname"))
						.put("friend", c.optInt("friend")).put("family", c.optInt("family"))
						.put("path_alias", person.optString("username")).put("location", person.optString("location")));
			}
			// Every contact of the caller comes back on one page, and page and per_page are
			// ignored. Flickr pages this list (1000 per page by default), so here a caller with
			// more than 1000 contacts still gets all of them at once.
			out.put("contacts", new JSONObject().put("page", 1).put("pages", 1).put("perpage", 1000).put("per_page", 1000)
					.put("total", list.length()).put("contact", list));
		} else if (method.equals("flickr.photos.getContactsPhotos")) {
			Set<String> owners = new HashSet<String>();
			for (JSONObject c : contacts)
				if (c.optString("owner").equals(caller) && (!"1".equals(call.param("just_friends")) || c.optInt("friend") == 1))
					owners.add(c.optString("nsid"));
			if ("1".equals(call.param("include_self")))
				owners.add(caller);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject p : newestFirst(photos, "dateupload")) {
				if (owners.contains(p.optString("owner")))
					list.add(p);
				if ("1".equals(call.param("single_photo")))
					owners.remove(p.optString("owner"));
			}
			JSONArray array = new JSONArray();
			for (JSONObject p : list.subList(0, Math.min(list.size(), Math.min(number(call, "count", 10), 50))))
				array.put(photo(p, extras, caller));
			out.put("photos", new JSONObject().put("photo", array));
		} else if (method.equals("flickr.photos.comments.addComment")) {
			if (photo == null)
				return fail(call, 1, "Photo not found");
			String id = String.valueOf(next++);
			comments.add(new JSONObject().put("id", id).put("photo_id", photoId).put("author", caller)
					.put("text", text(call, "comment_text")).put("datecreate", now()));
			out.put("comment", new JSONObject().put("id", id)
					.put("permalink", "https://www.flickr.com/photos/" + photo.optString("owner") + "/" + photoId + "/#comment" + id));
		} else if (method.equals("flickr.favorites.add")) {
			if (photo == null)
				return fail(call, 1, "Photo not found");
			if (favourite(photoId, caller) != null)
				return fail(call, 3, "Photo is already in favorites");
			favorites.add(new JSONObject().put("photo_id", photoId).put("user", caller).put("favedate", now()));
		} else if (method.equals("flickr.favorites.remove")) {
			JSONObject fave = favourite(photoId, caller);
			if (fave == null)
				return fail(call, 1, "Photo not in favorites");
			favorites.remove(fave);
		} else if (method.equals("flickr.favorites.getList")) {
			String user = call.param("user_id") != null ? call.param("user_id") : caller;
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject f : newestFirst(favorites, "favedate"))
				if (f.optString("user").equals(user))
					list.add(find(photos, "id", f.optString("photo_id")));
			out.put("photos", page(call, list, 100, extras, caller));
		} else {
			return fail(call, 112, "Method \"" + method + "\" not found");
		}
		call.json(out.put("stat", "ok"));
		return true;
	}

	boolean fail(Call call, int code, String message) throws Exception {
		call.json(new JSONObject().put("stat", "fail").put("code", code).put("message", message));
		return true;
	}

	static int number(Call call, String name, int fallback) {
		String value = call.param(name);
		return value == null || value.isEmpty() || value.equals("0") ? fallback : Integer.parseInt(value);
	}

	JSONObject favourite(String photoId, String user) {
		for (JSONObject f : favorites)
			if (f.optString("photo_id").equals(photoId) && f.optString("user").equals(user))
				return f;
		return null;
	}

	static List<JSONObject> newestFirst(List<JSONObject> list, String date) {
		List<JSONObject> out = new ArrayList<JSONObject>(list);
		out.sort((a, b) -> Long.compare(b.optLong(date), a.optLong(date)));
		return out;
	}

	/** One page of the photos, in the order given. */
	JSONObject page(Call call, List<JSONObject> list, int perPageDefault, Set<String> extras, String caller) throws Exception {
		int perPage = Math.min(number(call, "per_page", perPageDefault), 500), page = number(call, "page", 1);
		JSONArray array = new JSONArray();
		for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++)
			array.put(photo(list.get(i), extras, caller));
		return new JSONObject().put("page", page).put("pages", (list.size() + perPage - 1) / perPage).put("perpage", perPage)
				.put("total", list.size()).put("photo", array);
	}

	/** A photo in a list, with the extras asked for that this store knows. */
	JSONObject photo(JSONObject p, Set<String> extras, String caller) throws Exception {
		JSONObject owner = find(people, "nsid", p.optString("owner"));
		// Every photo is reported as public and not for friends or family (ispublic 1, isfriend 0,
		// isfamily 0). Flickr reports each photo's own visibility.
		JSONObject out = new JSONObject().put("id", p.optString("id")).put("owner", p.optString("owner"))
				.put("secret", p.optString("secret")).put("server", p.optString("server")).put("farm", p.optInt("farm"))
				.put("title", p.optString("title")).put("ispublic", 1).put("isfriend", 0).put("isfamily", 0);
		if (extras.contains("description"))
			out.put("description", new JSONObject().put("_content", p.optString("description")));
		if (extras.contains("date_upload"))
			out.put("dateupload", String.valueOf(p.optLong("dateupload")));
		// The upload date is sent again as last_update. Flickr gives the time of the photo's last
		// change, which can be later than its upload.
		if (extras.contains("last_update"))
			out.put("lastupdate", String.valueOf(p.optLong("dateupload")));
		if (extras.contains("owner_name"))
			out.put("ownername", owner.optString("username"));
		if (extras.contains("icon_server"))
			out.put("iconserver", owner.optString("iconserver")).put("iconfarm", owner.optInt("iconfarm"));
		if (extras.contains("views"))
			out.put("views", String.valueOf(p.optInt("views")));
		if (extras.contains("isfavorite"))
			out.put("isfavorite", favourite(p.optString("id"), caller) != null ? 1 : 0);
		return out;
	}

	JSONObject photoset(JSONObject set) throws Exception {
		JSONObject primary = find(photos, "id", set.optString("primary"));
		// videos is always 0 here, whereas Flickr counts a set's videos apart from its photos.
		return new JSONObject().put("id", set.optString("id")).put("owner", set.optString("owner"))
				.put("primary", primary.optString("id")).put("secret", primary.optString("secret"))
				.put("server", primary.optString("server")).put("farm", primary.optInt("farm"))
				.put("photos", set.optJSONArray("photos").length()).put("videos", 0)
				.put("title", new JSONObject().put("_content", set.optString("title")))
				.put("description", new JSONObject().put("_content", set.optString("description")));
	}

	JSONObject person(JSONObject p) throws Exception {
		String nsid = p.optString("nsid");
		int count = 0;
		long first = Long.MAX_VALUE;
		for (JSONObject photo : photos)
			if (photo.optString("owner").equals(nsid)) {
				count++;
				first = Math.min(first, photo.optLong("dateupload"));
			}
		// ispro is always 0 and firstdatetaken is always empty. Flickr reports the account's real
		// pro status and the earliest date a photo was taken.
		return new JSONObject().put("id", nsid).put("nsid", nsid).put("ispro", 0).put("iconserver", p.optString("iconserver"))
				.put("iconfarm", p.optInt("iconfarm")).put("path_alias", p.optString("username"))
				.put("username", content(p.optString("username"))).put("realname", content(p.optString("realname")))
				.put("location", content(p.optString("location")))
				.put("photosurl", content("https://www.flickr.com/photos/" + nsid + "/"))
				.put("profileurl", content("https://www.flickr.com/people/" + nsid + "/"))
				.put("mobileurl", content("https://m.flickr.com/photostream.gne?id=" + nsid))
				.put("photos", new JSONObject().put("firstdate", content(count == 0 ? "" : String.valueOf(first)))
						.put("firstdatetaken", content("")).put("count", content(String.valueOf(count))));
	}

	static JSONObject content(String value) throws Exception {
		return new JSONObject().put("_content", value);
	}
}
