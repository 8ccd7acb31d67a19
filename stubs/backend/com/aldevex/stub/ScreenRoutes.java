package com.aldevex.stub;

import com.aldevex.stub.StubBackend.Reply;
import com.aldevex.stub.StubBackend.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The listing screen's routes: a listing's details (stubs/data/listing_details.json, by details
 * id), saving a listing to a cart (carts.json), and the signed-in user's favourite and hidden
 * listings (lists "favorites" and "hidden"; the user is the users.json entry whose token comes in
 * the X-Token header).
 */
final class ScreenRoutes {

    private ScreenRoutes() { }

    static void register(StubBackend b) {
        Store store = b.store();
        b.route("GET", "/listing/details/{id}", r -> {
            JSONObject details = store.object("listing_details").optJSONObject(r.param("id"));
            return details != null ? Reply.json(details) : Reply.status(404, "No listing " + r.param("id"));
        });
        b.route("PUT", "/carts/{code}/{cartId}/properties/{listingId}", r -> {
            JSONObject cart = store.find("carts", "id", r.param("cartId"));
            if (cart == null || !cart.optString("short_code").equals(r.param("code"))) {
                return Reply.status(404, "Unknown cart " + r.param("cartId"));
            }
            synchronized (store) {
                if (!cart.getJSONArray("listing_ids").toString().contains("\"" + r.param("listingId") + "\"")) {
                    cart.getJSONArray("listing_ids").put(r.param("listingId"));
                }
            }
            return Reply.json(new JSONObject().put("status", "success"));
        });
        for (String list : new String[] {"favorites", "hidden"}) {
            b.route("GET", "/user/" + list, r -> listings(store, list, r));
            b.route("PUT", "/user/" + list + "/{mlsId}/{mlsNumber}", r -> change(store, list, r, true));
            b.route("DELETE", "/user/" + list + "/{mlsId}/{mlsNumber}", r -> change(store, list, r, false));
        }
    }

    /** The user's listings of the list, as [{"mls_id","mls_number"}]. */
    private static Reply listings(Store store, String list, Request r) throws Exception {
        String token = user(store, r);
        if (token == null) {
            return Reply.status(401, "Not signed in");
        }
        JSONArray mine = new JSONArray();
        JSONArray all = store.list(list);
        for (int i = 0; i < all.length(); i++) {
            if (token.equals(all.getJSONObject(i).optString("token"))) {
                mine.put(new JSONObject().put("mls_id", all.getJSONObject(i).getInt("mls_id"))
                        .put("mls_number", all.getJSONObject(i).getString("mls_number")));
            }
        }
        return Reply.json(mine);
    }

    /** Adds the listing to, or removes it from, the user's list; adding twice keeps one entry. */
    private static Reply change(Store store, String list, Request r, boolean add) throws Exception {
        String token = user(store, r);
        if (token == null) {
            return Reply.status(401, "Not signed in");
        }
        int mlsId = Integer.parseInt(r.param("mlsId"));
        String mlsNumber = r.param("mlsNumber");
        synchronized (store) {
            JSONArray all = store.list(list);
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject item = all.getJSONObject(i);
                if (token.equals(item.optString("token")) && item.getInt("mls_id") == mlsId
                        && mlsNumber.equals(item.optString("mls_number"))) {
                    all.remove(i);
                }
            }
            if (add) {
                all.put(new JSONObject().put("token", token).put("mls_id", mlsId).put("mls_number", mlsNumber));
            }
        }
        return Reply.json(new JSONObject().put("status", "success"));
    }

    /** The X-Token when it is a known user's, else null. */
    private static String user(Store store, Request r) {
        String token = r.header("X-Token");
        return token != null && !token.isEmpty() && store.find("users", "token", token) != null ? token : null;
    }
}
