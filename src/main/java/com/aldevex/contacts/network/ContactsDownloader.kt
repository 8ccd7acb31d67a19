/*
 * Pages through contacts from a GraphQL server with Apollo and writes each page into the local
 * Room database as it arrives. downloadContacts drives the loop, handing each returned cursor back
 * to loadPage until none is left, and reports progress through the shared LoadingState under the
 * "contacts_list" key. loadPage chooses one of three queries from the syncMLS LiveData, the
 * feature flags and the stored MLS credentials. The MLS branches set syncMLS again after each page
 * that has more to follow, so later pages of one run take the same branch. refresh re-arms both
 * the download guard and syncMLS before starting a new run.
 */
package com.aldevex.contacts.network

import androidx.lifecycle.MutableLiveData
import androidx.room.withTransaction
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Optional
import com.aldevex.AgentContactsQuery
import com.aldevex.BaseApplication
import com.aldevex.MlsContactsFilteredQuery
import com.aldevex.MlsContactsQuery
import com.aldevex.db.local.AppDatabase
import com.aldevex.security.util.Credentials
import com.aldevex.security.util.MlsAuthenticationUtil
import model.Contact
import status.LoadingStatus
import logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import features.FeatureFlags
import db.ContactDeleteRequest
import state.BooleanResponse
import state.DataResponse
import state.Failure
import state.LoadingState
import state.Result

/**
 * syncMLS and promptPassword are shared LiveData that this class writes only on the main
 * dispatcher, and loading receives the status of each run.
 */
