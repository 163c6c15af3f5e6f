/*
 * Puts one overlay window on the bottom edge of the screen whose controls change system settings
 * directly: a button that switches the notification interruption filter, and a row with a button
 * for automatic brightness and a slider for the brightness level. onStartCommand builds the window
 * through addBar, which fills the shared fields preferences, windowManager, notificationManager
 * and bar. The click listeners, isDndOn and isBrightnessAutomatic all read those fields, so addBar
 * must run before any of them. onDestroy removes the window if this instance added one.
 */
package com.bradalio.piebar;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

/**
 * The bar: an overlay window at the bottom of the screen with the do-not-disturb button and the
 * brightness row. MainActivity starts it with the screen size in pixels as height_key and
 * width_key, and restarts it after each change so that a fresh instance reads the preferences.
 */
public class PieBarService extends Service {
    final String PIEBAR_PREFERENCES = "PieBarPreference";
    SharedPreferences preferences;

    WindowManager windowManager;
    NotificationManager notificationManager;

    View bar;
    ButtonLayout dnd;
    SeekBarLayout brightness;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only through start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The bar is added once per instance; later starts of the same instance leave it as is.
        if (bar == null) addBar(intent.getIntExtra("width_key", 0), intent.getIntExtra("height_key", 0));
        // Not sticky, so the system does not restart the service after killing it unless start
        // requests are pending, and onStartCommand is never handed the null intent that a sticky
        // restart would pass.
        return START_NOT_STICKY;
    }

    private void addBar(int width, int height) {
        preferences = getSharedPreferences(PIEBAR_PREFERENCES, MODE_PRIVATE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        bar = LayoutInflater.from(this).inflate(R.layout.pie_bar, null);
        // Same key and default as MainActivity and SeekBarLayout.
        bar.setBackgroundColor(preferences.getInt("backgroundColorKey", getResources().getColor(R.color.dark_gray)));

        dnd = bar.findViewById(R.id.dnd);
        dnd.enable(isDndOn());
        dnd.getIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any filter above ALL counts as on, so a click from priority, alarms or none goes
                // back to ALL, while a click from ALL goes to PRIORITY.
                notificationManager.setInterruptionFilter(isDndOn()
                        ? NotificationManager.INTERRUPTION_FILTER_ALL
                        : NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                // The state is read back from the system rather than assumed, so the button shows
                // the filter that was actually set.
                dnd.enable(isDndOn());
            }
        });

        brightness = bar.findViewById(R.id.brightness);
        brightness.enable(isBrightnessAutomatic());
        brightness.getIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, isBrightnessAutomatic()
                        ? Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                        : Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                // As with the other button, the shown state comes from a fresh read of the
                // setting.
                brightness.enable(isBrightnessAutomatic());
            }
        });
        SeekBar seekBar = brightness.getSeekBar();
        // The SCREEN_BRIGHTNESS setting runs from 0 to 255, so slider progress maps to it one to
        // one.
        seekBar.setMax(255);
        seekBar.setProgress(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are written, once for each step of progress while
                // dragging; changes made in code never write the setting.
                if (fromUser) Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Width comes from the intent, and height wraps the content. TYPE_PHONE is used only below
        // Android O, where TYPE_APPLICATION_OVERLAY does not exist.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        if (preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false))
            params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        // The bar stands on the bottom edge of a screen height pixels tall.
        bar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        params.gravity = Gravity.TOP | Gravity.START;
        // With top gravity, y counts down from the top. A height of 1920 and a measured bar of 144
        // give y = 1776, so the bar ends at 1920.
        params.y = height - bar.getMeasuredHeight();

        windowManager.addView(bar, params);
    }

    private boolean isDndOn() {
        // INTERRUPTION_FILTER_UNKNOWN is 0, which is not above ALL, so an unknown filter reads as
        // off.
        return notificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    private boolean isBrightnessAutomatic() {
        // A missing setting defaults to manual, so it reads as not automatic.
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check covers an instance that is destroyed before addBar has run.
        if (bar != null) windowManager.removeView(bar);
    }
}
