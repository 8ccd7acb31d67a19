/*
 * Builds a horizontal row of equal-width text buttons, one per MenuButton in declaration order,
 * each labelled with its constant's name. A tap posts a NavigationMenuEvent on the app's bus.
 * Selection matches a child's index to the button's ordinal, which works because children are
 * added in values() order.
 */
package com.aldevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import appevents.NavigationMenuEvent;
import events.EventBus;

/**
 * The app's navigation menu: one button per screen; a tap posts a NavigationMenuEvent.
 */
public class NavigationMenuView extends LinearLayout {

    /** Callers pass a button as its ordinal (7 = ListingDetailsHomeSpotter); keep the order. */
    public enum MenuButton { Map, Search, Favorites, SavedSearches, Chat, Contacts, ListingDetails, ListingDetailsHomeSpotter }

    public NavigationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (final MenuButton button : MenuButton.values()) {
            TextView view = new TextView(context);
            view.setText(button.name());
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> EventBus.post(new NavigationMenuEvent(button)));
            // Width 0 with weight 1 splits the row evenly, so each of the eight buttons takes an
            // eighth.
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /** Keeps the buttons below the status bar. */
    public void setTopInset(int topInset) {
        // Only the top padding is replaced; the other sides keep their values.
        setPadding(getPaddingLeft(), topInset, getPaddingRight(), getPaddingBottom());
    }

    public void setSelectedMenuButton(MenuButton button, boolean animate) {
        for (int i = 0; i < getChildCount(); i++) {
            // Exactly one child ends up selected; ordinal 7 selects the eighth button.
            getChildAt(i).setSelected(i == button.ordinal());
        }
    }
}
