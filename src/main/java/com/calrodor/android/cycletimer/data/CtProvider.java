/*
 * Serves the timer table over content URIs, turning each matched URI into a SQLite query, insert,
 * update or delete through CtDatabaseHelper. The UriMatcher code picks the case, and the ct/#
 * cases replace any caller selection with an _id filter built from getTimerId. Reads register the
 * cursor for change notification on the requested uri. Writes call notifyChange on that same uri
 * once rows are affected, so cursors registered there are told to reload.
 */
package com.calrodor.android.cycletimer.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * {@link android.content.ContentProvider} for cycle timer.
 */
public class CtProvider extends ContentProvider {

	private static final int URI_CODE_CT = 100;
	private static final int URI_CODE_CT_ID = 102;
	private static final int URI_CODE_CT_NAME = 103;

	/**
	 * "ct" matches the whole table, "ct/#" a single numeric row id and "ct/name/*" the rows of one
	 * timer name, which only query and getType take. Any other uri is NO_MATCH, and every method
	 * below throws for it.
	 */
	private static final UriMatcher URI_MATCHER = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(CtContract.CONTENT_AUTHORITY, CtContract.PATH_CT, URI_CODE_CT);
		// # matches one numeric segment and * matches any single segment, so ct/name/x reaches the
		// name case while ct/x matches nothing.
		uriMatcher.addURI(CtContract.CONTENT_AUTHORITY, CtContract.PATH_CT + "/#", URI_CODE_CT_ID);
		uriMatcher.addURI(CtContract.CONTENT_AUTHORITY, CtContract.PATH_CT + "/" + CtContract.PATH_NAME + "/*", URI_CODE_CT_NAME);
		return uriMatcher;
	}

	private CtDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		// The database itself opens lazily, on the first getReadableDatabase or
		// getWritableDatabase call below.
		dbHelper = new CtDatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		switch (URI_MATCHER.match(uri)) {
			case URI_CODE_CT:
				cursor = dbHelper
						.getReadableDatabase()
						.query(CtDatabaseHelper.TABLE_NAME,
								projection,
								selection,
								selectionArgs,
								null,
								null,
								sortOrder);
				break;
			case URI_CODE_CT_ID:
				// The caller's selection and selectionArgs are ignored here; only the id from the
				// path filters rows.
				int id = CtContract.Timers.getTimerId(uri);
				cursor = dbHelper
						.getReadableDatabase()
						.query(CtDatabaseHelper.TABLE_NAME,
								projection,
								CtContract.Timers._ID + "=?",
								new String[] { String.valueOf(id) },
								null,
								null,
								sortOrder);
				break;
			case URI_CODE_CT_NAME:
				// Matches rows by exact timer_name taken from the last path segment, and the
				// caller's selection is ignored.
				cursor = dbHelper.getReadableDatabase().query(CtDatabaseHelper.TABLE_NAME, projection,
						"timer_name=?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		Context context = getContext();
		if (context != null) {
			// Lets a cursor loaded from this uri be told to requery when notifyChange is called
			// for that uri.
			cursor.setNotificationUri(context.getContentResolver(), uri);
		}

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
			case URI_CODE_CT:
				return CtContract.Timers.CONTENT_TYPE;
			case URI_CODE_CT_ID:
			case URI_CODE_CT_NAME:
				return CtContract.Timers.CONTENT_ITEM_TYPE;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		Uri result;

		switch (URI_MATCHER.match(uri)) {
			case URI_CODE_CT:
				// insert returns -1 on failure, which the check turns into a SQLException. On
				// success the new row's id becomes the returned ct/<id> uri.
				long id = db.insert(CtDatabaseHelper.TABLE_NAME, null, values);
				if (id > 0) {
					result = CtContract.Timers.buildUri(id);
				} else {
					throw new SQLException("Failed to insert row into " + uri);
				}
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		Context context = getContext();
		if (context != null) {
			context.getContentResolver().notifyChange(uri, null);
		}

		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowsDeleted;

		if (null == selection) {
			// A where clause of 1 deletes every row and still yields a row count, which the zero
			// check below relies on.
			selection = "1";
		}
		switch (URI_MATCHER.match(uri)) {
			case URI_CODE_CT:
				rowsDeleted = db
						.delete(CtDatabaseHelper.TABLE_NAME,
								selection,
								selectionArgs);
				break;
			case URI_CODE_CT_ID:
				// In this case the defaulted selection and any args are not used.
				int id = CtContract.Timers.getTimerId(uri);
				rowsDeleted = db
						.delete(CtDatabaseHelper.TABLE_NAME,
								CtContract.Timers._ID + " = ?",
								new String[] { String.valueOf(id) });
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		// Observers are only notified when a row was actually removed.
		if (rowsDeleted != 0) {
			Context context = getContext();
			if (context != null) {
				context.getContentResolver().notifyChange(uri, null);
			}
		}

		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowsUpdated;

		switch (URI_MATCHER.match(uri)) {
			case URI_CODE_CT:
				// Unlike delete, a null selection is passed straight through here, which updates
				// every row.
				rowsUpdated = db
						.update(CtDatabaseHelper.TABLE_NAME,
								values,
								selection,
								selectionArgs);
				break;
			case URI_CODE_CT_ID:
				int id = CtContract.Timers.getTimerId(uri);
				rowsUpdated = db
						.update(CtDatabaseHelper.TABLE_NAME,
								values,
								CtContract.Timers._ID + " = ?",
								new String[] { String.valueOf(id) });
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		if (rowsUpdated != 0) {
			Context context = getContext();
			if (context != null) {
				context.getContentResolver().notifyChange(uri, null);
			}
		}

		return rowsUpdated;
	}

}
