/*
 * Holds state for an invite-to-app screen: the agent photo URL read once from preferences, the
 * avatar visibility derived from it, a contact fed by create or update events, and a dismissed
 * status the UI observes. Events run on viewModelScope, so the contact is set on that scope's
 * main-thread dispatcher.
 */
package com.aldevex.contacts.vm

import android.app.Application
import android.view.View
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import event.ContactEvent
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.viewmodel.BaseViewModel
import model.Contact
import status.LoadingStatus
import logging.Logger
import kotlinx.coroutines.launch

class InviteToAppViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Computed on first access and cached; a missing preference yields the default passed to
     * getString.
     */
    val avatarUrl: String? by lazy {
        val url =
            BaseApplication.preferences.getString("agentPhoto", "")
        Logger.debug("Avatar url: $url")
        url
    }
    /**
     * A null or blank URL hides the avatar; the result stays fixed after its first read.
     */
    val avatarVisibility: Int by lazy {
        if (avatarUrl.isNullOrBlank()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }
    private val avatarPlaceholder: Int = R.drawable.ic_avatar_placeholder
    private val visible: Boolean = true
    private val dismissed = MutableLiveData<LoadingStatus<Boolean>>()
    private var contactLiveData = MediatorLiveData<Contact>()

    fun isVisible(): Boolean {
        return visible
    }

    fun getContactLiveData(): MediatorLiveData<Contact> {
        return contactLiveData
    }

    fun getAvatarPlaceholder(): Int {
        return avatarPlaceholder
    }

    fun getDismissed(): MutableLiveData<LoadingStatus<Boolean>> {
        return dismissed
    }

    /**
     * Create and Update both replace the contact only when the event carries one; other events and
     * null contacts leave it unchanged.
     */
    fun onTriggerEvent(event: ContactEvent) {
        viewModelScope.launch {
            try {
                when (event) {
                    is ContactEvent.Create -> event.contact
                        ?.also {
                            contactLiveData.value = it
                        }
                    is ContactEvent.Update -> event.contact?.also {
                        contactLiveData.value = it
                    }
                    else -> {}//nothing
                }
            } catch (e: Exception) {
                // Exceptions are only logged, so no failure reaches observers.
                Logger.error("onTriggerEvent: Exception $e, ${e.cause}")
            }
        }
    }

    fun dismiss() {
        // Setting value requires the main thread.
        dismissed.value = LoadingStatus(true)
    }
}
