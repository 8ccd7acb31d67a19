/*
 * Talks to the MLS server through BaseHttpService, using URLs built from the app's base URL and
 * configuration values. readBody turns each HTTP response into a string or an exception, which the
 * callers then parse with org.json. Cart listing keeps a cursor in the singleton, so paged calls
 * from anywhere continue the same sequence until restartCarts resets it. Listing search maps each
 * JSON result into a HomeAnnotation.
 */
package com.aldevex.apis;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.exceptions.NotFoundException;

import android.net.Uri;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.FilterCriteriaConverter;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OpenHouse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import config.AppConfig;
import session.LoginSession;

/** The client of the app's MLS server. */
public class ApiClient {

    private static ApiClient instance;

    /**
     * The method is synchronized, so concurrent first calls still create just one instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** The body of an answered request; a non-2xx status throws (404 as NotFoundException). */
    public static String readBody(HttpURLConnection conn) throws IOException, AldeVexException {
        // The 404 test runs first, since it would otherwise fall into the generic non-2xx branch;
        // 3xx codes also throw.
        int code = conn.getResponseCode();
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new NotFoundException(conn.getURL().toString());
        }
        if (code < 200 || code >= 300) {
            throw new AldeVexException(code, conn.getResponseMessage());
        }
        return readStream(conn.getInputStream());
    }

    public static String readStream(InputStream inputStream) {
        return HttpUtils.readStream(inputStream);
    }

    public boolean isLoggedIn() {
        return LoginSession.isLoggedIn();
    }

    public boolean isPaginationEnabled() {
        return AppConfig.getInstance().isEnabled("mraCartPagination");
    }

    /** Carts per page when cart pagination is on. */
    static final int CARTS_PAGE_SIZE = 10;

    /** The server's cursor of the next page of carts; null before the first page. */
    private String cartsCursor;
    /**
     * The flag is only set from a paged response, so it stays false whenever pagination is off.
     */
    private boolean moreCarts;

    /**
     * The user's carts (for a listing being saved, each tells whether it holds it). With
     * pagination on, each call returns the next page: {@link #restartCarts()} goes back to the
     * first. The list may be changed by the caller.
     */
    public synchronized List<MraCartInfo> getCarts(HomeAnnotation homeAnnotation) throws Exception {
        List<MraCartInfo> carts = new ArrayList<>();
        boolean paged = isPaginationEnabled();
        // A cursor that is non-null while no more pages remain means the last page was already
        // read; the call then returns an empty list without a request. Only restartCarts sets the
        // cursor back to null.
        if (paged && cartsCursor != null && !moreCarts) {
            return carts;
        }
        Uri.Builder uri = Uri.parse(BaseApplication.getBaseUrl()).buildUpon()
                .appendEncodedPath("carts")
                .appendPath(AppConfig.getInstance().getString("mraCustomerShortCode"));
        // Passing the listing lets the server fill in each cart's state for it; without the
        // listing, all carts are listed plain.
        if (homeAnnotation != null && homeAnnotation.getListingId() != null) {
            uri.appendQueryParameter("listing_id", homeAnnotation.getListingId());
        }
        if (paged) {
            uri.appendQueryParameter("limit", String.valueOf(CARTS_PAGE_SIZE));
            if (cartsCursor != null) {
                uri.appendQueryParameter("cursor", cartsCursor);
            }
        }
        // A missing "carts" array throws a JSONException, so the whole call fails rather than
        // returning a partial list.
        JSONObject json = new JSONObject(readBody(BaseHttpService.getInstance().get(uri.build().toString())));
        JSONArray items = json.getJSONArray("carts");
        for (int i = 0; i < items.length(); i++) {
            JSONObject cart = items.getJSONObject(i);
            // The id and name are required; a missing count becomes 0.
            carts.add(new MraCartInfo(cart.getString("id"), cart.getString("name"), cart.optInt("count")));
        }
        // On Android, optString returns the text "null" for a JSON null, so the null case is
        // checked first.
        String next = json.isNull("next_cursor") ? null : json.optString("next_cursor", null);
        moreCarts = paged && next != null;
        // A cursor is stored even after the last page, so it is never null after a call; with
        // pagination off, it is not sent.
        cartsCursor = next != null ? next : "";
        return carts;
    }

    /** True while pagination is on and the server has further pages of carts. */
    public synchronized boolean hasMoreCarts() {
        return moreCarts;
    }

    /** The next getCarts starts again from the first page. */
    public synchronized void restartCarts() {
        // Clearing both fields makes the next getCarts start from the first page, as it does
        // before any call.
        cartsCursor = null;
        moreCarts = false;
    }

    /** The listing ids of a cart. */
    public List<String> getCartProperties(MraCartInfo cart) throws Exception {
        // appendPath encodes the cart id, so ids with reserved characters still form one path
        // segment.
        String url = Uri.parse(BaseApplication.getBaseUrl()).buildUpon()
                .appendEncodedPath("carts")
                .appendPath(AppConfig.getInstance().getString("mraCustomerShortCode"))
                .appendPath(cart.getId())
                .appendPath("properties")
                .build().toString();
        JSONArray ids = new JSONObject(readBody(BaseHttpService.getInstance().get(url))).getJSONArray("listing_ids");
        List<String> listingIds = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            listingIds.add(ids.getString(i));
        }
        return listingIds;
    }

    /** The listings that match the criteria, sent as their JSON (FilterCriteriaConverter). */
    public List<HomeAnnotation> searchListings(FilterCriteria criteria) throws Exception {
        // The criteria JSON travels as one query parameter that Uri.Builder percent-encodes;
        // appendEncodedPath keeps the slash in "listings/search".
        String url = Uri.parse(BaseApplication.getBaseUrl()).buildUpon()
                .appendEncodedPath("listings/search")
                .appendQueryParameter("criteria", FilterCriteriaConverter.toJson(criteria).toString())
                .build().toString();
        JSONArray items = new JSONObject(readBody(BaseHttpService.getInstance().get(url))).getJSONArray("listings");
        List<HomeAnnotation> listings = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            HomeAnnotation listing = new HomeAnnotation();
            // listing_id, details_id, latitude and longitude are required; if any is missing, the
            // whole search fails.
            listing.setListingId(item.getString("listing_id"));
            listing.setDetailsId(item.getString("details_id"));
            listing.setMlsId(item.optInt("mls_id"));
            listing.setMlsNumber(item.optString("mls_number", null));
            listing.setStreetName(item.optString("street_name", null));
            listing.setAddressLine(item.optString("address_line", null));
            // A missing price becomes NaN and missing integers become 0, so the caller can't tell
            // an absent value from a real one.
            listing.setPrice(item.optDouble("price"));
            listing.setPriceLabel(item.optString("price_label", null));
            listing.setShareUrl(item.optString("share_url", null));
            listing.setLocation(new Coordinate(item.getDouble("latitude"), item.getDouble("longitude")));
            listing.setActive(item.optBoolean("active"));
            listing.setNew(item.optBoolean("new"));
            listing.setHasOpenHouse(item.optBoolean("open_house"));
            listing.setPriceReduced(item.optBoolean("price_reduced"));
            listing.setHoaFee(item.optInt("hoa_fee"));
            JSONArray photos = item.optJSONArray("photo_urls");
            List<String> photoUrls = new ArrayList<>();
            // An absent photos or open-house array gives an empty list, never null.
            for (int j = 0; photos != null && j < photos.length(); j++) {
                photoUrls.add(photos.getString(j));
            }
            listing.setPhotoUrls(photoUrls);
            JSONArray times = item.optJSONArray("open_houses");
            List<OpenHouse> openHouses = new ArrayList<>();
            for (int j = 0; times != null && j < times.length(); j++) {
                JSONObject time = times.getJSONObject(j);
                // Start and end are read as epoch milliseconds, which is what the Date(long)
                // constructor expects.
                openHouses.add(new OpenHouse(new Date(time.getLong("start")), new Date(time.getLong("end"))));
            }
            listing.setOpenHouses(openHouses);
            listings.add(listing);
        }
        return listings;
    }
}
