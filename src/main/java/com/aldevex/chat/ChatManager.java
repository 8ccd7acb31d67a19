/*
 * Runs each conversation load as a task on a shared pool, so the caller gets a Future at once. The
 * task builds a path and fetches it through the singleton ChatService's blocking call. It parses
 * the reply with that service's Gson and, if asked, fills participants from contacts before
 * returning.
 */
package com.aldevex.chat;

import com.aldevex.BaseApplication;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads single conversations from the chat server, off the calling thread.
 */
public class ChatManager {

	private static ChatManager instance;

	/**
	 * Daemon threads do not keep the process alive, and the cached pool reuses idle threads and
	 * grows as needed.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "chat-manager");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ChatManager getInstance() {
		if (instance == null) {
			instance = new ChatManager();
		}
		return instance;
	}

	private ChatManager() { }

	/**
	 * The conversation of a post with its last {@code messageLimit} messages. With
	 * {@code enrichFromContacts} each participant gets name and photo from the phone book
	 * ({@link ContactLookup}). The future fails with ChatAuthenticationException when the chat
	 * login is refused, and with IOException when the post has no conversation.
	 */
	public Future<ChatConversation> loadConversation(String postId, int messageLimit, boolean enrichFromContacts) {
		return executor.submit(() -> {
			ChatService service = ChatService.getInstance();
			// The post id is URI-encoded so that characters such as '/' or '?' stay inside one
			// path segment. For example, post 12 with limit 20 gives conversations/12?limit=20.
			String path = "conversations/" + android.net.Uri.encode(postId) + "?limit=" + messageLimit;
			ChatConversation conversation = service.gson.fromJson(service.call(path, null), ChatConversation.class);
			if (enrichFromContacts) {
				for (ChatParticipant participant : conversation.getParticipants()) {
					ContactLookup.enrichParticipantFromContacts(BaseApplication.getInstance(), participant);
				}
			}
			return conversation;
		});
	}
}
