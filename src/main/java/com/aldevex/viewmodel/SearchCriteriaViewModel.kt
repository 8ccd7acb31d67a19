/*
 * criteria is a plain field with no observers, so screens read it when they need it; it starts as
 * an empty FilterCriteria.
 */
package com.aldevex.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.aldevex.FilterCriteria

/** The criteria being edited on the search screen; app-wide, so they outlive the screen. */
class SearchCriteriaViewModel(application: Application) : AndroidViewModel(application) {
    var criteria: FilterCriteria = FilterCriteria()
}
