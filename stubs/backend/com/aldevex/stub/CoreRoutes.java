package com.aldevex.stub;

import com.aldevex.stub.StubBackend.Reply;
import com.aldevex.stub.StubBackend.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/** The stand-in backend's core routes: login, agent search and offices, saved searches, VOW requests, location, brand files. */
final class CoreRoutes {

    private CoreRoutes() { }

    static void register(StubBackend b) {
        Store store = b.store();

        b.route("POST", "/user/login", r -> login(store, r));
        b.route("GET", "/agent/search_agents/{code}", r -> searchAgents(store, r));
        b.route("GET", "/agent/search_agents/{code}/{agentId}", r -> searchAgents(store, r));
        b.route("GET", "/agent/offices/{code}", r -> offices(store, r));
        b.route("GET", "/saved_searches/{code}", r -> savedSearches(store, r));
        b.route("GET", "/saved_searches/criteria/{id}", r -> criteria(store, r));
        b.route("POST", "/vow/request", r -> vowRequest(store, r));
        b.route("POST", "/user/location", r -> location(store, r));
        b.route("GET", "/index.php/intranet/requirements/resource/{code}/android/brand", r -> {
            String xml = store.file("brand/" + r.param("code") + ".xml");
            return xml == null ? Reply.status(404, "No brand file") : Reply.text("text/xml; charset=utf-8", xml);
        });
        b.route("GET", "/index.php/intranet/requirements/resource/{code}/android/strings", r -> {
            JSONObject strings = store.object("strings").optJSONObject(r.param("code"));
            return strings == null ? Reply.status(404, "No strings") : Reply.json(new JSONObject().put("strings", strings));
        });
    }

    /** The user whose username and password match, or whose token does. */
    private static Reply login(Store store, Request r) throws Exception {
        String username = r.form("username");
        String password = r.form("password");
        String token = r.form("token");
        JSONArray users = store.list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            boolean byPassword = !isEmpty(username) && username.equalsIgnoreCase(user.optString("username"))
                    && user.optString("password").equals(password);
            boolean byToken = !isEmpty(token) && token.equals(user.optString("token"));
            if (byPassword || byToken) {
                return Reply.json(status("success", "Welcome back " + user.optString("name"), null)
                        .put("token", user.optString("token")));
            }
        }
        return Reply.json(status("failed", null, "Invalid username or password"));
    }

    /**
     * The brand's agents whose name, email or office contains q; with an agent id, only the
     * agents of that agent's office.
     */
    private static Reply searchAgents(Store store, Request r) throws Exception {
        String q = r.query("q") == null ? "" : r.query("q").toLowerCase(Locale.ROOT);
        JSONObject selected = r.param("agentId") == null ? null : store.find("agents", "agent_id", r.param("agentId"));
        if (r.param("agentId") != null && selected == null) {
            return Reply.status(404, "Unknown agent " + r.param("agentId"));
        }
        JSONArray found = new JSONArray();
        JSONArray agents = store.list("agents");
        for (int i = 0; i < agents.length(); i++) {
            JSONObject a = agents.getJSONObject(i);
            String text = (a.optString("name") + " " + a.optString("email") + " " + a.optString("office_name")).toLowerCase(Locale.ROOT);
            if (a.optString("short_code").equals(r.param("code")) && text.contains(q)
                    && (selected == null || selected.optString("office_name").equals(a.optString("office_name")))) {
                found.put(a);
            }
        }
        return Reply.json(new JSONObject().put("agents", found));
    }

    private static Reply offices(Store store, Request r) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray offices = store.list("offices");
        for (int i = 0; i < offices.length(); i++) {
            JSONObject o = offices.getJSONObject(i);
            if (o.optString("short_code").equals(r.param("code"))) {
                found.put(new JSONObject().put("mls_id", o.getInt("mls_id")).put("agent", o.getJSONObject("agent")));
            }
        }
        return Reply.json(found);
    }

    private static Reply savedSearches(Store store, Request r) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray searches = store.list("saved_searches");
        for (int i = 0; i < searches.length(); i++) {
            JSONObject s = searches.getJSONObject(i);
            if (s.optString("short_code").equals(r.param("code"))) {
                found.put(s);
            }
        }
        return Reply.json(new JSONObject().put("saved_search_ids", found));
    }

    /** {"criteria":{..}} of a saved search; {} when it has none. */
    private static Reply criteria(Store store, Request r) throws Exception {
        JSONObject search = store.find("saved_searches", "id", r.param("id"));
        if (search == null) {
            return Reply.status(404, "Unknown saved search " + r.param("id"));
        }
        JSONObject reply = new JSONObject();
        if (search.has("criteria")) {
            reply.put("criteria", search.getJSONObject("criteria"));
        }
        return Reply.json(reply);
    }

    /** Stores a VOW (registration) request from the app; the password and name are required. */
    private static Reply vowRequest(Store store, Request r) throws Exception {
        String app = r.form("app") != null ? r.form("app") : r.query("app");
        if (isEmpty(r.form("password")) || isEmpty(r.form("full_name"))) {
            return Reply.json(status("error", null, "A password and full name are required"));
        }
        store.add("vow_requests", new JSONObject()
                .put("app", app)
                .put("full_name", r.form("full_name"))
                .put("password", r.form("password"))
                .put("token", r.form("token")));
        return Reply.json(status("success", "Request received for " + r.form("full_name"), null));
    }

    /** Stores where the user is looking, from the location headers. */
    private static Reply location(Store store, Request r) throws Exception {
        store.add("locations", new JSONObject()
                .put("location", r.header("X-Current-Location"))
                .put("mls", r.header("X-Last-Mlsnumber"))
                .put("udid", r.header("X-Udid")));
        return Reply.json(status("success", "Location stored", null));
    }

    private static JSONObject status(String status, String message, String error) throws Exception {
        return new JSONObject()
                .put("status", status)
                .put("message", message == null ? JSONObject.NULL : message)
                .put("error_message", error == null ? JSONObject.NULL : error);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
