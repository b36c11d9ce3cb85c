// Stand-in server: the backend's posters (categories, a category's listing and the poster images).
package stubserver;

import static stubserver.StubServer.array;
import static stubserver.StubServer.find;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves GETs under /posters: categories (id, title and thumbnail each), a known category's
 * listing of matching posters, and image files from data/posters sent as PNG; anything else goes
 * unserved.
 */
public class Posters implements StubServer.Module {

	final Backend backend;
	final JSONArray categories;
	final JSONArray posters;

	Posters(Backend backend) {
		this.backend = backend;
		JSONObject data = backend.server.load("posters");
		categories = array(data, "categories");
		posters = array(data, "posters");
	}

	@Override
	public boolean serve(Call call) throws Exception {
		String[] path = call.segments;
		if (!call.method.equals("GET") || path.length < 2 || !path[0].equals("posters"))
			return false;
		if (path.length == 2 && path[1].equals("categories")) {
			JSONArray items = new JSONArray();
			for (int i = 0; i < categories.length(); i++) {
				JSONObject category = categories.optJSONObject(i);
				items.put(new JSONObject().put("id", category.optString("id")).put("title", category.optString("title"))
						.put("thumbnail", category.optString("thumbnail")));
			}
			call.json(new JSONObject().put("item", items));
			return true;
		}
		if (path.length == 3 && path[2].equals("listing")) {
			JSONObject category = find(categories, path[1]);
			if (category == null)
				return false;
			JSONArray items = new JSONArray();
			for (int i = 0; i < posters.length(); i++) {
				JSONObject poster = posters.optJSONObject(i);
				if (poster.optString("category").equals(path[1]))
					items.put(new JSONObject().put("category", category.optString("title")).put("title", poster.optString("title"))
							.put("poster", poster.optString("poster")).put("thumb", poster.optString("thumb"))
							.put("coordinates", poster.optJSONArray("coordinates")));
			}
			call.json(new JSONObject().put("item", items));
			return true;
		}
		if (path.length == 3 && path[1].equals("images")) {
			byte[] image = backend.server.file("posters/" + path[2]);
			if (image == null)
				return false;
			call.send(200, "image/png", image);
			return true;
		}
		return false;
	}
}
