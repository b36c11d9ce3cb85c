package com.velvino.khachack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A screen's lists and texts as the tests read them. */
public class Views {

	/** The list's or grid's row at the position, as its adapter makes it. */
	public static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The list's rows as shown. */
	public static List<View> rows(ListView list) {
		shadowOf(list).populateItems();
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(list.getChildAt(i));
		return out;
	}

	/** The text of the row's TextView with that id. */
	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The text of the screen's TextView with that id. */
	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}
}
