/*
 * Shows one conversation read-only. The base view is built first with the empty conversation and
 * the input hidden. Then, if a chat URL was given, the conversation is looked up and its messages
 * loaded on the IO dispatcher. The adapter is rebuilt around the loaded conversation, because the
 * first one was made from the empty one. Authentication errors go to ChatService's error display,
 * and any other failure is logged.
 */
package com.aldevex.fragments

import adapter.ChatAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldevex.R
import com.aldevex.chat.ChatManager
import com.aldevex.chat.ChatService
import com.aldevex.chat.exceptions.ChatAuthenticationException
import com.aldevex.chat.models.ChatConversation
import com.aldevex.widgets.ChatEditText
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger

/**
 * A conversation's messages, loaded from the chat server with the participants named from the
 * phone book. The argument "selectedConversation" is the conversation's chat URL; without it the
 * screen is a new, empty chat.
 */
class ChatMessagesFragment : BaseChatFragment() {

    override val editText: ChatEditText
        get() = mEditText

    /**
     * stackFromEnd is true, so messages fill from the bottom like a chat.
     */
    override fun createLayoutManager(context: Context): LinearLayoutManager = LayoutManager(context, true)

    override fun createAdapter(context: Context): ChatAdapter = ChatAdapter(context, conversation, false, this)

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.createView(inflater, container, savedInstanceState)
        // The messages are read here only: the message field and the on-boarding's sheet stay hidden.
        mEditText.visibility = View.GONE
        // The action sheet comes from the shared layout and is hidden along with the field.
        view.findViewById<View>(R.id.chat_action_sheet).visibility = View.GONE
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a URL the screen keeps the empty conversation from the base class.
        val url = arguments?.getString("selectedConversation") ?: return
        // The launch is tied to the view's lifecycle, so it is cancelled when the view is
        // destroyed and never touches a dead view.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // load blocks on the network and a future, so it runs on the IO dispatcher.
                conversation = withContext(Dispatchers.IO) { load(url) }
                // A new adapter is needed because the old one was created around the empty
                // conversation.
                chatAdapter = createAdapter(view.context)
                recyclerView.adapter = chatAdapter
                // Updates the empty state and scrolls to the newest message.
                refresh()
            } catch (e: CancellationException) {
                // Rethrown so cancellation isn't swallowed by the catch for Exception below.
                throw e
            } catch (e: ChatAuthenticationException) {
                ChatService.showAuthError(requireActivity(), e, true)
            } catch (e: Exception) {
                Logger.e(e)
            }
        }
    }

    /** Blocking: the conversation with this chat URL among the user's, with its last messages. */
    private fun load(url: String): ChatConversation {
        val service = ChatService.getInstance()
        // The cached list is searched first. The server is asked only when the URL isn't cached,
        // and a miss in both throws IOException, which onViewCreated logs.
        val known = service.conversations.find { it.chatToUrl == url }
            ?: service.fetchConversations().find { it.chatToUrl == url }
            ?: throw IOException("No conversation $url")
        try {
            // Blocks on the future for at most MESSAGE_LIMIT messages, 50, of the found
            // conversation.
            return ChatManager.getInstance().loadConversation(known.postId, MESSAGE_LIMIT, true).get()
        } catch (e: ExecutionException) {
            // Unwrapped so a ChatAuthenticationException reaches its own catch in onViewCreated
            // and isn't just logged.
            throw e.cause ?: e
        }
    }

    /**
     * Message clicks do nothing on this read-only screen.
     */
    override fun onItemClick(v: View, position: Int) {}

    companion object {
        private const val MESSAGE_LIMIT = 50

        @JvmStatic
        fun newInstance(selectedConversation: String?): ChatMessagesFragment =
            ChatMessagesFragment().apply {
                // A null URL is stored as null, and onViewCreated then leaves the chat empty.
                arguments = Bundle().apply { putString("selectedConversation", selectedConversation) }
            }
    }
}
