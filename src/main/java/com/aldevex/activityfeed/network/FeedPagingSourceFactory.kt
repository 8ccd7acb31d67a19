/*
 * Loads the activity feed for the Paging library. Each call to create returns a source whose load
 * asks the server for one page on the IO dispatcher. A refresh also mirrors its state into the
 * shared LoadingStatusStore under the "feed" key. When the ViewModel supplies an anchor event, the
 * first load is centred on it, and the view model can be told to open it. Every source shares one
 * OkHttpClient and one Json, both held in the companion.
 */
package com.aldevex.activityfeed.network

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.aldevex.BaseApplication
import com.aldevex.activityfeed.models.FeedEvent
import com.aldevex.activityfeed.vm.ActivityFeedViewModel
import com.aldevex.util.loading.UserMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import loadingstatus.LoadingStatusStore
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import state.BooleanResponse
import state.DataResponse
import state.Failure
import status.LoadingStatus

/**
 * Makes the feed's paging sources, one per (re)load. Pages come from the feed server
 * ({base URL}/activity-feed) newest first; keys are the server's opaque cursors.
 *
 * The first load is anchored on [initialLoadInfo]'s event when there is one: it starts [limit]
 * events above that event, so the list opens around it, and newer events load by prepending.
 */
class FeedPagingSourceFactory(
    private val context: Context,
    private val loadingStatus: LoadingStatusStore,
    private val initialLoadInfo: MutableLiveData<ActivityFeedViewModel.InitialLoadInfo>,
    private val limit: MutableLiveData<Int>,
    private val eventNavigation: MutableLiveData<LoadingStatus<FeedEvent>>
) {
    /**
     * A new source is needed on every invalidation, because the Paging library never reuses a
     * PagingSource once it is invalidated.
     */
    fun create(): PagingSource<String, FeedEvent> = FeedPagingSource()

    @Serializable
    class FeedPage(val events: List<FeedEvent> = emptyList(), val prevCursor: String? = null, val nextCursor: String? = null)

    private inner class FeedPagingSource : PagingSource<String, FeedEvent>() {

        override suspend fun load(params: LoadParams<String>): LoadResult<String, FeedEvent> {
            val refresh = params is LoadParams.Refresh
            // The anchor applies only to a refresh that has no key, i.e. the very first load;
            // later refreshes and page appends ignore it.
            val anchor = initialLoadInfo.value?.takeIf { refresh && params.key == null }
            // Only refreshes flip the shared status to loading and later publish their events, so
            // appends and prepends leave the screen's status untouched.
            if (refresh) loadingStatus.set(FEED, BooleanResponse(true))
            return try {
                val page = withContext(Dispatchers.IO) {
                    fetch(params.key, params.loadSize, anchor?.eventId?.takeIf { it.isNotEmpty() })
                }
                if (refresh) loadingStatus.set(FEED, DataResponse(page.events))
                // The anchored event is opened only if it arrived in this page; postValue is used
                // because load runs off the main thread.
                if (anchor?.openOnLoad == true) {
                    page.events.firstOrNull { it.id == anchor.eventId }?.let { eventNavigation.postValue(LoadingStatus(it)) }
                }
                LoadResult.Page(page.events, page.prevCursor, page.nextCursor)
            } catch (e: Exception) {
                // Every failure, including one from an append, lands in the shared status as a
                // generic error, and the Paging library gets the exception as well.
                loadingStatus.set(FEED, Failure(e, UserMessage.GENERIC_ERROR))
                LoadResult.Error(e)
            }
        }

        /** A refresh starts again from the stored first-visible event, or from the newest. */
        override fun getRefreshKey(state: PagingState<String, FeedEvent>): String? = null
    }

    private fun fetch(cursor: String?, loadSize: Int, anchorId: String?): FeedPage {
        // The page size is the loadSize the Paging library asks for, so it can differ between the
        // first load and later ones.
        val url = "${BaseApplication.baseUrl}/activity-feed".toHttpUrl().newBuilder()
            .addQueryParameter("limit", loadSize.toString())
        cursor?.let { url.addQueryParameter("cursor", it) }
        anchorId?.let {
            url.addQueryParameter("anchor", it)
            // above is read from the limit LiveData at request time; when it is unset, 0 is sent,
            // which puts the anchor at the top.
            url.addQueryParameter("above", (limit.value ?: 0).toString())
        }
        client.newCall(Request.Builder().url(url.build()).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Feed request failed: ${response.code}")
            return json.decodeFromString(FeedPage.serializer(), response.body!!.string())
        }
    }

    companion object {
        private const val FEED = "feed"
        private val client = OkHttpClient()
        /**
         * The discriminator must be "type" to match FeedAction's serial names; ignoreUnknownKeys
         * lets the server add fields without breaking decoding.
         */
        val json = Json { ignoreUnknownKeys = true; classDiscriminator = "type" }
    }
}
