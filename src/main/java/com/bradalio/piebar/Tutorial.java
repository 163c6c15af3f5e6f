/*
 * Card overlay holding a text view and three step buttons inflated from R.layout.tutorial. It has
 * no behaviour of its own: the hosting activity sets the text, shows or hides the buttons and
 * attaches their listeners through the getters.
 */
package com.bradalio.piebar;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Tutorial extends RelativeLayout {
    CardView card;
    TextView cardText;
    Button cardPermissions;
    Button cardAccessibility;
    Button cardChanges;

    public Tutorial(Context context) {
        super(context);
        init();
    }

    public Tutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Tutorial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating into this view must come before the lookups, since the ids live in the
        // inflated layout.
        LayoutInflater.from(getContext()).inflate(R.layout.tutorial, this);

        card = findViewById(R.id.card);
        cardText = findViewById(R.id.card_text);
        cardPermissions = findViewById(R.id.card_permissions_button);
        cardAccessibility = findViewById(R.id.card_accessibility_button);
        cardChanges = findViewById(R.id.card_changes_button);
    }

    public void setCardText(String text) {
        cardText.setText(text);
    }

    public Button getCardPermissions() {
        return cardPermissions;
    }

    public Button getCardAccessibility() {
        return cardAccessibility;
    }

    public Button getCardChanges() {
        return cardChanges;
    }
}
