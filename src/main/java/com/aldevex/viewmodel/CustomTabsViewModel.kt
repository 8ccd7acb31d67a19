/*
 * Chooses between an in-app WebPageFragment and a Custom Tab for a URL, and keeps no state. The
 * fragment is added over the host's content view and put on the back stack, so Back returns to the
 * screen underneath.
 */
package com.aldevex.viewmodel

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import com.aldevex.fragments.WebPageFragment

/**
 * Opens web pages of listing widgets in a custom tab. A page that needs MLS authentication or its
 * own user agent opens in the app's WebPageFragment instead, since a custom tab can set neither.
 */
class CustomTabsViewModel : ViewModel() {

    fun openUrl(
        activity: Activity,
        host: FragmentActivity,
        url: String?,
        title: String?,
        @Suppress("UNUSED_PARAMETER") extras: Any?,
        forceExternal: Boolean,
        authenticationRequired: Boolean,
        secured: Boolean,
        userAgent: String?
    ) {
        // A null or empty URL does nothing.
        if (url.isNullOrEmpty()) return
        // A secured page is only ever loaded over https.
        val pageUrl = if (secured) url.replaceFirst("http://", "https://") else url
        // forceExternal always sends the page to a Custom Tab. Otherwise, requiring authentication
        // or having a non-empty user agent, such as "X", keeps it in the app.
        val inApp = !forceExternal && (authenticationRequired || !userAgent.isNullOrEmpty())
        if (inApp) {
            val fragment = WebPageFragment.newInstanceWithAuth(pageUrl, authenticationRequired)
            fragment.setUserAgent(userAgent)
            host.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, title ?: WebPageFragment.TAG)
                .addToBackStack(WebPageFragment.TAG)
                .commit()
        } else {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(activity, Uri.parse(pageUrl))
        }
    }
}
