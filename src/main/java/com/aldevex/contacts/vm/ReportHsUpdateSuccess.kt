/*
 * Marks the update_contact loading status as a successful true response.
 */
package com.aldevex.contacts.vm

import state.BooleanResponse

fun reportHsUpdateSuccess(viewModel: ContactDetailViewModel) {
    viewModel.loadingStatus().update("update_contact", BooleanResponse(true))
}
