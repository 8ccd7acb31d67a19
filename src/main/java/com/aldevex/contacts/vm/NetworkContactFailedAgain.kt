/*
 * File-private helper that records a failure with a generic user message under the contact_detail
 * key in the view model's loading manager.
 */
package com.aldevex.contacts.vm

import androidx.lifecycle.LiveData
import com.aldevex.util.loading.UserMessage
import state.Failure

private fun networkContactFailedAgain(liveData: LiveData<*>, viewModel: ContactDetailViewModel) {
    viewModel.loadingManager().fail("contact_detail", Failure(message = UserMessage.GENERIC))
}
