/*
 * Serves as the common base of ListView adapters over API data. It builds the row inflater from
 * the given context and leaves the items and views to subclasses.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/** Base of the list adapters over API items: the row inflater and position ids. */
public abstract class BaseApiAdapter extends BaseAdapter {
    protected LayoutInflater inflater;

    public BaseApiAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item gets a new id whenever the items before it change.
        return position;
    }
}
