/*
 * Shows SupportDialog over a set-up SettingsActivity2 and checks what the user sees: the toast
 * chosen for each billing result code, and the effects of a successful purchase handed straight to
 * onPurchasesUpdated. setUp passes the activity for both constructor arguments and settles the
 * loopers so the dialog is showing before each test. A success stores a flag read back through
 * isSupported, closes the dialog, shows a thanks toast, starts the KonfettiView and changes the
 * support row's summary once the screen resumes.
 */
package com.calrodor.android.cycletimer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.Purchase;
import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.arsenal.Loopers;
import com.calrodor.android.cycletimer.ui.SettingsActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;

import nl.dionsegijn.konfetti.KonfettiView;

/** SupportDialog on the settings screen: its error toasts, and a purchase (made by the test) that counts. */
@RunWith(RobolectricTestRunner.class)
public class SupportDialogTest {
    private ActivityController<SettingsActivity2> controller;
    private SettingsActivity2 settings;
    private SupportDialog support;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(SettingsActivity2.class).setup();
        settings = controller.get();
        support = new SupportDialog(settings, settings);
        support.show();
        Loopers.settle();
    }

    @Test
    public void eachErrorCodeHasItsToast() throws Exception {
        // showErrorToast is private, so reflection calls it with each code in turn.
        Method showErrorToast = SupportDialog.class.getDeclaredMethod("showErrorToast", int.class);
        showErrorToast.setAccessible(true);
        // Each pair is a response code and the string expected in the latest toast: 2 gives the
        // network text, both 3 and -1 the billing text, 6 the unknown text.
        int[][] cases = {{2, R.string.support_error_network}, {3, R.string.support_error_billing},
                {-1, R.string.support_error_billing}, {6, R.string.support_error_unknown}};
        for (int[] c : cases) {
            showErrorToast.invoke(support, c[0]);
            assertEquals(settings.getString(c[1]), ShadowToast.getTextOfLatestToast());
        }
        // A failed or cancelled purchase changes nothing
        support.onPurchasesUpdated(6, null);
        assertFalse(SupportDialog.isSupported(settings));
    }

    @Test
    public void aPurchaseSavesTheFlagThanksAndPlaysTheConfetti() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Response code 0 with one purchase is the success path; the Purchase is built from JSON
        // holding only a token.
        support.onPurchasesUpdated(0, Collections.singletonList(new Purchase("{\"purchaseToken\":\"t1\"}", "sig")));
        assertTrue(SupportDialog.isSupported(settings));
        assertFalse(dialog.isShowing());
        assertEquals(settings.getString(R.string.pref_support_summary_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(((KonfettiView) settings.findViewById(R.id.view_konfetti)).isActive());

        // Back on the screen, the support row thanks
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("prefs_fragment");
        // The summary is read after pause and resume, so the row is expected to pick up the stored
        // flag on resume.
        controller.pause().resume();
        assertEquals(settings.getString(R.string.pref_support_summary_supported),
                fragment.findPreference("support_key").getSummary());
    }
}
