/*
 * Marks contact_detail as in progress by posting a true BooleanResponse to the loading manager,
 * shown with the progress bar element.
 */
package com.aldevex.contacts.vm

import androidx.lifecycle.LiveData
import com.aldevex.util.loading.LoadingUIElement
import state.BooleanResponse

fun networkContactStarted(liveData: LiveData<*>, viewModel: ContactDetailViewModel) {
    viewModel.loadingManager().update("contact_detail", BooleanResponse(true), LoadingUIElement.PROGRESS_BAR)
}
