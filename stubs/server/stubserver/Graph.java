// Stand-in server: Graph part (filled in by its own step).
package stubserver;

import org.json.JSONObject;

public class Graph implements StubServer.Module {

	final StubServer server;
	final JSONObject data;

	Graph(StubServer server, JSONObject data) {
		this.server = server;
		this.data = data;
	}

	@Override
	public boolean serve(Call call) throws Exception {
		return false;
	}
}
