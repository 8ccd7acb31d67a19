package com.aldevex.contacts.vm

import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.aldevex.BaseApplication
import event.ContactEvent
import model.Contact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InviteToAppViewModelTest {
    private fun vm(photo: String): InviteToAppViewModel {
        BaseApplication.preferences.edit().putString("agentPhoto", photo).commit()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        return ViewModelProvider(activity)[InviteToAppViewModel::class.java]
    }

    @Test
    fun showsTheStoredAgentPhotoAndTakesContactsFromCreateAndUpdate() {
        val vm = vm("https://photos.example/pat.png")
        assertEquals("https://photos.example/pat.png", vm.avatarUrl)
        assertEquals(View.VISIBLE, vm.avatarVisibility)

        val ann = Contact("c1", null, "Ann", null, null, null, null)
        vm.onTriggerEvent(ContactEvent.Create(ann))
        ShadowLooper.idleMainLooper()
        assertEquals(ann, vm.getContactLiveData().value)
        vm.onTriggerEvent(ContactEvent.Update(null))
        vm.onTriggerEvent(ContactEvent.Delete(null))
        ShadowLooper.idleMainLooper()
        assertEquals(ann, vm.getContactLiveData().value)
        val bob = ann.copy(firstName = "Bob")
        vm.onTriggerEvent(ContactEvent.Update(bob))
        ShadowLooper.idleMainLooper()
        assertEquals(bob, vm.getContactLiveData().value)

        assertNull(vm.getDismissed().value)
        vm.dismiss()
        assertEquals(true, vm.getDismissed().value!!.value)
    }

    @Test
    fun hidesTheAvatarWithoutAStoredPhoto() {
        assertEquals(View.GONE, vm(" ").avatarVisibility)
    }
}
