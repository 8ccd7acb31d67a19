/*
 * Tests the in-app web page that the map screen's Sign In menu item opens. Each test stores a
 * login URL in AppConfig, builds PropertyMapActivity, clicks the menu item and takes the fragment
 * from its container. It then drives the WebView through its shadow: the loaded URL, headers and
 * settings, the chrome client's progress and title callbacks, back navigation through history, and
 * which links the web view client keeps and which it hands to another app.
 */
package com.aldevex.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.aldevex.R;
import com.aldevex.maps.PropertyMapActivity;
import com.aldevex.stub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.*;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {
    /**
     * Set by open so that the second test can read the activity's next started intent.
     */
    private PropertyMapActivity activity;

    /** The web page the launcher's Sign In shows over the map. */
    private WebPageFragment open(String url) {
        // The URL must be in the config before the menu click opens the fragment, which loads
        // whatever this key holds.
        AppConfig.getInstance().put("mraWebUserLoginUrl", url);
        activity = Robolectric.buildActivity(PropertyMapActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_sign_in);
        Host.idle();
        return (WebPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.user_account_fragment_container);
    }

    @Test
    public void loadsWithHeadersShowsProgressReportsTitleAndWalksBack() {
        // The stub serves on localhost, so the page counts as a trusted server and gets the
        // standard headers.
        String url = StubBackend.start().pointApp().url() + "/web/login";
        WebPageFragment fragment = open(url);
        List<String> titles = new ArrayList<>();
        fragment.setTitleListener((title, pageUrl) -> titles.add(title + " @ " + pageUrl));

        WebView webView = fragment.requireView().findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(url, shadow.getLastLoadedUrl());
        // localhost is a trusted server: the app's standard headers go with the page request
        assertTrue(shadow.getLastAdditionalHttpHeaders().containsKey("X-Udid"));
        assertEquals("Chrome", webView.getSettings().getUserAgentString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        ProgressBar progress = fragment.requireView().findViewById(R.id.progress_bar);
        // 40 is a partial load, so the bar is shown and set to 40. At 100 the bar becomes
        // invisible and the finished page's title is reported once.
        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // Outside the matrix host the reported title is the page URL itself, so both halves of the
        // entry read the same URL.
        assertEquals(List.of(url + " @ " + url), titles);

        // a matrix.*.com page is titled "Matrix"
        webView.loadUrl("https://matrix.example.com/search");
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals("Matrix @ https://matrix.example.com/search", titles.get(1));

        // Two history entries let the web view go back once. After that goBack call the shadow
        // holds one entry, so the second back press returns false and leaves back handling to the
        // activity.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory("https://matrix.example.com/search");
        assertTrue(fragment.onBackPressed());
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(fragment.onBackPressed());
    }

    @Test
    public void webPagesLoadInPlaceOtherSchemesOpenTheirApp() {
        WebPageFragment fragment = open("https://example.com/");
        WebView webView = fragment.requireView().findViewById(R.id.web_view);
        WebViewClientHandler client = (WebViewClientHandler) shadowOf(webView).getWebViewClient();
        // false means the WebView loads the https link itself. true means the client took the link
        // over and started an activity whose data is the mailto URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:agent@example.com"));
        assertEquals("mailto:agent@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
