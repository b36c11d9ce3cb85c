/*
 * Checks the posters content provider through the application's ContentResolver. A single insert
 * comes first, then a bulk insert whose first row reuses the same image URL. A query sorted by
 * title must then find two rows, the first titled A2.
 */
package com.velvino.khachack.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.velvino.khachack.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class DBProviderTest {

	/**
	 * Builds a poster row under category "1"; only the title and the image URL differ between
	 * rows.
	 */
	private ContentValues poster(String url, String title) {
		ContentValues values = new ContentValues();
		values.put(DatabaseColumns.COLUMN_POSTERS_CATEGORY_ID, "1");
		values.put(DatabaseColumns.COLUMN_POSTERS_TITLE, title);
		values.put(DatabaseColumns.COLUMN_POSTERS_IMAGE_URL, url);
		return values;
	}

	@Test
	public void insertsBulkInsertsAndQueriesPosters() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		assertNotNull(resolver.insert(ContentProviderUris.URI_POSTERS, poster("http://images.example/a.png", "A")));
		// the same image url replaces the stored row
		resolver.bulkInsert(ContentProviderUris.URI_POSTERS, new ContentValues[] {
				poster("http://images.example/a.png", "A2"), poster("http://images.example/b.png", "B") });
		// Sorting by title puts A2 before B, so the first row shows whether the repeated URL
		// replaced A.
		Cursor cursor = resolver.query(ContentProviderUris.URI_POSTERS, null, null, null,
				DatabaseColumns.COLUMN_POSTERS_TITLE);
		// Two rows, not three, show that the bulk insert replaced the row rather than adding one.
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("A2", cursor.getString(cursor.getColumnIndex(DatabaseColumns.COLUMN_POSTERS_TITLE)));
		cursor.close();
	}
}
