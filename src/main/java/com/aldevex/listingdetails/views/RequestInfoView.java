/*
 * Builds in code a white vertical panel with a title, the listing address, one tappable line per
 * open house and an "Add to calendar" button. selectDate keeps three things in step:
 * selectedDateIndex, the highlight on the date lines and whether the button is enabled. The button
 * posts an OpenHouseCalendarEvent with the selected open house's start and end. setYFraction and
 * getYFraction express the vertical offset as a fraction of the panel's height.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OpenHouse;

import java.util.List;

import appevents.OpenHouseCalendarEvent;
import events.EventBus;

/**
 * The panel for asking about a listing or requesting a showing: the listing's open houses, one
 * of them selected, and a button that adds the selected one to the calendar.
 */
public class RequestInfoView extends LinearLayout {

    private final List<OpenHouse> openHouses;
    private final LinearLayout dateList;
    private final Button calendarButton;
    private int selectedDateIndex;

    /**
     * @param showOpenHouses lists the open houses
     * @param showingRequest titles the panel "Request a showing" rather than "Request info"
     * @param showCalendarButton offers "Add to calendar" for the selected open house
     * @param selectedDateIndex the selected open house, or -1
     * @param compact uses the small padding
     */
    public RequestInfoView(Context context, HomeAnnotation annotation, boolean showOpenHouses, boolean showingRequest,
                           boolean showCalendarButton, int selectedDateIndex, boolean compact) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        // compact picks the smaller padding. The same value is also used as the vertical padding
        // of each date line.
        int padding = getResources().getDimensionPixelSize(compact ? R.dimen.x_small_padding : R.dimen.normal_padding);
        setPadding(padding, padding, padding, padding);
        // Kept so that the indices of the date lines and selectedDateIndex refer to this list.
        openHouses = annotation.getOpenHouses();

        TextView title = new TextView(context);
        title.setText(showingRequest ? "Request a showing" : "Request info");
        addView(title);
        TextView address = new TextView(context);
        address.setText(annotation.getAddressLine());
        addView(address);

        dateList = new LinearLayout(context);
        dateList.setOrientation(VERTICAL);
        // When showOpenHouses is false the list is hidden, but its lines are still built, so the
        // given selection still drives the calendar button.
        dateList.setVisibility(showOpenHouses ? VISIBLE : GONE);
        for (int i = 0; i < openHouses.size(); i++) {
            final int index = i;
            TextView date = new TextView(context);
            // Each open house is shown as a start-to-end range, with weekday, date and times
            // formatted for the device locale.
            date.setText(DateUtils.formatDateRange(context, openHouses.get(i).getStart().getTime(), openHouses.get(i).getEnd().getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME));
            date.setPadding(0, padding, 0, padding);
            date.setOnClickListener(v -> selectDate(index));
            dateList.addView(date);
        }
        addView(dateList);

        calendarButton = new Button(context);
        calendarButton.setText("Add to calendar");
        calendarButton.setVisibility(showCalendarButton ? VISIBLE : GONE);
        calendarButton.setOnClickListener(v -> {
            // Reads the field, not the constructor parameter of the same name. The button is
            // enabled only while that index is valid, so get stays in range.
            OpenHouse openHouse = openHouses.get(this.selectedDateIndex);
            EventBus.post(new OpenHouseCalendarEvent(openHouse.getStart(), openHouse.getEnd()));
        });
        addView(calendarButton);
        // Runs last because selectDate needs both the date lines and the button to exist. An
        // out-of-range index, such as 5 with three open houses, becomes -1.
        selectDate(selectedDateIndex);
    }

    private void selectDate(int index) {
        // Any index outside 0 to size-1 becomes -1, meaning no selection.
        selectedDateIndex = index >= 0 && index < openHouses.size() ? index : -1;
        for (int i = 0; i < dateList.getChildCount(); i++) {
            dateList.getChildAt(i).setSelected(i == selectedDateIndex);
            // 0x22000000 is a translucent black tint for the selected line, and 0 makes the other
            // lines transparent.
            dateList.getChildAt(i).setBackgroundColor(i == selectedDateIndex ? 0x22000000 : 0);
        }
        // The calendar button is disabled while nothing is selected.
        calendarButton.setEnabled(selectedDateIndex >= 0);
    }

    public int getSelectedDateIndex() {
        return selectedDateIndex;
    }

    /** Slides the panel down by this fraction of its height (0 shown, 1 hidden below). */
    public void setYFraction(float fraction) {
        // For example, fraction 0.5 on a 400 px panel moves it down 200 px.
        setTranslationY(fraction * getHeight());
    }

    public float getYFraction() {
        // A panel that has not been laid out yet has height 0, so this returns 0 instead of
        // dividing by zero.
        return getHeight() == 0 ? 0 : getTranslationY() / getHeight();
    }
}
