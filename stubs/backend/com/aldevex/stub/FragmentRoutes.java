package com.aldevex.stub;

import com.aldevex.stub.StubBackend.Reply;
import com.aldevex.stub.StubBackend.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stand-in backend's routes for the fragments: carts, cart properties, region search, the web sign-in page. */
final class FragmentRoutes {

    private FragmentRoutes() { }

    static void register(StubBackend b) {
        Store store = b.store();

        b.route("GET", "/carts/{code}", r -> carts(store, r));
        b.route("GET", "/carts/{code}/{cartId}/properties", r -> cartProperties(store, r));
        b.route("GET", "/regions/search", r -> regionSearch(store, r));
        b.route("GET", "/web/login", r -> Reply.text("text/html; charset=utf-8", loginPage(null)));
        b.route("POST", "/web/login", r -> webLogin(store, r));
    }

    /**
     * The brand's carts, in order: all of them, or with "limit" one page from the "cursor" (an
     * offset) and the next page's cursor. With a listing_id each cart tells whether it holds it.
     */
    private static Reply carts(Store store, Request r) throws Exception {
        JSONArray mine = new JSONArray();
        JSONArray carts = store.list("carts");
        for (int i = 0; i < carts.length(); i++) {
            JSONObject c = carts.getJSONObject(i);
            if (c.optString("short_code").equals(r.param("code"))) {
                mine.put(c);
            }
        }
        int from = r.query("cursor") == null || r.query("cursor").isEmpty() ? 0 : Integer.parseInt(r.query("cursor"));
        int to = r.query("limit") == null ? mine.length() : Math.min(mine.length(), from + Integer.parseInt(r.query("limit")));
        JSONArray page = new JSONArray();
        for (int i = from; i < to; i++) {
            JSONObject c = mine.getJSONObject(i);
            JSONArray ids = c.getJSONArray("listing_ids");
            JSONObject item = new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("count", ids.length());
            if (r.query("listing_id") != null) {
                boolean has = false;
                for (int j = 0; j < ids.length(); j++) {
                    has |= ids.getString(j).equals(r.query("listing_id"));
                }
                item.put("has_listing", has);
            }
            page.put(item);
        }
        return Reply.json(new JSONObject().put("carts", page).put("next_cursor", to < mine.length() ? String.valueOf(to) : JSONObject.NULL));
    }

    private static Reply cartProperties(Store store, Request r) throws Exception {
        JSONObject cart = store.find("carts", "id", r.param("cartId"));
        if (cart == null || !cart.optString("short_code").equals(r.param("code"))) {
            return Reply.status(404, "Unknown cart " + r.param("cartId"));
        }
        return Reply.json(new JSONObject().put("listing_ids", cart.getJSONArray("listing_ids")));
    }

    /** The boundary of the region named q (case-insensitive) of the given search type. */
    private static Reply regionSearch(Store store, Request r) throws Exception {
        String q = r.query("q") == null ? "" : r.query("q").trim();
        JSONArray regions = store.list("regions");
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            if (region.optString("name").equalsIgnoreCase(q) && region.optString("type").equals(r.query("type"))) {
                JSONObject geoJson = new JSONObject().put("type", "MultiPolygon").put("coordinates", lngLat(region.getJSONArray("polygons")));
                return Reply.json(new JSONObject()
                        .put("geo_json", geoJson.toString())
                        .put("polygons", region.getJSONArray("polygons"))
                        .put("query_items", region.getJSONArray("query_items")));
            }
        }
        return Reply.status(404, "No region named " + q);
    }

    /** GeoJSON orders positions [lng, lat] and closes each ring. */
    private static JSONArray lngLat(JSONArray polygons) throws Exception {
        JSONArray multi = new JSONArray();
        for (int i = 0; i < polygons.length(); i++) {
            JSONArray points = polygons.getJSONArray(i);
            JSONArray ring = new JSONArray();
            for (int j = 0; j <= points.length(); j++) {
                JSONArray p = points.getJSONArray(j % points.length());
                ring.put(new JSONArray().put(p.getDouble(1)).put(p.getDouble(0)));
            }
            multi.put(new JSONArray().put(ring));
        }
        return multi;
    }

    /**
     * Signs a user in from the web form: on success the page goes on to registration_finished
     * with the user's token as id_token in the fragment, as the real sign-in page does.
     */
    private static Reply webLogin(Store store, Request r) throws Exception {
        JSONObject user = store.find("users", "username", r.form("username"));
        if (user == null || !user.optString("password").equals(r.form("password"))) {
            return Reply.text("text/html; charset=utf-8", loginPage("Invalid username or password"));
        }
        String next = "/web/registration_finished#id_token=" + user.getString("token") + "&token_type=Bearer";
        return Reply.text("text/html; charset=utf-8",
                "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + next + "\"></head><body></body></html>");
    }

    private static String loginPage(String error) {
        return "<html><head><title>Sign In</title></head><body>"
                + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"/web/login\">"
                + "<input name=\"username\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign In</button></form></body></html>";
    }
}
