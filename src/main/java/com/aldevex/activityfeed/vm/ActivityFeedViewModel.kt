/*
 * Pages activity-feed events from a paging source and turns them into screen rows: grouped events
 * become a parent row plus child rows, tutorial events become tutorial rows, and date headers are
 * inserted wherever the day label changes. One shared LoadingStatusStore holds the loading state.
 * It drives the empty view, the swipe-refresh indicator and the progress bar, and it records
 * contact-detail lookups under the "contact_detail_load" key. User taps go through handleAction,
 * which turns each action type into a LoadingStatus on its own LiveData for the screen to observe.
 * Saved-search criteria and contact lookups by lead are first fetched off the main thread.
 */
package com.aldevex.activityfeed.vm

import android.app.Application
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.flatMap
import androidx.paging.insertSeparators
import api.MraApi
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Optional
import com.aldevex.AgentLinksQuery
import com.aldevex.BaseApplication
import com.aldevex.ContactDetailMlsLegacyQuery
import com.aldevex.ContactDetailMlsQuery
import com.aldevex.ContactDetailQuery
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.activityfeed.models.FeedAction
import com.aldevex.activityfeed.models.FeedAction.Group
import com.aldevex.activityfeed.models.FeedAction.OpenApplication
import com.aldevex.activityfeed.models.FeedAction.OpenContactDetail
import com.aldevex.activityfeed.models.FeedAction.OpenSavedSearch
import com.aldevex.activityfeed.models.FeedAction.OpenWeb
import com.aldevex.activityfeed.models.FeedAction.ViewListing
import com.aldevex.activityfeed.models.FeedAction.ViewListings
import com.aldevex.activityfeed.models.FeedApplication
import com.aldevex.activityfeed.models.FeedContact
import com.aldevex.activityfeed.models.FeedEvent
import com.aldevex.activityfeed.models.FeedListingsList
import com.aldevex.activityfeed.models.FeedSavedSearch
import com.aldevex.activityfeed.network.ActivityFeedNotificationUtil
import com.aldevex.activityfeed.network.FeedPagingSourceFactory
import com.aldevex.activityfeed.vm.FeedUIItem.DateHeaderItem
import com.aldevex.activityfeed.vm.FeedUIItem.FeedEventItem
import com.aldevex.activityfeed.vm.FeedUIItem.GroupItem
import com.aldevex.activityfeed.vm.FeedUIItem.TutorialItem
import com.aldevex.chat.ChatService
import com.aldevex.chat.models.ChatParticipant
import com.aldevex.search.HomeOptions
import com.aldevex.security.util.MlsAuthenticationUtil
import com.aldevex.util.formatTimeAgo
import com.aldevex.util.loading.LoadingUIElement
import com.aldevex.util.loading.UserMessage
import com.aldevex.viewmodel.BaseViewModel
import config.AppConfig
import contact.contactDisplayName
import dev.percula.ktx.emptyMutableLiveData
import dev.percula.ktx.mutableLiveDataOf
import status.LoadingStatus
import features.FeatureFlags
import fragment.ContactFields
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import state.BooleanResponse
import state.DataResponse
import state.Failure
import loadingstatus.LoadingStatusStore
import logging.Logger
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import preferences.preferenceLiveData
import tracking.FeedEventTracker

/**
 * Injection runs in the init block, which comes before any property that reads client; client is
 * lateinit and would throw if read before injection.
 */
class ActivityFeedViewModel(application: Application, private val savedStateHandle: SavedStateHandle) : BaseViewModel(application) {

    /**
     * Preference-backed value that falls back to an empty string when the key was never written;
     * initialLoadInfo reads the same key directly, with a null default.
     */
    val firstVisibleEventId = preferenceLiveData(BaseApplication.preferences, "first_visible_event_id", "")

    init {
        BaseApplication.instance.appComponent.inject(this)
        // Bump the stored feed-open counter
        val feedOpenCount = ActivityFeedNotificationUtil.feedOpenCount
        // A missing value counts as 0, so the first feed open stores 1; each construction of this
        // view model adds exactly one.
        feedOpenCount.value = (feedOpenCount.value ?: 0) + 1
    }

    val title = mutableLiveDataOf(R.string.activity_feed_title)

    /**
     * The store starts on PROGRESS_BAR, so a first load is shown through progressVisible rather
     * than swipeRefreshing.
     */
    val loadingStatus = LoadingStatusStore(LoadingUIElement.PROGRESS_BAR)

