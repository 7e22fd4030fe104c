// Stand-in for the ringtone picker builder UltimateMusicPicker (xyz.aprildown.ringtone, served by
// no registry): it gathers what the picker lists into the intent that starts the given picker
// activity, which returns the pick as "ump_selected_title" and "ump_selected_uri". Only the
// members the app calls.
package xyz.aprildown.ringtone;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class UltimateMusicPicker {
    public static final String EXTRA_WINDOW_TITLE = "ump_window_title";
    public static final String EXTRA_DEFAULT_URI = "ump_default_uri";
    public static final String EXTRA_DEFAULT_TITLE = "ump_default_title";
    public static final String EXTRA_SELECT_URI = "ump_select_uri";
    public static final String EXTRA_STREAM_TYPE = "ump_stream_type";
    /** RingtoneManager types whose sounds are listed. */
    public static final String EXTRA_RINGTONE_TYPES = "ump_ringtone_types";
    /** Whether the device's music is listed. */
    public static final String EXTRA_MUSIC = "ump_music";

    private final Intent settings = new Intent();
    private final ArrayList<Integer> ringtoneTypes = new ArrayList<>();

    public UltimateMusicPicker windowTitle(String title) {
        settings.putExtra(EXTRA_WINDOW_TITLE, title);
        return this;
    }

    public UltimateMusicPicker defaultUri(Uri uri) {
        settings.putExtra(EXTRA_DEFAULT_URI, uri);
        return this;
    }

    public UltimateMusicPicker defaultTitleAndUri(String title, Uri uri) {
        settings.putExtra(EXTRA_DEFAULT_TITLE, title);
        return defaultUri(uri);
    }

    public UltimateMusicPicker selectUri(Uri uri) {
        settings.putExtra(EXTRA_SELECT_URI, uri);
        return this;
    }

    public UltimateMusicPicker streamType(int streamType) {
        settings.putExtra(EXTRA_STREAM_TYPE, streamType);
        return this;
    }

    public UltimateMusicPicker ringtone() {
        ringtoneTypes.add(RingtoneManager.TYPE_RINGTONE);
        return this;
    }

    public UltimateMusicPicker alarm() {
        ringtoneTypes.add(RingtoneManager.TYPE_ALARM);
        return this;
    }

    public UltimateMusicPicker notification() {
        ringtoneTypes.add(RingtoneManager.TYPE_NOTIFICATION);
        return this;
    }

    public UltimateMusicPicker music() {
        settings.putExtra(EXTRA_MUSIC, true);
        return this;
    }

    public void goWithActivity(Activity activity, int requestCode, Class<? extends Activity> pickerActivity) {
        Intent intent = new Intent(settings).setClass(activity, pickerActivity)
                .putIntegerArrayListExtra(EXTRA_RINGTONE_TYPES, ringtoneTypes);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The pick comes back to the fragment's onActivityResult. */
    public void goWithActivity(Fragment fragment, int requestCode, Class<? extends Activity> pickerActivity) {
        Intent intent = new Intent(settings).setClass(fragment.getContext(), pickerActivity)
                .putIntegerArrayListExtra(EXTRA_RINGTONE_TYPES, ringtoneTypes);
        fragment.startActivityForResult(intent, requestCode);
    }
}
