/*
 * Robolectric tests for the licence gate. Each launch builds ActivityLicenseCheck, idles the main
 * looper so the refusal posted by LicenseChecker is delivered, and returns the latest dialog. One
 * test checks that the refusal is stored as false under license_key and that the dialog shows the
 * not-licensed texts. The other presses each button on a fresh launch and checks whether the gate
 * finishes.
 */
package com.bradalio.piebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityLicenseCheckTest {
    private ActivityLicenseCheck activity;

    /** Launches the gate and lets the licence answer arrive. */
    private AlertDialog launch() {
        activity = Robolectric.buildActivity(ActivityLicenseCheck.class).setup().get();
        // Without idling, the posted dontAllow would not have run and no dialog would exist yet.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launchStoresNotLicensedAndShowsTheDialog() {
        AlertDialog dialog = launch();

        // The default of true makes this fail if nothing was stored, so it proves false was
        // written.
        assertFalse(activity.getSharedPreferences("PieBarPreference", 0).getBoolean("license_key", true));
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_not_licensed_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.app_not_licensed_description), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.app_not_licensed_positive), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(activity.getString(R.string.app_not_licensed_negative), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals(activity.getString(R.string.app_not_licensed_neutral), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void dialogButtons() {
        // The positive button opens the store page for this package and closes the gate.
        click(launch(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://market.android.com/details?id=com.bradalio.piebar", store.getDataString());
        assertTrue(activity.isFinishing());

        click(launch(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // The back key on the dialog finishes the activity, as the negative button does.
        launch().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        AlertDialog dialog = launch();
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        // The new check is refused again, so the dialog is back and the gate stays.
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Unlike the positive button, the retry starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
