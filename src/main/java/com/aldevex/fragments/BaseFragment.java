/*
 * Gives the app's screens a common base. Subclasses build the view in createContentView, and the
 * progress and empty views are switched by id within rootView. Errors are either shown as a toast
 * or logged. Items given to saveItems go into the saved-state bundle and come back in onCreate, so
 * they outlive recreation. requestAuthentication signs in again with the stored MLS credentials
 * and then tells the target screen to reload or shows an error.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.aldevex.security.util.MlsAuthenticationUtil;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import login.LoginTask;

/**
 * Base of the app's screens: the content view, its progress and empty views, error reporting and
 * the items kept across recreation (T types the saved list).
 */
public class BaseFragment<T extends Parcelable> extends Fragment {
    /**
     * Bundle key under which the saved items are written and read back.
     */
    private static final String SAVED_ITEMS = "baseFragmentSavedItems";

    protected View rootView;
    /**
     * INVALID_POSITION means no row is selected until a subclass sets one.
     */
    protected int selectedPosition = ListView.INVALID_POSITION;

    /**
     * Null until saveItems or a restored bundle provides a list.
     */
    private ArrayList<T> savedItems;
    private boolean embedded;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read here so that background tasks can ask isEmbedded() without touching the fragment
        // manager.
        embedded = getParentFragment() != null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first creation; the saved list is read only when the fragment is being
        // recreated.
        if (savedInstanceState != null) {
            savedItems = savedInstanceState.getParcelableArrayList(SAVED_ITEMS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses supply the view through createContentView; the default returns null, so there
        // is no view.
        return createContentView(inflater, container, savedInstanceState);
    }

    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no list was kept, so the next onCreate leaves savedItems null.
        if (savedItems != null) {
            outState.putParcelableArrayList(SAVED_ITEMS, savedItems);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With rootView cleared, showProgress and showEmpty do nothing once the view is gone.
        rootView = null;
    }

    public String getTitle() {
        return null;
    }

    public int getTitleResId() {
        return 0;
    }

    /** Id of the host container this screen is shown in. */
    public int getContainerId() {
        return 0;
    }

    /**
     * Both container ids fall back to getContainerId unless a subclass overrides them.
     */
    public int getFragmentContainerId() {
        return getContainerId();
    }

    public int getLayoutContainerId() {
        return getContainerId();
    }

    public boolean isSearchEnabled() {
        return false;
    }

    public boolean isToolbarVisible() {
        return true;
    }

    public void reload() {
    }

    public void reloadContent() {
    }

    /**
     * Logs in again with the stored MLS credentials; a sign-in that succeeds is recorded as the
     * current MLS authentication and the target loads its content again (the time is checked, so a
     * reload that asks again cannot loop).
     */
    public void requestAuthentication(final BaseFragment<?> target) {
        // LoginTask takes a Kotlin callback, which is why the lambda returns Unit.INSTANCE.
        new LoginTask(MlsAuthenticationUtil.getMlsUsername(), MlsAuthenticationUtil.getMlsPassword(), success -> {
            if (success) {
                // Marked before the expiry check, so that check sees the fresh sign-in time.
                MlsAuthenticationUtil.setAuthenticated();
            }
            // A failed sign-in, or one the check still finds expired, reaches the target as an
            // error instead of a reload.
            if (success && !MlsAuthenticationUtil.isAuthenticationExpired(168L)) {
                target.reload();
            } else {
                target.handleError(new Exception("Please sign in again"));
            }
            return kotlin.Unit.INSTANCE;
        }).execute();
    }

    public boolean onBackPressed() {
        return false;
    }

    public void closeActivity() {
    }

    public void closeFragment() {
        // The parent fragment manager exists only while the fragment is added; without that, the
        // call would throw.
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void showProgress(boolean show) {
        setVisible(android.R.id.progress, show);
    }

    public void showEmpty(boolean show) {
        setVisible(android.R.id.empty, show);
    }

    /** Shows the progress view inside a list_generic_loadable_item row. */
    public void showItemProgress(View row, boolean show) {
        // A null row, or a row without a progress view, is left as it is.
        View progress = row != null ? row.findViewById(android.R.id.progress) : null;
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Null means success; anything else is shown to the user. */
    public void handleError(Exception e) {
        if (e != null && getActivity() != null) {
            // An exception with no message is shown through its toString.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /** Null means success; anything else is logged. */
    public void reportError(Exception e) {
        if (e != null) {
            Logger.error(e);
        }
    }

    public void saveItems(List<T> items) {
        // The list is copied, so later changes by the caller don't touch what is saved; null
        // clears it.
        savedItems = items != null ? new ArrayList<T>(items) : null;
    }

    public List<T> getSavedItems() {
        return savedItems;
    }

    /** No store outside the bundle is kept, so nothing is restored here. */
    public boolean restoreItems(boolean force) {
        return false;
    }

    private void setVisible(int id, boolean show) {
        // Nothing happens without a root view or when no view has that id.
        View view = rootView != null ? rootView.findViewById(id) : null;
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
