package com.velvino.khachack;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The circles part of the stand-in's store as the tests give and read it, the way to My Circles and a screen's circles list. */
public class Circles {

	/** Puts a circle of the user with these friends (name, network key, id) into the stand-in's store; returns its id. */
	public static String give(StubServer server, String user, String title, String... friends) throws Exception {
		String id = "c" + server.backend.circles.circles.length();
		server.backend.circles.circles.put(new JSONObject().put("id", id).put("user_id", user).put("title", title));
		for (int i = 0; i < friends.length; i += 3)
			server.backend.circles.friendships.put(new JSONObject().put("id", id + "f" + i).put("user_id", user)
					.put("name", friends[i]).put(friends[i + 1], friends[i + 2]).put("circles", new JSONArray().put(id)));
		return id;
	}

	/** Titles of the user's circles on the stand-in. */
	public static List<String> titles(StubServer server, String user) throws Exception {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < server.backend.circles.circles.length(); i++)
			if (server.backend.circles.circles.getJSONObject(i).getString("user_id").equals(user))
				out.add(server.backend.circles.circles.getJSONObject(i).getString("title"));
		return out;
	}

	/** Id of the circle the stand-in stored last. */
	public static String last(StubServer server) throws Exception {
		return server.backend.circles.circles.getJSONObject(server.backend.circles.circles.length() - 1).getString("id");
	}

	/** Names of the circle's members on the stand-in. */
	public static List<String> members(StubServer server, String circle) throws Exception {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < server.backend.circles.friendships.length(); i++) {
			JSONObject friend = server.backend.circles.friendships.getJSONObject(i);
			if (friend.getJSONArray("circles").toString().contains("\"" + circle + "\""))
				out.add(friend.getString("name"));
		}
		return out;
	}

	/** Opens My Circles as the settings screen does and waits for its list (836) to arrive. */
	public static ActivityController<MyCircles> open(Activity from) throws Exception {
		ActivityController<MyCircles> controller = Robolectric.buildActivity(MyCircles.class,
				new Intent(from, MyCircles.class).putExtra("from_screen", "SETTINGS")).setup();
		final MyCircles screen = controller.get();
		Wait.until(() -> screen.getCircles() != null);
		return controller;
	}

	/** The screen's circles list (R.id.circles_list) once the circles have arrived (its adapter is set). */
	public static ListView list(Activity screen) throws Exception {
		final ListView list = (ListView) screen.findViewById(R.id.circles_list);
		Wait.until(() -> list.getAdapter() != null);
		return list;
	}
}
