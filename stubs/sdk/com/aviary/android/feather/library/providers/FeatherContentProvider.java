// Stand-in for the Aviary editor's sessions provider: only the content Uri of a session.
package com.aviary.android.feather.library.providers;

import android.net.Uri;

public class FeatherContentProvider {

	public static class SessionsDbColumns {

		public static Uri getContentUri(String sessionId) {
			return Uri.parse("content://com.aviary.android.feather.sessions/sessions/" + sessionId);
		}
	}
}
