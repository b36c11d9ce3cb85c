// Stand-in server: the backend's photos (filled in by the step whose jobs use them).
package stubserver;

public class Photos implements StubServer.Module {

	final Backend backend;

	Photos(Backend backend) {
		this.backend = backend;
	}

	@Override
	public boolean serve(Call call) throws Exception {
		return false;
	}
}
