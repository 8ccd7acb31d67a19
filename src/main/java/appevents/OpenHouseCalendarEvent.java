/*
 * Carries the open house's start and end as Date objects, fixed at construction. They are stored
 * as given, not copied.
 */
package appevents;

import java.util.Date;

/**
 * Asks for an open house to be added to the user's calendar.
 */
public class OpenHouseCalendarEvent {

    private final Date startDate, endDate;

    public OpenHouseCalendarEvent(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
