/*
 * Compound view pairing an icon button with a seek bar, colored from the background and accent
 * choices stored in the shared preferences file. Colors are read once during construction, so
 * later changes show only in newly built instances. The icon is tinted white or black by
 * isColorDark for contrast, and enable swaps between an accent-filled active background and a
 * plain one.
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class SeekBarLayout extends RelativeLayout {
    final String PIEBAR_PREFERENCES = "PieBarPreference";
    SharedPreferences preferences;

    ImageButton icon;
    SeekBar seekBar;

    int backgroundColorKey;
    int accentColorKey;
    TypedArray typedArray;
    int image;

    public SeekBarLayout(Context context) {
        super(context);
        // Preferences must be set before init, which reads the colors from them.
        preferences = context.getSharedPreferences(PIEBAR_PREFERENCES, Context.MODE_PRIVATE);
        init();
    }

    public SeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferences = context.getSharedPreferences(PIEBAR_PREFERENCES, Context.MODE_PRIVATE);
        init();
        // Only the constructors with attributes call readAttr; the one-argument constructor keeps
        // the icon from the inflated layout.
        readAttr(context, attrs);
    }

    public SeekBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        preferences = context.getSharedPreferences(PIEBAR_PREFERENCES, Context.MODE_PRIVATE);
        init();
        readAttr(context, attrs);
    }

    public SeekBarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        preferences = context.getSharedPreferences(PIEBAR_PREFERENCES, Context.MODE_PRIVATE);
        init();
        readAttr(context, attrs);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.seek_bar_layout, this);

        icon = findViewById(R.id.seekbar_icon);
        seekBar = findViewById(R.id.seekbar);

        // Defaults match MainActivity, so both agree when no color has been stored.
        backgroundColorKey = preferences.getInt("backgroundColorKey", getResources().getColor(R.color.dark_gray));
        if (isColorDark(backgroundColorKey)) {
            icon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        } else {
            icon.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        }

        accentColorKey = preferences.getInt("accentColorKey", getResources().getColor(R.color.colorAccent));
        // SRC_ATOP paints the thumb solid in the accent color, while MULTIPLY tints the progress
        // track over its own shading.
        seekBar.getThumb().setColorFilter(accentColorKey, PorterDuff.Mode.SRC_ATOP);
        seekBar.getProgressDrawable().setColorFilter(accentColorKey, PorterDuff.Mode.MULTIPLY);
    }

    private void readAttr(Context context, AttributeSet attrs) {
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.SeekBarLayout);

        // ic_other is used when the image is absent.
        image = typedArray.getResourceId(R.styleable.SeekBarLayout_image, R.drawable.ic_other);
        // The resource id is read before recycle, and typedArray is not used after it.
        typedArray.recycle();
        icon.setImageDrawable(getResources().getDrawable(image));
        // The new drawable has no filter, so the contrast tint from init is applied again.
        if (isColorDark(backgroundColorKey)) {
            icon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        } else {
            icon.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Contrast is judged against what fills behind the icon: the accent color when enabled, the
     * background color when not.
     */
    public void enable(boolean enable) {
        if (enable) {
            icon.setBackground(getResources().getDrawable(R.drawable.active_button));
            icon.getBackground().setColorFilter(accentColorKey, PorterDuff.Mode.MULTIPLY);
            if (isColorDark(accentColorKey))
                icon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            else
                icon.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        } else {
            icon.setBackground(getResources().getDrawable(R.drawable.button));
            if (isColorDark(backgroundColorKey))
                icon.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            else
                icon.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        }
    }

    public ImageButton getIcon() {
        return icon;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    // Darkness from perceived luminance of the RGB channels
    public boolean isColorDark(int color) {
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        // Example: gray 128,128,128 gives luminance 128 and darkness about 0.498, so it counts as
        // light; 127,127,127 gives about 0.502 and counts as dark.
        if(darkness<0.5) return false;
        else return true;
    }
}
