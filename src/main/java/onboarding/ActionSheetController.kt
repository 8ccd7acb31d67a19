package onboarding

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.aldevex.R
import com.aldevex.chat.ChatService
import com.aldevex.chat.models.ChatMessage
import com.aldevex.chat.on_boarding.models.OnBoardingAction
import com.aldevex.chat.on_boarding.models.OnBoardingButtons
import com.aldevex.chat.on_boarding.models.OnBoardingInput
import com.aldevex.chat.on_boarding.models.OnBoardingPermission
import com.aldevex.chat.on_boarding.models.OnBoardingRequest
import com.aldevex.chat.exceptions.ChatPermissionException
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import config.AppConfig
import logging.Logger
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The on-boarding's input area under the chat: the current step's buttons or text field. It runs
 * the steps (sending the answers, showing the replies) and keeps the steps shown, for going back.
 */
class ActionSheetController(
    view: View,
    activity: Activity?,
    private val listener: Listener,
    host: Fragment
) {

    interface Listener {
        fun requestPermissions(currentAction: OnBoardingAction, currentValue: JsonElement, vararg permissions: String)
        fun setNextAction(action: OnBoardingAction, value: JsonElement)
        fun onLoginRequested(username: String?, password: String?)
        fun addMessage(message: ChatMessage, delayMs: Int)
        fun addMessageWithProgress(message: ChatMessage, delayMs: Int)
        fun addProgressMessage()
        fun showProgress()
        fun sendMessage(messageText: CharSequence, showLoading: Boolean)
        fun isViewAttached(): Boolean
    }

    private val sheet: View = view.findViewById(R.id.chat_action_sheet)
    private val buttonContainer: ViewGroup = view.findViewById(R.id.chat_button_container)
    private val inputRow: View = view.findViewById(R.id.chat_input_row)
    private val input: EditText = view.findViewById(R.id.chat_input)
    private val sendButton: Button = view.findViewById(R.id.chat_send)
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The interactive steps shown so far, each with the value it was shown with. */
    private val history = ArrayList<Pair<OnBoardingAction, String>>()
    /** True while a step waits for the user. */
    private var awaiting = false
    /** Counts the requests sent; a reply to an older one is dropped. */
    private var requestCount = 0
    private var inputAction: OnBoardingInput? = null
    private var inputValue: JsonElement? = null

    val visibility: Int
        get() = sheet.visibility

    fun setUp() {
        sheet.visibility = View.GONE
        sendButton.setOnClickListener { submitInput() }
        refreshBranding()
    }

    /**
     * With [active] the step is performed (and its permissions asked for when missing); without,
     * a past step's buttons are only drawn again.
     */
    fun handleAction(action: OnBoardingAction?, value: JsonElement?, active: Boolean) {
        if (action == null) return
        if (!active) {
            if (action is OnBoardingButtons) showButtons(action, value, false)
            return
        }
        try {
            action.evaluate(value, this)
        } catch (e: ChatPermissionException) {
            if (action is OnBoardingPermission) {
                listener.requestPermissions(action, value ?: JsonObject(), *action.permissions.toTypedArray())
            }
        }
    }

    /** Goes back to the step before the current one; false when there is none. */
    fun handleBack(action: OnBoardingAction?): Boolean {
        if (awaiting) {
            if (history.size < 2) return false
            history.removeAt(history.size - 1)
        }
        val (previous, previousValue) = history.lastOrNull() ?: return false
        // a reply still on its way belongs to the step left behind
        requestCount++
        listener.setNextAction(previous, JsonParser.parseString(previousValue))
        showAgain(previous, previousValue)
        return true
    }

    /** Answers a permission step with whether the permissions are now granted. */
    fun onPermissionResult(action: OnBoardingAction, value: JsonElement) {
        val granted = action !is OnBoardingPermission || hasPermissions(action.permissions)
        submit(action, value, if (granted) OnBoardingPermission.GRANTED else OnBoardingPermission.DENIED)
    }

    fun hasPermissions(permissions: List<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(sheet.context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun showButtons(action: OnBoardingButtons, value: JsonElement?, enabled: Boolean) {
        inputRow.visibility = View.GONE
        buttonContainer.removeAllViews()
        for (choice in action.buttons.orEmpty()) {
            val button = Button(sheet.context)
            button.text = choice.label
            button.isEnabled = enabled && !choice.used
            button.setOnClickListener {
                choice.used = true
                listener.sendMessage(choice.label, false)
                submit(action, value, choice.value)
            }
            buttonContainer.addView(button)
        }
        buttonContainer.visibility = View.VISIBLE
        applyBranding()
        if (enabled) await(action, value)
    }

    fun showInput(action: OnBoardingInput, value: JsonElement?) {
        buttonContainer.visibility = View.GONE
        inputRow.visibility = View.VISIBLE
        inputAction = action
        inputValue = value
        input.hint = action.hint
        input.inputType = if (action.secret) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT
        }
        input.setText("")
        input.isEnabled = true
        sendButton.isEnabled = true
        await(action, value)
    }

    /** Stores the answer and sends the answers so far to the server. */
    fun submit(action: OnBoardingAction, value: JsonElement?, answer: String) {
        val answered = action.answer(value, answer)
        val request = OnBoardingRequest()
        listener.setNextAction(request, answered)
        send(request, answered)
    }

    fun send(request: OnBoardingRequest, value: JsonElement?) {
        awaiting = false
        setControlsEnabled(false)
        if (!request.silent) listener.addProgressMessage()
        val count = ++requestCount
        thread(name = "OnBoardingRequest") {
            val reply = try {
                OnBoardingRequest.post(value)
            } catch (e: Exception) {
                Logger.e(e, "On-boarding request failed")
                null
            }
            mainHandler.post {
                if (count == requestCount && listener.isViewAttached()) showReply(reply, value)
            }
        }
    }

    private fun showReply(reply: OnBoardingRequest.Reply?, value: JsonElement?) {
        listener.showProgress()
        if (reply == null) {
            listener.addMessage(systemMessage(sheet.context.getString(R.string.on_boarding_error)), 0)
            // offer the last step again
            history.lastOrNull()?.let { (action, actionValue) -> showAgain(action, actionValue) }
            return
        }
        reply.messages.forEachIndexed { i, text -> listener.addMessageWithProgress(systemMessage(text), i * MESSAGE_DELAY_MS) }
        val next = reply.action ?: return
        val nextValue = value ?: JsonObject()
        listener.setNextAction(next, nextValue)
        handleAction(next, nextValue, true)
    }

    fun login(value: JsonElement?) {
        awaiting = false
        sheet.visibility = View.GONE
        val answers = value as? JsonObject
        listener.onLoginRequested(answers?.get("email")?.asString, answers?.get("password")?.asString)
    }

    fun saveState(outState: Bundle) {
        outState.putParcelableArrayList(KEY_HISTORY, ArrayList(history.map { it.first }))
        outState.putStringArrayList(KEY_HISTORY_VALUES, ArrayList(history.map { it.second }))
        outState.putBoolean(KEY_AWAITING, awaiting)
    }

    /** Restores the steps shown and, when one was waiting for the user, shows it again. */
    fun restoreState(savedState: Bundle) {
        savedState.classLoader = OnBoardingAction::class.java.classLoader
        val actions = savedState.getParcelableArrayList<OnBoardingAction>(KEY_HISTORY) ?: return
        val values = savedState.getStringArrayList(KEY_HISTORY_VALUES) ?: return
        history.clear()
        history.addAll(actions.zip(values))
        val last = history.lastOrNull()
        if (savedState.getBoolean(KEY_AWAITING) && last != null) {
            handleAction(last.first, JsonParser.parseString(last.second), true)
        }
    }

    /** The agent's branding has loaded: colour the controls with it. */
    fun refreshBranding() {
        applyBranding()
    }

    private fun applyBranding() {
        val value = AppConfig.getInstance().getString("mraPrimaryColor")
        if (value.isNullOrEmpty()) return
        val color = try {
            Color.parseColor(value)
        } catch (e: IllegalArgumentException) {
            return
        }
        sendButton.setTextColor(color)
        for (i in 0 until buttonContainer.childCount) {
            (buttonContainer.getChildAt(i) as? Button)?.setTextColor(color)
        }
    }

    private fun await(action: OnBoardingAction, value: JsonElement?) {
        sheet.visibility = View.VISIBLE
        awaiting = true
        if (history.lastOrNull()?.first != action) history.add(action to (value ?: JsonObject()).toString())
    }

    private fun showAgain(action: OnBoardingAction, value: String) {
        if (action is OnBoardingButtons) action.buttons?.forEach { it.reset() }
        handleAction(action, JsonParser.parseString(value), true)
    }

    private fun setControlsEnabled(enabled: Boolean) {
        for (i in 0 until buttonContainer.childCount) buttonContainer.getChildAt(i).isEnabled = enabled
        input.isEnabled = enabled
        sendButton.isEnabled = enabled
    }

    private fun submitInput() {
        val action = inputAction ?: return
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        input.setText("")
        listener.sendMessage(if (action.secret) "\u2022".repeat(text.length) else text, false)
        submit(action, inputValue, text)
    }

    private fun systemMessage(text: String) = ChatMessage(ChatService.getSystemUserId(), text, UUID.randomUUID().toString())

    companion object {
        private const val MESSAGE_DELAY_MS = 400
        private const val KEY_HISTORY = "actionSheetHistory"
        private const val KEY_HISTORY_VALUES = "actionSheetHistoryValues"
        private const val KEY_AWAITING = "actionSheetAwaiting"
    }
}
