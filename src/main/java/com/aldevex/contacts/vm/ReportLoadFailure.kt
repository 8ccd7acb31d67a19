/*
 * Posts a Failure carrying the load-error user message under the contact_detail UI state key.
 */
package com.aldevex.contacts.vm

import androidx.lifecycle.LiveDataScope
import com.aldevex.util.loading.UserMessage
import state.Failure

fun LiveDataScope<*>.reportLoadFailure(model: ContactDetailViewModel){
    model.uiStates().postState("contact_detail", Failure(message = UserMessage.LOAD_ERROR))
}
