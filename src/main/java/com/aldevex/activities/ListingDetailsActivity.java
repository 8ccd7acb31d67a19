/*
 * Shows one listing's details screen. onCreate reads the HomeAnnotation extra, then builds the
 * header, action buttons, photo grid and recent-conversation strip. It then either restores
 * ListingDetails from saved state or starts a ListingDetailsLoadTask, whose DetailsLoadCallback
 * parses the result and calls populateDetails to fill the tabbed ViewPager. Overlays (in-screen
 * photo viewer, request-info sheet, chat strip and two shadow backgrounds) open and close with
 * short animations, and onBackPressed closes them in a fixed order before leaving. Favorite and
 * hidden toggles go through the shared FavoritesStore and HiddenStore; listeners registered from
 * onStart to onStop keep the buttons in sync, and any toggle makes finish return the annotation.
 */
package com.aldevex.activities;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.aldevex.R;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiClient;
import com.aldevex.behaviors.NestedScrollViewBehavior;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.AccountFragment;
import com.aldevex.fragments.DetailsTabFragment;
import com.aldevex.fragments.FragmentHelper;
import com.aldevex.fragments.PhotoViewerFragment;
import com.aldevex.listingdetails.AppBarStateChangeListener;
import com.aldevex.listingdetails.AppBarStateChangeListener.State;
import com.aldevex.listingdetails.OverlayBehavior;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.views.HeaderView;
import com.aldevex.listingdetails.views.RecentConversationsAdapter;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ButtonUtil;
import com.aldevex.util.ListingAccess;
import com.aldevex.util.ListingUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.viewmodel.CustomTabsViewModel;
import com.aldevex.viewmodel.ViewModelUtils;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.search.ListingPhoto;

import appevents.NavigationMenuEvent;
import appevents.OpenHouseCalendarEvent;

import photogrid.GridSpacingDecoration;
import photogrid.PhotoGridAdapter;

import favorites.AgentFavorites;

import loaders.ConversationsLoadTask;
import loaders.ListingDetailsLoadTask;

import saveto.SaveToHelper;

import config.AppConfig;

import tasks.TaskUtils;

import userlists.FavoritesChange;
import userlists.FavoritesListener;
import userlists.FavoritesStore;
import userlists.HiddenChange;
import userlists.HiddenListener;
import userlists.HiddenStore;
import session.LoginSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This screen shows one listing. It receives the listing as the "com.aldevex.ANNOTATION"
 * extra and returns it in the same extra when its favorite or hidden state has changed.
 */
public class ListingDetailsActivity extends CustomTabsActivity implements FavoritesListener, HiddenListener {

    /**
     * Found in setupHeader only when the toolbar exists; null otherwise, which the hidden-state
     * callbacks check for.
     */
    private ImageView hideButton;
    private TextView titleView, imageCountView;
    private String expandedTitle, collapsedTitle;
    /**
     * Kept so onStart and onStop can cancel or restart the current details load.
     */
    private ListingDetailsLoadTask detailsLoadTask;
    private ConversationsLoadTask conversationsLoadTask;
    private CustomTabsViewModel tabsViewModel;

    /**
     * Tint the hide button shows now. It stays 0 when the button is gone or has no tint list
     * (Color.TRANSPARENT is also 0), and the app bar listener skips tint animation while it is 0.
     */
    private int hideButtonColor;
    /**
     * requestInfoAnimating blocks toggleRequestInfo while a slide runs; hasChanged is set by
     * either toggle and read by finish.
     */
    private boolean requestInfoAnimating, hasChanged;
    /**
     * Package-visible so DetailsLoadCallback can set it once details are shown.
     */
    boolean detailsLoaded;

