/*
 * Runs a scripted onboarding flow inside a chat screen. A current OnBoardingAction and its JSON
 * value come from the fragment arguments or from saved state, and are evaluated against an
 * ActionSheetController once the recycler view first lays out. setNextAction moves the current
 * pair into lastAction/lastValue, so the previous button step can be replayed and both steps saved
 * and restored. A permission request stores its step until the result arrives, then hands it back
 * to the sheet. A login request either finishes the activity at once when already logged in, or
 * runs LoginTask, registers for push notifications and posts progress or error messages to the
 * chat list.
 */
package com.aldevex.fragments

import adapter.ChatAdapter
import android.app.Activity
import android.content.Context
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.activityfeed.network.ActivityFeedNotificationUtil
import com.aldevex.chat.ChatService
import com.aldevex.chat.exceptions.ChatPermissionException
import com.aldevex.chat.models.ChatConversation
import com.aldevex.chat.models.ChatMessage
import com.aldevex.chat.models.ChatProgressMessage
import com.aldevex.chat.on_boarding.models.OnBoardingAction
import com.aldevex.chat.on_boarding.models.OnBoardingButtons
import com.aldevex.chat.on_boarding.models.OnBoardingRequest
import com.aldevex.chat.tasks.FcmRegisterDeviceTask
import com.aldevex.events.AccountEvent
import com.aldevex.events.AgentEvent
import com.aldevex.security.SecurityManager
import com.aldevex.util.PermissionUtils
import com.aldevex.widgets.ChatEditText
import config.AppConfig
import events.EventBus
import logging.Logger
import login.LoginTask
import onboarding.ActionSheetController
import push.PushTokenStore
import sensor.SensorHelper
import java.util.Date
import java.util.UUID

/**
 * Passed as the listener to ActionSheetController in createView and to SensorHelper, which is
 * started on attach and stopped on detach.
 */
class ChatOnBoardingFragment : BaseChatFragment(), ActionSheetController.Listener, SensorHelper.Listener {
    var actionSheet: ActionSheetController? = null
        private set
    /**
     * The step being shown; set in onCreate, from saved state, or by setNextAction.
     */
    var currentAction: OnBoardingAction? = null
        private set
    /**
     * Stays null until the first setNextAction or restore; when it is a BUTTON step it is replayed
     * on layout before the current step evaluates.
     */
    var lastAction: OnBoardingAction? = null
        private set
    var currentValue: JsonElement? = null
        private set
    var lastValue: JsonElement? = null
        private set
    /**
     * Hold the step that asked for permissions until onRequestPermissionsResult; both must be
     * non-null for the result to reach the sheet.
     */
    private var permissionAction: OnBoardingAction? = null
    private var permissionValue: JsonElement? = null
    override val editText: ChatEditText
        get() = mEditText

    private var sensorHelper = SensorHelper(this)

