/*
 * Turns a contact-update mutation response into view-model state or a failure event.
 */
package com.aldevex.contacts.vm

import com.apollographql.apollo3.api.ApolloResponse
import com.aldevex.UpdateContactMutation
import state.BooleanResponse

internal fun ContactDetailViewModel.updateContactSuccess(response: ApolloResponse<*>) {
    val result = response.data as? UpdateContactMutation.UpdateContactPayload
    val payload = result?.updateContact
    // A null payload covers both data of another type and a missing updateContact field.
    if (payload == null) {
        events.post("update_contact", BooleanResponse(false))
        return
    }
    updateContact(payload.profileFields?.contact, payload.profileWrapper?.profile, response.errors)
}
