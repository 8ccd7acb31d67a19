/*
 * Reports a failed contact update by posting a Failure under the update_contact event key.
 */
package com.aldevex.contacts.vm

import com.aldevex.util.loading.UserMessage
import state.Failure

internal fun ContactDetailViewModel.updateContactFailure(e: Exception) {
    events.post("update_contact", Failure(e, UserMessage.UPDATE_CONTACT_FAILED))
}