    val loading = mutableLiveDataOf(false)

    /**
     * Left without a value when no first visible event id has been stored, so the paging source
     * factory gets an unset LiveData in that case.
     */
    val initialLoadInfo = emptyMutableLiveData<InitialLoadInfo>().apply {
        val lastVisibleEventId = BaseApplication.preferences.getString("first_visible_event_id", null)
        if (lastVisibleEventId != null) {
            // The stored id is wrapped with openOnLoad set to false.
            value = InitialLoadInfo(lastVisibleEventId, false)
        }
    }

    val eventNavigation = emptyMutableLiveData<LoadingStatus<FeedEvent>>()

    val eventRefresh = emptyMutableLiveData<LoadingStatus<FeedEvent>>()

    /**
     * Lazy because the factory needs limit, which is declared further down and would still be null
     * during construction; the pager only calls create() once its flow is collected, by which time
     * every property has been initialized.
     */
    val pagingSourceFactory: FeedPagingSourceFactory by lazy {
        FeedPagingSourceFactory(
            getContext(),
            loadingStatus,
            initialLoadInfo,
            limit,
            eventNavigation
        )
    }

    /**
     * Pages are keyed by String, with 30 events on the first load, 20 on each later load and no
     * placeholders.
     */
    private val pager: Pager<String, FeedEvent> =
        Pager(config = PagingConfig(enablePlaceholders = false, pageSize = 20, initialLoadSize = 30),
            pagingSourceFactory = { pagingSourceFactory.create() })

    /**
     * Each event expands into one or more UI items before separators are inserted. cachedIn keeps
     * the transformed pages alive in viewModelScope, so a new collector, for example after a
     * configuration change, reuses them instead of reloading.
     */
    val pagingFlow: Flow<PagingData<FeedUIItem>> = pager.flow.map { pagingData ->
        pagingData
            .flatMap { event ->
                when {
                    // The group row and its child rows share one LiveData seeded from
                    // action.expanded, so flipping it expands or collapses the whole group
                    // together.
                    event.action is Group -> buildItems(event, mutableLiveDataOf(event.action.expanded))
                    event.type == "tutorial" -> {
                        // A call-to-action label appears only when the action is OpenWeb with a
                        // non-null url; any other action, or a null url, leaves it null.
                        val callToAction = if ((event.action as? OpenWeb)?.url != null) {
                            mutableLiveDataOf(getString(R.string.activity_feed_tutorial_call_to_action))
                        } else {
                            null
                        }
                        listOf(TutorialItem(event, mutableLiveDataOf(event.title), mutableLiveDataOf(event.body), callToAction))
                    }
                    else -> listOf(createEventItem(event))
                }
            }
            .insertSeparators { before: FeedUIItem?, after: FeedUIItem? ->
                // A date header goes before the first item and wherever the day label changes
                if (after !is DatedFeedItem) {
                    // Returning null means no separator goes in; only items that carry a date can
                    // receive a header.
                    return@insertSeparators null
                }
                // "Today" means the same day of the year and the same year as now in UTC. A null
                // date never counts as today.
                val now = OffsetDateTime.now(ZoneId.of("UTC"))
                val date = after.date
                val isToday = date != null && date.dayOfYear == now.dayOfYear && date.year == now.year
                when {
                    // When the very first item is dated today, its header shows the day label
                    // without a subtitle.
                    before == null && isToday -> DateHeaderItem(mutableLiveDataOf(after.dayLabel), mutableLiveDataOf(null))
                    // When the very first item is from another day or has no date, its header
                    // shows both the label and the date subtitle.
                    before == null -> DateHeaderItem(mutableLiveDataOf(after.dayLabel), mutableLiveDataOf(after.dateSubtitle))
                    (before as? DatedFeedItem)?.let { it.dayLabel != after.dayLabel } == true ->
                        DateHeaderItem(mutableLiveDataOf(after.dayLabel), mutableLiveDataOf(after.dateSubtitle))
                    else -> null
                }
            }
    }.cachedIn(viewModelScope)

    /**
     * Runs the agent-links query on the IO dispatcher once the LiveData is first observed. If the
     * data or any level inside it is null, it emits an empty list.
     */
    private val agentLinkInfo: LiveData<List<AgentLinksQuery.AgentLink>> = liveData(Dispatchers.IO) {
        val result = client.query(AgentLinksQuery()).execute()
        emit(result.data?.agent?.links ?: emptyList())
    }

