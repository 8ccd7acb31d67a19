/*
 * Signals a successful MLS contact update with a true BooleanResponse under update_contact.
 */
package com.aldevex.contacts.vm

import state.BooleanResponse

internal fun ContactDetailViewModel.updateMlsContactSucceeded() {
    events.post("update_contact", BooleanResponse(true))
}
