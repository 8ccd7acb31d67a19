/*
 * Every request goes through one blocking call method. It reads the stored login, adds basic
 * authentication, and turns 401 into ChatAuthenticationException and other failures into
 * IOException. The singleton keeps state for the screens: the participant set by validateLogin,
 * the list replaced by fetchConversations or a background sync, and the listing a chat is about.
 * Sync requests arrive over the event bus once getInstance has registered the instance, and each
 * successful sync posts ConversationsSyncedEvent.
 */
package com.aldevex.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.chat.events.ConversationsSyncedEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.search.HomeAnnotation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import events.EventBus;
import events.SyncRequestEvent;
import logging.Logger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The client of the chat server at {@code <base URL>/chat/}. Every call carries the stored chat
 * login (preferences "username" and "password") as HTTP basic authentication; the server answers
 * 401 when it does not know that login. Dates travel as epoch milliseconds.
 */
public class ChatService {

	private static final String SYSTEM_USER_ID = "system";

	private static ChatService instance;

	/**
	 * A single client is reused for all calls so that connections can be shared between them.
	 */
	private final OkHttpClient client = new OkHttpClient();
	/**
	 * Package-private so that ChatManager parses conversations with the same Date adapter.
	 */
	final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
			.create();

	/**
	 * Volatile so that a value written by one thread is seen by readers on another.
	 */
	private volatile ChatParticipant currentParticipant;
	/**
	 * The list is replaced as a whole rather than changed in place, so a reader holding the old
	 * list is not disturbed by a sync.
	 */
	private volatile List<ChatConversation> conversations = new ArrayList<>();
	/**
	 * This field is kept until it is set again; reset() does not clear it.
	 */
	private HomeAnnotation contextAnnotation;

	/** The first call also subscribes the service to {@link SyncRequestEvent}. */
	public static synchronized ChatService getInstance() {
		if (instance == null) {
			instance = new ChatService();
			EventBus.register(instance);
		}
		return instance;
	}

	/** The sender id of system (bot) messages. */
	public static String getSystemUserId() {
		return SYSTEM_USER_ID;
	}

	/** Forgets the signed-in participant and the conversations, after the login changed. */
	public void reset() {
		currentParticipant = null;
		// A new empty list rather than null, so callers can iterate right after a reset.
		conversations = new ArrayList<>();
	}

	/** The signed-in chat user, known after a successful {@link #validateLogin()}; else null. */
	public ChatParticipant getCurrentParticipant() {
		return currentParticipant;
	}

	/** The listing the next chat is about (set by the listing screen before it opens the chat). */
	public void setContextAnnotation(HomeAnnotation annotation) {
		contextAnnotation = annotation;
	}

	public HomeAnnotation getContextAnnotation() {
		return contextAnnotation;
	}

	/** The conversations of the last sync, newest first. */
	public List<ChatConversation> getConversations() {
		return conversations;
	}

	/**
	 * Blocking: asks the chat server whether the stored chat login is valid. A refused login or a
	 * server that cannot be reached gives a false result.
	 */
	public LoginResult validateLogin() {
		try {
			// The empty JSON object makes call use POST. The reply must be an object with
			// participant and result fields, or a RuntimeException is caught below.
			JsonObject reply = call("login", "{}").getAsJsonObject();
			// The participant is stored before result is read, so a reply whose result is false
			// still leaves it set.
			currentParticipant = gson.fromJson(reply.get("participant"), ChatParticipant.class);
			return new LoginResult(reply.get("result").getAsBoolean());
		} catch (IOException | ChatAuthenticationException | RuntimeException e) {
			Logger.e(e);
			currentParticipant = null;
			return new LoginResult(false);
		}
	}

	/** Blocking: the recent conversations from the server, kept for {@link #getConversations()}. */
	public List<ChatConversation> fetchConversations() throws IOException, ChatAuthenticationException {
		// Errors propagate to the caller. The assignment runs only after call returns, so a failed
		// call keeps the old list.
		conversations = gson.fromJson(call("conversations", null).toString(), new TypeToken<List<ChatConversation>>() { }.getType());
		return conversations;
	}

	/**
	 * Polls the server for the recent conversations; posted by {@link SyncScheduler}. The chat list
	 * hears of them through {@link ConversationsSyncedEvent}.
	 */
	public void onEventBackgroundThread(SyncRequestEvent event) {
		try {
			// This is the same request as fetchConversations, but failures are only logged, no
			// event is posted, and the list keeps its last value.
			String json = call("conversations", null).toString();
			conversations = gson.fromJson(json, new TypeToken<List<ChatConversation>>() { }.getType());
			EventBus.post(new ConversationsSyncedEvent());
		} catch (IOException | ChatAuthenticationException | RuntimeException e) {
			Logger.e(e);
		}
	}

	/** Shows the chat sign-in error; with finishActivity the activity closes with the dialog. */
	public static void showAuthError(final Activity activity, ChatAuthenticationException e, final boolean finishActivity) {
		// The dismiss listener runs whether the dialog closes by the OK button, back or an outside
		// tap, so the activity finishes however it closes.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.chat_auth_error_title)
				.setMessage(R.string.chat_auth_error_message)
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(dialog -> {
					if (finishActivity) {
						activity.finish();
					}
				})
				.show();
	}

	/**
	 * Blocking call of {@code <base URL>/chat/<path>}: GET, or POST of the JSON body when not null.
	 */
	com.google.gson.JsonElement call(String path, String jsonBody) throws IOException, ChatAuthenticationException {
		SharedPreferences preferences = BaseApplication.getPreferences();
		// Missing preferences give empty strings, so the request still goes out with empty basic
		// credentials.
		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		Request.Builder request = new Request.Builder()
				.url(BaseApplication.getBaseUrl() + "/chat/" + path)
				.header("Authorization", okhttp3.Credentials.basic(username, password));
		// A null body leaves the builder's default GET method.
		if (jsonBody != null) {
			request.post(RequestBody.create(jsonBody, MediaType.get("application/json")));
		}
		// try-with-resources closes the response and releases its connection even when an
		// exception is thrown.
		try (Response response = client.newCall(request.build()).execute()) {
			// 401 is checked before isSuccessful so that a refused login is told apart from other
			// HTTP errors.
			if (response.code() == 401) {
				throw new ChatAuthenticationException("Chat login refused for " + username);
			}
			if (!response.isSuccessful()) {
				throw new IOException("Chat server answered " + response.code() + " for " + path);
			}
			// A malformed body makes Gson throw a JsonParseException, which is a runtime
			// exception, not IOException.
			return JsonParser.parseString(response.body().string());
		}
	}

	public static class LoginResult {
		private final boolean result;

		public LoginResult(boolean result) {
			this.result = result;
		}

		/** True when the stored chat login is valid. */
		public boolean getResult() {
			return result;
		}
	}
}
