package com.aldevex.chat;

import static org.junit.Assert.*;

import com.aldevex.BaseApplication;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.stub.StubBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

	@Before
	public void setUp() {
		StubBackend.start().pointApp();
		login("pat.morgan@example.com", "harbor-view-7");
		ChatService.getInstance().reset();
	}

	private static void login(String username, String password) {
		BaseApplication.getPreferences().edit().putString("username", username).putString("password", password).commit();
	}

	@Test
	public void validateLoginAndLoadConversationFromTheChatServer() throws Exception {
		assertTrue(ChatService.getInstance().validateLogin().getResult());
		assertEquals("u-pat", ChatService.getInstance().getCurrentParticipant().getUserId());
		assertEquals("verified-agent", ChatService.getInstance().getCurrentParticipant().getMembershipName());

		ChatConversation conversation = ChatManager.getInstance().loadConversation("post-1", 2, false).get();
		assertEquals(2, conversation.getMessages().size());
		ChatMessage last = conversation.getMessages().get(1);
		assertEquals("m3", last.getUuid());
		assertEquals("u-ann", last.getSenderUuid());
		assertEquals("Ann Buyer", last.getSenderName());
		assertEquals(1765001200000L, conversation.getLastMessageSentAt().getTime());
		assertEquals(2, conversation.getParticipants().size());
		assertEquals("Ann Buyer", conversation.getConversationTitle(ChatService.getInstance().getCurrentParticipant()));
		assertFalse(conversation.isPlaceholderConversation());
	}

	@Test
	public void refusedLoginAndForeignConversationsFail() throws Exception {
		try {
			ChatManager.getInstance().loadConversation("post-2", 5, false).get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		login("pat.morgan@example.com", "wrong");
		assertFalse(ChatService.getInstance().validateLogin().getResult());
		assertNull(ChatService.getInstance().getCurrentParticipant());
		try {
			ChatManager.getInstance().loadConversation("post-1", 5, false).get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof ChatAuthenticationException);
		}
	}
}
