package com.aldevex.contacts.vm

import androidx.lifecycle.y_2
import com.aldevex.util.loading.UserMessage
import state.Failure

private fun networkContact(liveData: y_2<*>, viewModel: ContactDetailViewModel) {
    // Marks "contact_detail" as failed, showing the generic user message.
    viewModel.loadingManager().fail("contact_detail", Failure(message = UserMessage.GENERIC))
}
