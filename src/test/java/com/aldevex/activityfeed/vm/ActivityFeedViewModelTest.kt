package com.aldevex.activityfeed.vm

import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.aldevex.BaseApplication
import com.aldevex.activityfeed.models.FeedAction
import com.aldevex.activityfeed.models.FeedApplication
import com.aldevex.activityfeed.models.FeedContact
import com.aldevex.activityfeed.models.FeedListing
import com.aldevex.activityfeed.models.FeedListingsList
import com.aldevex.activityfeed.models.FeedEvent
import com.aldevex.activityfeed.models.FeedSavedSearch
import com.aldevex.activityfeed.network.ActivityFeedNotificationUtil
import com.aldevex.activityfeed.vm.FeedUIItem.DateHeaderItem
import com.aldevex.activityfeed.vm.FeedUIItem.FeedEventItem
import com.aldevex.activityfeed.vm.FeedUIItem.GroupItem
import com.aldevex.activityfeed.vm.FeedUIItem.TutorialItem
import com.aldevex.chat.ChatService
import com.aldevex.stub.StubBackend
import config.AppConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import state.DataResponse
import state.Failure
import tracking.FeedEventTracker

@RunWith(RobolectricTestRunner::class)
class ActivityFeedViewModelTest {
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        backend = StubBackend.start().pointApp()
        FeedEventTracker.tracked.clear()
    }

    private fun newVm(): ActivityFeedViewModel =
        ViewModelProvider(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())[ActivityFeedViewModel::class.java]

    /** Idles the main looper while IO work runs, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun load(vm: ActivityFeedViewModel): List<FeedUIItem> {
        val presenter = object : PagingDataPresenter<FeedUIItem>(Dispatchers.Main) {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<FeedUIItem>) {}
        }
        vm.viewModelScope.launch { vm.pagingFlow.collectLatest { presenter.collectFrom(it) } }
        waitFor { vm.loadingStatus.value?.get("feed")?.value is DataResponse<*> }
        shadowOf(Looper.getMainLooper()).idle()
        return presenter.snapshot().items
    }

    private fun eventId(item: FeedUIItem) = when (item) {
        is FeedEventItem -> item.event.id
        is GroupItem -> item.parent.event.id
        is TutorialItem -> item.event.id
        is DateHeaderItem -> "header:" + item.title.value + (item.subtitle.value?.let { "|$it" } ?: "")
    }

    @Test
    fun pagesFeedIntoItemsAndCountsOpens() {
        val opens = ActivityFeedNotificationUtil.feedOpenCount.value ?: 0
        val vm = newVm()
        vm.emptyVisibility.observeForever {}
        val items = load(vm)
        assertEquals(listOf("header:March 10, 2026", "ev-tutorial", "ev-group", "ev-group-1", "ev-group-2",
            "header:March 9, 2026", "ev-search", "ev-lead", "header:March 8, 2026", "ev-contact",
            "header:March 7, 2026", "ev-listings", "header:March 6, 2026", "ev-app"), items.map(::eventId))
        val group = items[2] as GroupItem
        assertTrue(group.parent.isParentOfGroup)
        assertSame(group.parent.parentOfGroupVisibility, (items[3] as FeedEventItem).parentOfGroupVisibility)
        assertSame(group.parent.parentOfGroupVisibility, (items[4] as FeedEventItem).parentOfGroupVisibility)
        assertEquals(false, group.parent.parentOfGroupVisibility!!.value)
        assertEquals("Learn more", (items[1] as TutorialItem).callToAction!!.value)
        assertEquals(View.VISIBLE, (items[6] as FeedEventItem).actionContent.value)
        assertEquals("Open search", (items[6] as FeedEventItem).actionButton.value)
        assertEquals(View.GONE, vm.emptyVisibility.value)
        assertEquals(opens + 1, ActivityFeedNotificationUtil.feedOpenCount.value)

        val events = backend.store().list("feed_events")
        while (events.length() > 0) events.remove(0)
        val empty = newVm()
        empty.emptyVisibility.observeForever {}
        assertTrue(load(empty).isEmpty())
        assertEquals(View.VISIBLE, empty.emptyVisibility.value)
        assertEquals(opens + 2, ActivityFeedNotificationUtil.feedOpenCount.value)
    }

    @Test
    fun firstLoadAnchorsOnStoredEventAndOpensIt() {
        BaseApplication.preferences.edit().putString("first_visible_event_id", "ev-contact").commit()
        val vm = newVm()
        vm.limit.value = 1
        vm.initialLoadInfo.value = ActivityFeedViewModel.InitialLoadInfo("ev-contact", true)
        val items = load(vm)
        assertEquals("ev-lead", items.first { it !is DateHeaderItem }.let(::eventId))
        assertEquals("ev-contact", vm.eventNavigation.value!!.value.id)
        assertTrue(backend.requests().any { it.query("anchor") == "ev-contact" && it.query("above") == "1" })
    }

    @Test
    fun actionsBecomeNavigationEvents() {
        val vm = newVm()
        val event = FeedEvent(id = "e1")
        vm.handleAction(FeedAction.OpenSavedSearch(FeedSavedSearch("s3", false)), event)
        assertEquals("s3", vm.savedSearchEvents.value!!.value.id)
        vm.handleAction(FeedAction.OpenSavedSearch(FeedSavedSearch("s1", true)), event)
        waitFor { vm.filterCriteriaEvents.value != null }
        assertNull(vm.savedSearchFilters.value)
        vm.handleAction(FeedAction.OpenSavedSearch(FeedSavedSearch("s2", true)), event)
        waitFor { vm.savedSearchFilters.value != null }
        assertEquals("Concord", vm.savedSearchFilters.value!!.value.searchTitle)
        vm.handleAction(FeedAction.OpenSavedSearch(FeedSavedSearch("unknown", true)), event)
        waitFor { vm.loadingStatus.value!!["contact_detail_load"]?.value is Failure }

        vm.handleAction(FeedAction.OpenContactDetail(FeedContact("c-7", "Sam", null)), event)
        assertEquals("Sam", vm.contactDetailEvents.value!!.value.contactName)
        vm.handleAction(FeedAction.OpenContactDetail(FeedContact(null, "Robin", "Ash", "lead-42", "WEBSITE")), event)
        waitFor { vm.contactDetailEvents.value!!.value.contactId == "c-42" }
        assertEquals("Robin Ash", vm.contactDetailEvents.value!!.value.contactName)
        assertEquals("c-42", (vm.loadingStatus.value!!["contact_detail_load"]!!.value as DataResponse<*>).value)

        vm.handleAction(FeedAction.OpenWeb(null), FeedEvent(id = "untracked"))
        assertNull(vm.webEvents.value)
        vm.handleAction(FeedAction.OpenWeb("https://example.com"), event)
        assertEquals("https://example.com", vm.webEvents.value!!.value)
        vm.handleAction(FeedAction.ViewListing(FeedListing("A1001", 7)), event)
        assertEquals("A1001", vm.viewListingEvents.value!!.value.mlsNumber)
        vm.handleAction(FeedAction.ViewListings(FeedListingsList("Drops")), event)
        assertEquals("Drops", vm.listingsEvents.value!!.value.title)
        vm.handleAction(FeedAction.OpenApplication(FeedApplication("app-1")), event)
        assertEquals("app-1", vm.applicationEvents.value!!.value.id)
        assertEquals(10, FeedEventTracker.tracked.size)
        assertTrue("untracked" !in FeedEventTracker.tracked)
    }

    @Test
    fun verifiedAgentFollowsChatMembershipAndEnabledFollowsConfig() {
        val prefs = BaseApplication.preferences
        prefs.edit().putString("username", "pat.morgan@example.com").putString("password", "harbor-view-7").commit()
        ChatService.getInstance().validateLogin()
        assertTrue(ActivityFeedViewModel.isVerifiedAgent())
        prefs.edit().putString("username", "lee.chen@example.com").putString("password", "maple-ridge-3").commit()
        ChatService.getInstance().validateLogin()
        assertFalse(ActivityFeedViewModel.isVerifiedAgent())
        ChatService.getInstance().reset()
        assertFalse(ActivityFeedViewModel.isVerifiedAgent())

        assertFalse(ActivityFeedViewModel.isEnabled())
        File(BaseApplication.instance.filesDir, "brand-runtime.xml")
            .writeText("<resources><bool name=\"mraEnableActivityFeed\">true</bool></resources>")
        AppConfig.reset()
        assertTrue(ActivityFeedViewModel.isEnabled())
    }
}
