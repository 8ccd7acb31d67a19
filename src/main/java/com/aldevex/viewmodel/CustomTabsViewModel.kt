package com.aldevex.viewmodel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

/**
 * Opens web pages of listing widgets in the browser (smallest form: the fragments area's version
 * adds custom tabs and the in-app page for authenticated pages).
 */
class CustomTabsViewModel : ViewModel() {

    fun openUrl(
        activity: Activity,
        @Suppress("UNUSED_PARAMETER") owner: LifecycleOwner,
        url: String?,
        @Suppress("UNUSED_PARAMETER") title: String?,
        @Suppress("UNUSED_PARAMETER") extras: Any?,
        @Suppress("UNUSED_PARAMETER") forceExternal: Boolean,
        @Suppress("UNUSED_PARAMETER") authenticationRequired: Boolean,
        secured: Boolean,
        @Suppress("UNUSED_PARAMETER") userAgent: String?
    ) {
        if (url.isNullOrEmpty()) return
        // A secured page is only ever loaded over https.
        val pageUrl = if (secured) url.replaceFirst("http://", "https://") else url
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)))
    }
}
