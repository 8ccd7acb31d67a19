/*
 * Sets update_contact loading status to true once the update succeeds.
 */
package com.aldevex.contacts.vm

import state.BooleanResponse

fun reportMlsUpdateSuccess(viewModel: ContactDetailViewModel) {
    viewModel.loadingStatus().update("update_contact", BooleanResponse(true))
}
