// Stand-in server: the backend's albums (filled in by the step whose jobs use them).
package stubserver;

public class Albums implements StubServer.Module {

	final Backend backend;

	Albums(Backend backend) {
		this.backend = backend;
	}

	@Override
	public boolean serve(Call call) throws Exception {
		return false;
	}
}
