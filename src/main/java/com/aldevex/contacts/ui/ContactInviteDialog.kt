/*
 * Shows an invite prompt for one contact, which arrives serialized in the "contact" argument and
 * is handed to InviteToAppViewModel as a Create event. The avatar is set once, when the view is
 * created. The name follows the view model's contact LiveData, and the dialog closes only when the
 * view model reports that it was dismissed.
 */
package com.aldevex.contacts.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.aldevex.R
import com.aldevex.contacts.vm.InviteToAppViewModel
import com.aldevex.widgets.WebImage
import event.ContactEvent
import helpers.ContactHelper

/** The invite-to-app prompt for the contact handed in serialized as "contact". */
class ContactInviteDialog : DialogFragment(R.layout.contact_invite) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val invite = ViewModelProvider(this)[InviteToAppViewModel::class.java]
        val avatar = view.findViewById<WebImage>(R.id.contact_invite_avatar)
        // The placeholder is set first, so the avatar has an image before, or instead of, the
        // remote one.
        avatar.setImageResource(invite.getAvatarPlaceholder())
        avatar.visibility = invite.avatarVisibility
        if (avatar.visibility == View.VISIBLE) avatar.setImageUrl(invite.avatarUrl)

        val name = view.findViewById<TextView>(R.id.contact_invite_name)
        invite.getContactLiveData().observe(viewLifecycleOwner) { name.text = ContactHelper.displayName(it, requireActivity().application) }
        // The close button goes through the view model rather than calling dismiss() directly; the
        // dialog closes here once getDismissed reports true.
        invite.getDismissed().observe(viewLifecycleOwner) { if (it.value) dismiss() }
        view.findViewById<View>(R.id.contact_invite_close).setOnClickListener { invite.dismiss() }
        // The event is sent after the observers are attached, so their first updates reach the
        // views; a missing argument sends a null contact.
        invite.onTriggerEvent(ContactEvent.Create(requireArguments().getString("contact")?.let(ContactHelper::deserialize)))
    }
}
