/*
 * Drives the download manager's request path through a Screen subclass, sending one request at a
 * time under code 900. Each test reads whatever reply or error lands in the screen's maps. The
 * tests cover an XML fetch, a JSON POST followed by a DELETE with a body, and an error reply.
 */
package com.velvino.khachack.sbdownloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvino.khachack.AppTestRunner;
import com.velvino.khachack.Screen;
import com.velvino.khachack.Wait;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class DownLoadManagerTest {

	/** Also keeps the text of the last result. */
	public static class TextScreen extends Screen {
		/**
		 * Set on each result before the base class handles it, so the last result's raw text stays
		 * readable even when the result is parsed.
		 */
		String text;

		@Override
		public void onResult(ResultVO result) {
			text = result.getResultString();
			super.onResult(result);
		}
	}

	private StubServer server;
	private TextScreen screen;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		screen = Robolectric.buildActivity(TextScreen.class).create().get();
	}

	/**
	 * Waits until either map holds code 900, then removes the result so the next send cannot see a
	 * stale one. On an error the method returns null and the error stays in the errors map.
	 */
	private Object send(String url, Map<String, Object> body, int type, String format) throws Exception {
		screen.request(url, body, type, format, 900);
		Wait.until(() -> screen.results.containsKey(900) || screen.errors.containsKey(900));
		return screen.results.remove(900);
	}

	@Test
	public void getsTheConfigXmlThroughTheHostsRouting() throws Exception {
		// Only the raw text kept by TextScreen is checked, for the facebookAppId entry.
		send("http://config.example/apps/config/photos-android.xml", null, 1, "XML");
		assertTrue(screen.text, screen.text.contains("<AppConfig key=\"facebookAppId\""));
	}

	@Test
	public void postsJsonThenDeletesWithABody() throws Exception {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("user", new JSONObject().put("fb_id", "555").put("name", "Ann").put("primary_account_id", "555"));
		// The user is posted with type 0; the reply's user must carry the name and have exist set
		// to false.
		JSONObject created = ((JSONObject) send("http://api.example/api/users", body, 0, "JSON")).getJSONObject("user");
		assertEquals("Ann", created.getString("name"));
		assertEquals(false, created.getBoolean("exist"));

		body.put("user", new JSONObject().put("primary_account_id", "555"));
		// The delete goes out with type 4 and carries primary_account_id in its body. Afterwards
		// the server must hold no user with that id.
		send("https://api.service.example/api/users/" + created.getString("id"), body, 4, "JSON");
		assertEquals(null, server.backend.user(created.getString("id")));
	}

	@Test
	public void anErrorReplyReachesOnError() throws Exception {
		send("http://api.example/api/nothing-here", null, 1, "JSON");
		// The error text is also the assert message, so a failure shows what came back.
		assertTrue(screen.errors.get(900), screen.errors.get(900).startsWith("not found"));
	}
}
