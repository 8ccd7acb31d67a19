package com.aldevex.stub;

import com.aldevex.stub.StubBackend.GraphQlError;
import com.aldevex.stub.StubBackend.Reply;
import com.aldevex.stub.StubBackend.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity feed: pages of feed_events (newest first) by cursor, the contact-from-lead
 * GraphQL operations over feed_leads, and AgentLinks over agent_links.
 */
final class FeedRoutes {

    private FeedRoutes() { }

    static void register(StubBackend b) {
        Store store = b.store();
        b.route("GET", "/activity-feed", r -> feedPage(store, r));
        b.graphql("ContactDetail", (v, r) -> contactFromLead(store, v, false));
        b.graphql("ContactDetailMls", (v, r) -> contactFromLead(store, v, true));
        b.graphql("ContactDetailMlsLegacy", (v, r) -> contactFromLead(store, v, true));
        b.graphql("AgentLinks", (v, r) -> new JSONObject().put("agent", new JSONObject().put("links", store.list("agent_links"))));
    }

    /**
     * ?limit=N and one of: cursor=after:ID (older than ID), cursor=before:ID (newer than ID),
     * anchor=ID&amp;above=K (from K events above ID), nothing (the newest). The reply's cursors are
     * null at either end of the feed.
     */
    private static Reply feedPage(Store store, Request r) throws Exception {
        JSONArray events = store.list("feed_events");
        int n = events.length();
        int limit = r.query("limit") == null ? 20 : Integer.parseInt(r.query("limit"));
        String cursor = r.query("cursor");
        int start;
        int end;
        if (cursor != null) {
            int at = indexOf(events, cursor.substring(cursor.indexOf(':') + 1));
            if (at < 0 || !(cursor.startsWith("after:") || cursor.startsWith("before:"))) {
                return Reply.status(400, "Bad cursor " + cursor);
            }
            start = cursor.startsWith("after:") ? at + 1 : Math.max(0, at - limit);
            end = cursor.startsWith("after:") ? Math.min(n, start + limit) : at;
        } else {
            int anchor = r.query("anchor") == null ? -1 : indexOf(events, r.query("anchor"));
            int above = r.query("above") == null ? 0 : Integer.parseInt(r.query("above"));
            start = anchor < 0 ? 0 : Math.max(0, anchor - above);
            end = Math.min(n, start + limit);
        }
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++) {
            page.put(events.get(i));
        }
        return Reply.json(new JSONObject()
                .put("events", page)
                .put("prevCursor", start > 0 && end > start ? "before:" + id(events, start) : JSONObject.NULL)
                .put("nextCursor", end < n && end > start ? "after:" + id(events, end - 1) : JSONObject.NULL));
    }

    /** The contacts made from the lead; the MLS operations need the MLS login. */
    private static JSONObject contactFromLead(Store store, JSONObject v, boolean mls) throws Exception {
        if (mls && (v.optString("mlsUsername").isEmpty() || v.optString("mlsPassword").isEmpty())) {
            throw new GraphQlError("MLS credentials required");
        }
        JSONArray contacts = new JSONArray();
        JSONArray leads = store.list("feed_leads");
        for (int i = 0; i < leads.length(); i++) {
            JSONObject lead = leads.getJSONObject(i);
            if (lead.optString("sourceType").equals(v.optString("sourceType"))
                    && lead.optString("leadId").equals(v.optString("leadId"))) {
                contacts.put(new JSONObject(lead.getJSONObject("contact").toString()).put("__typename", "Contact"));
            }
        }
        return new JSONObject().put("agent", new JSONObject()
                .put("contactFromLead", new JSONObject().put("contacts", contacts)));
    }

    private static int indexOf(JSONArray events, String id) {
        for (int i = 0; i < events.length(); i++) {
            if (id.equals(id(events, i))) {
                return i;
            }
        }
        return -1;
    }

    private static String id(JSONArray events, int i) {
        return events.optJSONObject(i).optString("id");
    }
}
