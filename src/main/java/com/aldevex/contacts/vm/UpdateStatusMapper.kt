/*
 * Extracts the loading status kept under the update_contact key from the status map, typed as a
 * nullable LoadingStatus.
 */
package com.aldevex.contacts.vm

import androidx.arch.core.util.Function
import com.aldevex.util.loading.LoadingStatusMap
import status.LoadingStatus

class UpdateStatusMapper : Function<LoadingStatusMap, LoadingStatus<*>?> {
    override fun apply(input: LoadingStatusMap): LoadingStatus<*>? {
        return input["update_contact"]
    }
}
