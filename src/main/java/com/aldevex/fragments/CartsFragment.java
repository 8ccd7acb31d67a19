/*
 * Shows the user's carts from ApiClient in a list and acts on a tapped row: it fills and posts a
 * pending SaveToEvent, opens ContactsActivity, or loads the cart's properties and pushes them as
 * search criteria into the activity's SearchSuggestionsViewModel. Pages of carts arrive through
 * CartsLoadTask, which appends them to CartsAdapter and passes them to saveItems, so onCreate can
 * refill the adapter from getSavedItems after recreation. loadCarts restarts ApiClient's cart
 * paging before starting a task, and the scroll listener asks for later pages only while
 * hasMoreCarts holds. onStop cancels both background tasks, and onStart restarts a first load that
 * was cancelled before any row arrived.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiClient;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.contacts.ui.ContactsActivity;
import com.aldevex.events.SaveToEvent;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchFilterBuilder;
import com.aldevex.viewmodel.SearchSuggestionsViewModel;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;

import events.EventBus;
import logging.Logger;
import saveto.SaveToHelper;
import tasks.TaskUtils;

public class CartsFragment extends BaseFragment<MraCartInfo> {
    public static final String TAG = CartsFragment.class.getSimpleName();

    /**
     * Created in onCreate before any load starts, so restored items and every task's pages go into
     * the same adapter; its items list is also what CartsLoadTask saves after a successful load.
     */
    protected CartsAdapter cartsAdapter;
    /**
     * Holds the page load in progress; CartsLoadTask sets it back to null when it finishes, and
     * onCancelled compares against it to tell a replaced task from the current one.
     */
    protected CartsLoadTask cartsLoadTask;
    private CartPropertiesTask cartPropertiesTask;
    protected SaveToEvent saveToEvent;
    private boolean hideHeader;

    public static CartsFragment newInstance() {
        return newInstanceWithHeader(false);
    }

    /**
     * Builds the fragment for a Save To pick: the header is always hidden and the event travels in
     * the arguments, so a tapped row is posted back as the save target instead of opening the
     * cart.
     */
    public static CartsFragment newInstanceForEvent(SaveToEvent saveToEvent) {
        CartsFragment fragment = new CartsFragment();

        Bundle args = new Bundle();
        args.putBoolean("hide_header", true);
        args.putParcelable("save_to_event", saveToEvent);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With hideHeader false the list title stays visible unless the fragment is embedded; no
     * SaveToEvent is stored, so taps open carts or contacts.
     */
    public static CartsFragment newInstanceWithHeader(boolean hideHeader) {
        CartsFragment fragment = new CartsFragment();

        Bundle args = new Bundle();
        args.putBoolean("hide_header", hideHeader);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return R.string.my_carts;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Screen tracking needs an activity, so it is skipped when getActivity returns null.
        if (getActivity() != null) {
            HsAnalytics.trackScreen(getActivity(), "mls carts");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cartsAdapter = new CartsAdapter();

        // Try to load the arguments & bundle state in that order, else fall back to loading the API
        Bundle args = getArguments();
        if (args != null) {
            // Read here and not only in createContentView because loadCarts below may start
            // CartsLoadTask, whose doInBackground reads saveToEvent, before any view exists.
            saveToEvent = args.getParcelable("save_to_event");
        }

        // On recreation the items saved by CartsLoadTask come back from getSavedItems; without
        // them restoreItems(true) is tried, and only when it returns false does the API load run
        // again.
        if (savedInstanceState != null) {
            List<MraCartInfo> cartInfoList = getSavedItems();
            if (cartInfoList != null) {
                cartsAdapter.addItems(cartInfoList);
            } else { // bundle state is gone
                if (!restoreItems(true))
                    loadCarts();
            }
        } else {
            // The open event is sent only on a fresh create, so a rotation or other recreation
            // does not count the list as opened twice.
            loadCarts();
            HsAnalytics.sendEvent(AnalyticsEvent.create("Connect MLS Carts List Opened"));
        }
    }

    /**
     * restartCarts runs before each new task so ApiClient's paging starts again from the first
     * page; reload uses this too, and rows already in the adapter stay while the new results are
     * appended after them.
     */
    protected void loadCarts() {
        ApiClient.getInstance().restartCarts();
        cartsLoadTask = new CartsLoadTask();
        cartsLoadTask.execute();
    }

    /**
     * cartName receives the cart's value string from CartPropertiesTask; an empty list shows a
     * toast instead of changing the search.
     */
    protected void onCartPropertiesLoaded(List<String> propertyList, String cartName) {
        if (propertyList.size() > 0) {
            Logger.d("Loaded " + propertyList.size() + " properties");
            // The cart name and its property list together become the FilterCriteria, so the
            // search that follows is titled by the cart.
            FilterCriteria criteria = SearchFilterBuilder.buildCriteria(cartName, propertyList);

            if (getActivity() != null) {
                // The model is taken from the activity, not the fragment, so anything observing
                // that activity's SearchSuggestionsViewModel receives the new criteria.
                SearchSuggestionsViewModel model = new ViewModelProvider(getActivity()).get(SearchSuggestionsViewModel.class);
                model.getSearchCriteria().setValue(criteria);
            }
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.no_cart_properties, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void reloadContent() {
        // reloadContent goes through requestAuthentication, while reload calls loadCarts directly.
        requestAuthentication(this);
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.fragment_mls_carts, viewGroup, false);
        if (rootView != null) {
            // Arguments are read again here because the view can be created more than once per
            // fragment instance.
            Bundle args = getArguments();
            if (args != null) {
                hideHeader = args.getBoolean("hide_header");
                saveToEvent = args.getParcelable("save_to_event");
            }

            View titleView = rootView.findViewById(R.id.carts_list_title);
            if (titleView != null) {
                if (hideHeader || isEmbedded()) {
                    titleView.setVisibility(View.GONE);
                }
            }

            ListView listView = rootView.findViewById(android.R.id.list);
            if (listView != null) {
                listView.setAdapter(cartsAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // selectedPosition ignores repeat taps on the row already chosen;
                        // onCartSelected resets it to INVALID_POSITION after a Save To post or a
                        // contacts launch, but not after starting a properties load, so tapping
                        // that same cart again does nothing.
                        if (selectedPosition != position) {
                            selectedPosition = position;
                            onCartSelected(view, (MraCartInfo) parent.getAdapter().getItem(position));
                        }
                    }
                });

                // Wire up support for pagination if it is enabled
                if (ApiClient.getInstance().isPaginationEnabled()) {
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if (scrollState == SCROLL_STATE_IDLE) {
                                // Loads when the last visible row is within the last four; with 20
                                // rows, index 16 or higher triggers it. A load that is still running
                                // or a list without further pages loads nothing.
                                boolean triggerLoad = view.getLastVisiblePosition() >= (view.getCount() - 1 - 3);

                                if (triggerLoad && !TaskUtils.cancelTask(cartsLoadTask, false) && ApiClient.getInstance().hasMoreCarts()) {
                                    // A finished task is never reused, so each later page gets a
                                    // new CartsLoadTask that replaces the old reference.
                                    cartsLoadTask = new CartsLoadTask();
                                    cartsLoadTask.execute();
                                }
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }
                    });
                }
            }

            // A load begun in onCreate may still be running when the view is built or rebuilt, so
            // the progress indicator is shown again on the new view.
            if (TaskUtils.cancelTask(cartsLoadTask, false)) {
                showProgress(true);
            }
        }

        return rootView;
    }

    protected void onCartSelected(View view, MraCartInfo cartInfo) {
        if (saveToEvent != null) {
            // The event is filled in place with the cart type and the tapped cart's id, then
            // posted for whoever opened the pick.
            saveToEvent.setType(SaveToHelper.TYPE_CART);
            saveToEvent.setTargetId(cartInfo.getId());
            EventBus.post(saveToEvent);

            selectedPosition = ListView.INVALID_POSITION;
        } else {
            // The id matches the extra row CartsLoadTask appends; the comparison ignores case.
            boolean isContactCartsListId = "contactCartIdButton".equalsIgnoreCase(cartInfo.getId());

            // An embedded fragment sends every tap to ContactsActivity, not only taps on the
            // contact carts row.
            if (isEmbedded() || isContactCartsListId) {
                Intent intent = new Intent(getActivity(), ContactsActivity.class);
                startActivity(intent);

                String properties;
                if (isContactCartsListId) {
                    // View contact cart
                    properties = "view contact cart";
                    HsAnalytics.sendEvent(AnalyticsEvent.createWithFlag("Connect MLS Cart Accessed", "contact_cart", true));
                } else {
                    // Access contacts
                    properties = "access contacts";
                    HsAnalytics.sendEvent(AnalyticsEvent.create("Connect MLS Contact List Accessed"));
                }

                HsAnalytics.trackEvent("mls integration", properties, "from mls menu");

                // Reset so the list is interactive again
                selectedPosition = ListView.INVALID_POSITION;
            } else {
                // The cart's value string, its name, titles the search.
                cartPropertiesTask = new CartPropertiesTask(view, cartInfo.getValue());
                // The tapped cart becomes params[0] in CartPropertiesTask.doInBackground.
                cartPropertiesTask.execute(cartInfo);

                HsAnalytics.trackEvent("mls integration", "view cart", "from mls menu");
                HsAnalytics.sendEvent(AnalyticsEvent.createWithFlag("Connect MLS Cart Accessed", "contact_cart", false));
            }
        }
    }

    @Override
    public void reload() {
        loadCarts();
    }

    @Override
    public void closeActivity() {
        // Reset the menu to its default option
        EventBus.post(ContactMenuOption.SELECT_DEFAULT);

        if (isEmbedded()) {
            closeFragment();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A first load that onStop cancelled starts again.
        if (cartsLoadTask != null && cartsLoadTask.isCancelled() && cartsAdapter.getCount() == 0) {
            loadCarts();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both tasks are passed with true when the fragment stops; createContentView and the scroll
        // listener pass false only to test whether loading is still running.
        TaskUtils.cancelTask(cartsLoadTask, true);
        TaskUtils.cancelTask(cartPropertiesTask, true);
    }

    @Override
    public int getContainerId() {
        return R.id.user_account_fragment_container;
    }

    /**
     * Keeps rows in the order pages arrive; the click listener casts getItem's result to
     * MraCartInfo, and getView reads the same entries as MraKeyValue.
     */
    class CartsAdapter extends BaseApiAdapter {
        private List<MraCartInfo> items = new ArrayList<MraCartInfo>();

        public CartsAdapter() {
            // The adapter is built in onCreate, after onAttach, so getActivity gives it a context.
            super(getActivity());
        }

        public void addItems(List<MraCartInfo> cartInfoList) {
            items.addAll(cartInfoList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_generic_loadable_item, parent, false);
            }

            if (convertView != null) {
                TextView titleView = convertView.findViewById(android.R.id.text1);

                if (titleView != null) {
                    MraKeyValue keyValue = items.get(position);
                    // The contact carts row is drawn centred in the primary colour; every other
                    // row uses the default text colour with vertical centring.
                    boolean isContactCartsListButton = "contactCartIdButton".equalsIgnoreCase(keyValue.getId());

                    int colorResId = isContactCartsListButton ? R.color.primary_color : R.color.default_text;
                    int gravity = isContactCartsListButton ? Gravity.CENTER : Gravity.CENTER_VERTICAL;

                    titleView.setText(keyValue.getValue());
                    titleView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), colorResId));
                    titleView.setGravity(gravity);
                }
            }

            return convertView;
        }
    }

    /**
     * Loads one page of carts off the main thread and returns any exception instead of throwing,
     * so onPostExecute can report it on the main thread.
     */
    class CartsLoadTask extends AsyncTask<String, Void, Exception> {
        private List<MraCartInfo> carts;

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected Exception doInBackground(String... params) {
            try {
                HomeAnnotation homeData = null;
                // Outside a Save To pick homeData stays null; inside one, the event's home
                // annotation is passed along with the request.
                if (saveToEvent != null) {
                    homeData = saveToEvent.getHomeAnnotation();
                }

                carts = ApiClient.getInstance().getCarts(homeData);

                // Always append to allow contacts to edit cart mapping (once, after the last page),
                // but not to a Save To pick, where a tapped row is a cart to save to
                if (!isEmbedded() && saveToEvent == null && !ApiClient.getInstance().hasMoreCarts()) {
                    carts.add(new MraCartInfo("contactCartIdButton", "View Contact Carts", -1));
                }
            } catch (Exception ex) {
                return ex;
            }

            return null;
        }

        @Override
        public void onPostExecute(Exception result) {
            showProgress(false);
            // handleError and reportError both receive null after a successful load.
            handleError(result);

            if (result == null) {
                cartsAdapter.addItems(carts);
                // The empty state is judged on the page just loaded, not on the adapter's total.
                showEmpty(carts == null || carts.size() == 0);
            }

            // Runs after failures too, when carts may be null if getCarts threw; after a load, every
            // page shown so far is kept.
            saveItems(result == null ? cartsAdapter.items : carts);
            reportError(result);

            // Clearing the reference means onStart, which restarts only a cancelled task, leaves a
            // finished load alone.
            cartsLoadTask = null;
        }

        @Override
        public void onCancelled(Exception result) {
            // A newer load keeps its progress.
            if (cartsLoadTask == this) {
                showProgress(false);
            }
        }
    }

    /**
     * Fetches the property list of the tapped cart while a progress indicator shows on that row's
     * view; cartName is kept for onCartPropertiesLoaded.
     */
    class CartPropertiesTask extends AsyncTask<MraCartInfo, Void, Exception> {
        private List<String> propertyList = new ArrayList<String>();
        private View view;
        private String cartName;

        public CartPropertiesTask(View view, String cartName) {
            this.view = view;
            this.cartName = cartName;
        }

        @Override
        protected void onPreExecute() {
            showItemProgress(view, true);
        }

        @Override
        protected Exception doInBackground(MraCartInfo... params) {
            try {
                // The API result replaces the empty list created with the task, which is why
                // onPostExecute checks it for null.
                propertyList = ApiClient.getInstance().getCartProperties(params[0]);
            } catch (Exception ex) {
                return ex;
            }

            return null;
        }

        @Override
        public void onCancelled(Exception result) {
            showItemProgress(view, false);
        }

        @Override
        public void onPostExecute(Exception result) {
            // The row's progress is hidden on both success and failure, and on cancellation by
            // onCancelled.
            showItemProgress(view, false);
            handleError(result);

            if (result == null && propertyList != null) {
                onCartPropertiesLoaded(propertyList, cartName);
            }

            reportError(result);
        }
    }
}
