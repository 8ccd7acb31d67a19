/*
 * Plain event classes posted during startup: errors, stage markers, batches of server messages,
 * and sync requests.
 */
package events

/** A startup failure to show the user. */
class ErrorEvent(val code: Int, val title: String?, val message: String?)

/** A startup stage reached: 1 agent identity stored, 0 startup tasks done, 2 startup finished. */
class StartupStageEvent(val stage: Int)

/** Messages from the server to show the user before startup goes on. */
class ServerMessageBatch {
    /**
     * Each message may carry a URL for OK and its own button labels; any of these can be null.
     */
    class ServerMessage(
        val title: String?,
        val message: String?,
        val okUrl: String?,
        val okButton: String?,
        val cancelButton: String?
    )

    /**
     * add appends, so messages keep the order they arrived in.
     */
    val messages = mutableListOf<ServerMessage>()

    fun add(title: String?, message: String?, okUrl: String?, okButton: String?, cancelButton: String?) {
        messages.add(ServerMessage(title, message, okUrl, okButton, cancelButton))
    }
}

/** Asks the chat sync to run. */
class SyncRequestEvent(val full: Boolean, val contacts: Boolean, val quietly: Boolean)
