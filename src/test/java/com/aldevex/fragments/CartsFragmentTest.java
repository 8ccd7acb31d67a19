package com.aldevex.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.*;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.aldevex.FilterCriteria;
import com.aldevex.apis.*;
import com.aldevex.events.SaveToEvent;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stub.StubBackend;
import com.aldevex.viewmodel.SearchSuggestionsViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import config.AppConfig;
import events.EventBus;

@RunWith(RobolectricTestRunner.class)
public class CartsFragmentTest {
    private StubBackend backend;

    @Before
    public void setUp() {
        backend = StubBackend.start().pointApp();
    }

    private static ListView list(CartsFragment fragment) {
        return fragment.requireView().findViewById(android.R.id.list);
    }

    private static List<String> rows(CartsFragment fragment) {
        List<String> rows = new ArrayList<>();
        ListView list = list(fragment);
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((MraCartInfo) list.getAdapter().getItem(i)).getValue());
        return rows;
    }

    private static void tap(CartsFragment fragment, String name) {
        ListView list = list(fragment);
        int position = rows(fragment).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void listsCartsAndATapSearchesTheCartsListings() throws Exception {
        CartsFragment fragment = CartsFragment.newInstance();
        FragmentActivity activity = Host.show(fragment);
        Host.waitFor(() -> list(fragment).getAdapter().getCount() > 0);
        List<String> rows = rows(fragment);
        assertEquals(13, rows.size());
        assertEquals("Harbor condos", rows.get(0));
        assertEquals("View Contact Carts", rows.get(12));

        tap(fragment, "Harbor condos");
        SearchSuggestionsViewModel model = new ViewModelProvider(activity).get(SearchSuggestionsViewModel.class);
        Host.waitFor(() -> model.getSearchCriteria().getValue() != null);
        FilterCriteria criteria = model.getSearchCriteria().getValue();
        assertEquals("Harbor condos", criteria.getSearchTitle());
        List<String> ids = new ArrayList<>();
        for (MraKeyValue item : criteria.getQueryItems()) ids.add(item.getValue());
        assertEquals(List.of("L1001", "L1002", "L1003"), ids);

        tap(fragment, "Empty wish list");
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(com.aldevex.R.string.no_cart_properties), ShadowToast.getTextOfLatestToast());
    }

    public static class Saved {
        final List<SaveToEvent> events = new ArrayList<>();

        public void onEvent(SaveToEvent event) {
            events.add(event);
        }
    }

    @Test
    public void saveToModePostsTheChosenCart() throws Exception {
        HomeAnnotation listing = new HomeAnnotation();
        listing.setListingId("L1004");
        Saved subscriber = new Saved();
        List<SaveToEvent> posted = subscriber.events;
        EventBus.register(subscriber);
        try {
            CartsFragment fragment = CartsFragment.newInstanceForEvent(new SaveToEvent(listing));
            Host.show(fragment);
            Host.waitFor(() -> list(fragment).getAdapter().getCount() > 0);
            tap(fragment, "Starter homes");
            assertEquals(1, posted.size());
            assertEquals(4, posted.get(0).getType());
            assertEquals("c02", posted.get(0).getTargetId());
            assertEquals("L1004", backend.requests().get(0).query("listing_id"));
        } finally {
            EventBus.unregister(subscriber);
        }
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageOnce() throws Exception {
        AppConfig.getInstance().put("mraCartPagination", "true");
        CartsFragment fragment = CartsFragment.newInstance();
        Host.show(fragment);
        Host.waitFor(() -> list(fragment).getAdapter().getCount() > 0);
        assertEquals(10, rows(fragment).size());

        ListView list = list(fragment);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        list.setSelection(9);
        list.layout(0, 0, 480, 800);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Host.waitFor(() -> rows(fragment).size() > 10);
        List<String> rows = rows(fragment);
        assertEquals(List.of("Client: Morgan", "Client: Chen", "View Contact Carts"), rows.subList(10, 13));
        assertEquals(13, rows.size());
    }
}
