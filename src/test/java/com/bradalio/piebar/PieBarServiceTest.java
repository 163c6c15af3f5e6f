/*
 * Robolectric tests for PieBarService. start builds the service with a 1080 by 1920 intent, like
 * the one MainActivity's play button sends. The tests check the overlay's size, position, window
 * type and flags, the stored colours, and removal on destroy. They also check what the two icon
 * buttons and the seek bar write to the notification manager and system settings. Preferences and
 * settings are written before start, since the service reads them only while adding the bar, and
 * button state is read from the resource id of the icon's background.
 */
package com.bradalio.piebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts the bar from the intent that MainActivity's play button sends. */
@RunWith(RobolectricTestRunner.class)
public class PieBarServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The shadow window manager lists the views added to it, which shows whether the bar was added
     * and removed.
     */
    private final ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) shadowOf((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

    private ServiceController<PieBarService> start() {
        Intent intent = new Intent(context, PieBarService.class).putExtra("height_key", 1920).putExtra("width_key", 1080);
        // onStartCommand runs here, after create, and this is where the bar is added.
        return Robolectric.buildService(PieBarService.class, intent).create().startCommand(0, 1);
    }

    private static int background(ImageButton icon) {
        return shadowOf(icon.getBackground()).getCreatedFromResId();
    }

    @Test
    public void barIsAddedWithTheStoredColoursAndRemovedOnStop() {
        context.getSharedPreferences("PieBarPreference", 0).edit()
                .putInt("backgroundColorKey", 0xFF2196F3).putInt("accentColorKey", 0xFFFFEB3B).apply();
        // The second start command on the same instance must not add a second bar, which the count
        // of one view below checks.
        ServiceController<PieBarService> controller = start().startCommand(0, 2);
        PieBarService service = controller.get();

        assertEquals(1, windowManager.getViews().size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.bar.getLayoutParams();
        assertEquals(1080, params.width);
        // y is the screen height minus the measured bar height, so the bar's bottom meets the
        // screen's bottom. The positive-height check keeps this from passing with an empty bar.
        assertEquals(1920 - service.bar.getMeasuredHeight(), params.y);
        assertTrue(service.bar.getMeasuredHeight() > 0);
        // This expects the test runtime to be Android O or later.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // lockscreen_key is unset in this test, so the flag must be absent.
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        assertEquals(0xFF2196F3, ((ColorDrawable) service.bar.getBackground()).getColor());
        // ButtonLayout and SeekBarLayout are expected to hold the stored background and accent
        // colours in fields with these names.
        assertEquals(0xFF2196F3, service.dnd.backgroundColorKey);
        assertEquals(0xFFFFEB3B, service.brightness.accentColorKey);

        controller.destroy();
        assertTrue(windowManager.getViews().isEmpty());
    }

    @Test
    public void lockscreenFlagShowsTheBarOverTheLockScreen() {
        context.getSharedPreferences("PieBarPreference", 0).edit().putBoolean("lockscreen_key", true).apply();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) start().get().bar.getLayoutParams();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }

    @Test
    public void doNotDisturbButtonSwitchesTheInterruptionFilter() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Priority is set before start so the button starts highlighted; each click then swaps
        // both the filter and the background.
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        ImageButton icon = start().get().dnd.getIcon();
        assertEquals(R.drawable.active_button, background(icon));

        icon.performClick();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
        assertEquals(R.drawable.button, background(icon));
        icon.performClick();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.getCurrentInterruptionFilter());
        assertEquals(R.drawable.active_button, background(icon));
    }

    @Test
    public void brightnessRowWritesTheBrightnessAndSwitchesTheMode() throws Exception {
        // Brightness is set before start because the seek bar reads it only when the bar is added.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        SeekBarLayout brightness = start().get().brightness;
        SeekBar seekBar = brightness.getSeekBar();
        assertEquals(255, seekBar.getMax());
        assertEquals(100, seekBar.getProgress());
        assertEquals(R.drawable.button, background(brightness.getIcon()));

        // As the user drags it: only a change from the user writes the setting.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 200, true);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        // A setProgress from code reports fromUser false, so the stored brightness stays at 200.
        seekBar.setProgress(50);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));

        // The mode is unset, which the service takes as manual, so the first click turns automatic
        // on.
        brightness.getIcon().performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(R.drawable.active_button, background(brightness.getIcon()));
        brightness.getIcon().performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(R.drawable.button, background(brightness.getIcon()));
    }

    @Test
    public void inflatedBrightnessIconKeepsItsContrastTint() {
        // Inflates the layout alone, without the service, to check the white MULTIPLY tint the
        // layout gives the icon.
        SeekBarLayout brightness = (SeekBarLayout) LayoutInflater.from(context).inflate(R.layout.pie_bar, null).findViewById(R.id.brightness);
        assertEquals(new PorterDuffColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY),
                brightness.getIcon().getDrawable().getColorFilter());
    }
}