    val emptyVisibility: LiveData<Int> = MediatorLiveData<Int>().apply {
        // Starts hidden until the store reports a status for "feed".
        value = View.GONE
        addSource(loadingStatus) {
            val feedStatus = it["feed"]?.value
            value = when {
                //When it was last loaded, the feed was empty
                feedStatus is DataResponse<*> && (feedStatus.value as? List<*>)?.isEmpty() == true -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    /**
     * Because map runs only while swipeRefreshing has an observer, the store is reset only in that
     * case, and only once a swipe-refresh load has finished.
     */
    val swipeRefreshing: LiveData<Boolean> = loadingStatus.map {
        val isRefreshing = it.loading && it.loadingUIElement == LoadingUIElement.SWIPE_REFRESH
        if (!it.loading && it.loadingUIElement == LoadingUIElement.SWIPE_REFRESH) {
            loadingStatus.reset()
        }
        isRefreshing
    }

    val progressVisible: LiveData<Boolean> = loadingStatus.map {
        it.loading && it.loadingUIElement == LoadingUIElement.PROGRESS_BAR
    }

    /**
     * Starts at 8 and is handed to the paging source factory when it is first created.
     */
    val limit = MutableLiveData(8)

    var initialLoadHandled = false

    /**
     * Each of these fields carries a one-shot navigation request, wrapped in a LoadingStatus for
     * the screen to consume.
     */
    val viewListingEvents = emptyMutableLiveData<LoadingStatus<ViewListingInfo>>()
    val listingsEvents = emptyMutableLiveData<LoadingStatus<FeedListingsList>>()
    val contactDetailEvents = emptyMutableLiveData<LoadingStatus<ContactDetailInfo>>()
    val webEvents = emptyMutableLiveData<LoadingStatus<String>>()
    val savedSearchEvents = emptyMutableLiveData<LoadingStatus<FeedSavedSearch>>()
    val savedSearchFilters = emptyMutableLiveData<LoadingStatus<FilterCriteria>>()
    val filterCriteriaEvents = emptyMutableLiveData<LoadingStatus<FilterCriteria>>()
    val applicationEvents = emptyMutableLiveData<LoadingStatus<FeedApplication>>()
    @Inject
    lateinit var client: ApolloClient

    private fun openContactDetail(contactDetail: OpenContactDetail, event: FeedEvent) {
        val feedContact: FeedContact? = contactDetail.contact

        if (feedContact == null) {
            return
        }

        val id = feedContact.id

        if (id != null) {
            // A contact that already has an id is posted at once, with no network call. Its name
            // joins the non-null first and last names with a space, so "Ana" with no last name
            // gives "Ana".
            postContactDetail(event, id, listOfNotNull(feedContact.firstName, feedContact.lastName).joinToString(" "))
        } else {
            // A contact without an id needs both a lead id and a source type; if either is
            // missing, the tap does nothing.
            val leadId = feedContact.leadId ?: return
            val sourceType = feedContact.sourceType ?: return
            // The MLS credentials are read on the calling thread, before the coroutine starts.
            val mlsUsername = MlsAuthenticationUtil.getMlsUsername()
            val mlsPassword = MlsAuthenticationUtil.getMlsPassword()

            // Set before the request starts. postContactDetail replaces it with a DataResponse,
            // and a lookup without a usable contact or the catch block with a Failure.
            loadingStatus.set("contact_detail_load", BooleanResponse(true))
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    // The queries are tried in order: the MLS query when its flag is on and both
                    // credentials exist, then the legacy MLS query under the same credential
                    // check, and otherwise the plain query without credentials. If both flags are
                    // on, the first one wins.
                    if (FeatureFlags.useMlsLeadQuery() && mlsUsername != null && mlsPassword != null) {
                        val response =
                            BaseApplication.instance.apolloClient
                                .query(
                                    ContactDetailMlsQuery(
                                        "me",
                                        sourceType,
                                        Optional.present(leadId),
                                        Optional.present(mlsUsername),
                                        Optional.present(mlsPassword)
                                    )
                                )
                                .execute()
                        // Only the first contact returned for the lead is used.
                        val contact = response.data?.agent?.contactFromLead?.contacts?.firstOrNull()

                        if (contact != null) {
                            // resolveContactDetail sets LiveData values directly, which must
                            // happen on the main thread; that is why it switches from IO to Main
                            // here.
                            withContext(Dispatchers.Main) {
                                resolveContactDetail(event, contact.contactFields)
                            }
                        }
                    } else if (FeatureFlags.useLegacyMlsLeadQuery() && mlsUsername != null && mlsPassword != null) {
                        val response =
                            BaseApplication.instance.apolloClient
                                .query(
                                    ContactDetailMlsLegacyQuery(
                                        "me",
                                        sourceType,
                                        Optional.present(leadId),
                                        Optional.present(mlsUsername),
                                        Optional.present(mlsPassword)
                                    )
                                )
                                .execute()
                        val contact = response.data?.agent?.contactFromLead?.contacts?.firstOrNull()

                        if (contact != null) {
                            withContext(Dispatchers.Main) {
                                resolveContactDetail(event, contact.contactFields)
                            }
                        }
                    } else {
                        val response =
                            BaseApplication.instance.apolloClient
                                .query(
                                    ContactDetailQuery(
                                        "me",
                                        sourceType,
                                        Optional.present(leadId)
                                    )
                                )
                                .execute()
                        val contact = response.data?.agent?.contactFromLead?.contacts?.firstOrNull()

                        if (contact != null) {
                            withContext(Dispatchers.Main) {
                                resolveContactDetail(event, contact.contactFields)
                            }
                        }
                    }
                    // No contact for the lead, or one without an id or display name: nothing was
                    // posted, so the load ends as a failure.
                    withContext(Dispatchers.Main) {
                        // Runs after any resolve on the main thread, so a successful post has
                        // already replaced the BooleanResponse with a DataResponse and is left as
                        // it is.
                        if (loadingStatus.value?.get("contact_detail_load")?.value is BooleanResponse) {
                            loadingStatus.set("contact_detail_load", Failure(null, UserMessage.GENERIC_ERROR))
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        // Network errors and anything thrown while resolving both end the load as
                        // a Failure that carries the exception, and the error is also logged.
                        loadingStatus.set("contact_detail_load", Failure(e, UserMessage.GENERIC_ERROR))
                    }
                    Logger.error(
                        e,
                        "ContactFromLead error"
                    )
                }
            }
        }
    }

    /**
     * Sets values synchronously, so it must be called on the main thread. The navigation event is
     * posted first, and then the load status is set to a DataResponse holding the contact id.
     */
    private fun postContactDetail(event: FeedEvent, contact: String, fullName: String) {
        contactDetailEvents.value = LoadingStatus(ContactDetailInfo(contact, fullName, event.id))

        loadingStatus.set("contact_detail_load", DataResponse(contact))
    }

    private fun resolveContactDetail(event: FeedEvent, contactDetail: ContactFields) {
        // Returns without posting when the contact has no id or no display name. The status then
        // stays BooleanResponse, and openContactDetail turns it into a Failure.
        val contact = contactDetail.id ?: return
        val appContext = getApplication<Application>().applicationContext ?: return
        val fullName = contactDisplayName(contactDetail, appContext)

        if (fullName != null) {
            postContactDetail(event, contact, fullName)
        }
    }

    /**
     * The group arguments default to a standalone row: no shared expansion LiveData, not a parent
     * and no parent event.
     */
    private fun createEventItem(
        item: FeedEvent,
        groupExpandedLD: MutableLiveData<Boolean>? = null,
        isParentOfGroup: Boolean = false,
        groupParent: FeedEvent? = null,
    ): FeedEventItem {
        val isButton = item.type == "button"
        // The relative time is formatted in the device's zone; a null createdAt leaves the label
        // null.
        val timeAgoLabel = item.createdAt?.atZoneSameInstant(ZoneId.systemDefault())?.let {
            formatTimeAgo(it, BaseApplication.instance)
        }

        // Only rows of type "button" get button text and a visible action area; all other rows use
        // the constructor's defaults for both.
        return if (isButton) {
            FeedEventItem(
                item,
                mutableLiveDataOf(timeAgoLabel),
                mutableLiveDataOf(item.title),
                mutableLiveDataOf(item.body),
                mutableLiveDataOf(item.detail),
                actionButton = mutableLiveDataOf(item.button?.text),
                actionContent = mutableLiveDataOf(View.VISIBLE),
                parentOfGroupVisibility = groupExpandedLD,
                isParentOfGroup = isParentOfGroup,
                groupParent = groupParent,
                image = item.listingPreview?.images
            )
        } else {
            FeedEventItem(
                item,
                mutableLiveDataOf(timeAgoLabel),
                mutableLiveDataOf(item.title),
                mutableLiveDataOf(item.body),
                mutableLiveDataOf(item.detail),
                parentOfGroupVisibility = groupExpandedLD,
                isParentOfGroup = isParentOfGroup,
                groupParent = groupParent,
                image = item.listingPreview?.images
            )
        }
    }

    /**
     * The first element is always the group's own row, marked as the parent. It is followed by one
     * row per child event, each pointing back to the group event. When the action is not a Group
     * or has no events, only the parent row is returned.
     */
    private fun buildItems(item: FeedEvent, groupExpandedLD: MutableLiveData<Boolean>): List<FeedUIItem> = mutableListOf<FeedUIItem>(GroupItem(createEventItem(item, groupExpandedLD, true))).apply {
        (item.action as? Group)?.events?.let { groupItems ->
            groupItems.map { child ->
                createEventItem(child, groupExpandedLD, false, item)
            }.let {
                addAll(it)
            }
        }
    }

    /**
     * Tracking runs after every action, including ones that are ignored, except an OpenWeb with a
     * null url, which returns before tracking.
     */
    fun handleAction(action: FeedAction, event: FeedEvent) {
        when (action) {
            is OpenSavedSearch -> action.savedSearch?.takeIf { it.id != null }?.let { savedSearch ->
                if (savedSearch.hasCriteria) {
                    viewModelScope.launch(Dispatchers.IO) {
                        val api = MraApi.getInstance()
                        try {
                            // The criteria are fetched on IO and flagged for saved-search restore
                            // before being routed.
                            val criteria: FilterCriteria = api.getFilterCriteria(savedSearch.id).apply {
                                this.setRestoreSavedSearch(true)
                            }

                            // A bounded search without geo data goes to filterCriteriaEvents;
                            // every other criteria goes to savedSearchFilters.
                            if (criteria.searchItem?.type == HomeOptions.SearchItem.BOUNDED_SEARCH && criteria.geoJsonData.isNullOrEmpty()) {
                                withContext(Dispatchers.Main) {
                                    filterCriteriaEvents.value = LoadingStatus(criteria)
                                }
                                return@launch
                            }
                            withContext(Dispatchers.Main) {
                                savedSearchFilters.value = LoadingStatus(criteria)
                            }
                        } catch (e: Exception) {
                            Logger.e(e)
                            withContext(Dispatchers.Main) {
                                loadingStatus.set("contact_detail_load", Failure(e, UserMessage.GENERIC_ERROR))
                            }
                        }
                    }
                } else {
                    // A saved search without criteria is handed to the screen as it is, with no
                    // fetch.
                    savedSearchEvents.value = LoadingStatus(savedSearch)
                }
            }
            is ViewListing -> action.listing?.let { listing ->
                listing.mlsNumber?.let { mlsNumber ->
                    listing.mlsId?.let { mlsId ->
                        viewListingEvents.value = LoadingStatus(ViewListingInfo(mlsNumber, mlsId, event.id))
                    }
                }
            }
            is ViewListings -> action.listings?.let { listings ->
                listingsEvents.value = LoadingStatus(listings)
            }
            is OpenContactDetail -> openContactDetail(action, event)
            is OpenWeb -> {
                val url = action.url ?: return
                webEvents.value = LoadingStatus(url)
            }
            is OpenApplication -> action.application?.let { application ->
                if (application.id != null) {
                    applicationEvents.value = LoadingStatus(application)
                }
            }
            else -> {}
        }
        FeedEventTracker.track(event)
    }

    class ContactDetailInfo(val contactId: String?, val contactName: String?, val eventId: String?)

    class ViewListingInfo(val mlsNumber: String, val mlsId: Int, val eventId: String?)

    /**
     * Data class, so two loads with the same event id and flag compare equal.
     */
    data class InitialLoadInfo(val eventId: String?, val openOnLoad: Boolean?)

    companion object {
        /** The brand's switch for the activity feed. */
        fun isEnabled(): Boolean = AppConfig.getInstance().isEnabled("mraEnableActivityFeed")

        /**
         * True only when the current chat participant exists and its membership name is exactly
         * "verified-agent"; a missing participant or name gives false.
         */
        fun isVerifiedAgent() : Boolean {
            val participant: ChatParticipant? = ChatService.getInstance().currentParticipant
            val membershipName: String? = participant?.membershipName
            return membershipName?.let {
                it == "verified-agent"
            } ?: false
        }
    }
}
