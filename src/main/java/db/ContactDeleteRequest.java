/*
 * Room entity for the contacts table, holding a string key and a serialized contact. The
 * no-argument constructor is the one Room uses; the two @Ignore constructors build requests from a
 * Contact or from a string.
 */
package db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import helpers.ContactHelper;
import model.Contact;

/**
 * A contact row of the local database, keyed by {@link ContactHelper#deleteKey}, holding the
 * serialized contact.
 */
@Entity(tableName = "contacts")
public class ContactDeleteRequest {

	@PrimaryKey
	@NonNull
	public String key = "";

	public String contact;

	public ContactDeleteRequest() { }

	@Ignore
	public ContactDeleteRequest(Contact contact) {
		this.key = ContactHelper.deleteKey(contact);
		this.contact = ContactHelper.serialize(contact);
	}

	/**
	 * From a serialized contact, or from a row key alone ({@link ContactHelper#deleteKey}), which
	 * names the row to delete.
	 */
	@Ignore
	public ContactDeleteRequest(String serializedContactOrKey) {
		// A string starting with "{" is kept as the contact, and its key is derived from it.
		// Anything else, such as "abc", leaves contact null and becomes the key.
		this.contact = serializedContactOrKey.startsWith("{") ? serializedContactOrKey : null;
		this.key = contact != null ? ContactHelper.deleteKey(ContactHelper.deserialize(contact)) : serializedContactOrKey;
	}
}
