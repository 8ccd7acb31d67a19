/*
 * Posts the given LiveData as a DataResponse under contact_detail, tagged for the progress bar UI
 * element.
 */
package com.aldevex.contacts.vm

import androidx.lifecycle.LiveData
import com.aldevex.util.loading.LoadingUIElement
import state.DataResponse

fun networkContactLoaded(liveData: LiveData<*>, viewModel: ContactDetailViewModel) {
    viewModel.loadingManager().update("contact_detail", DataResponse(liveData), LoadingUIElement.PROGRESS_BAR)
}
