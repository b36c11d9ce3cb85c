// Stand-in server: Twitter part (OAuth 1.0a sign-in, the REST API 1.1 calls the app makes, pbs.twimg.com images).
package stubserver;

import static stubserver.StubServer.array;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Twitter implements StubServer.Module {

	static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	final StubServer server;
	final JSONObject data;
	final JSONArray users;
	public final List<JSONObject> tweets = new ArrayList<JSONObject>();
	/** Direct messages sent. */
	public final List<JSONObject> messages = new ArrayList<JSONObject>();
	public final Map<String, byte[]> media = new HashMap<String, byte[]>();
	/** Request tokens: token -> {secret, callback, verifier}. */
	final Map<String, JSONObject> requestTokens = new HashMap<String, JSONObject>();
	/** Access tokens: token -> user id. */
	final Map<String, Long> accessTokens = new HashMap<String, Long>();
	long nextTweetId;
	int nextToken = 1;

	Twitter(StubServer server, JSONObject data) {
		this.server = server;
		this.data = data;
		users = array(data, "users");
		JSONArray start = data.optJSONArray("tweets");
		for (int i = 0; start != null && i < start.length(); i++) {
			tweets.add(start.optJSONObject(i));
			nextTweetId = Math.max(nextTweetId, start.optJSONObject(i).optLong("id") + 1);
		}
	}

	@Override
	public boolean serve(Call call) throws Exception {
		String path = call.path;
		if (call.host.endsWith("twimg.com"))
			return image(call, path.startsWith("/media/") ? media.get(path.substring(7)) : null, path.substring(path.lastIndexOf('/') + 1));
		if (path.startsWith("/oauth/"))
			return oauth(call, path.substring(7));
		if (path.equals("/1/users/profile_image")) {
			JSONObject user = user(call.param("screen_name"));
			return user != null && image(call, null, user.optString("avatar"));
		}
		if (!path.startsWith("/1.1/") || !path.endsWith(".json"))
			return false;
		Map<String, String> oauth = oauthHeader(call);
		Long me = accessTokens.get(oauth.get("oauth_token"));
		if (!appOk(oauth) || me == null) {
			error(call, 401, 89, "Invalid or expired token.");
			return true;
		}
		api(call, path.substring(5, path.length() - 5), user(me));
		return true;
	}

	// ---- OAuth 1.0a: request_token, authorize (the sign-in stand-in: redirects at once), access_token

	private boolean oauth(Call call, String step) throws Exception {
		Map<String, String> oauth = oauthHeader(call);
		if (step.equals("authorize")) {
			JSONObject request = requestTokens.get(call.param("oauth_token"));
			if (request == null) {
				call.send(401, "text/html", "<html><body>This page is no longer valid.</body></html>");
				return true;
			}
			request.put("verifier", "v" + nextToken++);
			String callback = request.getString("callback");
			call.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + call.param("oauth_token")
					+ "&oauth_verifier=" + request.getString("verifier"));
			return true;
		}
		if (!appOk(oauth)) {
			call.send(401, "text/html", "Failed to validate oauth signature and token");
			return true;
		}
		if (step.equals("request_token")) {
			String token = "rt" + nextToken++;
			JSONObject request = new JSONObject().put("secret", "rts" + nextToken++)
					.put("callback", oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : "oob");
			requestTokens.put(token, request);
			call.send(200, "text/html", "oauth_token=" + token + "&oauth_token_secret=" + request.getString("secret") + "&oauth_callback_confirmed=true");
			return true;
		}
		if (step.equals("access_token")) {
			JSONObject request = requestTokens.get(oauth.get("oauth_token"));
			if (request == null || !request.optString("verifier").equals(oauth.get("oauth_verifier"))) {
				call.send(401, "text/html", "Invalid request token");
				return true;
			}
			requestTokens.remove(oauth.get("oauth_token"));
			// Unlike Twitter, where the access token belongs to whoever authorized, every exchange
			// here signs in the one user named by signs_in in the data.
			JSONObject user = user(data.getLong("signs_in"));
			String token = user.getLong("id") + "-at" + nextToken++;
			accessTokens.put(token, user.getLong("id"));
			call.send(200, "text/html", "oauth_token=" + token + "&oauth_token_secret=ats" + nextToken++ + "&user_id=" + user.getLong("id")
					+ "&screen_name=" + user.getString("screen_name"));
			return true;
		}
		return false;
	}

	/** The OAuth parameters of the Authorization header (the signature must be there; its HMAC is not checked). */
	private Map<String, String> oauthHeader(Call call) throws Exception {
		Map<String, String> out = new HashMap<String, String>();
		String header = call.header("Authorization");
		if (header == null || !header.startsWith("OAuth "))
			return out;
		Matcher m = OAUTH_PARAM.matcher(header);
		while (m.find())
			out.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		return out;
	}

	private boolean appOk(Map<String, String> oauth) {
		return oauth.get("oauth_signature") != null && !oauth.get("oauth_signature").isEmpty()
				&& data.optJSONObject("app").optString("consumer_key").equals(oauth.get("oauth_consumer_key"));
	}

	// ---- REST API 1.1

	private void api(Call call, String name, JSONObject me) throws Exception {
		JSONObject who = call.param("user_id") != null ? user(Long.parseLong(call.param("user_id")))
				: call.param("screen_name") != null ? user(call.param("screen_name")) : me;
		if (who == null) {
			error(call, 404, 34, "Sorry, that page does not exist");
			return;
		}
		if (name.equals("account/verify_credentials") || name.equals("users/show")) {
			call.json(userJson(who));
		} else if (name.equals("followers/ids")) {
			JSONArray ids = new JSONArray();
			for (int i = 0; i < users.length(); i++)
				if (follows(users.getJSONObject(i), who.getLong("id")))
					ids.put(users.getJSONObject(i).getLong("id"));
			// All follower ids come back in one reply with zero cursors, whereas Twitter pages
			// them, at most 5000 per reply.
			call.json(new JSONObject().put("ids", ids).put("next_cursor", 0).put("next_cursor_str", "0")
					.put("previous_cursor", 0).put("previous_cursor_str", "0"));
		} else if (name.equals("statuses/user_timeline") || name.equals("statuses/home_timeline")) {
			boolean home = name.equals("statuses/home_timeline");
			int count = call.param("count") != null ? Integer.parseInt(call.param("count")) : 20;
			int skip = call.param("page") != null ? (Integer.parseInt(call.param("page")) - 1) * count : 0;
			long maxId = call.param("max_id") != null ? Long.parseLong(call.param("max_id")) : Long.MAX_VALUE;
			JSONArray out = new JSONArray();
			for (JSONObject t : newestFirst()) {
				long author = t.getLong("user");
				if ((home ? author == me.getLong("id") || follows(me, author) : author == who.getLong("id")) && t.getLong("id") <= maxId
						&& !("true".equals(call.param("exclude_replies")) && t.has("in_reply_to")) && skip-- <= 0 && out.length() < count)
					out.put(tweetJson(t));
			}
			call.json(out);
		} else if (name.equals("statuses/update") || name.equals("statuses/update_with_media")) {
			// Twitter refuses a status identical to a recent one from the same user; this stub
			// stores duplicates as new tweets.
			JSONObject t = new JSONObject().put("id", nextTweetId++).put("user", me.getLong("id")).put("text", call.text("status"))
					.put("created_at", twitterDate(new Date()));
			String replyTo = call.text("in_reply_to_status_id");
			if (replyTo != null && tweet(Long.parseLong(replyTo)) != null)
				t.put("in_reply_to", Long.parseLong(replyTo));
			byte[] photo = call.parts.containsKey("media[]") ? call.parts.get("media[]") : call.parts.get("media");
			if (photo != null) {
				String file = Long.toString(t.getLong("id"), 36) + (photo.length > 0 && photo[0] == (byte) 0x89 ? ".png" : ".jpg");
				media.put(file, photo);
				t.put("photo", file);
			}
			tweets.add(t);
			call.json(tweetJson(t));
		} else if (name.equals("direct_messages/new")) {
			if (who == me || !follows(who, me.getLong("id"))) {
				error(call, 403, 150, "You cannot send messages to users who are not following you.");
				return;
			}
			JSONObject dm = new JSONObject().put("id", nextTweetId).put("id_str", String.valueOf(nextTweetId++))
					.put("text", call.param("text")).put("created_at", twitterDate(new Date()))
					.put("sender_id", me.getLong("id")).put("sender_screen_name", me.getString("screen_name")).put("sender", userJson(me))
					.put("recipient_id", who.getLong("id")).put("recipient_screen_name", who.getString("screen_name")).put("recipient", userJson(who))
					.put("entities", entities(null));
			messages.add(dm);
			call.json(dm);
		} else if (name.equals("favorites/create") || name.equals("favorites/destroy")) {
			JSONObject t = tweet(Long.parseLong(call.param("id")));
			if (t == null) {
				error(call, 404, 144, "No status found with that ID.");
				return;
			}
			// Twitter answers a repeated favorite with an error, but here the flag is just set
			// again, and favorite_count later shows only 1 or 0.
			t.put("favorited", name.equals("favorites/create"));
			call.json(tweetJson(t));
		} else {
			error(call, 404, 34, "Sorry, that page does not exist");
		}
	}

	private boolean image(Call call, byte[] posted, String file) throws Exception {
		byte[] bytes = posted != null ? posted : server.file("twitter/" + file);
		if (bytes == null)
			return false;
		call.sendImage(bytes);
		return true;
	}

	private void error(Call call, int status, int code, String message) throws Exception {
		call.send(status, "application/json", new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message).put("code", code))).toString());
	}

	// ---- the store

	public JSONObject user(long id) {
		for (int i = 0; i < users.length(); i++)
			if (users.optJSONObject(i).optLong("id") == id)
				return users.optJSONObject(i);
		return null;
	}

	public JSONObject user(String screenName) {
		for (int i = 0; i < users.length(); i++)
			if (users.optJSONObject(i).optString("screen_name").equalsIgnoreCase(screenName))
				return users.optJSONObject(i);
		return null;
	}

	public JSONObject tweet(long id) {
		for (JSONObject t : tweets)
			if (t.optLong("id") == id)
				return t;
		return null;
	}

	private boolean follows(JSONObject user, long id) {
		JSONArray follows = user.optJSONArray("follows");
		for (int i = 0; follows != null && i < follows.length(); i++)
			if (follows.optLong(i) == id)
				return true;
		return false;
	}

	private List<JSONObject> newestFirst() {
		List<JSONObject> out = new ArrayList<JSONObject>(tweets);
		out.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
		return out;
	}

	// ---- replies in Twitter's JSON shape

	static String twitterDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	JSONObject userJson(JSONObject u) throws Exception {
		long id = u.getLong("id");
		int followers = 0, statuses = 0;
		for (int i = 0; i < users.length(); i++)
			if (follows(users.getJSONObject(i), id))
				followers++;
		for (JSONObject t : tweets)
			if (t.getLong("user") == id)
				statuses++;
		String avatar = "pbs.twimg.com/profile_images/" + id + "/" + u.optString("avatar");
		// Location, description, url, protected, favourites_count, listed_count, lang and verified
		// are fixed values here, not taken from the stored account.
		return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", u.getString("name"))
				.put("screen_name", u.getString("screen_name")).put("location", "").put("description", "").put("url", JSONObject.NULL)
				.put("protected", false).put("followers_count", followers)
				.put("friends_count", u.optJSONArray("follows") == null ? 0 : u.optJSONArray("follows").length())
				.put("statuses_count", statuses).put("favourites_count", 0).put("listed_count", 0).put("created_at", u.getString("created_at"))
				.put("lang", "en").put("geo_enabled", false).put("verified", false)
				.put("profile_image_url", "http://" + avatar).put("profile_image_url_https", "https://" + avatar);
	}

	JSONObject tweetJson(JSONObject t) throws Exception {
		JSONObject author = user(t.getLong("user"));
		JSONObject replyTo = t.has("in_reply_to") ? tweet(t.getLong("in_reply_to")) : null;
		JSONObject out = new JSONObject().put("created_at", t.getString("created_at")).put("id", t.getLong("id"))
				.put("id_str", String.valueOf(t.getLong("id"))).put("text", t.getString("text")).put("source", "web").put("truncated", false)
				.put("in_reply_to_status_id", replyTo == null ? JSONObject.NULL : replyTo.get("id"))
				.put("in_reply_to_status_id_str", replyTo == null ? JSONObject.NULL : String.valueOf(replyTo.getLong("id")))
				.put("in_reply_to_user_id", replyTo == null ? JSONObject.NULL : replyTo.get("user"))
				.put("in_reply_to_screen_name", replyTo == null ? JSONObject.NULL : user(replyTo.getLong("user")).getString("screen_name"))
				.put("user", userJson(author)).put("retweet_count", 0).put("favorite_count", t.optBoolean("favorited") ? 1 : 0)
				.put("favorited", t.optBoolean("favorited")).put("retweeted", false).put("lang", "en");
		JSONObject media = null;
		if (t.has("photo")) {
			String code = Long.toString(t.getLong("id"), 36);
			int at = t.getString("text").length();
			// sizes stays empty, whereas Twitter lists thumb, small, medium and large sizes for
			// each photo.
			media = new JSONObject().put("id", t.getLong("id")).put("id_str", String.valueOf(t.getLong("id")))
					.put("indices", new JSONArray().put(at).put(at)).put("type", "photo")
					.put("media_url", "http://pbs.twimg.com/media/" + t.getString("photo"))
					.put("media_url_https", "https://pbs.twimg.com/media/" + t.getString("photo"))
					.put("url", "http://t.co/" + code).put("display_url", "pic.twitter.com/" + code)
					.put("expanded_url", "http://twitter.com/" + author.getString("screen_name") + "/status/" + t.getLong("id") + "/photo/1")
					.put("sizes", new JSONObject());
		}
		return out.put("entities", entities(media));
	}

	private JSONObject entities(JSONObject media) throws Exception {
		JSONObject out = new JSONObject().put("hashtags", new JSONArray()).put("symbols", new JSONArray())
				.put("urls", new JSONArray()).put("user_mentions", new JSONArray());
		return media == null ? out : out.put("media", new JSONArray().put(media));
	}
}
