/*
 * The application context outlives activities, so a view model can hold it without keeping a
 * finished screen alive.
 */
package com.aldevex.viewmodel

import android.app.Application
import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel

/** A view model that reaches the application's context and strings. */
open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    fun getContext(): Context = getApplication<Application>().applicationContext

    fun getString(@StringRes id: Int): String = getContext().getString(id)
}
