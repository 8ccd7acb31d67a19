/*
 * Static helper that turns a title and listing ids into FilterCriteria with one listing_id query
 * item per id.
 */
package com.aldevex.search;

import com.aldevex.FilterCriteria;
import com.aldevex.apis.MraKeyValue;

import java.util.List;

/** Builds search criteria outside the search screen. */
public final class SearchFilterBuilder {
    private SearchFilterBuilder() {
    }

    /** Criteria that find exactly the given listings (a cart's), titled with the cart's name. */
    public static FilterCriteria buildCriteria(String title, List<String> listingIds) {
        FilterCriteria criteria = new FilterCriteria();
        criteria.setSearchTitle(title);
        for (String listingId : listingIds) {
            // Ids keep their list order and duplicates; an empty list yields criteria carrying
            // only the title.
            criteria.getQueryItems().add(new MraKeyValue("listing_id", listingId));
        }
        return criteria;
    }
}
