// Stand-in server: Twitter part (filled in by its own step).
package stubserver;

import org.json.JSONObject;

public class Twitter implements StubServer.Module {

	final StubServer server;
	final JSONObject data;

	Twitter(StubServer server, JSONObject data) {
		this.server = server;
		this.data = data;
	}

	@Override
	public boolean serve(Call call) throws Exception {
		return false;
	}
}
