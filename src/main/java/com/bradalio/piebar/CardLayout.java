/*
 * A card view built from card_layout that shows a tinted icon, a title and an expandable section.
 * XML attributes decide what the card shows in readAttr, which runs after init has inflated the
 * views and wired the expand chevron. Each of the on/off label, grid and list is shown only when
 * its attribute is true. Callers then fill the exposed grid or list, set the on/off text and
 * adjust the icon's tint or alpha.
 */
package com.bradalio.piebar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class CardLayout extends CardView {
    final String VOLUME_PREFERENCES = "VolumePPreference";
    SharedPreferences preferences;

    ImageView cardImage;
    TextView title, description, onOff;
    ImageView expand;
    GridLayout gridLayout;
    ListView listView;

    LinearLayout descriptionAndRest;

    TypedArray typedArray;
    String titleString, descriptionString;
    boolean onOffBoolean, gridBoolean, listBoolean;
    int cardImageColor, image;

    /**
     * Runs neither init nor readAttr, so nothing is inflated and every view field stays null.
     */
    public CardLayout(Context context) {
        super(context);
    }

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
        // readAttr writes into the views that init looks up, so the order matters.
        readAttr(context, attrs);
    }

    public CardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
        readAttr(context, attrs);
    }

    private void init() {
        preferences = getContext().getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE);
        // Inflate view
        LayoutInflater.from(getContext()).inflate(R.layout.card_layout, this);

        cardImage = findViewById(R.id.card_image);

        expand = findViewById(R.id.expand);
        descriptionAndRest = findViewById(R.id.description_rest);
        // Toggles the description section between VISIBLE and GONE. A right chevron marks it
        // collapsed and a down chevron marks it expanded.
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (descriptionAndRest.getVisibility() == View.VISIBLE) {
                    descriptionAndRest.setVisibility(View.GONE);
                    expand.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_card));
                } else {
                    descriptionAndRest.setVisibility(View.VISIBLE);
                    expand.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_down_card));
                }
            }
        });

        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        onOff = findViewById(R.id.on_off);

        gridLayout = findViewById(R.id.grid);
        listView = findViewById(R.id.listview);
    }

    private void readAttr(Context context, AttributeSet attrs) {
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardLayout);

        // The color is read as a plain int, and the accent color is used when the attribute is
        // absent.
        cardImageColor = typedArray.getInt(R.styleable.CardLayout_cardImageColor, getResources().getColor(R.color.colorAccent));
        image = typedArray.getResourceId(R.styleable.CardLayout_image, 0);
        titleString = typedArray.getString(R.styleable.CardLayout_titleText);
        descriptionString = typedArray.getString(R.styleable.CardLayout_description);
        onOffBoolean = typedArray.getBoolean(R.styleable.CardLayout_onOff, false);
        gridBoolean = typedArray.getBoolean(R.styleable.CardLayout_grid, false);
        listBoolean = typedArray.getBoolean(R.styleable.CardLayout_list, false);
        typedArray.recycle();

        // Tints the background behind the icon. setCardImageColor instead multiplies the icon
        // image itself.
        cardImage.setBackgroundTintList(ColorStateList.valueOf(cardImageColor));
        cardImage.setImageDrawable(getResources().getDrawable(image));
        title.setText(titleString);
        description.setText(descriptionString);

        // Each flag defaults to false, so each section stays hidden unless its attribute is set to
        // true.
        if (onOffBoolean) {
            onOff.setVisibility(View.VISIBLE);
        } else {
            onOff.setVisibility(View.GONE);
        }

        if (gridBoolean) {
            gridLayout.setVisibility(View.VISIBLE);
        } else {
            gridLayout.setVisibility(View.GONE);
        }

        if (listBoolean) {
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the label text. Whether the label is visible depends on the onOff attribute.
     */
    public void setOn(boolean on) {
        if (on) {
            onOff.setText(getResources().getString(R.string.on));
        } else {
            onOff.setText(getResources().getString(R.string.off));
        }
    }

    public void setCardImageColor(int color) {
        cardImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setCardImageDrawable(Drawable drawable) {
        cardImage.setImageDrawable(drawable);
    }

    /**
     * The getters return the inflated child views, so callers can fill the grid or list and change
     * the description directly.
     */
    public TextView getDescription() {
        return description;
    }

    public GridLayout getGridLayout() {
        return gridLayout;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Sets the icon image's alpha from 0 (transparent) to 255 (opaque) and leaves its background
     * tint alone.
     */
    public void setImageAlpha(int alpha) {
        cardImage.setImageAlpha(alpha);
    }
}
