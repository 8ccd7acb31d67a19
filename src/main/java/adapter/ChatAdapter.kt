/*
 * Keeps a private copy of a conversation's messages and shows each one as a RecyclerView row.
 * Callers change the rows only through appendMessage, removeMessage and replaceMessage. Each of
 * these edits the copy first and then sends the matching notify call, so only that row is redrawn.
 * getItemViewType picks one of three row kinds for each message, and onCreateViewHolder chooses
 * the layout from that kind. onBindViewHolder asks for the kind again to set the row's side and
 * background. Taps are passed to the listener with the row's position at the moment of the tap.
 */
package adapter

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.R
import com.aldevex.chat.ChatService
import com.aldevex.chat.models.ChatConversation
import com.aldevex.chat.models.ChatMessage
import com.aldevex.chat.models.ChatProgressMessage

/**
 * The rows of a chat: the system's messages on the left, the user's on the right, and the
 * progress row while a reply is on its way. In the on-boarding every message not from the system
 * is the user's. Messages are matched by identity.
 */
class ChatAdapter(
    context: Context,
    conversation: ChatConversation,
    private val onBoarding: Boolean,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView? = view.findViewById(R.id.chat_message_text)
    }

    private val inflater = LayoutInflater.from(context)
    /**
     * The constructor copies the list, so later changes to conversation.messages do not reach the
     * rows. The message objects themselves are shared.
     */
    private val messages = ArrayList<ChatMessage>(conversation.messages)

    fun appendMessage(message: ChatMessage) {
        messages.add(message)
        notifyItemInserted(messages.size - 1)
    }

    fun removeMessage(message: ChatMessage) {
        val index = indexOf(message)
        if (index >= 0) {
            messages.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun replaceMessage(old: ChatMessage, new: ChatMessage) {
        val index = indexOf(old)
        if (index < 0) {
            // A missing old message is treated as a new one, and the replacement goes to the end.
            // This happens, for example, when the old message was already removed.
            appendMessage(new)
        } else {
            messages[index] = new
            notifyItemChanged(index)
        }
    }

    fun containsMessage(message: ChatMessage): Boolean = indexOf(message) >= 0

    /**
     * Compares with ===, so an equal message that is a different object is not found. When the
     * same object is in the list twice, the first index wins.
     */
    private fun indexOf(message: ChatMessage) = messages.indexOfFirst { it === message }

    override fun getItemCount(): Int = messages.size

    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        return when {
            // The progress row is one shared object, so it is tested first, before any sender
            // test.
            message === ChatProgressMessage.getInstance() -> TYPE_PROGRESS
            message.senderUuid == ChatService.getSystemUserId() -> TYPE_SYSTEM
            // With onBoarding set, every message whose sender is not the system user lands here.
            onBoarding || message.senderUuid == ChatService.getInstance().currentParticipant?.userId -> TYPE_OWN
            else -> TYPE_SYSTEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (viewType == TYPE_PROGRESS) R.layout.list_chat_progress else R.layout.list_chat_message
        return ViewHolder(inflater.inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A progress row may have no chat_message_text view. findViewById then leaves text null
        // and binding stops here.
        val text = holder.text ?: return
        text.text = messages[position].text
        val own = getItemViewType(position) == TYPE_OWN
        (text.layoutParams as FrameLayout.LayoutParams).gravity = if (own) Gravity.END else Gravity.START
        text.setBackgroundResource(if (own) R.drawable.bg_chat_message_own else R.drawable.bg_chat_message_system)
        // adapterPosition is read when the tap happens, so a row moved by later inserts or
        // removals reports its current index. It is RecyclerView.NO_POSITION (-1) once the row is
        // gone.
        holder.itemView.setOnClickListener { listener.onItemClick(it, holder.adapterPosition) }
    }

    companion object {
        private const val TYPE_SYSTEM = 0
        private const val TYPE_OWN = 1
        private const val TYPE_PROGRESS = 2
    }
}
