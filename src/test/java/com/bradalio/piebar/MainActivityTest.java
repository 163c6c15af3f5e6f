/*
 * Robolectric tests that drive MainActivity through its views: the tutorial showcase, the
 * permission cards, the lockscreen and colour customisations, the play button and the card
 * chevrons. Each test launches a fresh activity through launch, which keeps the activity and its
 * decor view in fields for the small find-and-read helpers. grantAll sets the grants on
 * Robolectric's shadows. Started services, activities, broadcasts and toasts are read back from
 * the shadow application and activity, so the assertions check what the activity sends rather than
 * any real system effect.
 */
package com.bradalio.piebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Tries begin behind the licence gate, at MainActivity, as the gate would open it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The shadow of the shared application records service starts and broadcasts from every launch
     * in one test. getNextStartedService consumes one recorded start per call.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private MainActivity activity;
    private View root;

    /** Write-settings is granted by default here; these two complete the three grants. */
    private static void grantAll() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
    }

    /**
     * Runs the activity through create, start and resume, so layout and listeners are in place
     * before any click. Calling it again replaces the fields with a new activity, while
     * preferences written earlier in the test stay.
     */
    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
        return controller;
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    /**
     * Returns the resource id a drawable was created from, so icons can be compared by id.
     */
    private static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Consumes the next recorded service start. If none was recorded, the component lookup throws
     * NullPointerException.
     */
    private Intent assertServiceStarted() {
        Intent service = application.getNextStartedService();
        assertEquals(PieBarService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    @Test
    public void tutorialRunsItsStepsAndReopens() {
        launch();
        View showcase = root.findViewById(R.id.showcase);
        assertEquals(View.VISIBLE, showcase.getVisibility());
        assertEquals(activity.getString(R.string.before_to_start), text(showcase, R.id.card_text));

        // Each step's button hides itself and moves the card text on, from permissions to
        // accessibility to changes.
        click(showcase, R.id.card_permissions_button);
        assertEquals(View.GONE, visibility(showcase, R.id.card_permissions_button));
        assertEquals(activity.getString(R.string.service_explanation), text(showcase, R.id.card_text));
        click(showcase, R.id.card_accessibility_button);
        assertEquals(View.GONE, visibility(showcase, R.id.card_accessibility_button));
        assertEquals(activity.getString(R.string.usage_explanation), text(showcase, R.id.card_text));
        click(showcase, R.id.card_changes_button);

        // After the last step, the showcase closes and saves the tutorials flag. The card is reset
        // to its first step for the next opening.
        assertEquals(View.GONE, showcase.getVisibility());
        assertTrue(activity.getSharedPreferences("PieBarPreference", 0).getBoolean("tutorials", false));
        assertEquals(activity.getString(R.string.before_to_start), text(showcase, R.id.card_text));
        assertEquals(View.VISIBLE, visibility(showcase, R.id.card_permissions_button));

        // The relaunch reads the saved tutorials flag, so the showcase stays hidden until the
        // tutorial button is pressed.
        launch();
        assertEquals(View.GONE, visibility(root, R.id.showcase));
        click(root, R.id.tutorial_button);
        assertEquals(View.VISIBLE, visibility(root, R.id.showcase));
    }

    @Test
    public void tutorialBelowMarshmallowSkipsThePermissionsStepEachTime() {
        // Forcing SDK_INT below Marshmallow leaves the runtime permissions step out, so the tour
        // starts at the accessibility button.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        launch();
        View showcase = root.findViewById(R.id.showcase);
        click(showcase, R.id.card_accessibility_button);
        click(showcase, R.id.card_changes_button);
        // Reopening starts at the service explanation again, with the permissions button still
        // hidden.
        assertEquals(View.GONE, visibility(showcase, R.id.card_permissions_button));
        assertEquals(activity.getString(R.string.service_explanation), text(showcase, R.id.card_text));
        click(root, R.id.tutorial_button);
        click(showcase, R.id.card_accessibility_button);
        assertEquals(activity.getString(R.string.usage_explanation), text(showcase, R.id.card_text));
    }

    @Test
    public void permissionCardsShowGrantsOpenSettingsAndCollapse() {
        ActivityController<MainActivity> controller = launch();
        View overlay = root.findViewById(R.id.overlay_permission);
        // At launch only write-settings is granted, so only its card reads On.
        assertEquals("Off", text(overlay, R.id.on_off));
        assertEquals("Off", text(root.findViewById(R.id.dnd_permission), R.id.on_off));
        assertEquals("On", text(root.findViewById(R.id.settings_permission), R.id.on_off));

        click(root, R.id.overlay_permission);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The overlay and write-settings screens are opened for this package through a package:
        // URI; the policy-access screen is checked only by its action.
        assertEquals("package:com.bradalio.piebar", intent.getDataString());
        click(root, R.id.dnd_permission);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(root, R.id.settings_permission);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:com.bradalio.piebar", intent.getDataString());

        // The permissions header toggles its cards: the first click hides them and the second
        // shows them.
        click(root, R.id.permissions);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, visibility(root, R.id.settings_permission));
        click(root, R.id.permissions);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, visibility(root, R.id.dnd_permission));

        grantAll();
        // Pausing and resuming makes the activity read the grants again. With all three granted,
        // the cards read On and stay collapsed.
        controller.pause().resume();
        assertEquals("On", text(overlay, R.id.on_off));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, visibility(root, R.id.dnd_permission));
    }

    @Test
    public void lockscreenCardFlipsTheFlagAndRestartsTheBar() {
        launch();
        // The customizations header collapses and expands its cards, as the permissions header
        // does.
        click(root, R.id.customizations);
        assertEquals(View.GONE, visibility(root, R.id.lockscreen));
        click(root, R.id.customizations);
        assertEquals(View.VISIBLE, visibility(root, R.id.lockscreen));

        // Each click flips lockscreen_key and the card's On/Off text, and restarts the bar so the
        // service reads the new flag.
        click(root, R.id.lockscreen);
        assertTrue(activity.getSharedPreferences("PieBarPreference", 0).getBoolean("lockscreen_key", false));
        assertEquals("On", text(root.findViewById(R.id.lockscreen), R.id.on_off));
        assertServiceStarted();
        click(root, R.id.lockscreen);
        assertEquals("Off", text(root.findViewById(R.id.lockscreen), R.id.on_off));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void colourButtonsStoreBroadcastTintAndRestartTheBar() {
        launch();
        click(root, R.id.colors);
        assertEquals(View.GONE, visibility(root, R.id.background_color));
        assertEquals(View.GONE, visibility(root, R.id.accent_color));
        click(root, R.id.colors);
        assertEquals(View.VISIBLE, visibility(root, R.id.accent_color));

        // Each of the two colour cards builds one swatch per palette entry.
        int[] palette = activity.getResources().getIntArray(R.array.colors);
        View card = root.findViewById(R.id.background_color);
        GridLayout grid = (GridLayout) card.findViewById(R.id.grid);
        assertEquals(palette.length, grid.getChildCount());
        assertEquals(palette.length, ((GridLayout) root.findViewById(R.id.accent_color).findViewById(R.id.grid)).getChildCount());
        // 48dp at xhdpi
        assertEquals(96, grid.getChildAt(0).getLayoutParams().width);

        // Clicking the third swatch stores its colour, broadcasts it under the backgroundColorKey
        // action, tints the card image with MULTIPLY and restarts the bar.
        grid.getChildAt(2).performClick();
        assertEquals(palette[2], activity.getSharedPreferences("PieBarPreference", 0).getInt("backgroundColorKey", 0));
        Intent broadcast = application.getBroadcastIntents().get(application.getBroadcastIntents().size() - 1);
        assertEquals("backgroundColorKey", broadcast.getAction());
        assertEquals(palette[2], broadcast.getIntExtra("backgroundColorKey", 0));
        assertEquals(new PorterDuffColorFilter(palette[2], PorterDuff.Mode.MULTIPLY),
                ((ImageView) card.findViewById(R.id.card_image)).getColorFilter());
        assertServiceStarted();
    }

    @Test
    public void playButtonStartsTheBarOnlyWithTheGrants() {
        launch();
        // Without overlay and policy access, a toast asks for them and no service starts.
        click(root, R.id.play_service);
        assertEquals(activity.getString(R.string.before_to_start), ShadowToast.getTextOfLatestToast());
        assertNull(application.getNextStartedService());

        grantAll();
        click(root, R.id.play_service);
        Intent service = assertServiceStarted();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The extras carry the display size in pixels, which PieBarService uses to size and place
        // the bar.
        assertEquals(metrics.heightPixels, service.getIntExtra("height_key", 0));
        assertEquals(metrics.widthPixels, service.getIntExtra("width_key", 0));
        // Once the bar is started, the play button shows the stop icon.
        assertEquals(R.drawable.ic_stop, drawableId(((ImageView) root.findViewById(R.id.play_service)).getDrawable()));
    }

    @Test
    public void cardChevronHidesAndShowsTheDescription() {
        launch();
        View card = root.findViewById(R.id.lockscreen);
        ImageView expand = (ImageView) card.findViewById(R.id.expand);
        // The chevron toggles the rest of the description and swaps its icon between right and
        // down.
        expand.performClick();
        assertEquals(View.GONE, visibility(card, R.id.description_rest));
        assertEquals(R.drawable.ic_chevron_right_card, drawableId(expand.getDrawable()));
        expand.performClick();
        assertEquals(View.VISIBLE, visibility(card, R.id.description_rest));
        assertEquals(R.drawable.ic_chevron_down_card, drawableId(expand.getDrawable()));
    }
}
