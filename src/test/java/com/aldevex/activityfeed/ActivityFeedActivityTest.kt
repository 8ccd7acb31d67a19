/*
 * Robolectric tests drive the activity feed screen against a stub backend and check what it shows
 * and what each tapped row starts. setUp gives every test a fresh backend and empties the static
 * event tracker. Events must be put into the backend store before open() builds the screen. The
 * helpers work as a chain: rows() forces the list to lay out every item, title() reads a row's
 * title text, and tap() clicks the first visible row with that title. signIn() must come before
 * open() so the feed loads under that account.
 */
package com.aldevex.activityfeed

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.BaseApplication
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.StartupServiceTest.Companion.waitUntil
import com.aldevex.activities.ListingDetailsActivity
import com.aldevex.activityfeed.network.ActivityFeedNotificationUtil
import com.aldevex.chat.ChatService
import com.aldevex.contacts.ui.ContactsActivity
import com.aldevex.search.HomeAnnotation
import com.aldevex.stub.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tracking.FeedEventTracker

@RunWith(RobolectricTestRunner::class)
class ActivityFeedActivityTest {
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        // A fresh stub backend per test keeps stored events and recorded requests from carrying
        // over between tests.
        backend = StubBackend.start().pointApp()
        // tracked is static, so it is emptied here for the event count checked at the end of the
        // second test to cover only that test.
        FeedEventTracker.tracked.clear()
    }

    /** The feed as the launcher opens it. */
    private fun open(): Activity = Robolectric.buildActivity(ActivityFeedActivity::class.java,
        Intent().setClassName(BaseApplication.instance, "com.aldevex.activityfeed.ActivityFeedActivity")).setup().get()

    /** The rows shown, all laid out at once. */
    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.feed_list)
        // An exact 50000-pixel height lets the RecyclerView lay out every row at once rather than
        // only a screen's worth, so rows paged in later are children too.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 50000)
        // Only visible children are returned, so hidden rows are never matched by title or
        // counted.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
    }

    private fun title(row: View) = row.findViewById<TextView>(R.id.feed_item_title).text.toString()

    /**
     * first throws NoSuchElementException when no visible row has that title, so a missing row
     * fails the test at this point.
     */
    private fun tap(activity: Activity, title: String) = rows(activity).first { title(it) == title }.performClick()

    private fun signIn(username: String, password: String) {
        // commit writes synchronously, so validateLogin reads the new credentials rather than the
        // old ones.
        BaseApplication.preferences.edit().putString("username", username).putString("password", password).commit()
        ChatService.getInstance().validateLogin()
    }

    @Test
    fun theFeedPagesItsEventsUnderTheVerifiedAgent() {
        signIn("pat.morgan@example.com", "harbor-view-7")
        val events = backend.store().list("feed_events")
        // Thirty older events go past the first page, so "Older 29" can only appear after the feed
        // asks for more with a cursor.
        repeat(30) { events.put(JSONObject().put("id", "ev-old-$it").put("title", "Older $it").put("createdAt", "2026-02-01T10:00:00Z")) }
        // A null counter before any opening counts as zero.
        val opens = ActivityFeedNotificationUtil.feedOpenCount.value ?: 0
        val activity = open()
        waitUntil { rows(activity).lastOrNull()?.let(::title) == "Older 29" }
        assertTrue(backend.requests().any { it.path == "/activity-feed" && it.query("cursor") != null })
        // Date headers sit between the event titles, newest day first, and the seeded older events
        // follow under their own header.
        assertEquals(listOf("March 10, 2026", "Your activity feed", "Dana viewed 2 homes", "March 9, 2026", "New homes for Pat",
            "New lead: Robin Ash", "March 8, 2026", "Sam Lee saved a home", "March 7, 2026", "Price drops near you",
            "March 6, 2026", "Try the mortgage app", "February 1, 2026", "Older 0"), rows(activity).take(14).map(::title))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.feed_verified_agent).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.feed_empty).visibility)
        assertEquals(opens + 1, ActivityFeedNotificationUtil.feedOpenCount.value)

        signIn("lee.chen@example.com", "maple-ridge-3")
        // Removing index 0 until the length is zero empties the same array in place, so the next
        // opening finds no events.
        while (events.length() > 0) events.remove(0)
        val empty = open()
        waitUntil { empty.findViewById<View>(R.id.feed_empty).visibility == View.VISIBLE }
        // Under the second account the verified-agent badge is hidden and the empty view is shown.
        assertEquals(View.GONE, empty.findViewById<View>(R.id.feed_verified_agent).visibility)
    }

    @Test
    fun eachKindOfEventRunsItsAction() {
        // The lead id names no known contact, which the Kim Moss tap below relies on. org.json
        // accepts the single-quoted keys and values.
        backend.store().list("feed_events").put(JSONObject("{'id':'ev-lead-2','type':'event','title':'New lead: Kim Moss','createdAt':'2026-03-09T11:00:00Z',"
            + "'action':{'type':'openContactDetail','contact':{'leadId':'lead-none','sourceType':'WEBSITE'}}}"))
        val activity = open()
        val screen = shadowOf(activity)
        waitUntil { rows(activity).isNotEmpty() }

        tap(activity, "Dana viewed 2 homes")
        tap(activity, "Viewed 12 Oak St")
        waitUntil { screen.peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent it returns, so each later check sees only
        // activities started after it.
        var next = screen.nextStartedActivity
        assertEquals(ListingDetailsActivity::class.java.name, next.component!!.className)
        // found by its MLS number: the listing screen can load its details
        assertEquals("D100", next.getParcelableExtra<HomeAnnotation>("com.aldevex.ANNOTATION")!!.detailsId)

        tap(activity, "Sam Lee saved a home")
        next = screen.nextStartedActivity
        assertEquals(ContactsActivity::class.java.name, next.component!!.className)
        assertEquals("c-7", next.getStringExtra("contactId"))
        assertEquals("Sam Lee", next.getStringExtra("contactName"))
        // a lead is looked up first
        tap(activity, "New lead: Robin Ash")
        waitUntil { screen.peekNextStartedActivity() != null }
        assertEquals("Robin Ash", screen.nextStartedActivity.getStringExtra("contactName"))
        // a lead without a contact ends its loading
        tap(activity, "New lead: Kim Moss")
        waitUntil { activity.findViewById<View>(R.id.feed_progress).visibility == View.GONE }
        // A lead with no contact only hides the progress view and starts nothing.
        assertEquals(null, screen.nextStartedActivity)

        tap(activity, "Your activity feed")
        assertEquals("https://help.estateportal.example/feed", screen.nextStartedActivity.dataString)
        tap(activity, "Try the mortgage app")
        assertEquals("https://apps.estateportal.example/mortgage", screen.nextStartedActivity.dataString)
        tap(activity, "Price drops near you")
        // Choosing the first item of the dialog the tap opened leads to the listing screen checked
        // next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitUntil { screen.peekNextStartedActivity() != null }
        assertEquals("M1003", screen.nextStartedActivity.getParcelableExtra<HomeAnnotation>("com.aldevex.ANNOTATION")!!.mlsNumber)

        // a saved search goes to the map
        tap(activity, "New homes for Pat")
        // A saved search finishes the feed with a result instead of starting another screen.
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, screen.resultCode)
        assertEquals("Harbor condos", screen.resultIntent.getParcelableExtra<FilterCriteria>("com.aldevex.FILTER_CRITERIA")!!.searchTitle)
        // Because setUp emptied the tracker, these eight events come only from the taps in this
        // test.
        assertEquals(8, FeedEventTracker.tracked.size)
    }
}
