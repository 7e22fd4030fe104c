/*
 * Defines the content URIs, MIME types and column list that the provider and its callers share for
 * the timer table.
 */
package com.calrodor.android.cycletimer.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for cycle timer database.
 */
public final class CtContract {

	public static final class Timers implements BaseColumns {

		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_CT).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY
				+ "/" + PATH_CT;

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"
				+ CONTENT_AUTHORITY + "/" + PATH_CT;

		public static int getTimerId(Uri uri) {
			return Integer.valueOf(uri.getPathSegments().get(1));
		}

		public static Uri buildUri(long id) {
			return CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
		}

		/**
		 * The uri of the timer named name ("ct/name/*"): the old version finds timers by name.
		 */
		public static Uri buildUri(String name) {
			return CONTENT_URI.buildUpon().appendPath(PATH_NAME).appendPath(name).build();
		}

	}

	public static final String CONTENT_AUTHORITY = "com.calrodor.android.cycletimer";
	
	private static final Uri BASE_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	static final String PATH_CT = "ct";

	static final String PATH_NAME = "name";

	/**
	 * Lists the table's columns in schema order, with _id qualified by the table name ct.
	 */
	public static final String[] PROJECTION = {
			"ct._id",
			"timer_name",
			"overview",
			"cycle_time",
			"enable_music",
			"enable_vibrate_and_screen",
			"music_uri",
			"music_name",
	};

	private CtContract() {
	}

}
