package com.aldevex.stub;

import com.aldevex.stub.StubBackend.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map's listing search (ApiClient.searchListings): GET /listings/search?criteria={the
 * FilterCriteria JSON} answers the listings of stubs/data/listings.json that lie inside one of the
 * criteria's regions (polygons or boxes; no region: anywhere) and match every query item it knows:
 * listing_id, mls_number, city, state, zip, property_type, beds_min, max_price (items of one id match any).
 * Photos: GET /photos/{name} answers stubs/data/photo.png.
 */
final class SearchRoutes {

    private SearchRoutes() { }

    static void register(StubBackend b) {
        b.route("GET", "/listings/search", r -> search(b, new JSONObject(r.query("criteria"))));
        // Every listing photo is the one placeholder picture.
        b.route("GET", "/photos/{name}", r -> Reply.bytes("image/png", b.store().bytes("photo.png")));
    }

    private static Reply search(StubBackend b, JSONObject criteria) throws Exception {
        Map<String, List<String>> wanted = new LinkedHashMap<>();
        JSONArray items = criteria.optJSONArray("queryItems");
        for (int i = 0; items != null && i < items.length(); i++) {
            String id = items.getJSONObject(i).optString("id");
            if (List.of("listing_id", "mls_number", "city", "state", "zip", "property_type", "beds_min", "max_price").contains(id)) {
                wanted.computeIfAbsent(id, k -> new ArrayList<>()).add(items.getJSONObject(i).optString("value"));
            }
        }
        JSONArray regions = criteria.optJSONArray("mapPolygonRegions");
        JSONArray found = new JSONArray();
        JSONArray listings = b.store().list("listings");
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.getJSONObject(i);
            if (matches(listing, wanted) && (regions == null || regions.length() == 0 || inside(listing, regions))) {
                // Photo paths are served here, so they go out as this server's URLs.
                JSONObject reply = new JSONObject(listing.toString());
                JSONArray photos = listing.optJSONArray("photo_urls");
                for (int j = 0; photos != null && j < photos.length(); j++) {
                    reply.getJSONArray("photo_urls").put(j, b.url() + photos.getString(j));
                }
                found.put(reply);
            }
        }
        return Reply.json(new JSONObject().put("listings", found));
    }

    private static boolean matches(JSONObject listing, Map<String, List<String>> wanted) throws Exception {
        for (Map.Entry<String, List<String>> item : wanted.entrySet()) {
            boolean any = false;
            for (String value : item.getValue()) {
                if (item.getKey().equals("beds_min")) {
                    any |= listing.getInt("beds") >= Integer.parseInt(value);
                } else if (item.getKey().equals("max_price")) {
                    any |= listing.getDouble("price") <= Double.parseDouble(value);
                } else {
                    any |= value.equalsIgnoreCase(listing.optString(item.getKey()));
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** Inside a box ("minmax") or a polygon (even-odd rule) of the regions. */
    private static boolean inside(JSONObject listing, JSONArray regions) throws Exception {
        double lat = listing.getDouble("latitude");
        double lng = listing.getDouble("longitude");
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            if (region.optString("type").equals("minmax")) {
                if (lat >= region.getDouble("minLatitude") && lat <= region.getDouble("maxLatitude")
                        && lng >= region.getDouble("minLongitude") && lng <= region.getDouble("maxLongitude")) {
                    return true;
                }
                continue;
            }
            JSONArray points = region.getJSONArray("coordinates");
            boolean in = false;
            for (int j = 0, k = points.length() - 1; j < points.length(); k = j++) {
                JSONObject a = points.getJSONObject(j);
                JSONObject c = points.getJSONObject(k);
                if ((a.getDouble("longitude") > lng) != (c.getDouble("longitude") > lng)
                        && lat < (c.getDouble("latitude") - a.getDouble("latitude")) * (lng - a.getDouble("longitude"))
                        / (c.getDouble("longitude") - a.getDouble("longitude")) + a.getDouble("latitude")) {
                    in = !in;
                }
            }
            if (in) {
                return true;
            }
        }
        return false;
    }
}
