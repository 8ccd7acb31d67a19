/*
 * Loads one contact over GraphQL for the detail view model and emits it into a LiveData scope
 * while recording progress in the model's UI states. Feature flags and credential validity pick
 * exactly one of three queries: emails first, then chats, otherwise the plain contact query. Once
 * an id exists, MAIN goes to InProgress. The chosen query then either emits its contact details
 * and marks Success, or marks Error without emitting. The email and chat paths also update their
 * own tab key, and every state change runs on the main dispatcher.
 */
package com.aldevex.contacts.vm

import androidx.lifecycle.LiveDataScope
import com.apollographql.apollo3.api.Optional
import com.aldevex.ContactChatsQuery
import com.aldevex.ContactEmailsQuery
import com.aldevex.ContactQuery
import com.aldevex.security.util.Credentials
import model.Contact
import features.FeatureFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger

object NetworkContactCollector {
    /**
     * The view model supplies the contact id, the Apollo client and the UI state holder.
     * Credentials matter only for the email and chat queries, where username and password are sent
     * as optional arguments that stay absent when null.
     */
    suspend fun LiveDataScope<Contact?>.networkContactCollector(
        model: ContactDetailViewModel,
        credentials: Credentials,
    ) {
        val id = model.contactId()
        // With no id, an empty Contact (all nulls and empty lists) is emitted and no UI state is
        // touched, so MAIN keeps whatever it held before.
        if (id == null) {
            emit(
                Contact(
                    null, null, null,
                    null, null, null, null, listOf(), listOf(), listOf(), listOf(),
                    listOf()
                )
            )
            return
        }
        withContext(Dispatchers.Main) {
            model.uiStates().setState(UIStateKey.MAIN.value, UIData<Any>(UIState.InProgress))
        }
        try {
            // Emails win when both flags are on: with valid credentials and both features enabled,
            // only ContactEmailsQuery runs. Invalid credentials always fall through to
            // ContactQuery, whatever the flags say.
            if (FeatureFlags.emailsEnabled() && credentials.isValid()) {
                // emails
                val response = model.apolloClient().query(
                    ContactEmailsQuery(
                        id,
                        Optional.presentIfNotNull(credentials.username()),
                        Optional.presentIfNotNull(credentials.password())
                    )
                ).execute()
                // On GraphQL errors nothing is emitted, so observers keep their previous value; the
                // tab and the main state show the error.
                if (response.hasErrors()) {
                    withContext(Dispatchers.Main) {
                        model.uiStates().setState(
                            UIStateKey.EMAILS_TAB.value, UIData<Any>(
                                UIState.Error, UIErrorCode.ObjectNotFound
                            )
                        )
                        model.uiStates().setState(UIStateKey.MAIN.value, UIData<Any>(UIState.Error))
                    }
                    return
                }
                // If the response has no data or no contact, null is emitted, and the Success
                // states are still set after it.
                emit(response.data?.contact()?.details())
                withContext(Dispatchers.Main) {
                    model.uiStates().setState(UIStateKey.EMAILS_TAB.value, UIData<Any>(UIState.Success))
                    model.uiStates().setState(UIStateKey.MAIN.value, UIData<Any>(UIState.Success))
                }

            } else if (FeatureFlags.chatsEnabled() && credentials.isValid()) {
                // chats
                val response = model.apolloClient().query(
                    ContactChatsQuery(
                        id,
                        Optional.presentIfNotNull(credentials.username()),
                        Optional.presentIfNotNull(credentials.password())
                    )
                ).execute()
                // This mirrors the email branch, but the error code and the success state land on
                // the CHATS_TAB key instead.
                if (response.hasErrors()) {
                    withContext(Dispatchers.Main) {
                        model.uiStates().setState(
                            UIStateKey.CHATS_TAB.value, UIData<Any>(
                                UIState.Error, UIErrorCode.ObjectNotFound
                            )
                        )
                        model.uiStates().setState(UIStateKey.MAIN.value, UIData<Any>(UIState.Error))
                    }
                    return
                }
                emit(response.data?.contact()?.details())
                withContext(Dispatchers.Main) {
                    model.uiStates().setState(UIStateKey.CHATS_TAB.value, UIData<Any>(UIState.Success))
                    model.uiStates().setState(UIStateKey.MAIN.value, UIData<Any>(UIState.Success))
                }

            } else {
                // contact
                val response = model.apolloClient().query(ContactQuery(id)).execute()
                // This failure is reported under contact_detail and under the MAIN key set to
                // InProgress above.
                if (response.hasErrors()) {
                    withContext(Dispatchers.Main) {
                        // reportLoadFailure writes through postState, while the MAIN update next
                        // to it uses setState.
                        reportLoadFailure(model)
                        model.uiStates().setState(UIStateKey.MAIN.value, UIData<Any>(UIState.Error))
                    }
                    return
                }
                emit(response.data?.contact()?.details())
                withContext(Dispatchers.Main) {
                    model.uiStates().setState(UIStateKey.MAIN.value, UIData<Any>(UIState.Success))
                }

            }
        } catch (ex: Exception) {
            // Exceptions are logged and end the main state as an error. Nothing is emitted.
            Logger.e(ex)
            withContext(Dispatchers.Main) {
                model.uiStates().setState(UIStateKey.MAIN.value, UIData<Any>(UIState.Error))
            }
        }
    }

}
