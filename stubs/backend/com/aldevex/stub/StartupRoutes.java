package com.aldevex.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

/**
 * The startup and on-boarding routes: the agent identity and agent look-up (stubs/data/agents.json), the startup
 * server messages and the chat on-boarding steps (stubs/data/onboarding.json), and the push token
 * registration (GraphQL RegisterNotificationToken, kept in the "push_tokens" list).
 */
final class StartupRoutes {

    private StartupRoutes() { }

    static void register(StubBackend b) {
        Store store = b.store();
        b.route("GET", "/agent/identity/{code}", r -> identity(store, r));
        b.route("GET", "/agent/profile/{code}/{agentId}", r -> agent(store, r));
        b.route("GET", "/startup/messages/{code}", r -> {
            JSONArray messages = store.object("onboarding").getJSONObject("server_messages").optJSONArray(r.param("code"));
            return StubBackend.Reply.json(new JSONObject().put("messages", messages != null ? messages : new JSONArray()));
        });
        b.route("POST", "/chat/onboarding", r -> onBoarding(store, r));
        b.graphql("RegisterNotificationToken", (variables, r) -> registerToken(store, variables));
    }

    /** The brand's agent for this install (the given agent_id when the brand has it), with a new message id. */
    private static StubBackend.Reply identity(Store store, StubBackend.Request r) throws JSONException {
        JSONObject agent = brandAgent(store, r.param("code"), r.query("agent_id"));
        if (agent == null) {
            return StubBackend.Reply.json(new JSONObject().put("status", "error").put("error_message", "Unknown brand"));
        }
        String messageId = "msg-" + UUID.randomUUID();
        store.add("identities", new JSONObject().put("agent_id", agent.getString("agent_id"))
                .put("message_id", messageId).put("os_version", r.query("os_version")));
        return StubBackend.Reply.json(new JSONObject().put("status", "success")
                .put("agent_id", agent.getString("agent_id")).put("message_id", messageId));
    }

    private static StubBackend.Reply agent(Store store, StubBackend.Request r) throws JSONException {
        JSONObject agent = store.find("agents", "agent_id", r.param("agentId"));
        if (agent == null || !r.param("code").equals(agent.optString("short_code"))) {
            return StubBackend.Reply.status(404, "No agent " + r.param("agentId"));
        }
        return StubBackend.Reply.json(agent);
    }

    private static JSONObject brandAgent(Store store, String code, String agentId) throws JSONException {
        JSONObject first = null;
        JSONArray agents = store.list("agents");
        for (int i = 0; i < agents.length(); i++) {
            JSONObject agent = agents.getJSONObject(i);
            if (code.equals(agent.optString("short_code"))) {
                if (agentId == null || agentId.equals(agent.optString("agent_id"))) {
                    return agent;
                }
                if (first == null) {
                    first = agent;
                }
            }
        }
        return first;
    }

    /**
     * The answers so far come in; the step they answer ("step") and its answer choose the next
     * step. Without a step, a request carrying an email (an account made elsewhere) goes to the
     * "account" step and any other to the "start" step.
     */
    private static StubBackend.Reply onBoarding(Store store, StubBackend.Request r) throws JSONException {
        JSONObject data = store.object("onboarding");
        JSONObject steps = data.getJSONObject("steps");
        JSONObject value = r.json();
        String next;
        JSONArray messages = new JSONArray();
        if (!value.has("step")) {
            next = data.getString(value.has("email") ? "account" : "start");
        } else {
            JSONObject step = steps.optJSONObject(value.getString("step"));
            if (step == null) {
                return StubBackend.Reply.status(400, "Unknown step " + value.getString("step"));
            }
            String answer = value.optString(step.getJSONObject("action").optString("key"), "");
            if (step.has("pattern") && !answer.matches(step.getString("pattern"))) {
                // the same step again
                next = value.getString("step");
                messages.put(fill(step.getString("invalid"), value));
            } else {
                Object rule = step.get("next");
                next = rule instanceof JSONObject ? ((JSONObject) rule).optString(answer, null) : (String) rule;
                if (next == null) {
                    return StubBackend.Reply.status(400, "No step after answer " + answer);
                }
            }
        }
        JSONObject step = steps.getJSONObject(next);
        if (messages.length() == 0) {
            JSONArray texts = step.getJSONArray("messages");
            for (int i = 0; i < texts.length(); i++) {
                messages.put(fill(texts.getString(i), value));
            }
        }
        JSONObject action = new JSONObject(step.getJSONObject("action").toString()).put("step", next);
        return StubBackend.Reply.json(new JSONObject().put("messages", messages).put("action", action));
    }

    /** Puts the answers into a message's {key} places. */
    private static String fill(String text, JSONObject value) throws JSONException {
        for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
            String key = keys.next();
            text = text.replace("{" + key + "}", value.optString(key));
        }
        return text;
    }

    /** Keeps one token per device. */
    private static JSONObject registerToken(Store store, JSONObject variables) throws StubBackend.GraphQlError, JSONException {
        JSONObject input = variables.optJSONObject("input");
        if (input == null || input.optString("token").isEmpty() || input.optString("deviceId").isEmpty()) {
            throw new StubBackend.GraphQlError("A token and a device id are required");
        }
        JSONObject existing = store.find("push_tokens", "deviceId", input.getString("deviceId"));
        if (existing != null) {
            existing.put("token", input.getString("token"));
        } else {
            store.add("push_tokens", new JSONObject(input.toString()));
        }
        return new JSONObject().put("setNotificationTokenDetails",
                new JSONObject().put("notificationToken", new JSONObject().put("token", input.getString("token"))));
    }
}
