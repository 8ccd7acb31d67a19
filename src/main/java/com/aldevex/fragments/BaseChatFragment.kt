/*
 * Builds a chat screen from fragment_base_chat in createView and fills the lateinit fields in
 * order. The conversation and chat user are set first, because the subclass's createAdapter reads
 * them. The layout manager and adapter come next, and then the empty state, which reads the
 * adapter's count. refresh and setupEmptyState use these fields, so they need createView to have
 * run. Subclasses replace the adapter when new data arrives.
 */
package com.aldevex.fragments

import adapter.ChatAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.R
import com.aldevex.chat.ChatService
import com.aldevex.chat.models.ChatConversation
import com.aldevex.chat.models.ChatParticipant
import com.aldevex.widgets.ChatEditText
import viewmodel.NetworkLogViewModel

/**
 * A chat screen: the conversation's messages over a message field. Subclasses give the layout
 * manager and adapter. The arguments carry the conversation as "conversations".
 */
abstract class BaseChatFragment : Fragment(), ChatAdapter.OnItemClickListener {

    /**
     * Lets subclasses expose the message field; ChatMessagesFragment returns mEditText.
     */
    abstract val editText: ChatEditText

    lateinit var mEditText: ChatEditText
    lateinit var mBaseLayout: View
    lateinit var emptyStateView: View
    lateinit var recyclerView: RecyclerView
    lateinit var chatAdapter: ChatAdapter
    lateinit var conversation: ChatConversation
    /** The signed-in chat user, or a guest who is not registered. */
    lateinit var chatUser: ChatParticipant

    abstract fun createLayoutManager(context: Context): LinearLayoutManager

    abstract fun createAdapter(context: Context): ChatAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createView(inflater, container, savedInstanceState)

    open fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // A missing argument gives an empty conversation, so the lateinit field is always set
        // before createAdapter runs.
        conversation = arguments?.getParcelable("conversations") ?: ChatConversation()
        // With nobody signed in, a participant with empty fields stands for the guest.
        chatUser = ChatService.getInstance().currentParticipant ?: ChatParticipant("", "", "", "", "", "", null)
        val view = inflater.inflate(R.layout.fragment_base_chat, container, false)
        mBaseLayout = view
        mEditText = view.findViewById(R.id.chat_edit_text)
        emptyStateView = view.findViewById(R.id.chat_empty_state)
        recyclerView = view.findViewById(R.id.chat_recycler_view)
        recyclerView.layoutManager = createLayoutManager(context)
        // Must follow the conversation assignment above, since a subclass adapter is built from
        // it.
        chatAdapter = createAdapter(context)
        recyclerView.adapter = chatAdapter
        // Runs after the adapter is attached, because it decides from the adapter's item count.
        setupEmptyState()
        return view
    }

    /** Shows the latest messages. */
    open fun refresh() {
        // Without a view the lateinit views may be unset, so nothing is done.
        if (view == null) return
        setupEmptyState()
        // Scrolls to the last item; with 12 messages that is position 11. An empty list is left
        // alone.
        if (chatAdapter.itemCount > 0) recyclerView.scrollToPosition(chatAdapter.itemCount - 1)
    }

    /** The host's back key; true when the screen handled it. */
    open fun onBackPressed(): Boolean = false

    open fun setupEmptyState() {
        emptyStateView.visibility = if (chatAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    fun getLocalizedString(resId: Int): String = getString(resId)

    /**
     * Scoped to the activity, so all fragments of one activity get the same view model.
     */
    fun networkLogViewModel(): NetworkLogViewModel =
        ViewModelProvider(requireActivity())[NetworkLogViewModel::class.java]

    /** A vertical layout manager; with [stackFromEnd] the list fills from the bottom, as chats do. */
    class LayoutManager(context: Context, stackFromEnd: Boolean) : LinearLayoutManager(context) {
        init {
            // Set in init because LinearLayoutManager's one-argument constructor has no
            // stackFromEnd parameter.
            this.stackFromEnd = stackFromEnd
        }
    }
}
