/*
 * Extension functions on Context that manage launcher shortcuts, keyed by an integer id turned
 * into a string. createPinnedShortcut builds a shortcut whose intent starts a timer set through
 * PhantomActivity and asks the launcher to pin it. disableShortcut disables the shortcut with the
 * same string id.
 */
package com.calrodor.android.cycletimer.view

import android.content.Context
import android.content.pm.ShortcutManager
import android.os.Build
import android.support.v4.content.pm.ShortcutInfoCompat
import android.support.v4.content.pm.ShortcutManagerCompat
import android.support.v4.graphics.drawable.IconCompat
import android.widget.Toast
import com.calrodor.android.cyclealarm.R
import com.calrodor.android.cycletimer.arsenal.AppUtils
import com.calrodor.android.cycletimer.ui.PhantomActivity

fun Context.disableShortcut(id: Int) {
    // ShortcutManager exists only from API 25 (N_MR1); on older devices this call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        val shortcutMgr = getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
        shortcutMgr.disableShortcuts(listOf(id.toString()))
    }
}

fun Context.createPinnedShortcut(id: Int, name: String) {
    var didError = false
    // disableShortcut converts the id the same way, so both functions address the same shortcut.
    val shortcutId = id.toString()
    if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
        val pinShortcutInfo = ShortcutInfoCompat.Builder(this, shortcutId)
                .setShortLabel(name)
                .setLongLabel(name)
                .setDisabledMessage(getString(R.string.error))
                .setIntent(PhantomActivity.Factory.createStartTimerSetIntent(this, id))
                .setIcon(IconCompat.createWithResource(this, R.drawable.shortcut_timer))
                .build()

        // The system sends this pending intent's intentSender once the shortcut has been pinned.
        val successCallback = AppUtils.getActivityPendingIntent(this, PhantomActivity.Factory.createShortcutIntent(this))

        ShortcutManagerCompat.requestPinShortcut(this, pinShortcutInfo,
                successCallback.intentSender)
    } else {
        // Only a launcher that does not support pinning sets the error; if the user declines the
        // pin request, no toast is shown.
        didError = true
    }

    if (didError) {
        Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show()
    }
}
