/*
 * Serves two modes from one activity. When the intent has a contact id, the activity only hosts
 * ContactDetailFragment. Otherwise it lists the contacts stored in the Room database and starts a
 * ContactsDownloader. The downloader shares three LiveData holders with this screen: syncMLS,
 * promptPassword and loading. Through them it drives the progress and error views and asks for the
 * MLS password. Tapping a row reopens this activity in detail mode.
 */
package com.aldevex.contacts.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.contacts.network.ContactsDownloader
import com.aldevex.contacts.vm.ContactDatabase
import com.aldevex.contacts.vm.sourceTypes
import com.aldevex.security.util.MlsAuthenticationUtil
import helpers.ContactHelper
import kotlinx.coroutines.launch
import model.Contact
import state.BooleanResponse
import state.Failure
import state.LoadingState
import status.LoadingStatus

/**
 * The contacts screen: the contacts stored in Room, downloaded again each time it opens. With
 * [EXTRA_CONTACT_ID] ([EXTRA_CONTACT_NAME], optional [EXTRA_REF_ID]) it shows that contact's detail.
 */
class ContactsActivity : AppCompatActivity() {
    private val syncMLS = MutableLiveData(true)
    /**
     * The downloader sets this; a true value makes the screen ask for the MLS password.
     */
    private val promptPassword = MutableLiveData<LoadingStatus<Boolean>>()
    /**
     * Holds loading entries by key; the list screen reads only "contacts_list".
     */
    private val loading = LoadingState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra(EXTRA_CONTACT_ID)) {
            // The fragment is added only on a fresh start, because after recreation the fragment
            // manager restores it and adding it again would stack a second copy.
            if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ContactDetailFragment().apply { arguments = intent.extras }).commit()
            // Detail mode returns early, so it neither sets up the list nor starts a download.
            return
        }
        setContentView(R.layout.contacts_list)
        val database = ContactDatabase.get()
        val downloader = ContactsDownloader(database, BaseApplication.instance.apolloClient, syncMLS, promptPassword, loading)

        // text1 is passed as the field id, so ArrayAdapter's default toString binding goes there
        // before getView overwrites both lines.
        val adapter = object : ArrayAdapter<Contact>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).also { row ->
                    val contact = getItem(position)!!
                    row.findViewById<TextView>(android.R.id.text1).text = ContactHelper.displayName(contact, application)
                    row.findViewById<TextView>(android.R.id.text2).text =
                        ContactHelper.sourceTypes(contact).firstOrNull()?.descriptionString(context)
                }
        }
        val list = findViewById<ListView>(R.id.contacts_list)
        list.adapter = adapter
        database.contactDao().all().observe(this) { rows ->
            adapter.clear()
            // Rows whose serialized contact is null are skipped, and the list is replaced whole on
            // every database change.
            adapter.addAll(rows.mapNotNull { row -> row.contact?.let(ContactHelper::deserialize) })
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val contact = adapter.getItem(position)!!
            // Reopens this activity with the contact's id and display name, which selects detail
            // mode.
            startActivity(Intent(this, ContactsActivity::class.java).putExtra(EXTRA_CONTACT_ID, contact.id)
                .putExtra(EXTRA_CONTACT_NAME, ContactHelper.displayName(contact, application)))
        }

        val progress = findViewById<View>(R.id.contacts_progress)
        val error = findViewById<TextView>(R.id.contacts_error)
        loading.observe(this) { states ->
            when (val state = states["contacts_list"]) {
                is BooleanResponse -> {
                    // false hides only the spinner and leaves any error shown; true hides the
                    // error for the new load.
                    progress.visibility = if (state.value) View.VISIBLE else View.GONE
                    if (state.value) error.visibility = View.GONE
                }
                is Failure -> {
                    error.text = state.error?.message ?: getString(R.string.contacts_load_failed)
                    error.visibility = View.VISIBLE
                }
            }
        }
        promptPassword.observe(this) { if (it.value) askMlsPassword() }

        // The first download starts on every creation; lifecycleScope cancels both it and a
        // refresh when the activity is destroyed.
        lifecycleScope.launch { downloader.downloadContacts() }
        findViewById<View>(R.id.contacts_refresh).setOnClickListener { lifecycleScope.launch { downloader.refresh() } }
    }

    /** Asks for the MLS password and keeps it with the MLS login. */
    private fun askMlsPassword() {
        val input = EditText(this)
        input.id = android.R.id.edit
        // The variation masks the typed characters; cancelling leaves the stored password
        // unchanged.
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        AlertDialog.Builder(this).setTitle(R.string.contacts_mls_password).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> MlsAuthenticationUtil.setMlsPassword(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        const val EXTRA_CONTACT_ID = "contactId"
        const val EXTRA_CONTACT_NAME = "contactName"
        const val EXTRA_REF_ID = "refId"
    }
}
