/*
 * Builds a vertical column from the tab's widgets, each creating its own view, and wraps it in a
 * NestedScrollView. The scroll view and the expanded flag are kept, so that setExpanded can scroll
 * to the top and onWidgetResult can rebuild the column and apply the flag again.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;

/**
 * One tab of the listing screen: its widgets' views, one under the other, in a scroll view.
 */
public class DetailsTabFragment extends Fragment {

    private NestedScrollView scrollView;
    /**
     * Remembered so a rebuild in onWidgetResult can apply the same state again.
     */
    private boolean expanded;

    public static DetailsTabFragment newInstance(ListingDetailsTab tab) {
        DetailsTabFragment fragment = new DetailsTabFragment();
        Bundle args = new Bundle();
        args.putParcelable("detailsTab", tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field for setExpanded and onWidgetResult; it is null until this runs.
        scrollView = new NestedScrollView(inflater.getContext());
        scrollView.addView(createWidgetViews(inflater));
        return scrollView;
    }

    private View createWidgetViews(LayoutInflater inflater) {
        LinearLayout widgets = new LinearLayout(inflater.getContext());
        widgets.setOrientation(LinearLayout.VERTICAL);
        // The tab comes from the arguments that newInstance set.
        ListingDetailsTab tab = requireArguments().getParcelable("detailsTab");
        for (ListingDetailsWidget widget : tab.getWidgets()) {
            View view = widget.createView(inflater);
            // A widget with nothing to show returns null and is left out.
            if (view != null) {
                widgets.addView(view);
            }
        }
        return widgets;
    }

    /**
     * With the app bar expanded the tab shows its top.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Before the view exists only the flag is stored; nothing is scrolled.
        if (expanded && scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * A widget's sub-screen has closed with a result: the widgets are built again to show it.
     */
    public void onWidgetResult(WidgetType type) {
        if (scrollView != null) {
            // A scroll view takes a single child, so the old column is removed before the new one
            // is added.
            scrollView.removeAllViews();
            scrollView.addView(createWidgetViews(getLayoutInflater()));
            // Scrolls back to the top when the tab is expanded.
            setExpanded(expanded);
        }
    }
}
