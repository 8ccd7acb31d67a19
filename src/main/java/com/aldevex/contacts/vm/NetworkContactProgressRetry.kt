/*
 * Private to this file, it updates the contact_detail entry with a DataResponse wrapping the
 * LiveData, using the progress bar element.
 */
package com.aldevex.contacts.vm

import androidx.lifecycle.LiveData
import com.aldevex.util.loading.LoadingUIElement
import state.DataResponse

private fun networkContactLoadedOnRetry(liveData: LiveData<*>, viewModel: ContactDetailViewModel) {
    viewModel.loadingManager().update("contact_detail", DataResponse(liveData), LoadingUIElement.PROGRESS_BAR)
}
