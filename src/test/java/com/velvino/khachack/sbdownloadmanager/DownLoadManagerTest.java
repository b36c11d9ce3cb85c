package com.velvino.khachack.sbdownloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvino.khachack.Wait;
import com.velvino.khachack.base.ActivityRequestBase;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.velvino.khachack.AppTestRunner;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class DownLoadManagerTest {

	/** A screen as the app builds them: requests go through placeServerRequest. */
	public static class Screen extends ActivityRequestBase {
		Object data;
		String error;
		String text;

		void request(String url, Map<String, Object> body, int type, String format, int code) {
			placeServerRequest(url, body, type, format, this, false, code);
		}

		@Override
		public void onResult(ResultVO result) {
			text = result.getResultString();
			super.onResult(result);
		}

		@Override
		public void onSuccess(int requestCode, Object data, DownloadListener listner) {
			this.data = data == null ? "" : data;
		}

		@Override
		public void onError(int requestCode, String errorMessage) {
			error = errorMessage;
		}
	}

	private StubServer server;
	private Screen screen;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		screen = Robolectric.buildActivity(Screen.class).create().get();
	}

	private Object send(String url, Map<String, Object> body, int type, String format) throws Exception {
		screen.data = null;
		screen.request(url, body, type, format, 900);
		Wait.until(() -> screen.data != null || screen.error != null);
		return screen.data;
	}

	@Test
	public void getsTheConfigXmlThroughTheHostsRouting() throws Exception {
		send("http://config.example/apps/config/photos-android.xml", null, 1, "XML");
		assertTrue(screen.text, screen.text.contains("<AppConfig key=\"facebookAppId\""));
	}

	@Test
	public void postsJsonThenDeletesWithABody() throws Exception {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("user", new JSONObject().put("fb_id", "555").put("name", "Ann").put("primary_account_id", "555"));
		JSONObject created = ((JSONObject) send("http://api.example/api/users", body, 0, "JSON")).getJSONObject("user");
		assertEquals("Ann", created.getString("name"));
		assertEquals(false, created.getBoolean("exist"));

		body.put("user", new JSONObject().put("primary_account_id", "555"));
		send("https://api.service.example/api/users/" + created.getString("id"), body, 4, "JSON");
		assertEquals(null, server.backend.user(created.getString("id")));
	}

	@Test
	public void anErrorReplyReachesOnError() throws Exception {
		send("http://api.example/api/nothing-here", null, 1, "JSON");
		assertTrue(screen.error, screen.error.startsWith("not found"));
	}
}
