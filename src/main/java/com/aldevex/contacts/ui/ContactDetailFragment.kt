/*
 * Builds a ContactDetailViewModel from the fragment arguments and binds its LiveData to plain
 * views: header texts, the phone-number list, recent message rows, progress, save status and the
 * action button. User actions flow back into the view model. The action button opens a chat or the
 * invite dialog depending on fabMode, the notes field feeds delayed saves, and the save and delete
 * buttons act on the current contact. All observers use viewLifecycleOwner, so they stop when the
 * view is destroyed.
 */
package com.aldevex.contacts.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.aldevex.R
import com.aldevex.activities.ChatContainerActivity
import com.aldevex.contacts.ui.ContactsActivity.Companion.EXTRA_CONTACT_ID
import com.aldevex.contacts.ui.ContactsActivity.Companion.EXTRA_CONTACT_NAME
import com.aldevex.contacts.ui.ContactsActivity.Companion.EXTRA_REF_ID
import com.aldevex.contacts.vm.ContactDetailViewModel
import com.aldevex.contacts.vm.ContactDetailViewModel.FabMode
import com.aldevex.contacts.vm.ContactDetailViewModelFactory
import com.aldevex.contacts.vm.deleteContact
import helpers.ContactHelper
import state.BooleanResponse
import state.Failure

/** One contact's detail, for the contact named by the arguments (ContactsActivity's extras). */
class ContactDetailFragment : Fragment(R.layout.contact_detail) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        val contactId = args.getString(EXTRA_CONTACT_ID)
        // The ref id falls back to the contact id and then to an empty string; for example,
        // arguments holding only contactId "c1" give refId "c1".
        val factory = ContactDetailViewModelFactory(requireActivity().application, contactId,
            args.getString(EXTRA_CONTACT_NAME), args.getString(EXTRA_REF_ID) ?: contactId ?: "")
        // The view model is scoped to this fragment, so it survives configuration changes, and the
        // factory is used only when it is first created.
        val vm = ViewModelProvider(this, factory)[ContactDetailViewModel::class.java]

        val displayName = view.findViewById<TextView>(R.id.contact_display_name)
        vm.displayName.observe(viewLifecycleOwner) { displayName.text = it }
        vm.displayNameVisibility.observe(viewLifecycleOwner) { displayName.visibility = it }
        bindText(view, R.id.contact_title, vm.title)
        bindText(view, R.id.contact_subtitle, vm.subtitle)
        bindText(view, R.id.contact_source, vm.sourceDescription)

        val items = view.findViewById<LinearLayout>(R.id.contact_items)
        // Each emission rebuilds the list from scratch, one TextView per item showing that item's
        // phone number.
        vm.items.observe(viewLifecycleOwner) { list ->
            items.removeAllViews()
            list.forEach { items.addView(TextView(context).apply { text = it.contact.phone }) }
        }
        val messages = view.findViewById<LinearLayout>(R.id.contact_messages)
        // Every message row adds three views in order: the sender name with its own visibility,
        // the text and the subtitle.
        vm.recentMessages.observe(viewLifecycleOwner) { rows ->
            messages.removeAllViews()
            rows.forEach { row ->
                messages.addView(TextView(context).apply { text = row.name; visibility = row.nameVisibility })
                messages.addView(TextView(context).apply { text = row.text })
                messages.addView(TextView(context).apply { text = row.subtitle })
            }
        }

        val progress = view.findViewById<View>(R.id.contact_progress)
        vm.progressVisible.observe(viewLifecycleOwner) { progress.visibility = if (it) View.VISIBLE else View.GONE }
        val updateStatus = view.findViewById<TextView>(R.id.contact_update_status)
        // A BooleanResponse picks the saved or not-saved text, a Failure the failed text, and
        // anything else, including null, clears the label.
        vm.updateStatus.observe(viewLifecycleOwner) { status ->
            updateStatus.text = when (val result = status?.value) {
                is BooleanResponse -> getString(if (result.value) R.string.contact_saved else R.string.contact_not_saved)
                is Failure -> getString(R.string.contact_save_failed)
                else -> null
            }
        }

        val action = view.findViewById<Button>(R.id.contact_action)
        vm.fabText.observe(viewLifecycleOwner) { action.text = it?.let(::getString) }
        // A null icon becomes 0, which removes the start drawable.
        vm.fabIcon.observe(viewLifecycleOwner) { action.setCompoundDrawablesWithIntrinsicBounds(it ?: 0, 0, 0, 0) }
        vm.fabVisibility.observe(viewLifecycleOwner) { action.visibility = it }
        action.setOnClickListener {
            // The mode is read at click time, so the button follows the latest contact; NONE or a
            // null mode does nothing.
            when (vm.fabMode.value) {
                // The selected conversation is the recent conversation's URL, which is null when
                // none has loaded.
                FabMode.MESSAGE -> startActivity(Intent(context, ChatContainerActivity::class.java)
                    .putExtra("openMessageFragment", true)
                    .putExtra("selectedConversation", vm.recentConversation.value?.chatToUrl))
                FabMode.INVITE -> ContactInviteDialog().apply {
                    // A contact that has not loaded yet puts a null "contact" argument into the
                    // dialog.
                    arguments = bundleOf("contact" to vm.contact.value?.let(ContactHelper::serialize))
                }.show(childFragmentManager, "invite")
                else -> {}
            }
        }

        // The stored note is shown once; later edits save themselves after a pause.
        val notes = view.findViewById<EditText>(R.id.contact_notes)
        // notes.tag marks that the field has been filled; without it, every new contact value,
        // such as a save reply, would overwrite the typing and add another text listener.
        vm.contact.observe(viewLifecycleOwner) { contact ->
            if (contact != null && notes.tag == null) {
                notes.tag = contact
                notes.setText(contact.note)
                notes.doAfterTextChanged { vm.onNoteChanged(it.toString()) }
            }
        }
        view.findViewById<View>(R.id.contact_save).setOnClickListener {
            // Saves right away with the note currently in the field, separately from the delayed
            // note save.
            vm.contact.value?.let { vm.saveContact(it.copy(note = notes.text.toString())) }
        }
        view.findViewById<View>(R.id.contact_delete).setOnClickListener {
            vm.contact.value?.let {
                // The hosting activity is finished only after deleteContact returns, and nothing
                // happens while no contact has loaded.
                deleteContact(it)
                requireActivity().finish()
            }
        }
    }

    /**
     * Shared binding for the header labels: it copies each emitted value into the view with the
     * given id.
     */
    private fun bindText(view: View, id: Int, value: LiveData<out CharSequence?>) {
        val text = view.findViewById<TextView>(id)
        value.observe(viewLifecycleOwner) { text.text = it }
    }
}