    /**
     * Fades a shadow in or out over 280 ms. The request-showing shadow is used when it exists,
     * unless defaultBackground is true; otherwise the general shadow is used.
     */
    private void animateShadowBackground(final boolean show, boolean defaultBackground) {
        View shadowbg = findViewById(R.id.request_showing_shadow_background);
        if (shadowbg == null || defaultBackground) {
            shadowbg = findViewById(R.id.shadow_background);
        }
        int visibility = shadowbg.getVisibility();
        // Runs only on a real change, so showing an already visible shadow (or hiding a gone one)
        // does nothing and never restarts the fade.
        if ((show && visibility == View.GONE) || (!show && visibility == View.VISIBLE)) {
            Animation anim = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
            anim.setDuration(280);
            shadowbg.startAnimation(anim);
            shadowbg.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Slides the chat strip vertically over 350 ms. Unlike the shadow, the visibility is switched
     * at once and the animation runs even if the visibility was already what was asked for.
     */
    private void animateChatContainer(final boolean show) {

        View view = findViewById(R.id.chat_with_container);
        if (view != null) {

            view.setVisibility(show ? View.VISIBLE : View.GONE);

            float start = show ? 0 : 1;
            float end = show ? 1 : 0;

            // The Y arguments are passed as end then start, so showing moves from one own height
            // below (1) up to 0, and hiding moves from 0 down to 1.
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, end,
                    Animation.RELATIVE_TO_SELF, start);
            anim.setDuration(350);
            view.startAnimation(anim);

        }
    }

    /**
     * Animates the hide button's tint from its stored colour to newColor over 140 ms using
     * ArgbEvaluator, only when the button is visible and the colour differs.
     */
    private void animateHideButtonTint(int newColor) {

        if (hideButton != null && hideButton.getVisibility() == View.VISIBLE && hideButtonColor != newColor) {
            ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), hideButtonColor, newColor);
            anim.setDuration(140);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ImageViewCompat.setImageTintList(hideButton, ColorStateList.valueOf((Integer) animation.getAnimatedValue()));
                }
            });
            anim.start();
            // Stored at once rather than when the animation ends, so a second call during the
            // animation compares against and starts from the target colour.
            hideButtonColor = newColor;
        }

    }

    /**
     * Swaps the image-count badge background with a fade out and back in. drawableId 0 means "no
     * change" (the app bar listener passes 0 for transitions it ignores) and is skipped.
     */
    private void animateImageCountBackground(int drawableId) {

        if (imageCountView != null && imageCountView.getVisibility() == View.VISIBLE && drawableId != 0) {

            final Drawable newBg = ContextCompat.getDrawable(this, drawableId);

            if (newBg != null) {

                Animation anim = new AlphaAnimation(1, 0);
                anim.setDuration(140);
                // Reversing with one repeat plays 1→0 then 0→1, 280 ms in all; the background is
                // swapped on the repeat, while the badge is fully transparent.
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(1);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        imageCountView.setBackground(newBg);
                    }
                });
                imageCountView.startAnimation(anim);
            }

        }

    }

    /**
     * Shows or hides the in-screen photo viewer inside photo_fragment_container.
     */
    private void togglePhotoFragment(final boolean show, int initialPhotoIndex) {

        final View view = findViewById(R.id.photo_fragment_container);
        if (view != null) {

            if (show) {
                // The fragment is placed and pushed on the back stack before the fade-in, so it is
                // in place while the container becomes visible.
                PhotoViewerFragment fragment = PhotoViewerFragment.newInstance(annotation, initialPhotoIndex);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.photo_fragment_container, fragment, PhotoViewerFragment.TAG)
                        .addToBackStack(PhotoViewerFragment.TAG)
                        .commit();
            }

            int visibility = view.getVisibility();
            // The fade only runs when the visibility really changes; for a hide, the back stack is
            // popped only when the fade ends.
            if ((show && visibility == View.GONE) || (!show && visibility == View.VISIBLE)) {

                Animation anim = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
                anim.setDuration(280);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!show) {
                            // Popped after the fade so the fragment stays drawn while the
                            // container fades out.
                            getSupportFragmentManager().popBackStackImmediate();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(anim);
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }

        }

    }

    /**
     * Slides the request-info sheet in or out by animating its yFraction property over 400 ms. The
     * sheet is created and added to the coordinator layout when none exists, starting GONE. It
     * turns VISIBLE when a show starts and is removed from its parent when a hide ends or is
     * cancelled, so each showing builds a new view. Calls made while a slide runs are dropped.
     */
    private void toggleRequestInfo(final boolean visible, final OpenHouseDateEvent event) {

        if (!requestInfoAnimating) {

            View view = findViewById(R.id.request_info_container);
            if (view == null) {
                // A null event gives -1 as the date index; otherwise the index chosen in the
                // open-house event is passed on.
                view = new RequestInfoView(this, annotation, true, false, true, event != null ? event.getIndex() : -1, false);
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Bottom gravity with a top margin keeps the sheet anchored to the bottom of the
                // coordinator layout.
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.details_request_container_top_margin);
                params.gravity = Gravity.BOTTOM;
                params.setBehavior(new OverlayBehavior());
                view.setLayoutParams(params);
                view.setVisibility(View.GONE);
                view.setId(R.id.request_info_container);
                view.setElevation(getResources().getDimensionPixelSize(R.dimen.details_chat_bottom_sheet_elevation));
                CoordinatorLayout layout = findViewById(R.id.coordinator_layout);
                layout.addView(view);
            }

            if (!visible) {
                ViewUtils.bringToFront(view);
            }

            // Showing animates yFraction from 1 to 0 and hiding from 0 to 1; ObjectAnimator needs
            // the view to expose a setYFraction setter.
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "yFraction", visible ? 1 : 0, visible ? 0 : 1);
            anim.setDuration(400);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                    requestInfoAnimating = true;

                    if (visible) {
                        // The outer view variable is reassigned above, so Java cannot capture it
                        // here; the sheet is found again by id.
                        View view = findViewById(R.id.request_info_container);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    requestInfoAnimating = false;

                    // Only a hide removes the sheet, so the next show, the back key and
                    // onSaveInstanceState find no request_info_container.
                    if (!visible) {
                        View view = findViewById(R.id.request_info_container);
                        if (view != null) {
                            ViewManager parent = (ViewManager) view.getParent();
                            parent.removeView(view);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                    // A cancelled hide clears the flag and removes the sheet the same way a
                    // finished one does, so the sheet does not stay half hidden.
                    requestInfoAnimating = false;

                    if (!visible) {
                        View view = findViewById(R.id.request_info_container);
                        if (view != null) {
                            ViewManager parent = (ViewManager) view.getParent();
                            parent.removeView(view);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.start();

        }

    }

    /**
     * Cross-fades the toolbar title over 140 ms out and 140 ms back in. The text, text colour,
     * shadow and navigation icon tint are all swapped on the repeat, while the title is invisible.
     */
    private void animateToolbarTitle(final String text, final boolean expanded) {

        if (titleView != null) {

            Animation anim = new AlphaAnimation(1, 0);
            anim.setDuration(140);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(1);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // text is HTML: expandedTitle carries the price in bold tags.
                    titleView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));

                    int textColor;
                    if (expanded) {
                        textColor = ContextCompat.getColor(ListingDetailsActivity.this, R.color.listing_details_toolbar_text_color_expanded);
                        int shadow = ContextCompat.getColor(ListingDetailsActivity.this, R.color.listing_details_toolbar_text_shadow_color);
                        titleView.setTextColor(textColor);
                        // Expanded titles sit over the photo, so they get a 2 px drop shadow;
                        // collapsed titles have the shadow cleared.
                        titleView.setShadowLayer(2, 0, 2, shadow);
                    } else {
                        textColor = ContextCompat.getColor(ListingDetailsActivity.this, R.color.listing_details_toolbar_text_color_collapsed);
                        titleView.setTextColor(textColor);
                        titleView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                    }

                    Toolbar toolbar = findViewById(R.id.toolbar);
                    if (toolbar != null) {
                        Drawable navigationIcon = toolbar.getNavigationIcon();
                        if (navigationIcon != null) {
                            // The back arrow takes the same colour as the title so both change
                            // together.
                            navigationIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                        }
                    }

                }
            });
            titleView.startAnimation(anim);

        }

    }

    private void openSaveTo(View actionView) {
        SaveToHelper.show(this, actionView, annotation);
    }

    /**
     * Flips the listing's favorite state in FavoritesStore. When agent favorites are off and the
     * user is signed out, it opens the account screen with an AccountEvent whose action is 0
     * instead; onEvent(AccountEvent) repeats the toggle on the save button when that event comes
     * back with action 0.
     */
    private void toggleFavorite(View clickedView) {

        AppConfig config = AppConfig.getInstance();
        if (!config.isEnabled("mraEnableAgentFavorites") && !LoginSession.isLoggedIn()) {

            AccountFragment fragment = AccountFragment.newInstance(new AccountEvent(0, 0));
            FragmentHelper.showFragment(getSupportFragmentManager(), fragment);
            return;
        }

        FavoritesStore favoritesStore = FavoritesStore.getInstance();
        String mlsNumber = annotation.getMlsNumber();
        int mlsId = annotation.getMlsId();
        // The button is first synced to the stored state, then set below to the state after the
        // change.
        setFavoriteSelected(clickedView, favoritesStore.isFavorite(mlsNumber));

        String eventName, action, label = null;

        if (favoritesStore.isFavorite(mlsNumber)) {
            setFavoriteSelected(clickedView, false);
            favoritesStore.remove(mlsId, mlsNumber);
            eventName = "Connect Property Unsaved";
            action = "unsave property";
        } else {
            // The button shows add's return value, so when add returns false it stays unselected.
            setFavoriteSelected(clickedView, favoritesStore.add(mlsId, mlsNumber));
            action = "save property";
            // Only saves carry a label; unsaves send a null label.
            label = "FavoritedListing";
            eventName = "Connect Property Saved";
        }

        HsAnalytics.trackEvent("account", action, "from ldp", label, null, annotation);
        HsAnalytics.sendEvent(AnalyticsEvent.create(eventName, annotation, null, null));

        // Makes finish return the annotation to the caller.
        this.hasChanged = true;
    }

    /**
     * Flips the hidden state in HiddenStore. Signed-out users get the account screen with action
     * 3; onEvent(AccountEvent) repeats only action 0, so after sign-in the hide is not repeated,
     * but the user lists are reloaded.
     */
    private void toggleHidden(View clickedView) {

        if (!LoginSession.isLoggedIn()) {

            AccountFragment fragment = AccountFragment.newInstance(new AccountEvent(3, 0));
            FragmentHelper.showFragment(getSupportFragmentManager(), fragment);
            return;

        }

        HiddenStore hiddenStore = HiddenStore.getInstance();
        String mlsNumber = annotation.getMlsNumber();
        int mlsId = annotation.getMlsId();
        setHiddenSelected(clickedView, hiddenStore.isHidden(mlsNumber));

        String action, eventName;

        if (hiddenStore.isHidden(mlsNumber)) {
            setHiddenSelected(clickedView, false);
            hiddenStore.unhide(mlsId, mlsNumber);
            eventName = "Connect Property Unhidden";
            action = "unhide property";
        } else {
            // As with favorites, the button shows whatever hide returns.
            setHiddenSelected(clickedView, hiddenStore.hide(mlsId, mlsNumber));
            eventName = "Connect Property Hidden";
            action = "hide property";
        }

        HsAnalytics.trackEvent("account", action, "from ldp", null, null, annotation);
        HsAnalytics.sendEvent(AnalyticsEvent.create(eventName, annotation, null, null));

        this.hasChanged = true;
    }

    /**
     * Shares only when the listing has a share URL, otherwise shows a long toast.
     */
    private void shareListing() {
        if (!TextUtils.isEmpty(annotation.getShareUrl())) {
            Intent shareIntent = ListingUtils.createShareIntent(annotation);
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
            // Recorded even when createShareIntent returns null and nothing is started.
            HsAnalytics.trackAction("ldp", "open share property", "from ldp");
        } else {
            Toast.makeText(this, "We're sorry, this property can't be shared at this time.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passing false for defaultBackground fades the request-showing shadow when it exists.
     */
    private void hideRequestInfo(View view) {
        toggleRequestInfo(false, null);
        animateShadowBackground(false, false);
    }

    /**
     * Wires the strip's cancel button, creates the adapter and restores saved conversations and
     * strip visibility. It runs first in onCreate because loadRecentConversations and
     * onSaveInstanceState both use the adapter.
     */
    private void setupRecentConversations(Bundle bundle) {

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideRecentConversations(v);
            }
        });
        recentConversationsAdapter = new RecentConversationsAdapter(this);

        if (bundle != null) {
            List<ChatConversation> conversations = bundle.getParcelableArrayList("recentConversationsState");
            if (conversations != null && conversations.size() > 0) {
                // Only a non-empty saved list is restored; an empty one leaves the adapter empty
                // so the next show fetches again.
                recentConversationsAdapter.setConversations(conversations, true);
            }
            boolean conversationsVisible = bundle.getBoolean("recentConversationsViewState");
            if (conversationsVisible) {
                // showRecentConversations calls loadRecentConversations, which does not fetch
                // again when conversations were just restored.
                showRecentConversations(null);
            }
        }

        RecyclerView conversationsRecyclerView = findViewById(R.id.chat_recycler_view);
        conversationsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        conversationsRecyclerView.setAdapter(recentConversationsAdapter);

    }

    /**
     * Configures the chat, share and save buttons from AppConfig flags and the listing, then keeps
     * the pager clear of the footer.
     */
    private void setupActionButtons(final HomeAnnotation annotation) {

        // chat button
        AppConfig config = AppConfig.getInstance();
        // Chat needs mraEnableChat on, mraDisableIdx off and a share URL.
        boolean isChatEnabled = config.isEnabled("mraEnableChat") &&
                !config.isEnabled("mraDisableIdx") &&
                !TextUtils.isEmpty(annotation.getShareUrl());

        TextView chatButton = findViewById(R.id.btn_property_chat);
        if (!isChatEnabled) {
            // invisible rather than gone, so the action buttons keep their spacing
            chatButton.setVisibility(View.INVISIBLE);
        }

        // share button
        boolean isShareEnabled = ButtonUtil.isButtonEnabled(config, annotation, ButtonUtil.Type.Share) &&
                !TextUtils.isEmpty(annotation.getShareUrl());

        View shareButton = findViewById(R.id.btn_share);
        if (isShareEnabled) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareListing();
                }
            });
        } else {
            // invisible rather than gone, so the action buttons keep their spacing
            shareButton.setVisibility(View.INVISIBLE);
        }

        // save button
        final boolean agentOnly = config.isEnabled("mraAgentAccessOnly");
        boolean agentFavorites = config.isEnabled("mraEnableAgentFavorites");
        boolean isListingAccessible = ListingAccess.isAccessible(annotation);
        // Favorites need the Favorite button enabled for this listing and, in agent-only mode,
        // agent favorites too.
        boolean isFavoriteEnabled = ButtonUtil.isButtonEnabled(config, annotation, ButtonUtil.Type.Favorite) && (!agentOnly || agentFavorites);
        ApiClient client = ApiClient.getInstance();
        // Read once here; the click handler below uses this value, not the login state at the time
        // of the click.
        final boolean isLoggedIn = client.isLoggedIn();

        View saveButton = findViewById(R.id.btn_save);
        // && binds tighter than ||. Example: agentOnly and signed in shows the button and opens
        // Save To; agentOnly, signed out and agentFavorites off makes isFavoriteEnabled false, so
        // the button is hidden. An inaccessible listing hides it in every case.
        if (isListingAccessible && (isLoggedIn && agentOnly || isFavoriteEnabled)) {
            boolean selected = FavoritesStore.getInstance().isFavorite(annotation.getMlsNumber());
            saveButton.setSelected(selected);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLoggedIn && agentOnly) {
                        openSaveTo(v);
                    } else {
                        toggleFavorite(v);
                    }
                }
            });
        } else {
            saveButton.setVisibility(View.INVISIBLE);
        }

        View footer = findViewById(R.id.footer_container);
        if (footer != null) {
            ViewTreeObserver vto = footer.getViewTreeObserver();
            if (vto.isAlive()) {
                // One-shot: the listener removes itself on the first layout, so later footer
                // height changes do not update the margin.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // keep the pager clear of the footer once its height is known
                        footer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        View view = findViewById(R.id.view_pager);
                        if (view != null) {
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
                            params.bottomMargin = footer.getHeight();
                            view.setLayoutParams(params);
                        }
                    }
                });
            }
        }

    }

    /**
     * Sets up the header, the app bar state listener, the toolbar, the window inset handling and
     * the hide button. titleView must already be set, since it is used without a null check.
     */
    private void setupHeader(final HomeAnnotation annotation) {

        HeaderView headerView;
        Toolbar toolbar;

        // With no address info the title is just " <b>price</b>".
        String streetName = annotation.getAddressInfo() != null ? annotation.getAddressInfo().getStreetName() : "";
        expandedTitle = streetName + " <b>" + annotation.getPriceLabel() + "</b>";
        titleView.setText(Html.fromHtml(expandedTitle, Html.FROM_HTML_MODE_LEGACY));

        if ((headerView = findViewById(R.id.header_view)) != null) {
            imageCountView = findViewById(R.id.image_count_text);
            headerView.setImageCountView(imageCountView, annotation);
            headerView.bindAnnotation(annotation);
            headerView.setTitleView(titleView);
            if (imageCountView != null) {
                imageCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPhotoViewer(annotation);
                        HsAnalytics.trackEvent("ldp", "open photo viewer", "from photo count view", null, null, annotation);
                        HsAnalytics.sendEvent(AnalyticsEvent.create("Connect Listing Photos Opened"));
                    }
                });
            }
        }

        // Assigns the appBarLayout field; populateDetails later uses it without a null check, so
        // this must run first.
        if ((appBarLayout = findViewById(R.id.app_bar_layout)) != null) {
            int offset = getResources().getDimensionPixelSize(R.dimen.details_toolbar_scroll_offset);
            appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener(offset) {
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, State state) {
                    int backgroundId = 0;

                    // Only two transitions act: COLLAPSED to IDLE restores the expanded look, and
                    // IDLE to COLLAPSED applies the collapsed one. Any other change (including the
                    // first, while appBarState is still null) only records the state and leaves
                    // backgroundId at 0, so the badge is untouched.
                    if (appBarState == State.COLLAPSED && state == State.IDLE) {
                        backgroundId = R.drawable.bg_rounded_translucent;
                        animateToolbarTitle(expandedTitle, true);
                        // scrollBehavior stays null until populateDetails creates it.
                        if (scrollBehavior != null) {
                            scrollBehavior.setExpanded(true);
                        }
                        if (hideButtonColor != 0) {
                            animateHideButtonTint(ContextCompat.getColor(ListingDetailsActivity.this, R.color.listing_details_toolbar_text_color_expanded));
                        }
                    } else if (appBarState == State.IDLE && state == State.COLLAPSED) {
                        backgroundId = R.drawable.bg_details_image_count;
                        animateToolbarTitle(collapsedTitle, false);
                        if (scrollBehavior != null) {
                            scrollBehavior.setExpanded(false);
                        }
                        if (hideButtonColor != 0) {
                            animateHideButtonTint(ContextCompat.getColor(ListingDetailsActivity.this, R.color.listing_details_toolbar_text_color_collapsed));
                        }
                    }

                    animateImageCountBackground(backgroundId);

                    appBarState = state;
                }
            });
        }

        if ((toolbar = findViewById(R.id.toolbar)) != null) {
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            setTitle("");
            // Uses the top system inset as the toolbar's top margin and passes it to the
            // navigation menu, then removes itself, so only the first inset dispatch is applied.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {

                    int topInset = windowInsetsCompat.getSystemWindowInsetTop();
                    FrameLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
                    params.topMargin = topInset;
                    toolbar.setLayoutParams(params);

                    NavigationMenuView menuView = findViewById(R.id.navigation_menu);
                    if (menuView != null) {
                        menuView.setTopInset(topInset);
                    }

                    ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);
                    return windowInsetsCompat;
                }
            });

            hideButton = findViewById(R.id.btn_hide_listing);
            if (hideButton != null) {

                AppConfig config = AppConfig.getInstance();
                boolean isListingAccessible = ListingAccess.isAccessible(annotation);
                boolean hideDisabled = !config.isHideEnabled() ||
                        !ButtonUtil.isButtonEnabled(config, annotation, ButtonUtil.Type.Hide);
                boolean agentFavoritesEnabled = AgentFavorites.isEnabled();
                // The button is gone for inaccessible listings, when hiding is turned off, or when
                // agent favorites are on; hideButtonColor then stays 0 and no tint animation runs.
                if (!isListingAccessible || hideDisabled || agentFavoritesEnabled) {
                    hideButton.setVisibility(View.GONE);
                } else {
                    ColorStateList tintList = ImageViewCompat.getImageTintList(hideButton);
                    // The starting tint for animateHideButtonTint.
                    hideButtonColor = tintList != null ? tintList.getDefaultColor() : Color.TRANSPARENT;
                    hideButton.setSelected(HiddenStore.getInstance().isHidden(annotation.getMlsNumber()));
                    hideButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleHidden(v);
                        }
                    });
                }
            }
        }

    }

    /**
     * Fills the header and tabs from loaded details. state true shows the app bar expanded and
     * false collapsed, both without animation. Called by DetailsLoadCallback with true and by
     * onCreate with the saved toolbar state; needs setupHeader to have set appBarLayout.
     */
    final void populateDetails(ListingDetails details, boolean state) {

        HeaderView headerView;
        DetailsTabsAdapter tabsAdapter;
        ViewPager viewPager;
        TabLayout tabLayout;
        CoordinatorLayout.LayoutParams params;

        if ((headerView = findViewById(R.id.header_view)) != null) {
            headerView.bindDetails(details.getHeader(), annotation);
        }

        // A new adapter replaces any earlier one on each call.
        tabsAdapter = new DetailsTabsAdapter(getSupportFragmentManager(), details.getTabs());
        if ((viewPager = findViewById(R.id.view_pager)) != null) {
            viewPager.setAdapter(tabsAdapter);
            viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.small_padding));
            if ((tabLayout = findViewById(R.id.tab_layout)) != null) {
                tabLayout.setupWithViewPager(viewPager);
                int count = tabLayout.getTabCount();
                for (int i = 0; i < count; i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        // Each tab gets the custom view_details_tab layout in place of the default
                        // label.
                        tab.setCustomView(R.layout.view_details_tab);
                    }
                }
            }
            params = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
            // ScrollingViewBehavior lays the pager out below the app bar and scrolls it with it.
            params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            viewPager.setLayoutParams(params);
        }

        // Kept in a field so the app bar listener can switch it between expanded and collapsed.
        scrollBehavior = new NestedScrollViewBehavior(state);
        params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        params.setBehavior(scrollBehavior);
        appBarLayout.setLayoutParams(params);

        CollapsingToolbarLayout toolbarLayout;
        if ((toolbarLayout = findViewById(R.id.collapsing_toolbar)) != null) {
            AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbarLayout.getLayoutParams();
            // The toolbar scrolls away as content scrolls but stops at its collapsed height.
            toolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        }
        collapsedTitle = details.getHeader().getTitle();
        appBarLayout.setExpanded(state, false);
        if (!state) {
            // When restored collapsed, the collapsed title is applied here directly, since the app
            // bar listener reacts only to its two transitions and starts with a null appBarState.
            animateToolbarTitle(collapsedTitle, false);
        }

    }

    /**
     * Gives one DetailsTabFragment per ListingDetailsTab. FragmentStatePagerAdapter can destroy
     * off-screen pages and rebuild them, so instantiateItem sets the expanded flag from the
     * current app bar state each time a fragment is handed out. onActivityResult also uses it to
     * get the current page's fragment.
     */
    class DetailsTabsAdapter extends FragmentStatePagerAdapter {

        final List<ListingDetailsTab> tabs;

        DetailsTabsAdapter(FragmentManager fm, List<ListingDetailsTab> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return DetailsTabFragment.newInstance(tabs.get(position));
        }

        @Override
        public DetailsTabFragment instantiateItem(ViewGroup container, int position) {
            DetailsTabFragment fragment = (DetailsTabFragment) super.instantiateItem(container, position);
            fragment.setExpanded(appBarState == State.EXPANDED);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Upper-cased with the device's default locale.
            return tabs.get(position).getTitle().toUpperCase();
        }
    }

    /**
     * Grid scroll state read from the bundle; written back in onSaveInstanceState when there is no
     * grid view to read from.
     */
    private Parcelable photoGridState;

    private NestedScrollViewBehavior scrollBehavior;
    private AppBarLayout appBarLayout;

    /**
     * Null until the app bar listener first fires. onSaveInstanceState stores true only for
     * EXPANDED, so a null or IDLE state is restored as collapsed.
     */
    private AppBarStateChangeListener.State appBarState;

    /**
     * Builds a 6-column photo grid whose span pattern repeats every six photos, restoring scroll
     * state from the bundle when present.
     */
    private void setupPhotoGrid(HomeAnnotation annotation, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            photoGridState = savedInstanceState.getParcelable("photoGridSavedState");
        }

        RecyclerView photoGridView = findViewById(R.id.photo_grid_view);
        if (photoGridView != null) {

            int columnCount = 6;
            int smallSpanSize = columnCount / 2;
            int largeSpanSize = columnCount;

            GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // in every group of six photos the first fills a row, the next two share a row
                    // and the last three share a row
                    int startPosition = position % columnCount;
                    if (startPosition == 0) {
                        return largeSpanSize; // full row
                    } else if (startPosition < smallSpanSize) {
                        return smallSpanSize; // half row
                    } else {
                        return smallSpanSize -1; // third of a row
                    }
                }
            });

            if (photoGridState != null) {
                layoutManager.onRestoreInstanceState(photoGridState);
            }

            photoGridView.setHasFixedSize(true);
            photoGridView.setLayoutManager(layoutManager);

            // spacing between the grid items
            int spacing = (int) getResources().getDimension(R.dimen.photo_list_item_margin);
            // The decoration receives the same column count and small span size as the lookup, so
            // its spacing matches the span pattern.
            photoGridView.addItemDecoration(new GridSpacingDecoration(columnCount, smallSpanSize, spacing, true));

            // The photo size comes from a string resource, so the grid can ask for a different
            // size per configuration.
            String photoQuality = getResources().getString(R.string.listing_details_photo_grid_size);
            List<ListingPhoto> photos = annotation.getPhotos(photoQuality);

            photoGridView.setAdapter(new PhotoGridAdapter(photos, new PhotoGridAdapter.PhotoClickListener() {
                @Override
                public void onPhotoClick(ListingPhoto photo, int index) {
                    // Grid taps open the in-screen viewer at the tapped photo, while the
                    // image-count badge opens ListingDetailsPhotosActivity.
                    togglePhotoFragment(true, index);
                }
            }));

        }

    }

    /**
     * Package-visible for DetailsLoadCallback. Null only when the intent lacked the extra, in
     * which case onCreate stops early.
     */
    HomeAnnotation annotation;
    /**
     * Saved in onSaveInstanceState so a restored screen skips the network load.
     */
    ListingDetails listingDetails;

    /**
     * Creates and runs a fresh ListingDetailsLoadTask with a DetailsLoadCallback, keeping it in
     * detailsLoadTask. Called from onCreate, onStart and the error dialog's Retry.
     */
    final void loadListingDetails(String listingId) {
        detailsLoadTask = new ListingDetailsLoadTask(annotation, new DetailsLoadCallback(this, listingId));
        detailsLoadTask.execute(listingId);
    }

    private void loadRecentConversations() {

        // This fetches only while the adapter holds no conversations; restored or loaded ones are
        // kept.
        if (recentConversationsAdapter.isEmpty()) {

            conversationsLoadTask = new ConversationsLoadTask(new ConversationsLoadTask.ConversationsLoadCallback() {
                @Override
                public void onConversationsLoaded(List<ChatConversation> conversations) {
                    recentConversationsAdapter.setConversations(conversations, false);
                }

                @Override
                public void onConversationsError(Exception ex) {
                    // Only authentication errors while the screen is resumed are shown, by closing
                    // the strip and showing the chat auth error; other errors leave the strip as
                    // it is.
                    if (isResumed() && ex instanceof ChatAuthenticationException) {
                        hideRecentConversations(null);
                        ChatService.showAuthError(ListingDetailsActivity.this, (ChatAuthenticationException)ex, true);
                    }
                }
            });

            conversationsLoadTask.execute();
        }

    }

    /**
     * Created in setupRecentConversations; still null when onCreate stopped early, which is why
     * onSaveInstanceState checks it.
     */
    private RecentConversationsAdapter recentConversationsAdapter;

    /**
     * Builds the screen in an order the methods depend on: titleView before setupHeader, and the
     * adapter from setupRecentConversations before anything that shows the strip.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_details);

        tabsViewModel = new ViewModelProvider(this).get(CustomTabsViewModel.class);

        annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        // Without an annotation no views are set up, and onStart also skips loading because
        // annotation is null.
        if (annotation == null) {
            showError("There was an unknown error loading the property details. Please try again", true);
            return;
        }

        titleView = findViewById(R.id.title);

        setupRecentConversations(savedInstanceState);
        setupHeader(annotation);
        setupActionButtons(annotation);
        setupPhotoGrid(annotation, savedInstanceState);

        NavigationMenuView menuView = findViewById(R.id.navigation_menu);
        if (menuView != null) {
            // the opening menu button decides which listing details button is selected
            NavigationMenuView.MenuButton menuButton = NavigationMenuView.MenuButton.ListingDetails;
            int origin = getIntent().getIntExtra("navigationMenuButton", -1);
            if (origin == NavigationMenuView.MenuButton.ListingDetailsHomeSpotter.ordinal()) {
                menuButton = NavigationMenuView.MenuButton.ListingDetailsHomeSpotter;
            }
            menuView.setSelectedMenuButton(menuButton, false);
        }

        if (savedInstanceState != null) {

            // A request-info sheet that was open is reopened through the same handler an
            // open-house date selection uses, with the saved date index.
            boolean visible = savedInstanceState.getBoolean("requestShowingIsVisible");
            if (visible) {
                int selectedDate = savedInstanceState.getInt("requestShowingSelectedDate", -1);
                OpenHouseDateEvent event = new OpenHouseDateEvent(selectedDate);
                onEventMainThread(event);
            }

            listingDetails = savedInstanceState.getParcelable("listingDetailsObject");
            if (listingDetails != null) {
                boolean state = savedInstanceState.getBoolean("toolbarState", true);
                // Restored details are shown and the method returns, so no network load starts.
                populateDetails(listingDetails, state);
                detailsLoaded = true;
                return;
            }

        }

        // Fresh start, or saved state without details: load from the network.
        loadListingDetails(annotation.getDetailsId());
    }

    /**
     * Handles the result of the account screen opened by toggleFavorite or toggleHidden.
     */
    public void onEvent(AccountEvent event) {
        // Action 0 is the one toggleFavorite sends, so the save the user asked for before signing
        // in is carried out.
        if (event.getAction() == 0) {
            View view = findViewById(R.id.btn_save);
            if (view != null) {
                toggleFavorite(view);
            }
        }
        // Signed in now: the buttons show the user's saved and hidden listings once they arrive.
        loadUserLists();
    }

    /**
     * Asks both stores to load; results arrive through the favorites and hidden listener
     * callbacks.
     */
    private void loadUserLists() {
        FavoritesStore.getInstance().load();
        HiddenStore.getInstance().load();
    }

    public void onEvent(NavigationMenuEvent event) {
        // Both listing details buttons keep this screen open. Any other choice is returned to the
        // caller as navigationMenuButton and the screen closes.
        if (event.getMenuButton() != NavigationMenuView.MenuButton.ListingDetails && event.getMenuButton() != NavigationMenuView.MenuButton.ListingDetailsHomeSpotter) {
            Intent intent = new Intent();
            intent.putExtra("navigationMenuButton", event.getMenuButton());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Opens the calendar app's insert screen for an open house, with start and end times in
     * milliseconds from the event's dates.
     */
    public void onEvent(OpenHouseCalendarEvent event) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTime())
                .putExtra(CalendarContract.Events.TITLE, "Open House")
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

        // Description and location are added only when a listing is present.
        if (annotation != null) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, "Open House for MLS# " + annotation.getMlsNumber());
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, annotation.getAddressLine());
        }

        startActivity(intent);
    }

    /**
     * Opens the chat screen and closes the strip. Ignored while finishing.
     */
    public void onEventMainThread(ChatListEvent event) {

        if (isFinishing()) {
            return;
        }

        // open the chat screen with the current listing attached as context
        String selectedConversation, action;

        Intent intent = new Intent(this, ChatContainerActivity.class);

        // A real conversation opens its chat-to URL; a null or placeholder conversation opens an
        // empty compose screen.
        if (event.getConversation() != null && !event.getConversation().isPlaceholderConversation()) {
            selectedConversation = event.getConversation().getChatToUrl();
            action = "open a chat";
        } else {
            selectedConversation = null;
            action = "compose chat";
        }

        // The listing is set on ChatService before the chat screen starts.
        ChatService.getInstance().setContextAnnotation(annotation);
        intent.putExtra("openMessageFragment", true);
        intent.putExtra("selectedConversation", selectedConversation);
        // Request code 100 matches none of the widget codes onActivityResult handles.
        startActivityForResult(intent, 100);

        HsAnalytics.trackAction("chat", action, "from ldp");
        HsAnalytics.sendEvent(AnalyticsEvent.create("Connect Chat Opened", "source", "from ldp"));

        hideRecentConversations(null);

    }

    public void onEventMainThread(SaveToEvent event) {
        SaveToHelper.handle(this, getSupportFragmentManager(), event);
    }

    /**
     * Opens the request-info sheet for the selected date together with its shadow.
     */
    public void onEventMainThread(OpenHouseDateEvent event) {
        toggleRequestInfo(true, event);
        animateShadowBackground(true, false);
    }

    /**
     * Opens a widget's action and records it in analytics.
     */
    public void onEventMainThread(WidgetActionEvent event) {

        if (event.getAction() != null && event.getAction().getType() == Action.TYPE_ACTION_WEB_FORM) {
            // Web forms open as a custom tab. The secured flag is passed for both secured
            // parameters.
            tabsViewModel.openUrl(this, this, event.getActionUrl(), event.getAction().getTitle(), null, false, event.getAction().isSecured(), event.getAction().isSecured(), event.getAction().getUserAgent());
        } else {
            event.setAnnotation(annotation);
            Intent intent = new Intent(this, ListingDetailsActionActivity.class);
            intent.putExtra("widgetAction", event);
            WidgetType type = event.getWidgetType();
            // The request code is the widget type's ordinal, which onActivityResult matches; a
            // null type gives -1, and Android delivers no result for a negative request code.
            startActivityForResult(intent, type != null ? type.ordinal() : -1);
        }

        Action action = event.getAction();
        if (action != null && action.getTitle() != null) {

            // PDF forms are tracked as "open attachment", every other type as "open integration".
            HsAnalytics.trackEvent("ldp", action.getType() == Action.TYPE_ACTION_PDF_FORM ? "open attachment" : "open integration", action.getTitle(), null, null, annotation);

            String eventName;
            // A PDF form always counts as an attachment. Other types count as a Matrix launch only
            // when the title contains "matrix" in any case.
            if (action.getType() == Action.TYPE_ACTION_PDF_FORM || !action.getTitle().toLowerCase().contains("matrix")) {
                eventName = "Connect Opened Attachment from Listing";
            } else {
                eventName = "Connect Launched Matrix";
            }

            // Tags identify the listing by MLS number and MLS id.
            HashMap<String, String> tags = new HashMap<>();
            tags.put("source", "listing");
            tags.put("listing_number", annotation.getMlsNumber());
            tags.put("listing_mls_id", Integer.toString(annotation.getMlsId()));

            HsAnalytics.sendEvent(AnalyticsEvent.create(eventName, tags));

        }

    }

    /**
     * Up finishes the screen. Every item is reported as handled, so none reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Saves what onCreate, setupRecentConversations and setupPhotoGrid read back: details, toolbar
     * state, strip visibility and conversations, grid scroll state and request-info state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("listingDetailsObject", listingDetails);
        outState.putBoolean("toolbarState", appBarState == State.EXPANDED);

        View view = findViewById(R.id.chat_with_container);
        outState.putBoolean("recentConversationsViewState", view != null && view.getVisibility() == View.VISIBLE);
        if (recentConversationsAdapter != null) {
            outState.putParcelableArrayList("recentConversationsState", new ArrayList<>(recentConversationsAdapter.getConversations()));
        }

        RecyclerView photoGridView = findViewById(R.id.photo_grid_view);
        if (photoGridView != null) {
            RecyclerView.LayoutManager layoutManager = photoGridView.getLayoutManager();
            if (layoutManager != null) {
                outState.putParcelable("photoGridSavedState", layoutManager.onSaveInstanceState());
            }
        } else if (photoGridState != null) {
            // no grid to read from, so keep the previously restored state
            outState.putParcelable("photoGridSavedState", photoGridState);
        }

        View requestInfo = findViewById(R.id.request_info_container);
        // The instanceof test also fails for null, so nothing is stored when no sheet exists.
        if (requestInfo instanceof RequestInfoView) {
            outState.putInt("requestShowingSelectedDate", ((RequestInfoView) requestInfo).getSelectedDateIndex());
            outState.putBoolean("requestShowingIsVisible", requestInfo.getVisibility() == View.VISIBLE);
        }

    }

    /**
     * Registers for store changes while visible and reloads the user lists when signed in.
     */
    @Override
    public void onStart() {
        super.onStart();
        FavoritesStore.getInstance().addListener(this);
        HiddenStore.getInstance().addListener(this);
        if (LoginSession.isLoggedIn()) {
            loadUserLists();
        }
        // onStop cancels the load, so coming back before it finished starts it again here, as long
        // as TaskUtils.cancelTask(detailsLoadTask, false) returns false.
        if (!detailsLoaded && annotation != null && !TaskUtils.cancelTask(detailsLoadTask, false)) {
            loadListingDetails(annotation.getDetailsId());
        }
    }

    /**
     * Unregisters the listeners added in onStart and cancels both load tasks so their callbacks do
     * not run while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        FavoritesStore.getInstance().removeListener(this);
        HiddenStore.getInstance().removeListener(this);
        TaskUtils.cancelTask(detailsLoadTask, true);
        TaskUtils.cancelTask(conversationsLoadTask, true);
    }

    @Override
    public void finish() {

        // When hasChanged is true, this replaces any result set earlier, such as the navigation
        // result; otherwise an earlier result stays as it was.
        if (hasChanged) {
            // return the listing since its favorite or hidden state may have changed
            Intent intent = new Intent();
            intent.putExtra("com.aldevex.ANNOTATION", annotation);
            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    /**
     * The default shadow is used for the chat strip.
     */
    public void showRecentConversations(View view) {
        loadRecentConversations();
        animateShadowBackground(true, true);
        animateChatContainer(true);
    }

    /**
     * Closes the strip and its default shadow without clearing the loaded conversations.
     */
    public void hideRecentConversations(View view) {
        animateShadowBackground(false, true);
        animateChatContainer(false);
    }

    /**
     * Closes every overlay. Example: a tap on request_showing_shadow_background fades that shadow;
     * a tap on any other view or a null view fades the default shadow.
     */
    public void onBackgroundTouched(View v) {
        animateShadowBackground(false, v == null || v.getId() != R.id.request_showing_shadow_background);
        toggleRequestInfo(false, null);
        animateChatContainer(false);
    }

    @Override
    public void onBackPressed() {

        // the photo fragment container is checked first
        View view = findViewById(R.id.photo_fragment_container);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            togglePhotoFragment(false, 0);
            return;
        }

        // then the request info container
        view = findViewById(R.id.request_info_container);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            hideRequestInfo(null);
            return;
        }

        // Then the chat strip. Only when no overlay is visible does back leave the screen.
        view = findViewById(R.id.chat_with_container);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            hideRecentConversations(null);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Routes widget results by request code; resultCode is not checked, so a cancelled widget is
     * handled the same way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        WidgetType type = WidgetType.CommuteTime;
        if (requestCode == type.ordinal()) {
            ViewPager pager = findViewById(R.id.view_pager);
            if (pager != null) {
                DetailsTabsAdapter adapter = (DetailsTabsAdapter) pager.getAdapter();
                if (adapter != null) {
                    // For a page that already exists, FragmentStatePagerAdapter.instantiateItem
                    // returns that fragment, so the commute-time result goes to the page on
                    // screen.
                    DetailsTabFragment fragment = adapter.instantiateItem(pager, pager.getCurrentItem());
                    fragment.onWidgetResult(type);
                }
            }
        }

        if (requestCode == WidgetType.Disclosure.ordinal() || requestCode == WidgetType.Actions.ordinal()) {
            // Disclosure and Actions results trigger ViewModelUtils.refresh.
            ViewModelUtils.refresh();
        }

    }

    /**
     * Opens the full-screen photo activity, passing the listing in the same extra key this screen
     * receives.
     */
    private void openPhotoViewer(HomeAnnotation annotation) {
        Intent intent = new Intent(this, ListingDetailsPhotosActivity.class);
        intent.putExtra("com.aldevex.ANNOTATION", annotation);
        startActivity(intent);
    }

    /**
     * Null-tolerant, since a view lookup by id may return null.
     */
    private void setFavoriteSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    private void setHiddenSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    /**
     * Store changes for other listings are ignored; for this one the save button follows the
     * change.
     */
    @Override
    public void onFavoritesChanged(FavoritesChange event) {
        if (annotation != null && event.mlsNumber.equals(annotation.getMlsNumber())) {
            setFavoriteSelected(findViewById(R.id.btn_save), event.added);
        }
    }

    /**
     * After a failed favorite change, the button is reset to the store's state for the reported
     * MLS number.
     */
    @Override
    public void onFavoriteError(Exception ex, String mlsNumber) {
        setFavoriteSelected(findViewById(R.id.btn_save), FavoritesStore.getInstance().isFavorite(mlsNumber));
    }

    @Override
    public void onHiddenChanged(HiddenChange event) {
        // Applied only when the hide button exists and the change is for this listing.
        if (hideButton != null && annotation != null && event.mlsNumber.equals(annotation.getMlsNumber())) {
            setHiddenSelected(hideButton, event.added);
        }
    }

    @Override
    public void onHiddenError(Exception ex, String mlsNumber) {
        // After a failed hide change, the button is reset to the store's state for the reported
        // MLS number.
        if (hideButton != null) {
            setHiddenSelected(hideButton, HiddenStore.getInstance().isHidden(mlsNumber));
        }
    }

}
