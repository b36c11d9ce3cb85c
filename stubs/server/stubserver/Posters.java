// Stand-in server: the backend's posters (filled in by the step whose jobs use them).
package stubserver;

public class Posters implements StubServer.Module {

	final Backend backend;

	Posters(Backend backend) {
		this.backend = backend;
	}

	@Override
	public boolean serve(Call call) throws Exception {
		return false;
	}
}