class ContactsDownloader(
    private val database: AppDatabase,
    private val client: ApolloClient,
    private val syncMLS: MutableLiveData<Boolean>,
    private val promptPassword: MutableLiveData<LoadingStatus<Boolean>>,
    val loading: LoadingState
) {
    /**
     * Set at the start of downloadContacts and cleared only by refresh, so any later
     * downloadContacts call on the same instance returns at once.
     */
    private var isDownloading = false

    /**
     * Credentials, agentId and the MLS login are read once, on first use, and kept for the life of
     * this instance.
     */
    private val mlsCredentials: Credentials by lazy { MlsAuthenticationUtil.getCredentials() }
    private val agentId: String? by lazy {
        BaseApplication.preferences.getString(
            "agentId",
            null
        )
    }
    private val mlsUsername: String? by lazy { mlsCredentials.username() }
    private val mlsPassword: String? by lazy { mlsCredentials.password() }

    /**
     * A null flag counts as false, so a contact with no flag is kept.
     */
    private fun isMlsHidden(contact: Contact): Boolean =
        contact.flag() == true

    private fun isAgentHidden(contact: Contact): Boolean =
        contact.flag() == true

    private fun isOptedOut(contact: Contact): Boolean =
        contact.flag() == true

    /**
     * Each page is written in its own Room transaction, so a page's contacts are stored together
     * or not at all, and pages already saved stay if a later page fails.
     */
    private suspend fun saveToLocalDB(contacts: List<Contact>) {
        database.withTransaction {
            database.contactDao().replaceAll(contacts.map { ContactDeleteRequest(it) })
        }
    }

    suspend fun downloadContacts() {
        if (isDownloading) return
        isDownloading = true
        withContext(Dispatchers.Main) {
            loading.set("contacts_list", BooleanResponse(true))
        }
        // Null on the first pass means loadPage sends no cursor and asks for the first page.
        var cursor: String? = null
        do {
            val result = loadPage(cursor)
            if (result is DataResponse<*>) {
                // A null or non-String value ends the loop, as does the last page, whose next
                // cursor is null.
                cursor = result.value as? String
            } else if (result is Failure) {
                // A failed page ends the download rather than requesting the same page again.
                withContext(Dispatchers.Main) {
                    loading.set("contacts_list", result)
                }
                cursor = null
            }
        } while (cursor != null)
        // Runs after a failed page as well, so the Failure posted in the loop is followed by this
        // value under the same key.
        withContext(Dispatchers.Main) {
            loading.set("contacts_list", BooleanResponse(false))
        }
    }

    /**
     * Returns DataResponse holding the next cursor (null on the last page), or Failure when the
     * agent id is missing, the server reports errors or anything throws. For example, syncMLS
     * true, the MLS sync flag off, the filtered flag on and both credentials set gives the
     * filtered query; with either credential null it falls through to normal paging.
     */
    suspend fun loadPage(key: String?): Result {
        try {
            // 1️⃣ MLS sync (only once)
            if (syncMLS.value == true &&
                FeatureFlags.isMlsSyncEnabled() &&
                mlsUsername != null && mlsPassword != null
            ) {
                // Cleared on the main thread before the query runs, and set again below while more
                // MLS pages follow, so the MLS sync runs once, to its last page.
                withContext(Dispatchers.Main) {
                    syncMLS.value = false
                }

                val agentId =
                    agentId ?: return Failure(Throwable("Missing agent id"))

                // presentIfNotNull turns a null cursor into an absent variable, so the first
                // request carries no cursor.
                val query = MlsContactsQuery(
                    agentId = agentId,
                    cursor = Optional.presentIfNotNull(key),
                    mlsUsername = Optional.presentIfNotNull(mlsUsername),
                    mlsPassword = Optional.presentIfNotNull(mlsPassword)
                )

                val response = withContext(Dispatchers.IO) {
                    client.query(query).execute()
                }
                // A refusal (a wrong MLS login too) fails the download instead of ending it empty
                if (response.hasErrors()) return Failure(Throwable(response.errors?.first()?.message))

                val connection = response.data?.contacts?.connection

                // Needs both hasNextPage and a String endCursor; hasNextPage true with a null
                // endCursor yields null and ends the download.
                val nextCursor =
                    if (connection?.pageInfo?.hasNextPage == true && connection.pageInfo?.endCursor is String) {
                        connection.pageInfo?.endCursor
                    } else null

                // Null edges and edges without a contact are dropped; a missing connection yields
                // an empty page, which still goes through saveToLocalDB.
                val contacts = connection?.edges?.mapNotNull { it?.contact }?.toMutableList()
                    ?: mutableListOf()

                contacts.removeIf { isOptedOut(it) }

                saveToLocalDB(contacts)
                // Example: a three-page MLS sync sets the flag back after pages one and two and
                // leaves it false after page three, so a later loadPage call takes normal paging.
                if (nextCursor != null) withContext(Dispatchers.Main) { syncMLS.value = true }

                return DataResponse(nextCursor)
            }
            // 2️⃣ MLS FILTERED sync (only once)
            else if (syncMLS.value == true &&
                FeatureFlags.isMlsFilteredEnabled() &&
                mlsUsername != null && mlsPassword != null
            ) {
                // Same once-only handling as the MLS branch above: cleared here, set again below
                // only while pages remain.
                withContext(Dispatchers.Main) {
                    syncMLS.value = false
                }

                val agentId =
                    agentId ?: return Failure(Throwable("Missing agent id"))

                val query = MlsContactsFilteredQuery(
                    agentId = agentId,
                    cursor = Optional.presentIfNotNull(key),
                    mlsUsername = Optional.presentIfNotNull(mlsUsername),
                    mlsPassword = Optional.presentIfNotNull(mlsPassword)
                )

                val response = withContext(Dispatchers.IO) {
                    client.query(query).execute()
                }
                if (response.hasErrors()) return Failure(Throwable(response.errors?.first()?.message))

                val connection = response.data?.contacts?.connection

                val nextCursor =
                    if (connection?.pageInfo?.hasNextPage == true && connection.pageInfo?.endCursor is String) {
                        connection.pageInfo?.endCursor
                    } else null

                val contacts = connection?.edges?.mapNotNull { it?.contact }?.toMutableList()
                    ?: mutableListOf()

                contacts.removeIf { isMlsHidden(it) }
                saveToLocalDB(contacts)
                if (nextCursor != null) withContext(Dispatchers.Main) { syncMLS.value = true }

                return DataResponse(nextCursor)
            }
            // 3️⃣ Normal paging
            else {
                // Password prompt gate
                if (syncMLS.value == true &&
                    FeatureFlags.isPasswordPromptEnabled()
                ) {
                    // Reached only when syncMLS is true but neither MLS branch ran, because its
                    // feature flag is off or a credential is null. The prompt is posted only if it
                    // is unset or false, so repeated pages don't post it again, and paging goes on
                    // either way.
                    val current = promptPassword.value
                    if (current == null || !current.value) {
                        withContext(Dispatchers.Main) {
                            promptPassword.value = LoadingStatus(true)
                        }
                    }
                }

                val agentId =
                    agentId ?: return Failure(Throwable("Missing agent id"))

                val query = AgentContactsQuery(
                    agentId = agentId,
                    cursor = Optional.presentIfNotNull(key)
                )

                val response = withContext(Dispatchers.IO) {
                    client.query(query).execute()
                }
                if (response.hasErrors()) return Failure(Throwable(response.errors?.first()?.message))

                // Same cursor rule as the MLS branches, read through the full response path.
                val nextCursor =
                    if (response.data?.contacts?.connection?.pageInfo?.hasNextPage == true &&
                        response.data?.contacts?.connection?.pageInfo?.endCursor is String
                    ) {
                        response.data?.contacts?.connection?.pageInfo?.endCursor
                    } else null

                val contacts = response.data?.contacts?.connection?.edges
                    ?.mapNotNull { it?.contact }
                    ?.toMutableList()
                    ?: mutableListOf()

                contacts.removeIf { isAgentHidden(it) }
                saveToLocalDB(contacts)

                // This branch never touches syncMLS, so the flag keeps its value across pages.
                return DataResponse(nextCursor)
            }

        } catch (e: Exception) {
            // Every exception, including network errors from execute, is logged and turned into
            // Failure, which downloadContacts treats as the end of the run.
            Logger.e(e)
            return Failure(e)
        }
    }

    /**
     * Clearing isDownloading first lets this run after an earlier downloadContacts call, and
     * setting syncMLS true lets the MLS branches run again when their flags and credentials allow.
     */
    suspend fun refresh() {
        isDownloading = false
        withContext(Dispatchers.Main) {
            syncMLS.value = true
        }
        downloadContacts()
    }
}
