/*
 * onCreate gets the view model and binds its title, empty state and progress state to the views.
 * It feeds the view model's paging flow into a PagingDataPresenter, from which FeedAdapter reads
 * its rows. Each one-shot event LiveData is observed through onEach and turned into navigation: a
 * listing lookup, a picker dialog, the contact, web or application screen, or a search handed back
 * to the map. RowHolder draws groups, headers, tutorials and events in one layout. Taps go back to
 * the view model, except on group rows, which fold or unfold their children.
 */
package com.aldevex.activityfeed

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.activities.ListingDetailsActivity
import com.aldevex.apis.ApiClient
import com.aldevex.apis.MraKeyValue
import com.aldevex.activityfeed.models.FeedListing
import com.aldevex.activityfeed.vm.ActivityFeedViewModel
import com.aldevex.activityfeed.vm.FeedUIItem
import com.aldevex.activityfeed.vm.FeedUIItem.DateHeaderItem
import com.aldevex.activityfeed.vm.FeedUIItem.FeedEventItem
import com.aldevex.activityfeed.vm.FeedUIItem.GroupItem
import com.aldevex.activityfeed.vm.FeedUIItem.TutorialItem
import com.aldevex.contacts.ui.ContactsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import status.LoadingStatus

/**
 * The activity feed: the view model's paged events in a list, under the verified-agent mark.
 * Tapping an event runs its action through the view model; a search it hands over goes back to
 * the map as this screen's result ("com.aldevex.FILTER_CRITERIA").
 */
class ActivityFeedActivity : AppCompatActivity() {

