// Stand-in server: the backend's links (filled in by the step whose jobs use them).
package stubserver;

public class Links implements StubServer.Module {

	final Backend backend;

	Links(Backend backend) {
		this.backend = backend;
	}

	@Override
	public boolean serve(Call call) throws Exception {
		return false;
	}
}
