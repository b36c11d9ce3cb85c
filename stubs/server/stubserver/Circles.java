// Stand-in server: the backend's circles (filled in by the step whose jobs use them).
package stubserver;

public class Circles implements StubServer.Module {

	final Backend backend;

	Circles(Backend backend) {
		this.backend = backend;
	}

	@Override
	public boolean serve(Call call) throws Exception {
		return false;
	}
}
