/*
 * A horizontal layout that inflates a single icon button and tints it so it contrasts with colors
 * stored in the "PieBarPreference" preferences. The constructors open the preferences, then init
 * loads the two stored colors and gives the icon a black or white tint. Constructors that take XML
 * attributes then call readAttr, which swaps in the configured image and tints it again.
 * Afterwards, callers use enable to switch between the accent-colored active style and the plain
 * one, and isColorDark makes every black-or-white choice.
 */
package com.bradalio.piebar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ButtonLayout extends LinearLayout {
    final String PIEBAR_PREFERENCES = "PieBarPreference";
    SharedPreferences preferences;

    ImageButton icon;
    TypedArray typedArray;
    int image;

    int backgroundColorKey;
    int accentColorKey;

    public ButtonLayout(Context context) {
        super(context);

        // Must be assigned before init, because init reads both stored colors from it.
        preferences = context.getSharedPreferences(PIEBAR_PREFERENCES, Context.MODE_PRIVATE);

        // This constructor skips readAttr, so the icon keeps the image from button_layout.
        init();
    }

    public ButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        preferences = context.getSharedPreferences(PIEBAR_PREFERENCES, Context.MODE_PRIVATE);

        // init must run first, because readAttr uses the icon view that init finds.
        init();
        readAttr(context, attrs);
    }

    public ButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        preferences = context.getSharedPreferences(PIEBAR_PREFERENCES, Context.MODE_PRIVATE);

        init();
        readAttr(context, attrs);
    }

    public ButtonLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        preferences = context.getSharedPreferences(PIEBAR_PREFERENCES, Context.MODE_PRIVATE);

        init();
        readAttr(context, attrs);
    }

    private void init() {
        // Inflate view
        LayoutInflater.from(getContext()).inflate(R.layout.button_layout, this);

        icon = findViewById(R.id.icon);

        // Falls back to dark_gray when no background color has been saved, which gives a white
        // icon tint.
        backgroundColorKey = preferences.getInt("backgroundColorKey", getResources().getColor(R.color.dark_gray));

        // MULTIPLY with white leaves the icon's colors as they are, and with black it turns them
        // black, so the icon contrasts with the background.
        if (isColorDark(backgroundColorKey)) {
            icon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        } else {
            icon.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        }

        accentColorKey = preferences.getInt("accentColorKey", getResources().getColor(R.color.colorAccent));
    }

    private void readAttr(Context context, AttributeSet attrs) {
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.ButtonLayout);

        // Falls back to ic_other when no image is given.
        image = typedArray.getResourceId(R.styleable.ButtonLayout_image, R.drawable.ic_other);
        typedArray.recycle();

        // The new drawable carries none of the filter applied in init, so the tint below is set
        // again.
        icon.setImageDrawable(getResources().getDrawable(image));

        if (isColorDark(backgroundColorKey)) {
            icon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        } else {
            icon.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        }
    }

    public ImageButton getIcon() {
        return icon;
    }

    /**
     * When enabled, the accent color tints the active background and sets the icon contrast. When
     * disabled, the plain background returns and the contrast follows the stored background color.
     */
    public void enable(boolean enable) {
        if (enable) {
            icon.setBackground(getResources().getDrawable(R.drawable.active_button));
            icon.getBackground().setColorFilter(accentColorKey, PorterDuff.Mode.MULTIPLY);

            if (isColorDark(accentColorKey)) {
                icon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            } else {
                icon.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            icon.setBackground(getResources().getDrawable(R.drawable.button));

            if (isColorDark(backgroundColorKey)) {
                icon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            } else {
                icon.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    // Calculate brightness of a color
    public boolean isColorDark(int color) {
        // Weights luminance as 0.299/0.587/0.114, which sum to 1. For a gray of v the result is 1
        // - v/255, so 128 gives 0.498 (light) and 127 gives 0.502 (dark).
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;

        // A darkness of exactly 0.5 counts as dark.
        if (darkness < 0.5) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }
}
