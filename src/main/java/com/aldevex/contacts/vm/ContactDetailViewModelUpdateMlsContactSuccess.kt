/*
 * Unpacks an MLS contact-update mutation response and hands its contact, profile and errors to the
 * shared updateContact path.
 */
package com.aldevex.contacts.vm

import com.apollographql.apollo3.api.ApolloResponse
import com.aldevex.UpdateMlsContactMutation
import state.BooleanResponse

internal fun ContactDetailViewModel.updateMlsContactSuccess(response: ApolloResponse<*>) {
    val result = response.data as? UpdateMlsContactMutation.UpdateContactPayload
    val payload = result?.updateContact
    // Missing or mistyped data posts false instead of updating.
    if (payload == null) {
        events.post("update_contact", BooleanResponse(false))
        return
    }
    updateContact(payload.profileFields?.contact, payload.profileWrapper?.profile, response.errors)
}
