/*
 * Reports the contact_detail load to the view model's loading manager as failed, with a generic
 * user message.
 */
package com.aldevex.contacts.vm

import androidx.lifecycle.LiveData
import com.aldevex.util.loading.UserMessage
import state.Failure

fun networkContactFailed(liveData: LiveData<*>, viewModel: ContactDetailViewModel) {
    viewModel.loadingManager().fail("contact_detail", Failure(message = UserMessage.GENERIC))
}
