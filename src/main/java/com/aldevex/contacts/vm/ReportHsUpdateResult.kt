/*
 * Routes a contact-update response: a present updateContact payload goes to handleContactUpdate
 * with the response errors; otherwise update_contact is marked false.
 */
package com.aldevex.contacts.vm

import com.apollographql.apollo3.api.ApolloResponse
import com.aldevex.UpdateContactMutation
import state.BooleanResponse

fun reportHsUpdateResult(viewModel: ContactDetailViewModel, response: ApolloResponse<UpdateContactMutation.UpdateContactPayload>) {
    with(response.data) {
        this?.updateContact?.also { update ->
            viewModel.handleContactUpdate(
                update.profileFields?.contact,
                binding = null,
                response.errors
            )
            // Returning here keeps the false status below from overwriting the handled update.
            return
        }
    }

    viewModel.loadingStatus().update("update_contact", BooleanResponse(false))
}
