// Stand-in server: Facebook's Graph API and its OAuth dialog (users, friends, albums, photos, posts, comments, likes, tags, uploads).
package stubserver;

import static stubserver.StubServer.array;
import static stubserver.StubServer.find;
import static stubserver.StubServer.remove;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Graph implements StubServer.Module {

	static final String GRAPH = "https://graph.facebook.com/";
	/** The news feed filter that keeps the posts of the Photos app. */
	static final String PHOTOS_FILTER = "app_2305272732";
	static final String UPLOADS_ALBUM = "Mobile Uploads";

	final StubServer server;
	final JSONObject data;
	public final JSONArray users, albums, photos, posts;
	/** Tokens the sign-in dialog handed out, to the id of their user. */
	public final Map<String, String> tokens = new HashMap<String, String>();
	/** Bytes of the uploaded photos, by photo id. */
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	int nextId = 400001;

	Graph(StubServer server, JSONObject data) {
		this.server = server;
		this.data = data;
		users = array(data, "users");
		albums = array(data, "albums");
		photos = array(data, "photos");
		posts = array(data, "posts");
	}

	@Override
	public boolean serve(Call call) throws Exception {
		String[] path = call.path.replaceAll("^/+|/+$", "").split("/");
		if (path.length == 2 && path[0].equals("dialog") && path[1].equals("oauth"))
			return signIn(call);
		if (path.length == 2 && path[1].equals("picture"))
			return picture(call, path[0]);
		String token = call.text("access_token");
		String me = token == null ? null : tokens.get(token);
		if (me == null)
			return error(call, "Invalid OAuth access token.", "OAuthException", 190);
		String id = path[0].equals("me") ? me : path[0];
		String edge = path.length == 2 ? path[1] : "";
		String route = call.method + " " + edge;
		JSONObject user = find(users, id), album = find(albums, id), photo = find(photos, id);
		JSONObject commentable = photo != null ? photo : find(posts, id);
		boolean mine = id.equals(me);

		if (path.length > 2 || user == null && album == null && commentable == null)
			return error(call, "Unsupported " + call.method.toLowerCase() + " request.", "GraphMethodException", 100);
		// Only fields=photos changes the reply here: any other fields value is ignored and the
		// whole default object comes back, whereas Graph returns just the fields named.
		if (route.equals("GET ") && "photos".equals(call.param("fields")))
			call.json(new JSONObject().put("id", id).put("photos", page(call, id + "/photos", tagged(id), 25)));
		else if (route.equals("GET "))
			call.json(user != null ? user(user, me) : album != null ? album(album) : photo != null ? photo(photo) : post(commentable));
		else if (route.equals("GET friends") && user != null)
			call.json(page(call, id + "/friends", friends(user), 5000));
		else if (route.equals("GET albums") && user != null)
			call.json(page(call, id + "/albums", albumsOf(id), 25));
		else if (route.equals("GET photos") && album != null)
			call.json(page(call, id + "/photos", photosOf(album), 25));
		else if (route.equals("GET photos") && user != null)
			call.json(page(call, id + "/photos", tagged(id), 25));
		else if (route.equals("GET home") && user != null)
			call.json(home(call, user));
		else if (route.equals("POST albums") && mine)
			call.json(new JSONObject().put("id", newAlbum(me, call.text("name"), call.text("message")).getString("id")));
		else if (route.equals("POST photos") && (mine || album != null && me.equals(album.getString("from"))))
			return upload(call, me, album != null ? album : uploadsAlbum(me));
		else if (route.equals("POST feed") && mine)
			call.json(new JSONObject().put("id", newPost(me, call.text("message"), call.text("description")).getString("id")));
		else if (route.equals("POST tags") && photo != null)
			return tag(call, photo);
		else if (route.equals("GET comments") && commentable != null)
			call.json(page(call, id + "/comments", comments(commentable), 25));
		else if (route.equals("POST comments") && commentable != null)
			return comment(call, me, commentable);
		else if (route.equals("GET likes") && commentable != null)
			call.json(page(call, id + "/likes", likes(commentable), 25));
		else if (route.equals("POST likes") && commentable != null)
			return like(call, me, commentable, true);
		else if (route.equals("DELETE likes") && commentable != null)
			return like(call, me, commentable, false);
		else
			return error(call, "Unsupported " + call.method.toLowerCase() + " request.", "GraphMethodException", 100);
		return true;
	}

	// ---- sign-in and pictures

	/**
	 * The OAuth dialog signs in the data's user at once and redirects with a new token. Tokens are
	 * "EAAB" and hex digits: the app puts them into URLs unencoded and splits page URLs on
	 * "until", "comments" and "likes", so they hold none of those.
	 */
	private boolean signIn(Call call) throws Exception {
		String token = "EAAB" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, data.getString("me"));
		// The redirect carries no state parameter, though an OAuth 2.0 server echoes one back when
		// the request has it, and client_id, scope and redirect_uri go unchecked, unlike the real
		// dialog.
		call.redirect(call.param("redirect_uri") + "#access_token=" + token + "&expires_in=5183999");
		return true;
	}

	/** A user's picture, a photo's bytes (uploaded or from the data), an album's cover photo. */
	private boolean picture(Call call, String id) throws Exception {
		// The image bytes are sent in the reply itself and the type parameter (thumbnail or
		// normal) is ignored, so both URLs give the same bytes; Graph's picture edge answers with
		// a redirect to an image sized by type.
		JSONObject user = find(users, id), album = find(albums, id);
		List<JSONObject> cover = album != null ? photosOf(album) : new ArrayList<JSONObject>();
		if (!cover.isEmpty())
			id = cover.get(0).getString("id");
		JSONObject photo = find(photos, id);
		byte[] bytes = uploads.containsKey(id) ? uploads.get(id)
				: photo != null ? server.file(photo.getString("file"))
				: user != null ? server.file(user.getString("picture")) : null;
		if (bytes == null)
			return false;
		call.sendImage(bytes);
		return true;
	}

	// ---- what is posted

	private boolean upload(Call call, String me, JSONObject album) throws Exception {
		byte[] bytes = call.parts.get("picture");
		if (bytes == null)
			return error(call, "(#324) Requires upload file", "OAuthException", 324);
		JSONObject photo = new JSONObject().put("id", newId()).put("album", album.getString("id")).put("from", me)
				.put("created_time", now()).put("tags", new JSONArray()).put("likes", new JSONArray()).put("comments", new JSONArray());
		String message = call.text("message");
		if (message != null && !message.isEmpty())
			photo.put("name", message);
		photos.put(photo);
		uploads.put(photo.getString("id"), bytes);
		call.json(new JSONObject().put("id", photo.getString("id")).put("post_id", me + "_" + photo.getString("id")));
		return true;
	}

	/** Tags sent as ?tags=[{"tag_uid":..,"x":..,"y":..}], x and y in percent of the photo. */
	private boolean tag(Call call, JSONObject photo) throws Exception {
		JSONArray sent = new JSONArray(call.text("tags") == null ? "[]" : call.text("tags"));
		for (int i = 0; i < sent.length(); i++) {
			JSONObject tag = sent.getJSONObject(i);
			if (find(users, tag.optString("tag_uid")) == null)
				return error(call, "(#100) Invalid tag_uid", "OAuthException", 100);
			stored(photo, "tags").put(new JSONObject().put("tag_uid", tag.getString("tag_uid"))
					.put("x", tag.opt("x")).put("y", tag.opt("y")));
		}
		call.json(true);
		return true;
	}

	private boolean comment(Call call, String me, JSONObject object) throws Exception {
		String message = call.text("message");
		if (message == null || message.isEmpty())
			return error(call, "(#100) A message is required", "OAuthException", 100);
		JSONArray comments = stored(object, "comments");
		String id = object.getString("id") + "_" + (comments.length() + 1);
		comments.put(new JSONObject().put("id", id).put("from", me).put("message", message).put("created_time", now()));
		call.json(new JSONObject().put("id", id));
		return true;
	}

	private boolean like(Call call, String me, JSONObject object, boolean like) throws Exception {
		JSONArray likes = stored(object, "likes");
		remove(likes, me);
		if (like)
			likes.put(me);
		call.json(true);
		return true;
	}

	private JSONObject newAlbum(String me, String name, String description) throws Exception {
		JSONObject album = new JSONObject().put("id", newId()).put("from", me).put("name", name).put("created_time", now());
		if (description != null)
			album.put("description", description);
		albums.put(album);
		return album;
	}

	private JSONObject uploadsAlbum(String me) throws Exception {
		for (int i = 0; i < albums.length(); i++)
			if (albums.getJSONObject(i).getString("from").equals(me) && albums.getJSONObject(i).getString("name").equals(UPLOADS_ALBUM))
				return albums.getJSONObject(i);
		return newAlbum(me, UPLOADS_ALBUM, null);
	}

	private JSONObject newPost(String me, String message, String description) throws Exception {
		JSONObject post = new JSONObject().put("id", me + "_" + newId()).put("from", me).put("type", "status")
				.put("message", message).put("created_time", now());
		if (description != null)
			post.put("description", description);
		posts.put(post);
		return post;
	}

	// ---- replies, in Graph's shapes

	private JSONObject user(JSONObject user, String me) throws Exception {
		JSONObject out = new JSONObject().put("id", user.getString("id")).put("name", user.getString("name"))
				.put("username", user.getString("username")).put("link", "https://www.facebook.com/" + user.getString("username"));
		if (user.has("location"))
			out.put("location", user.getJSONObject("location"));
		// The e-mail address goes to its own user whatever the sign-in asked for, while Graph
		// gives it only when the email permission was granted.
		if (user.getString("id").equals(me) && user.has("email"))
			out.put("email", user.getString("email"));
		return out;
	}

	private JSONObject ref(String userId) throws Exception {
		JSONObject user = find(users, userId);
		return new JSONObject().put("id", userId).put("name", user == null ? "" : user.getString("name"));
	}

	private JSONObject album(JSONObject album) throws Exception {
		List<JSONObject> photos = photosOf(album);
		JSONObject out = new JSONObject().put("id", album.getString("id")).put("from", ref(album.getString("from")))
				.put("name", album.getString("name")).put("count", photos.size()).put("type", "normal")
				.put("created_time", album.getString("created_time"));
		if (album.has("description"))
			out.put("description", album.getString("description"));
		if (!photos.isEmpty())
			out.put("cover_photo", photos.get(0).getString("id"));
		return out;
	}

	private JSONObject photo(JSONObject photo) throws Exception {
		String id = photo.getString("id");
		JSONObject out = new JSONObject().put("id", id).put("from", ref(photo.getString("from")))
				.put("picture", GRAPH + id + "/picture?type=thumbnail").put("source", GRAPH + id + "/picture?type=normal")
				.put("album", new JSONObject().put("id", photo.getString("album")).put("name", find(albums, photo.getString("album")).getString("name")))
				.put("created_time", photo.getString("created_time"));
		if (photo.has("name"))
			out.put("name", photo.getString("name"));
		JSONArray tags = new JSONArray();
		for (int i = 0; i < stored(photo, "tags").length(); i++) {
			JSONObject tag = stored(photo, "tags").getJSONObject(i);
			tags.put(ref(tag.getString("tag_uid")).put("x", tag.opt("x")).put("y", tag.opt("y")));
		}
		return out.put("tags", new JSONObject().put("data", tags));
	}

	/** A post as the news feed shows it; a photo is a post of type "photo". */
	private JSONObject post(JSONObject post) throws Exception {
		if (find(photos, post.getString("id")) == post) {
			String id = post.getString("id");
			JSONObject out = new JSONObject().put("id", post.getString("from") + "_" + id).put("from", ref(post.getString("from")))
					.put("type", "photo").put("object_id", id).put("picture", GRAPH + id + "/picture?type=thumbnail")
					.put("link", GRAPH + id + "/picture?type=normal").put("created_time", post.getString("created_time"));
			return post.has("name") ? out.put("message", post.getString("name")) : out;
		}
		JSONObject out = new JSONObject().put("id", post.getString("id")).put("from", ref(post.getString("from")))
				.put("type", post.getString("type")).put("created_time", post.getString("created_time"));
		for (String key : new String[] { "message", "description" })
			if (post.has(key))
				out.put(key, post.getString(key));
		return out;
	}

	private List<JSONObject> friends(JSONObject user) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < stored(user, "friends").length(); i++)
			out.add(ref(stored(user, "friends").getString(i)));
		return out;
	}

	private List<JSONObject> albumsOf(String userId) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < albums.length(); i++)
			if (albums.getJSONObject(i).getString("from").equals(userId))
				out.add(album(albums.getJSONObject(i)));
		return out;
	}

	private List<JSONObject> photosOf(JSONObject album) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < photos.length(); i++)
			if (photos.getJSONObject(i).getString("album").equals(album.getString("id")))
				out.add(photo(photos.getJSONObject(i)));
		return out;
	}

	/** The photos a user is tagged in. */
	private List<JSONObject> tagged(String userId) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < photos.length(); i++) {
			JSONArray tags = stored(photos.getJSONObject(i), "tags");
			for (int t = 0; t < tags.length(); t++)
				if (tags.getJSONObject(t).getString("tag_uid").equals(userId)) {
					out.add(photo(photos.getJSONObject(i)));
					break;
				}
		}
		return out;
	}

	private List<JSONObject> comments(JSONObject object) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray comments = stored(object, "comments");
		for (int i = 0; i < comments.length(); i++) {
			JSONObject comment = comments.getJSONObject(i);
			out.add(new JSONObject().put("id", comment.getString("id")).put("from", ref(comment.getString("from")))
					.put("message", comment.getString("message")).put("created_time", comment.getString("created_time")));
		}
		return out;
	}

	private List<JSONObject> likes(JSONObject object) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < stored(object, "likes").length(); i++)
			out.add(ref(stored(object, "likes").getString(i)));
		return out;
	}

	/**
	 * The user's and friends' posts and photos, newest first, at most limit of them created at or
	 * before until (unix time); paging.next asks for the ones before the last.
	 */
	private JSONObject home(Call call, JSONObject user) throws Exception {
		List<String> authors = new ArrayList<String>();
		authors.add(user.getString("id"));
		for (int i = 0; i < stored(user, "friends").length(); i++)
			authors.add(stored(user, "friends").getString(i));
		long until = call.param("until") == null ? Long.MAX_VALUE : Long.parseLong(call.param("until"));
		List<JSONObject> feed = new ArrayList<JSONObject>();
		for (JSONArray list : new JSONArray[] { photos, posts })
			for (int i = 0; i < list.length(); i++) {
				JSONObject post = post(list.getJSONObject(i));
				if (authors.contains(post.getJSONObject("from").getString("id")) && time(post) <= until
						&& (!PHOTOS_FILTER.equals(call.param("filter")) || post.getString("type").equals("photo")))
					feed.add(post);
			}
		feed.sort((a, b) -> Long.compare(time(b), time(a)));
		int limit = call.param("limit") == null ? 25 : Integer.parseInt(call.param("limit"));
		JSONObject paging = new JSONObject();
		if (feed.size() > limit) {
			feed = feed.subList(0, limit);
			paging.put("next", GRAPH + user.getString("id") + "/home?limit=" + limit + "&access_token="
					+ call.param("access_token") + "&until=" + (time(feed.get(limit - 1)) - 1));
		}
		return new JSONObject().put("data", new JSONArray(feed)).put("paging", paging);
	}

	/**
	 * One page of items from offset (limit, offset from the query); paging.next repeats the query
	 * with the next offset, at the edge URL.
	 */
	private JSONObject page(Call call, String path, List<JSONObject> items, int defaultLimit) throws Exception {
		int limit = call.param("limit") == null ? defaultLimit : Integer.parseInt(call.param("limit"));
		int offset = call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset"));
		JSONObject paging = new JSONObject();
		if (offset + limit < items.size()) {
			StringBuilder next = new StringBuilder(GRAPH + path + "?");
			for (Map.Entry<String, String> param : call.params.entrySet())
				if (!param.getKey().equals("offset") && !param.getKey().equals("fields"))
					next.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
			paging.put("next", next.append("offset=").append(offset + limit).toString());
		}
		return new JSONObject().put("data", new JSONArray(items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size()))))
				.put("paging", paging);
	}

	private boolean error(Call call, String message, String type, int code) throws Exception {
		JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
		call.send(400, "application/json", new JSONObject().put("error", error).toString());
		return true;
	}

	// ---- the store

	/** The object's array under key, put into the object first when it has none. */
	private static JSONArray stored(JSONObject object, String key) throws Exception {
		if (!object.has(key))
			object.put(key, new JSONArray());
		return object.getJSONArray(key);
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String now() {
		return format().format(new Date());
	}

	private static long time(JSONObject post) {
		try {
			return format().parse(post.getString("created_time")).getTime() / 1000;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
