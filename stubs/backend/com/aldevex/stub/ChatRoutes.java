package com.aldevex.stub;

import com.aldevex.stub.StubBackend.GraphQlError;
import com.aldevex.stub.StubBackend.Reply;
import com.aldevex.stub.StubBackend.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The contacts GraphQL operations (contacts.json, paged by cursor; MLS logins checked against
 * mls_accounts.json) and the chat server (chat_participants.json, chat_conversations.json; the
 * chat login is a user of users.json sent as HTTP basic authentication).
 */
final class ChatRoutes {

    /** Contacts per page. */
    static final int PAGE_SIZE = 2;

    private static final String[] CONTACT_FIELDS = {
            "id", "serverId", "firstName", "lastName", "phone", "note", "emails", "phoneNumbers", "chats", "sourceTypes", "tags"};

    private ChatRoutes() { }

    static void register(StubBackend b) {
        Store store = b.store();
        // each query sets "flag" from its own field: true = leave out of this list
        b.graphql("AgentContacts", (v, r) -> contacts(store, v, "agentHidden", false));
        b.graphql("MlsContacts", (v, r) -> contacts(store, v, "optedOut", true));
        b.graphql("MlsContactsFiltered", (v, r) -> contacts(store, v, "mlsHidden", true));

        b.route("POST", "/chat/login", r -> {
            JSONObject user = chatUser(store, r);
            JSONObject reply = new JSONObject().put("result", user != null);
            return Reply.json(user == null ? reply : reply.put("participant", user));
        });
        b.route("GET", "/chat/conversations", r -> {
            JSONObject user = chatUser(store, r);
            if (user == null) {
                return Reply.status(401, "Chat login refused");
            }
            JSONArray list = new JSONArray();
            JSONArray all = store.list("chat_conversations");
            for (int i = 0; i < all.length(); i++) {
                if (includes(all.getJSONObject(i), user)) {
                    list.put(conversation(store, all.getJSONObject(i), 1));
                }
            }
            return Reply.json(list);
        });
        b.route("GET", "/chat/conversations/{postId}", r -> {
            JSONObject user = chatUser(store, r);
            if (user == null) {
                return Reply.status(401, "Chat login refused");
            }
            JSONObject found = store.find("chat_conversations", "postId", r.param("postId"));
            if (found == null || !includes(found, user)) {
                return Reply.status(404, "No conversation " + r.param("postId"));
            }
            String limit = r.query("limit");
            return Reply.json(conversation(store, found, limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit)));
        });
    }

    /** One page of an agent's contacts after the cursor "c<offset>"; null cursor = first page. */
    private static JSONObject contacts(Store store, JSONObject v, String flagField, boolean mls) throws Exception {
        String agentId = v.getString("agentId");
        if (mls && !mlsLoginValid(store, agentId, v.optString("mlsUsername", null), v.optString("mlsPassword", null))) {
            throw new GraphQlError("MLS login refused");
        }
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = store.list("contacts");
        for (int i = 0; i < all.length(); i++) {
            if (agentId.equals(all.getJSONObject(i).optString("agentId"))) {
                mine.add(all.getJSONObject(i));
            }
        }
        String cursor = v.isNull("cursor") ? null : v.optString("cursor", null);
        int start = 0;
        if (cursor != null) {
            if (!cursor.matches("c\\d+")) {
                throw new GraphQlError("Bad cursor " + cursor);
            }
            start = Integer.parseInt(cursor.substring(1));
        }
        int end = Math.min(start + PAGE_SIZE, mine.size());
        JSONArray edges = new JSONArray();
        for (int i = start; i < end; i++) {
            JSONObject contact = new JSONObject();
            for (String field : CONTACT_FIELDS) {
                contact.put(field, mine.get(i).has(field) ? mine.get(i).get(field) : JSONObject.NULL);
            }
            contact.put("flag", mine.get(i).optBoolean(flagField));
            edges.put(new JSONObject().put("contact", contact));
        }
        JSONObject pageInfo = new JSONObject().put("hasNextPage", end < mine.size()).put("endCursor", "c" + end);
        return new JSONObject().put("contacts", new JSONObject().put("connection",
                new JSONObject().put("pageInfo", pageInfo).put("edges", edges)));
    }

    private static boolean mlsLoginValid(Store store, String agentId, String username, String password) throws Exception {
        JSONArray accounts = store.list("mls_accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (agentId.equals(a.optString("agentId")) && a.optString("username").equals(username)
                    && a.optString("password").equals(password)) {
                return true;
            }
        }
        return false;
    }

    /** The chat participant of the user named by the request's basic authentication, or null. */
    private static JSONObject chatUser(Store store, Request r) throws Exception {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] login = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JSONObject user = store.find("users", "username", login[0]);
        if (user == null || login.length < 2 || !login[1].equals(user.optString("password"))) {
            return null;
        }
        return store.find("chat_participants", "username", login[0]);
    }

    private static boolean includes(JSONObject conversation, JSONObject user) throws Exception {
        JSONArray ids = conversation.getJSONArray("participantIds");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(user.getString("userId"))) {
                return true;
            }
        }
        return false;
    }

    /** The conversation as the app reads it, with its last {limit} messages. */
    private static JSONObject conversation(Store store, JSONObject stored, int limit) throws Exception {
        JSONArray participants = new JSONArray();
        JSONArray ids = stored.getJSONArray("participantIds");
        for (int i = 0; i < ids.length(); i++) {
            participants.put(store.find("chat_participants", "userId", ids.getString(i)));
        }
        JSONArray all = stored.getJSONArray("messages");
        JSONArray messages = new JSONArray();
        long last = 0;
        for (int i = Math.max(0, all.length() - limit); i < all.length(); i++) {
            JSONObject m = new JSONObject(all.getJSONObject(i).toString());
            JSONObject sender = store.find("chat_participants", "userId", m.getString("senderUuid"));
            m.put("senderName", sender == null ? null : sender.optString("firstName") + " " + sender.optString("lastName"));
            m.put("lastActionTime", m.getLong("sentTime"));
            messages.put(m);
        }
        for (int i = 0; i < all.length(); i++) {
            last = Math.max(last, all.getJSONObject(i).getLong("sentTime"));
        }
        return new JSONObject().put("postId", stored.getString("postId")).put("chatToUrl", stored.getString("chatToUrl"))
                .put("placeholder", false).put("lastMessageSentAt", last)
                .put("participants", participants).put("messages", messages);
    }
}
