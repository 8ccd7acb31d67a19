/*
 * Each entry carries a string resource for its label, and descriptionString resolves it against
 * the given context, so the text follows that context's locale.
 */
package com.aldevex.contacts.models

import android.content.Context
import androidx.annotation.StringRes
import com.aldevex.R

/** Where a contact comes from; the server names it by the entry's name. */
enum class SourceType(@StringRes private val description: Int) {
    HomeSpotter(R.string.contacts_source_homespotter),
    Mls(R.string.contacts_source_mls),
    Device(R.string.contacts_source_device);

    fun descriptionString(context: Context): String? = context.getString(description)
}