    private lateinit var viewModel: ActivityFeedViewModel
    private val adapter = FeedAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feed_activity)
        viewModel = ViewModelProvider(this)[ActivityFeedViewModel::class.java]
        // The view model's title must already hold a value when the screen is created, or this
        // throws.
        setTitle(viewModel.title.value!!)
        findViewById<View>(R.id.feed_verified_agent).visibility =
            if (ActivityFeedViewModel.isVerifiedAgent()) View.VISIBLE else View.GONE
        val empty = findViewById<View>(R.id.feed_empty)
        val progress = findViewById<View>(R.id.feed_progress)
        // These observers stop when the screen is destroyed and get the latest value again when it
        // is recreated.
        viewModel.emptyVisibility.observe(this) { empty.visibility = it }
        viewModel.progressVisible.observe(this) { progress.visibility = if (it) View.VISIBLE else View.GONE }
        val list = findViewById<RecyclerView>(R.id.feed_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // collectLatest drops the paging data being collected as soon as a newer one arrives. The
        // coroutine ends with the screen's lifecycle.
        lifecycleScope.launch { viewModel.pagingFlow.collectLatest { adapter.presenter.collectFrom(it) } }

        viewModel.viewListingEvents.onEach { openListing(FeedListing(it.mlsNumber, it.mlsId)) }
        // Each listing is offered by its MLS number, and picking one opens it like a single
        // listing. A null list shows a dialog with no items.
        viewModel.listingsEvents.onEach { listings ->
            val items = listings.listings.orEmpty()
            AlertDialog.Builder(this).setTitle(listings.title)
                .setItems(items.map { it.mlsNumber }.toTypedArray()) { _, which -> openListing(items[which]) }
                .show()
        }
        viewModel.contactDetailEvents.onEach {
            startActivity(Intent(this, ContactsActivity::class.java)
                .putExtra("contactId", it.contactId).putExtra("contactName", it.contactName))
        }
        // The event's URL string is opened by whichever app handles ACTION_VIEW for it.
        viewModel.webEvents.onEach { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        viewModel.applicationEvents.onEach { application ->
            application.url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
        // A saved search without criteria goes to the map by its name only.
        viewModel.savedSearchEvents.onEach { search(FilterCriteria().apply { searchTitle = it.name; setRestoreSavedSearch(true) }) }
        viewModel.savedSearchFilters.onEach { search(it) }
        // Both kinds of criteria go straight back to the map unchanged.
        viewModel.filterCriteriaEvents.onEach { search(it) }
    }

    /** Observes the one-shot events posted from now on (a recreated screen skips the last one). */
    private fun <T> LiveData<LoadingStatus<T>>.onEach(action: (T) -> Unit) {
        // LiveData hands a newly added observer the value it already holds. That value is recorded
        // here and skipped by reference, so the recreated screen does not run the old event again.
        // The same status object posted later is skipped as well, while every new status object
        // runs the action with its payload.
        val handled = value
        observe(this@ActivityFeedActivity) { if (it !== handled) action(it.value) }
    }

    /** The listing, found by its MLS number through the app's listing search, on the listing screen. */
    private fun openListing(listing: FeedListing) {
        // The search asks only by MLS number. The first result is taken, so a number that matches
        // several listings opens whichever one comes first.
        val criteria = FilterCriteria().apply { queryItems.add(MraKeyValue("mls_number", listing.mlsNumber)) }
        lifecycleScope.launch {
            // The search runs on the IO dispatcher, and the screen is started back on the main
            // thread. The launch is cancelled together with the screen.
            val annotation = try {
                withContext(Dispatchers.IO) { ApiClient.getInstance().searchListings(criteria) }.firstOrNull()
            } catch (e: Exception) {
                Logger.e(e, "Listing search failed")
                null
            } ?: return@launch
            startActivity(Intent(this@ActivityFeedActivity, ListingDetailsActivity::class.java).putExtra("com.aldevex.ANNOTATION", annotation))
        }
    }

    /** Hands the criteria to the map's search. */
    private fun search(criteria: FilterCriteria) {
        // The criteria go back as a result extra, and the screen closes so the caller can run the
        // search.
        setResult(RESULT_OK, Intent().putExtra("com.aldevex.FILTER_CRITERIA", criteria))
        finish()
    }

    private inner class FeedAdapter : RecyclerView.Adapter<RowHolder>() {
        val presenter = object : PagingDataPresenter<FeedUIItem>() {
            // Every paging event (an insert, a drop or a refresh) redraws the whole list, not just
            // the changed rows.
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<FeedUIItem>) = notifyDataSetChanged()
        }

        override fun getItemCount() = presenter.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RowHolder(layoutInflater.inflate(R.layout.feed_item, parent, false))

        // Reading the item through the presenter lets it load the next page near the end.
        override fun onBindViewHolder(holder: RowHolder, position: Int) = holder.bind(presenter[position])
    }

    private inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val time: TextView = view.findViewById(R.id.feed_item_time)
        private val title: TextView = view.findViewById(R.id.feed_item_title)
        private val body: TextView = view.findViewById(R.id.feed_item_body)
        private val action: Button = view.findViewById(R.id.feed_item_action)

        fun bind(item: FeedUIItem?) {
            // A group row is drawn from its parent event, so groups and events share one path;
            // headers and tutorials leave row null.
            val row = (item as? GroupItem)?.parent ?: item as? FeedEventItem
            // A group's children show only while the group is expanded.
            val hidden = row != null && !row.isParentOfGroup && row.parentOfGroupVisibility?.value == false
            itemView.visibility = if (hidden) View.GONE else View.VISIBLE
            // Rows are recycled, so both branches set both the visibility and the height. A hidden
            // row takes no space, and a reused visible row gets its height back.
            itemView.layoutParams.height = if (hidden) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
            when {
                // Header and tutorial rows show no time. A tutorial's button text is its call to
                // action, so without one the button hides.
                item is DateHeaderItem -> show(null, item.title.value, item.subtitle.value, null)
                item is TutorialItem -> show(null, item.title.value, item.body.value, item.callToAction?.value)
                // Body and detail are joined on separate lines, with nulls skipped: a body of
                // "Price cut" and no detail shows just "Price cut". The button text is kept only
                // while actionContent is VISIBLE.
                row != null -> show(row.timeAgo.value, row.title.value,
                    listOfNotNull(row.body.value, row.detail.value).joinToString("\n"),
                    row.actionButton.value.takeIf { row.actionContent.value == View.VISIBLE })
                else -> show(null, null, null, null)
            }
            // One listener serves both the whole row and its button.
            val tap = View.OnClickListener {
                // A tutorial carries its own event; every other row uses its event's.
                val event = (item as? TutorialItem)?.event ?: row?.event
                if (item is GroupItem) {
                    // Flips true to false, and false or null to true, then redraws every row so
                    // the children's visibility is bound again.
                    row!!.parentOfGroupVisibility?.let { it.value = it.value != true }
                    adapter.notifyDataSetChanged()
                } else if (event?.action != null) {
                    viewModel.handleAction(event.action, event)
                }
            }
            itemView.setOnClickListener(tap)
            action.setOnClickListener(tap)
        }

        private fun show(time: String?, title: String?, body: String?, button: String?) {
            // Every field is set on each bind, with null clearing the text a reused holder still
            // shows.
            this.time.text = time
            this.title.text = title
            this.body.text = body
            action.text = button
            // The button is hidden whenever there is no text for it.
            action.visibility = if (button != null) View.VISIBLE else View.GONE
        }
    }
}
