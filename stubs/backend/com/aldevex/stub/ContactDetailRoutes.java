package com.aldevex.stub;

import com.aldevex.stub.StubBackend.GraphQlError;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The contact screen's GraphQL operations on contacts.json: one contact by id (plain, with chats,
 * or with emails; the last two check the MLS login in the paragon variables against
 * mls_accounts.json) and the saves of an edited contact (UpdateContact, and UpdateMlsContact with
 * the MLS login), which change the stored contact named by the input's refId.
 */
final class ContactDetailRoutes {

    private static final String[] DETAIL_FIELDS = {
            "id", "serverId", "firstName", "lastName", "phone", "note", "flag", "emails", "phoneNumbers", "chats", "sourceTypes", "tags"};
    private static final String[] FRAGMENT_FIELDS = {"id", "firstName", "lastName", "note", "phone", "emails"};

    private ContactDetailRoutes() { }

    static void register(StubBackend b) {
        Store store = b.store();
        b.graphql("Contact", (v, r) -> contact(store, v, false, DETAIL_FIELDS));
        b.graphql("ContactChats", (v, r) -> contact(store, v, true, DETAIL_FIELDS));
        b.graphql("ContactEmails", (v, r) -> contact(store, v, true, FRAGMENT_FIELDS));
        b.graphql("UpdateContact", (v, r) -> update(store, v, false));
        b.graphql("UpdateMlsContact", (v, r) -> update(store, v, true));
    }

    private static JSONObject contact(Store store, JSONObject v, boolean mls, String[] fields) throws Exception {
        JSONObject found = store.find("contacts", "id", v.getString("contactId"));
        if (found == null) {
            throw new GraphQlError("No contact " + v.getString("contactId"));
        }
        if (mls) {
            checkMlsLogin(store, found, v);
        }
        return new JSONObject().put("contact", project(found, fields));
    }

    /** Applies the input's present fields to the contact whose id (or serverId) is its refId. */
    private static JSONObject update(Store store, JSONObject v, boolean mls) throws Exception {
        JSONObject input = v.getJSONObject("input");
        String refId = input.getString("refId");
        JSONObject found = store.find("contacts", "id", refId);
        if (found == null) {
            found = store.find("contacts", "serverId", refId);
        }
        if (found == null) {
            throw new GraphQlError("No contact " + refId);
        }
        if (mls) {
            checkMlsLogin(store, found, v);
        }
        synchronized (store) {
            copy(input, "firstName", found, "firstName");
            copy(input, "lastName", found, "lastName");
            copy(input, "notes", found, "note");
            if (input.has("emailAddresses")) {
                found.put("emails", values(input.getJSONArray("emailAddresses"), "emailAddress"));
            }
            if (input.has("phoneNumbers")) {
                JSONArray phones = values(input.getJSONArray("phoneNumbers"), "phoneNumber");
                found.put("phone", phones.length() > 0 ? phones.get(0) : JSONObject.NULL);
            }
        }
        JSONObject profile = new JSONObject().put("__typename", "Profile").put("id", found.optString("serverId", refId))
                .put("name", (found.optString("firstName") + " " + found.optString("lastName")).trim());
        return new JSONObject().put("updateContact",
                new JSONObject().put("contact", project(found, FRAGMENT_FIELDS)).put("profile", profile));
    }

    private static void checkMlsLogin(Store store, JSONObject contact, JSONObject v) throws Exception {
        String username = v.isNull("paragonUsername") ? null : v.optString("paragonUsername", null);
        String password = v.isNull("paragonPassword") ? null : v.optString("paragonPassword", null);
        JSONArray accounts = store.list("mls_accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.optString("agentId").equals(contact.optString("agentId"))
                    && a.optString("username").equals(username) && a.optString("password").equals(password)) {
                return;
            }
        }
        throw new GraphQlError("MLS login refused");
    }

    private static JSONObject project(JSONObject contact, String[] fields) throws Exception {
        JSONObject out = new JSONObject().put("__typename", "Contact");
        for (String field : fields) {
            out.put(field, contact.has(field) ? contact.get(field) : JSONObject.NULL);
        }
        return out;
    }

    private static void copy(JSONObject from, String key, JSONObject to, String toKey) throws Exception {
        if (from.has(key)) {
            to.put(toKey, from.get(key));
        }
    }

    private static JSONArray values(JSONArray items, String key) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (!items.getJSONObject(i).isNull(key)) {
                out.put(items.getJSONObject(i).get(key));
            }
        }
        return out;
    }
}
