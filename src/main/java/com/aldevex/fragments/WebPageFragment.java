/*
 * Hosts a WebView that shows a URL passed in the fragment's arguments, checking authentication
 * first when the instance asks for it. newInstance stores the URL, layout, titles and auth flag in
 * the arguments; createContentView reads them once, inflates the layout, configures the WebView in
 * bindViews, then restores saved WebView state or loads the URL. WebChromeHandler drives the
 * progress bar, reports a page title to the TitleListener when loading completes, opens pop-up
 * windows as child WebViews and shows JavaScript alerts as dialogs. A user agent set with
 * setUserAgent is applied only when bindViews next runs.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.security.util.MlsAuthenticationUtil;

import config.AppConfig;
import logging.Logger;

public class WebPageFragment extends BaseFragment<Parcelable> {
    public static final String TAG = WebPageFragment.class.getSimpleName();

    AppConfig config;
    SharedPreferences prefs;

    WebView webView;
    ProgressBar progressBar;
    TitleListener titleListener;
    View layoutView;

    String url;
    /**
     * Zero means no layout was chosen; createContentView then falls back to fragment_web_base.
     */
    int layoutId = 0;
    int titleResId = 0;
    String title;
    String userAgent;
    boolean authenticationRequired;

    boolean clearHistoryPending = false;

    public static WebPageFragment newWebPage(String url) {
        // No authentication is required and the title falls back to the web_page string resource.
        return newInstanceWithTitle(url, R.string.web_page, TAG, false);
    }

    /**
     * All five values go into the arguments bundle, so a fragment the system recreates keeps its
     * title too.
     */
    public static WebPageFragment newInstance(String url, int layoutId, int titleResId, String title, boolean needsAuth) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString("webUrl", url);
        args.putInt("layoutId", layoutId);
        args.putBoolean("authenticationRequired", needsAuth);
        args.putString("title", title);
        args.putInt("titleResId", titleResId);
        fragment.setArguments(args);

        // The fields are set directly as well, so getTitle and getTitleResId answer before
        // createContentView reads the arguments.
        fragment.title = title;
        fragment.titleResId = titleResId;
        return fragment;
    }

    public static WebPageFragment newInstanceWithLayout(String url, int titleResId, String title) {
        return newInstance(url, R.layout.fragment_web_base, titleResId, title, false);
    }

    public static WebPageFragment newInstanceWithTitle(String url, int titleResId, String title, boolean needsAuth) {
        return newInstance(url, R.layout.fragment_web_base, titleResId, title, needsAuth);
    }

    public static WebPageFragment newInstanceWithAuth(String url, boolean needsAuth) {
        return newInstanceWithTitle(url, R.string.web_page, TAG, needsAuth);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = AppConfig.getInstance();
        prefs = BaseApplication.getPreferences();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Fails fast with IllegalStateException when the inflated layout lacks either view, because
     * every later call uses them without null checks.
     */
    private void bindViews() {
        progressBar = layoutView.findViewById(R.id.progress_bar);
        webView = layoutView.findViewById(R.id.web_view);

        if (webView == null || progressBar == null)
            throw new IllegalStateException("The layout must contain a WebView with android:id=web_view and a ProgressBar with an android:id=progress_bar.");

        // Third-party cookies are allowed only when the mraEnableChat config flag is on.
        if (config.isEnabled("mraEnableChat")) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (progressBar != null && webView != null) {
            setupWebViewClient();

            webView.getSettings().setSupportMultipleWindows(true);
            webView.setWebChromeClient(new WebChromeHandler());
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            // "Chrome" is the default agent string; a non-empty userAgent replaces it.
            webView.getSettings().setUserAgentString("Chrome");

            if (!TextUtils.isEmpty(userAgent)) {
                webView.getSettings().setUserAgentString(userAgent);
            }
        }
    }

    public void loadUrl(String url) {
        Logger.d("Loading: " + url);

        // When auth is required and the check with 168 reports expiry, requestAuthentication runs
        // and the URL is not loaded in this call; otherwise the URL is loaded with the headers
        // AppConfig gives for it.
        if (authenticationRequired && MlsAuthenticationUtil.isAuthenticationExpired(168L)) {
            requestAuthentication(this);
        } else {
            webView.loadUrl(url, config.getHeaders(url));
        }
    }

    @Override
    public void reloadContent() {
        requestAuthentication(this);
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The url null check means arguments are read once per instance, so values set later on
        // the fields, such as a user agent, survive a second view creation.
        if (bundle != null && url == null) {
            url = bundle.getString("webUrl");
            layoutId = bundle.getInt("layoutId");
            authenticationRequired = bundle.getBoolean("authenticationRequired", false);
            title = bundle.getString("title");
            titleResId = bundle.getInt("titleResId");
            userAgent = bundle.getString("userAgent");
        }

        if (layoutId == 0)
            layoutId = R.layout.fragment_web_base;

        layoutView = layoutInflater.inflate(layoutId, viewGroup, false);
        if (layoutView != null)
            bindViews();

        // Restoring saved WebView state keeps its page and history, so the URL is not loaded again
        // after recreation.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (url != null) {
            loadUrl(url);
        }

        return layoutView;
    }

    @Override
    public int getContainerId() {
        return -9999;
    }

    public void setTitleListener(TitleListener listener) {
        titleListener = listener;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        // Kept in the arguments too, so a fragment the system recreates keeps it
        getArguments().putString("userAgent", userAgent);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getTitleResId() {
        return titleResId;
    }

    @Override
    public void reload() {
        loadUrl(url);
    }

    @Override
    public boolean onBackPressed() {
        // Goes back only when the first history entry has a non-empty URL; returning false lets
        // the host handle the back press itself.
        if (webView != null && webView.canGoBack() && !TextUtils.isEmpty(webView.copyBackForwardList().getItemAtIndex(0).getUrl())) {
            webView.goBack();
            webView.clearHistory();
            return true;
        }

        return false;
    }

    @Override
    public void closeActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClientHandler(this));
    }

    public interface TitleListener {
        public void onTitleChanged(String title, String url);
    }

    class WebChromeHandler extends WebChromeClient {
        /**
         * Keeps the page's own title unless the URL matches the fixed host pattern, in which case
         * a fixed label is used.
         */
        private String pickTitle(String url, String webTitle) {
            String result = webTitle;

            if (url != null && url.matches("(.*matrix\\..*\\.com.*)")) {
                result = "Matrix";
            }

            return result;
        }

        private boolean isUsableTitle(String title) {
            // Null, about:blank and titles containing the aldevex.com or homespotter.com
            // host patterns are rejected.
            return title != null && !title.equals("about:blank") && !title.matches("(.*\\.mobilerealtyapps\\.com.*)|(.*\\.homespotter\\.com.*)");
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Pop-ups open as a child WebView added inside the current one with the same settings
            // as bindViews, apart from the user agent and cookie options, and are handed back
            // through WebViewTransport and sendToTarget.
            WebView newWebView = new WebView(getContext());
            newWebView.getSettings().setSupportMultipleWindows(true);
            newWebView.setWebChromeClient(new WebChromeHandler());
            newWebView.getSettings().setLoadWithOverviewMode(true);
            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.getSettings().setDomStorageEnabled(true);
            newWebView.getSettings().setBuiltInZoomControls(true);
            newWebView.getSettings().setDisplayZoomControls(false);
            newWebView.getSettings().setUseWideViewPort(true);
            newWebView.setLayoutParams(view.getLayoutParams());

            view.addView(newWebView);

            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            resultMsg.sendToTarget();

            newWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Always load the URL over HTTPS
                    url = url.replace("http://", "https://");
                    view.loadUrl(url);
                    return true;
                }
            });

            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The dialog confirms the JsResult when OK is tapped; returning true tells WebView the
            // app handled the alert.
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.show();
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // A negative value or 100 and above counts as finished: 100 hides the bar and reports
            // the title, while 40 shows the bar and only updates its progress.
            if (progress < 0 || progress >= 100) {
                progressBar.setVisibility(View.INVISIBLE);

                // Set the title only when progress is complete
                if (titleListener != null) {
                    String webPageUrl = view.getUrl();
                    String webPageTitle = view.getTitle();
                    // This fallback is sent when isUsableTitle rejects the page title, such as
                    // null or about:blank.
                    String title = "Web Page";

                    if (isUsableTitle(webPageTitle)) {
                        title = pickTitle(webPageUrl, webPageTitle);
                    }

                    titleListener.onTitleChanged(title, webPageUrl);
                }
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }

            progressBar.setProgress(progress);

            if (progress == 100 && clearHistoryPending) {
                webView.clearHistory();
                clearHistoryPending = false;
            }
        }
    }

}
