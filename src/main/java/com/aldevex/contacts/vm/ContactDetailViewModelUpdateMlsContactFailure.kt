/*
 * Posts the same update_contact Failure as regular contact updates when the MLS contact update
 * throws.
 */
package com.aldevex.contacts.vm

import com.aldevex.util.loading.UserMessage
import state.Failure

internal fun ContactDetailViewModel.updateMlsContactFailure(e: Exception) {
    events.post("update_contact", Failure(e, UserMessage.UPDATE_CONTACT_FAILED))
}
