package chatpreview

import com.aldevex.chat.models.ChatMessage

/** One message row of a conversation preview. */
data class MessageRowData(
    val subtitle: String?,
    val name: String?,
    val nameVisibility: Int,
    val text: String?,
    val message: ChatMessage
)
