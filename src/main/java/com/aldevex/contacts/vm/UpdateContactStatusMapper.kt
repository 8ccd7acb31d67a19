/*
 * Returns whatever loading status the status map holds under the update_contact key, as a nullable
 * LoadingStatus of any type.
 */
package com.aldevex.contacts.vm

import androidx.arch.core.util.Function
import com.aldevex.util.loading.LoadingStatusMap
import status.LoadingStatus

class UpdateContactStatusMapper : Function<LoadingStatusMap, LoadingStatus<*>?> {
    override fun apply(input: LoadingStatusMap): LoadingStatus<*>? {
        return input["update_contact"]
    }
}
