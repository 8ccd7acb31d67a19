/*
 * Marks the update_contact loading status as a Failure carrying the UPDATE_FAILED message.
 */
package com.aldevex.contacts.vm

import com.aldevex.util.loading.UserMessage
import state.Failure

fun reportHsUpdateFailure(viewModel: ContactDetailViewModel, e: Exception) {
    viewModel.loadingStatus().update("update_contact", Failure(e, UserMessage.UPDATE_FAILED))
}
