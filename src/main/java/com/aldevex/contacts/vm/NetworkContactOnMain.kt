package com.aldevex.contacts.vm

import androidx.lifecycle.y_2
import com.aldevex.util.loading.LoadingUIElement
import state.BooleanResponse

private fun networkContact(liveData: y_2<*>, viewModel: ContactDetailViewModel) {
    // Reports a fixed true response under "contact_detail" with the progress bar.
    viewModel.loadingManager().update("contact_detail", BooleanResponse(true), LoadingUIElement.PROGRESS_BAR)
}
