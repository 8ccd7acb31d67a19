/*
 * Publishes an enabled flag that is true only when the observed showToolbar value is false and the
 * contacts feature flag is on.
 */
package com.aldevex.contacts.vm

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import features.FeatureFlags

class EnabledObserver(private val liveData: MediatorLiveData<Boolean>) : Observer<Boolean?> {
    override fun onChanged(showToolbar: Boolean?) {
        liveData.value = !showToolbar!! && FeatureFlags.contactsEnabled()
    }
}