    /**
     * Passes the registration outcome on to PushTokenStore; a null result or any other value is
     * ignored.
     */
    class FcmRegisterCallback : FcmRegisterDeviceTask.Callback {
        override fun onRegistered(
            result: FcmRegisterDeviceTask.Result?,
            errorMessage: String?
        ) {
            if (result != null) {
                when (result) {
                    FcmRegisterDeviceTask.Result.SUCCESS -> PushTokenStore.onRegistrationSuccess()
                    FcmRegisterDeviceTask.Result.ERROR -> PushTokenStore.onRegistrationError()
                    else -> {}
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a nextAction argument the flow starts from a fresh OnBoardingRequest, and
        // without nextValue the value is an empty JSON object, so neither is null after onCreate.
        currentAction = if (arguments != null && arguments!!.containsKey("nextAction")) {
            arguments?.getParcelable<OnBoardingAction>("nextAction")
        } else {
            OnBoardingRequest()
        }
        currentValue =
            if (arguments != null && arguments!!.containsKey("nextValue")) {
                // nextValue must be JSON text; JsonParser throws on malformed input.
                JsonParser().parse(arguments?.getString("nextValue"))
            } else {
                JsonObject()
            }
        lastValue = JsonObject()
    }

    override fun createLayoutManager(context: Context): LinearLayoutManager {
        return LayoutManager(context, true)
    }

    override fun createAdapter(context: Context): ChatAdapter {
        return ChatAdapter(context, conversation, true, this)
    }

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.createView(inflater, container, savedInstanceState)
        mBaseLayout = view
        // The sheet is only built when the base view exists; the button container is shown while
        // the edit text and empty state are hidden.
        if (view != null) {
            actionSheet = ActionSheetController(view, activity, this, this)
            mBaseLayout.findViewById<View>(R.id.chat_button_container)?.visibility = View.VISIBLE
            emptyStateView.visibility = View.GONE
            mEditText.visibility = View.GONE
            actionSheet?.setUp()
        }
        return mBaseLayout
    }

    public override fun onStart() {
        super.onStart()
        EventBus.register(this)
        // Evaluation waits for the first global layout, and the listener removes itself at the
        // end, so this runs once per onStart; while the sheet is visible, nothing is evaluated or
        // refreshed.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (actionSheet?.visibility == View.VISIBLE) {
                    // the action sheet is already showing, nothing to evaluate
                } else {
                    try {
                        if (currentAction != null) {
                            // A previous BUTTON step is handed to the sheet again with false as
                            // the last flag before the current step evaluates.
                            if (lastAction != null && lastAction?.type === OnBoardingAction.ActionType.BUTTON) {
                                actionSheet?.handleAction(
                                    lastAction,
                                    lastValue,
                                    false
                                )
                            }
                            // let the current action do whatever it wants on load
                            currentAction?.evaluate(currentValue, actionSheet)
                        }
                    } catch (e: ChatPermissionException) { // when a permission is needed and not granted
                        // A ChatPermissionException from evaluate sends the current step back to
                        // the sheet with true as the last flag, and refresh still runs afterwards.
                        actionSheet?.handleAction(currentAction, currentValue, true)
                    }
                    // refresh the fragment
                    refresh()

                }
                // remove the listener no matter what
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    public override fun onStop() {
        super.onStop()
        // Paired with the register call in onStart, so events are only delivered while started.
        EventBus.unregister(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = getActivity()
        // manager stays null when there is no activity or the service is not a SensorManager;
        // start receives it either way.
        var manager: SensorManager? = null
        if (activity != null) {
            val sensorService = activity.getSystemService(Context.SENSOR_SERVICE)
            if (sensorService is SensorManager) {
                manager = sensorService
            }
        }
        sensorHelper.start(manager, SensorManager.SENSOR_DELAY_NORMAL)
    }

    public override fun onDetach() {
        super.onDetach()
        sensorHelper.stop()
    }

    override fun onBackPressed(): Boolean {
        // handleBack returns a nullable Boolean; any non-null answer, true or false, posts a
        // refresh to the view, and null is reported as not handled.
        val backHandled = actionSheet?.handleBack(currentAction)
        if (backHandled != null) {
            view?.post { refresh() }
        }
        return backHandled ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // State is written only when the sheet exists; the buttons of both steps are reset before
        // the steps are parceled.
        val sheet = actionSheet
        if (sheet != null) {
            outState.putInt("actionSheetVisibility", sheet.visibility)
            resetButtons(currentAction)
            outState.putParcelable("currentAction", currentAction)
            resetButtons(lastAction)
            outState.putParcelable("lastAction", lastAction)
            // toString on a null value gives the text "null", which JsonParser restores as
            // JsonNull rather than null.
            outState.putString("currentValue", currentValue.toString())
            outState.putString("lastValue", lastValue.toString())
            if (permissionAction != null) {
                outState.putParcelable("permissionAction", permissionAction)
            }
            if (permissionValue != null) {
                outState.putString("permissionValue", permissionValue.toString())
            }
            actionSheet?.saveState(outState)
        }
    }

    override fun setupEmptyState() {}

    /**
     * Each key is read only if present, so a missing key keeps the value set in onCreate.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("lastAction")) {
                lastAction = savedInstanceState.getParcelable("lastAction")
            }
            if (savedInstanceState.containsKey("currentAction")) {
                currentAction = savedInstanceState.getParcelable("currentAction")
            }
            if (savedInstanceState.containsKey("currentValue")) {
                currentValue = JsonParser().parse(savedInstanceState.getString("currentValue"))
            }
            if (savedInstanceState.containsKey("lastValue")) {
                lastValue = JsonParser().parse(savedInstanceState.getString("lastValue"))
            }
            if (savedInstanceState.containsKey("permissionAction")) {
                permissionAction = savedInstanceState.getParcelable("permissionAction")
            }
            if (savedInstanceState.containsKey("permissionValue")) {
                this.permissionValue = JsonParser().parse(savedInstanceState.getString("permissionValue"))
            }
            actionSheet?.restoreState(savedInstanceState)
        }
    }

    /**
     * Only BUTTON steps are touched, and the cast assumes that every BUTTON step is an
     * OnBoardingButtons.
     */
    fun resetButtons(action: OnBoardingAction?) {
        if (action != null && action.type === OnBoardingAction.ActionType.BUTTON) {
            val buttons = (action as OnBoardingButtons).buttons
            if (buttons != null) {
                for (button in buttons) {
                    button.reset()
                }
            }
        }
    }

    /**
     * Neither the request code nor the grant results are checked; the stored step and value go to
     * the sheet whenever all three are present.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val sheet = actionSheet
        val action = permissionAction
        val value = permissionValue
        if (sheet != null && action != null && value != null) {
            sheet.onPermissionResult(action, value)
        }
    }

    /**
     * Reacts only to action 2: status 1 starts a login with stored credentials, and any other
     * status cancels and finishes the activity.
     */
    fun onEvent(event: AccountEvent) {
        if (event.action == 2) {
            if (event.status == 1) {
                sendLoginRequest(event.isPending)
            } else {
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()
            }
        }
    }

    fun onEvent(event: AgentEvent) {
        if (event.type === AgentEvent.Type.BRANDED) {
            actionSheet?.refreshBranding()
        }
    }

    /**
     * The step and value are kept for onRequestPermissionsResult; the request is sent with code 0.
     */
    override fun requestPermissions(
        currentAction: OnBoardingAction,
        currentValue: JsonElement,
        vararg permissions: String
    ) {
        permissionAction = currentAction
        permissionValue = currentValue
        PermissionUtils.requestPermissions(
            this, getLocalizedString(R.string.permission_on_boarding_contacts),
            0,
            *permissions
        )
    }

    /**
     * Compares with equals, so repeating the current step changes nothing. For example, with
     * current A and value v1, a call with (B, v2) makes last (A, v1) and current (B, v2), and a
     * later call with (B, v3) is ignored, keeping v2.
     */
    override fun setNextAction(action: OnBoardingAction, value: JsonElement) {
        if (action != this.currentAction) {
            lastAction = this.currentAction
            lastValue = this.currentValue
            this.currentAction = action
            this.currentValue = value
        }
    }

    /**
     * When already logged in, the result is OK only if the chat user is registered, and
     * ChatService is reset before finishing.
     */
    override fun onLoginRequested(username: String?, password: String?) {
        if (SecurityManager.isLoggedIn()) {
            // user is already logged in, skip login
            registerDeviceForNotifications()
            if (chatUser.isRegistered) {
                activity?.setResult(Activity.RESULT_OK)
            } else {
                activity?.setResult(Activity.RESULT_CANCELED)
            }
            ChatService.getInstance().reset()
            activity?.finish()
            return
        }
        addProgressMessage()
        LoginTask(username, password) { success ->
            registerDeviceForNotifications()
            // Removes the progress bubble added before the task started.
            showProgress()
            if (activity != null) { // the activity may be gone by the time the login finishes
                if (success) {
                    ChatService.getInstance().reset()
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                } else {
                    // Goes through addMessageWithProgress, which also adds a progress bubble that
                    // the error then replaces.
                    addMessageWithProgress(ChatMessage(ChatService.getSystemUserId(), getString(R.string.error_server_code_2), UUID.randomUUID().toString()),0)
                }
            }
        }.execute()
    }

    /**
     * isPending only adds a log line; the request is built either way.
     */
    private fun sendLoginRequest(isPending: Boolean) {
        if (isPending) {
            Logger.log("Account status is pending. User will need to manually login")
        }
        // Missing preferences default to empty strings, so email is always present in the request.
        val username = BaseApplication.preferences.getString("username", "")
        val password = BaseApplication.preferences.getString("password", "")
        val request = JsonObject()
        request.add("email", JsonPrimitive(username.toString()))
        // The password is left out only when the config flag is enabled; the transient block is
        // always added.
        if (!AppConfig.getInstance().isEnabled("mraPasswordNotRequired")) {
            request.add("password", JsonPrimitive(password.toString()))
        }
        val transientData = JsonObject()
        transientData.addProperty("broker-registration-status", true)
        request.add("transient", transientData)
        actionSheet?.handleAction(OnBoardingRequest(true), request, true)
    }

    private fun registerDeviceForNotifications() {
        ActivityFeedNotificationUtil.initialize()
        FcmRegisterDeviceTask.register(callback = FcmRegisterCallback())
    }

    /**
     * Removes the shared progress bubble rather than showing it.
     */
    override fun showProgress() {
        chatAdapter.removeMessage(ChatProgressMessage.getInstance())
    }

    override fun addProgressMessage() {
        // The guard keeps at most one progress bubble in the list.
        if (!chatAdapter.containsMessage(ChatProgressMessage.getInstance())) {
            chatAdapter.appendMessage(ChatProgressMessage.getInstance())
        }
    }

    /**
     * A new message takes the progress bubble's place when one is shown; otherwise it is appended.
     */
    fun addMessageToList(message: ChatMessage) {
        if (chatAdapter.containsMessage(ChatProgressMessage.getInstance())) {
            chatAdapter.replaceMessage(ChatProgressMessage.getInstance(), message)
        } else {
            chatAdapter.appendMessage(message)
        }
    }

    /**
     * Does nothing if there is no view at call time; the list and the conversation are updated
     * together after delayMs.
     */
    override fun addMessage(message: ChatMessage, delayMs: Int){
        if (view != null) {
            recyclerView.postDelayed({
                addMessageToList(message)
                conversation.addMessage(message)
            }, delayMs.toLong()
            )
        }
    }

    /**
     * showLoading is not used; the message is added with the current time and shown immediately.
     */
    override fun sendMessage(messageText: CharSequence, showLoading: Boolean) {
        mEditText.setText("")
        val messageObject = ChatMessage(chatUser.userId, messageText.toString(), "", null, Date(), null)
        conversation.addMessage(messageObject)
        chatAdapter.appendMessage(messageObject)
        refresh()
    }


    /**
     * The progress bubble appears at once and the posted message later replaces it; even with a
     * delay of 0 the replacement runs after this call returns.
     */
    override fun addMessageWithProgress(message: ChatMessage, delayMs: Int){
        if (view != null) {
            recyclerView.postDelayed({
                addMessageToList(message)
                conversation.addMessage(message)
            }, delayMs.toLong())
            addProgressMessage()
        }
    }

    override fun isViewAttached(): Boolean {
        return view != null
    }

    override fun onItemClick(v: View, position: Int) {}

    override fun showNetworkLog() {
        // Returns without showing anything when the fragment has no context.
        networkLogViewModel().show(context ?: return)
    }

    companion object {
        @JvmField
        val TAG: String = ChatOnBoardingFragment::class.java.simpleName

        /**
         * A null conversation becomes a new ChatConversation, and null nextAction or stateValue
         * leaves its key out, so onCreate falls back; stateValue must be JSON text.
         */
        @JvmStatic
        fun newInstance(
            conversation: ChatConversation?,
            showRecentContactsOnLoad: Boolean,
            nextAction: OnBoardingAction?,
            stateValue: String?
        ): ChatOnBoardingFragment {
            val f = ChatOnBoardingFragment()
            val chatConversation = conversation ?: ChatConversation()
            val bundle = Bundle()
            bundle.putParcelable("conversations", chatConversation)
            bundle.putBoolean("showRecentContacts", showRecentContactsOnLoad)
            if (nextAction != null) {
                bundle.putParcelable("nextAction", nextAction)
            }
            if (stateValue != null) {
                bundle.putString("nextValue", stateValue)
            }
            f.arguments = bundle
            return f
        }
    }
}
