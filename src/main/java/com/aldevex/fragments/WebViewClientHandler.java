/*
 * Sends a page's navigation to the right place by scheme. Both WebView callback forms arrive as a
 * Uri. No scheme, http or https returns false, so WebView loads the page itself. Any other scheme
 * returns true and is passed in an ACTION_VIEW intent to whatever app handles it.
 */
package com.aldevex.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import logging.Logger;

/**
 * WebPageFragment's web view client: both of WebView's shouldOverrideUrlLoading forms come to the
 * Uri form, which subclasses override. Web pages load in place; other schemes (mailto:, tel:,
 * intent: ...) go to the app that handles them.
 */
public class WebViewClientHandler extends WebViewClient {
    protected final WebPageFragment fragment;

    public WebViewClientHandler(WebPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request form, used by newer WebView versions.
        return shouldOverrideUrlLoading(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The string form; a null URL arrives as a null Uri.
        return shouldOverrideUrlLoading(view, url != null ? Uri.parse(url) : null);
    }

    public boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
        if (uri == null) {
            // With no URI, WebView goes ahead.
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        // The intent is started only while the fragment is attached to an activity.
        if (fragment.getActivity() != null) {
            try {
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                // No app handles this scheme, so it is only logged; the page stays put either way.
                Logger.d("No app for " + uri);
            }
        }
        // True in every case here, so WebView never tries to load a non-web scheme itself.
        return true;
    }

    /** Called for each URL the page goes to. */
    public void onUriLoading(Uri uri) {
        Logger.d("Loading: " + uri);
    }
}
