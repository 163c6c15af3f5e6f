/*
 * Hosts the settings screen: it reads stored choices from the shared preferences file, shows them
 * on toggle and color cards, writes changes back and restarts PieBarService so any running
 * instance is replaced. A Tutorial overlay appears on first launch and is stepped through by its
 * three buttons; finishing it stores a flag so later launches skip it. On API 23 and up,
 * checkPermission syncs the overlay, do-not-disturb and write-settings toggles with the system,
 * and it runs again in onStart, onResume and onRestart so coming back from a settings screen
 * refreshes them. Section headers toggle their cards' visibility and swap a right or down chevron.
 */
package com.bradalio.piebar;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Same file name that SeekBarLayout opens, so both read the colors stored here.
     */
    final String PIEBAR_PREFERENCES = "PieBarPreference";

    /**
     * Filled once in onCreate; restartService passes its pixel height and width to the service, so
     * the values reflect the display at creation time.
     */
    DisplayMetrics displayMetrics;
    NotificationManager notificationManager;

    RelativeLayout showcase;
    Tutorial tutorial;

    boolean tutorials;
    boolean lockscreenBoolean;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    int backgroundColorKey;
    int accentColorKey;
    /**
     * Reused by each onClick branch that opens a system settings screen.
     */
    Intent intent;

    ImageView tutorialButton;

    TextView permissions;
    CardLayout overlayPermission;
    CardLayout dndPermission;
    CardLayout settingsPermission;

    TextView customizations;
    CardLayout lockscreen;
    TextView colors;
    CardLayout backgroundColor;
    CardLayout accentColor;

    FloatingActionButton playService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Both handles point to the same preferences file; writes through editor use apply, which
        // commits in the background.
        preferences = getSharedPreferences(PIEBAR_PREFERENCES, MODE_PRIVATE);
        editor = getSharedPreferences(PIEBAR_PREFERENCES, MODE_PRIVATE).edit();

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        showcase = findViewById(R.id.showcase);
        // The tutorial is built in code and added to the showcase container; its buttons get their
        // behaviour only from the listeners attached below.
        tutorial = new Tutorial(this);
        // On API 23 and up the tutorial starts at the permissions step; older versions have no
        // runtime permission screens, so it starts at the accessibility step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tutorial.setCardText(getResources().getString(R.string.before_to_start));
            tutorial.getCardPermissions()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Advances from the permissions step to the accessibility step by
                            // hiding one button, swapping the text and showing the next button.
                            tutorial.getCardPermissions().setVisibility(View.GONE);

                            tutorial.setCardText(getResources().getString(R.string.service_explanation));
                            tutorial.getCardAccessibility().setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            tutorial.getCardPermissions().setVisibility(View.GONE);
            tutorial.setCardText(getResources().getString(R.string.service_explanation));
            tutorial.getCardAccessibility().setVisibility(View.VISIBLE);
        }
        showcase.addView(tutorial);

        tutorial.getCardAccessibility().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Second step: moves on to the final changes step.
                tutorial.getCardAccessibility().setVisibility(View.GONE);

                tutorial.setCardText(getResources().getString(R.string.usage_explanation));
                tutorial.getCardChanges().setVisibility(View.VISIBLE);
            }
        });

        tutorial.getCardChanges().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing hides the overlay and also rewinds the card to its first step, so the
                // tutorial button reopens it from the start.
                showcase.setVisibility(View.GONE);
                tutorial.getCardChanges().setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tutorial.setCardText(getResources().getString(R.string.before_to_start));
                    tutorial.getCardPermissions().setVisibility(View.VISIBLE);
                } else {
                    tutorial.setCardText(getResources().getString(R.string.service_explanation));
                    tutorial.getCardAccessibility().setVisibility(View.VISIBLE);
                }

                // Marks the tutorial as seen; onCreate reads this flag to decide whether the
                // overlay appears at launch.
                editor.putBoolean(getResources().getString(R.string.tutorials), true);
                editor.apply();
            }
        });

        tutorials = preferences
                .getBoolean(getResources().getString(R.string.tutorials), false);
        // The flag defaults to false, so a fresh install shows the tutorial.
        if (!tutorials) {
            showcase.setVisibility(View.VISIBLE);
        } else {
            showcase.setVisibility(View.GONE);
        }

        tutorialButton = findViewById(R.id.tutorial_button);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the overlay at whatever step the card currently shows.
                showcase.setVisibility(View.VISIBLE);
            }
        });

        permissions = findViewById(R.id.permissions);
        permissions.setOnClickListener(this);

        overlayPermission = findViewById(R.id.overlay_permission);
        overlayPermission.setOnClickListener(this);
        dndPermission = findViewById(R.id.dnd_permission);
        dndPermission.setOnClickListener(this);
        settingsPermission = findViewById(R.id.settings_permission);
        settingsPermission.setOnClickListener(this);

        customizations = findViewById(R.id.customizations);
        customizations.setOnClickListener(this);

        // The lockscreen option is off until the user first toggles it.
        lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false);

        lockscreen = findViewById(R.id.lockscreen);
        lockscreen.setOnClickListener(this);
        lockscreen.setOn(lockscreenBoolean);

        colors = findViewById(R.id.colors);
        colors.setOnClickListener(this);

        // These defaults match the ones in SeekBarLayout, so both show the same colors before any
        // choice is stored.
        backgroundColorKey = preferences.getInt("backgroundColorKey", getResources().getColor(R.color.dark_gray));
        backgroundColor = findViewById(R.id.background_color);
        backgroundColor.setCardImageColor(backgroundColorKey);
        // Adds one swatch button per palette entry to this card; the key tells each button which
        // preference its color is stored under.
        setColor(backgroundColor, "backgroundColorKey");
        accentColorKey = preferences.getInt("accentColorKey", getResources().getColor(R.color.colorAccent));
        accentColor = findViewById(R.id.accent_color);
        accentColor.setCardImageColor(accentColorKey);
        setColor(accentColor, "accentColorKey");

        // Permission cards only apply from API 23; below that the whole section is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            permissions.setVisibility(View.GONE);
            overlayPermission.setVisibility(View.GONE);
            dndPermission.setVisibility(View.GONE);
            settingsPermission.setVisibility(View.GONE);
        }

        playService = findViewById(R.id.play_service);
        playService.setOnClickListener(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkPermission() {
        // Each toggle mirrors the live system state rather than a stored value.
        overlayPermission.setOn(Settings.canDrawOverlays(this));
        dndPermission.setOn(notificationManager.isNotificationPolicyAccessGranted());
        settingsPermission.setOn(Settings.System.canWrite(this));

        // Once all three are granted the section collapses; if any is missing the section stays as
        // the user left it.
        if (Settings.canDrawOverlays(this) && notificationManager.isNotificationPolicyAccessGranted() && Settings.System.canWrite(this)) {
            permissions.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_right_card, 0, 0, 0);
            overlayPermission.setVisibility(View.GONE);
            dndPermission.setVisibility(View.GONE);
            settingsPermission.setVisibility(View.GONE);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.overlay_permission:
                // Opens the overlay permission screen for this package; the result is not read
                // here, since checkPermission runs again when the activity resumes.
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse(getResources().getString(R.string.package_) + getPackageName()));
                startActivityForResult(intent, 0);
                break;

            case R.id.dnd_permission:
                // The do-not-disturb access screen is system-wide and takes no package URI.
                intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
                break;

            case R.id.settings_permission:
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse(getResources().getString(R.string.package_) + getPackageName()));
                startActivityForResult(intent, 0);
                break;

            case R.id.permissions:
                // The overlay card's visibility stands for the whole group, so the three cards are
                // shown or hidden together.
                if (overlayPermission.getVisibility() == View.VISIBLE) {
                    permissions.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_right_card, 0, 0, 0);
                    overlayPermission.setVisibility(View.GONE);
                    dndPermission.setVisibility(View.GONE);
                    settingsPermission.setVisibility(View.GONE);
                } else {
                    permissions.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_down_card, 0, 0, 0);
                    overlayPermission.setVisibility(View.VISIBLE);
                    dndPermission.setVisibility(View.VISIBLE);
                    settingsPermission.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.lockscreen:
                // Reads the stored value rather than the field, then writes and shows its inverse;
                // the service is restarted only after the new value has been applied.
                lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false);
                editor.putBoolean(getResources().getString(R.string.lockscreen_key), !lockscreenBoolean);
                editor.apply();
                lockscreen.setOn(!lockscreenBoolean);

                restartService();
                break;

            case R.id.customizations:
                // Collapses or expands the customizations section, which holds only the lockscreen
                // card.
                if (lockscreen.getVisibility() == View.VISIBLE) {
                    customizations.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_right_card, 0, 0, 0);
                    lockscreen.setVisibility(View.GONE);
                } else {
                    customizations.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_down_card, 0, 0, 0);
                    lockscreen.setVisibility(View.VISIBLE);

                }
                break;

            case R.id.colors:
                // The background card's visibility decides the state of both color cards.
                if (backgroundColor.getVisibility() == View.VISIBLE) {
                    colors.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_right_card, 0, 0, 0);
                    backgroundColor.setVisibility(View.GONE);
                    accentColor.setVisibility(View.GONE);
                } else {
                    colors.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_down_card, 0, 0, 0);
                    backgroundColor.setVisibility(View.VISIBLE);
                    accentColor.setVisibility(View.VISIBLE);
                }

                break;

            case R.id.play_service:
                // From API 23 the service only starts once all three permissions are granted;
                // otherwise a toast shows the same text as the tutorial's first step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this) && notificationManager.isNotificationPolicyAccessGranted() && Settings.System.canWrite(this)) {
                        restartService();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    restartService();
                }
                break;
        }
    }

    /**
     * Builds a swatch button for each color in R.array.colors and adds it to the card's grid. Each
     * button gets a newly loaded active_button drawable tinted with its color by multiply, and is
     * sized 48dp square with 4dp margins on every side. A click stores the color under key,
     * broadcasts it with key as both the action and the extra name, updates the card's preview and
     * restarts the service.
     */
    public void setColor(final CardLayout card, final String key) {
        for (final int color : getResources().getIntArray(R.array.colors)) {
            Drawable background = getApplicationContext().getResources().getDrawable(R.drawable.active_button);
            background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            Button imageButton = new Button(getApplicationContext());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
            layoutParams.setMargins((int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()));
            imageButton.setLayoutParams(layoutParams);
            imageButton.setBackground(background);

            card.getGridLayout().addView(imageButton);

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putInt(key, color);
                    editor.apply();

                    Intent intent = new Intent(key);
                    intent.putExtra(key, color);
                    sendBroadcast(intent);

                    card.setCardImageColor(color);
                    restartService();
                }
            });
        }
    }

    /**
     * Looks for PieBarService among running services by comparing fully qualified class names;
     * Integer.MAX_VALUE asks for the whole list rather than a capped count.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (PieBarService.class.getName().equals(service.service.getClassName())) return true;

        return false;
    }

    /**
     * Stops a running instance first so the new start carries the current screen size extras;
     * starting alone would reach the existing instance instead of creating a new one. Afterwards
     * the play button shows the stop icon.
     */
    public void restartService() {
        if (isMyServiceRunning()) stopService(new Intent(this, PieBarService.class));
        startService(new Intent(getApplicationContext(), PieBarService.class)
                .putExtra("height_key", displayMetrics.heightPixels)
                .putExtra("width_key", displayMetrics.widthPixels));

        playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // All three lifecycle hooks recheck permissions so a change made in a system settings
        // screen shows as soon as the user comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkPermission();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkPermission();
    }
}
