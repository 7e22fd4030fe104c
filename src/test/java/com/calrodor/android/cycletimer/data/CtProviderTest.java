/*
 * Exercises CtProvider through the application's ContentResolver: insert, query, update and delete
 * on the timers table, lookup by name, and refusal of uris it does not match. Rows come from row,
 * which fills every column with fixed values and the given name. In the first test a
 * ContentObserver records each notified uri, so the test can check what each write reports and
 * that an empty delete reports nothing. The first insert is expected to get id 1, so each test
 * relies on starting with an empty table.
 */
package com.calrodor.android.cycletimer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** CtProvider through the ContentResolver, registered from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class CtProviderTest {

    private static ContentValues row(String name) {
        ContentValues v = new ContentValues();
        v.put("timer_name", name);
        // The two steps are a 60000 ms step with memo "Run" and a 30000 ms step with memo "Walk".
        v.put("overview", "_60000->Run_30000->Walk");
        v.put("cycle_time", 3);
        v.put("enable_music", 1);
        v.put("enable_vibrate_and_screen", 0);
        v.put("music_uri", "");
        return v;
    }

    @Test
    public void insertQueryUpdateDeleteAndNotify() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final List<Uri> changes = new ArrayList<>();
        // notifyForDescendants is true, so row uris reach this observer as well as the table uri;
        // the list is read right after each write.
        resolver.registerContentObserver(CtContract.Timers.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });

        Uri first = resolver.insert(CtContract.Timers.CONTENT_URI, row("Morning"));
        resolver.insert(CtContract.Timers.CONTENT_URI, row("Evening"));
        // insert returns the new row's uri, while the notification carries the table uri.
        assertEquals(CtContract.Timers.buildUri(1), first);
        assertEquals(CtContract.Timers.CONTENT_URI, changes.get(0));

        try (Cursor all = resolver.query(CtContract.Timers.CONTENT_URI, CtContract.PROJECTION, null, null, null)) {
            assertEquals(2, all.getCount());
        }
        // A single-row uri ignores the caller's selection.
        try (Cursor one = resolver.query(first, CtContract.PROJECTION, "timer_name=?", new String[]{"Evening"}, null)) {
            assertTrue(one.moveToFirst());
            assertEquals(1, one.getCount());
            // In PROJECTION's order, column 1 holds timer_name and column 3 the value stored as
            // cycle_time.
            assertEquals("Morning", one.getString(1));
            assertEquals(3, one.getInt(3));
        }

        ContentValues rename = new ContentValues();
        rename.put("timer_name", "Dawn");
        // An update on a row uri returns the count of changed rows and notifies with that row's
        // uri.
        assertEquals(1, resolver.update(first, rename, null, null));
        assertEquals(first, changes.get(changes.size() - 1));
        try (Cursor one = resolver.query(first, CtContract.PROJECTION, null, null, null)) {
            one.moveToFirst();
            assertEquals("Dawn", one.getString(1));
        }

        assertEquals(1, resolver.delete(first, null, null));
        int notified = changes.size();
        // Nothing left to delete: no row changes and no notification.
        assertEquals(0, resolver.delete(first, null, null));
        assertEquals(notified, changes.size());
        // A table-uri delete with no selection removes all remaining rows, here only "Evening", so
        // it returns 1.
        assertEquals(1, resolver.delete(CtContract.Timers.CONTENT_URI, null, null));
        try (Cursor all = resolver.query(CtContract.Timers.CONTENT_URI, null, null, null, null)) {
            assertFalse(all.moveToFirst());
        }
    }

    @Test
    public void findsRowsByName() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(CtContract.Timers.CONTENT_URI, row("Run 1/2"));
        resolver.insert(CtContract.Timers.CONTENT_URI, row("1"));
        // A slash stays in the name; a name of digits is no row id; the caller's selection is ignored.
        try (Cursor one = resolver.query(CtContract.Timers.buildUri("Run 1/2"), CtContract.PROJECTION, "timer_name=?", new String[]{"1"}, null)) {
            assertTrue(one.moveToFirst());
            assertEquals(1, one.getCount());
            assertEquals("Run 1/2", one.getString(1));
        }
        // No set is named "2", and the name is not taken as the second row's id, so nothing
        // matches.
        try (Cursor one = resolver.query(CtContract.Timers.buildUri("2"), null, null, null, null)) {
            assertEquals(0, one.getCount());
        }
    }

    @Test
    public void unknownUriIsRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Only the timers table and its row forms are matched; query on any other path throws
        // UnsupportedOperationException.
        Uri unknown = Uri.parse("content://" + CtContract.CONTENT_AUTHORITY + "/other");
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // Inserting into a single row is not a table insert.
            resolver.insert(CtContract.Timers.buildUri(5), row("x"));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // getType still answers for a row uri, with the single-item type.
        assertEquals(CtContract.Timers.CONTENT_ITEM_TYPE, resolver.getType(CtContract.Timers.buildUri(5)));
    }
}
