/*
 * Resolves phone numbers and contacts from the Android contacts provider into ChatParticipant
 * objects and display names. Every public method except getProfileNameAndPhone first checks
 * READ_CONTACTS through PermissionUtils. When that permission is denied, the method returns a
 * fallback built without any query: the number or username, a formatted address, or an empty list.
 * Phone lookups go through PhoneLookup filter URIs and hand their cursor to a helper that reads
 * the first usable row and closes it. Participant search scans the Phone data table with an
 * optional LIKE filter and can merge rows of one contact. The profile lookup reuses the
 * display-name lookup to turn the owner's phone number into a contact name.
 */
package com.aldevex.chat;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.IntentHelper;
import com.aldevex.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactLookup {

	/**
	 * Fills the display name, avatar and phone number of the given participant from the contact
	 * matching its phone number, then returns the same mutated object. Without permission, the
	 * display name is overwritten with the number, or with the username when there is no number,
	 * whatever it held before. When the number fails IntentHelper.isValidPhoneNumber, or the query
	 * returns no cursor, the participant comes back unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static ChatParticipant enrichParticipantFromContacts(Context context, ChatParticipant participant) {
		String fallbackName = participant.getUsername();
		String number = participant.getPhoneNumber();
		try {
			PermissionUtils.requirePermission(android.Manifest.permission.READ_CONTACTS);
		} catch (PermissionDeniedException e) {
			if (!TextUtils.isEmpty(number)) {
				participant.setDisplayName(number);
			} else if (!TextUtils.isEmpty(fallbackName)) {
				participant.setDisplayName(fallbackName);
			}

			if (!TextUtils.isEmpty(fallbackName) && TextUtils.isEmpty(participant.getUsername())) {
				participant.setUsername(fallbackName);
			}
			return participant;
		}

		ContentResolver resolver = context.getContentResolver();
		if (IntentHelper.isValidPhoneNumber(number, true)) {
			// Uri.encode keeps characters such as '+' or '#' in the number from being read as URI
			// syntax.
			Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			String[] projection = new String[] {
					ContactsContract.PhoneLookup._ID,
					ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.PhoneLookup.NUMBER,
					ContactsContract.CommonDataKinds.Phone.PHOTO_URI
			};
			Cursor cursor = resolver.query(phoneLookupUri, projection, null, null, null);
			if (cursor != null) {
				// applyContactRow reads only the first row and closes the cursor itself.
				participant = applyContactRow(cursor, participant);
			}
		}

		return participant;
	}

	/**
	 * Returns the name of the contact whose number matches address. It returns the number
	 * formatted by IntentHelper instead when permission is denied or no contact name other than
	 * "Me" is found. getProfileNameAndPhone relies on that formatted fallback to tell a missing
	 * match from a real name.
	 */
	public static String getContactDisplayName(Context context, String address) {
		try {
			PermissionUtils.requirePermission(android.Manifest.permission.READ_CONTACTS);
		} catch (PermissionDeniedException e) {
			return IntentHelper.formatPhoneNumber(address);
		}

		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
		String contactName = queryDisplayName(context, lookupUri);
		return contactName == null ? IntentHelper.formatPhoneNumber(address) : contactName;
	}

	/**
	 * Queries only the ID and display name; readFirstDisplayName takes over the cursor and closes
	 * it, and a null cursor yields null.
	 */
	private static String queryDisplayName(Context context, Uri lookupUri) {
		String[] projection = new String[] {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME
		};
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(lookupUri, projection, null, null, null);
		return readFirstDisplayName(cursor, ContactsContract.PhoneLookup.DISPLAY_NAME);
	}

	/**
	 * Returns the first non-null value of columnName that is not "Me", or null when the cursor is
	 * null, has no rows, or holds only such values; a non-null cursor is closed before returning.
	 */
	private static String readFirstDisplayName(Cursor cursor, String columnName) {
		if (cursor == null) {
			return null;
		}

		String contactName = null;
		// Rows named "Me" are skipped and the search goes on with the next row.
		while (cursor.moveToNext() && contactName == null) {
			contactName = cursor.getString(cursor.getColumnIndex(columnName));
			if ("Me".equals(contactName)) {
				contactName = null;
			}
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return contactName;
	}

	/**
	 * The empty query removes both the filter and the row cap, and deduping merges each contact's
	 * further numbers into its first participant.
	 */
	public static List<ChatParticipant> getAllParticipants(Context context) {
		return searchParticipants(context, "", true);
	}

	/**
	 * Returns participants for contacts matching query, ordered by display name. An empty list
	 * comes back when READ_CONTACTS is denied. Any exception during the query is printed, and the
	 * participants collected so far are returned.
	 */
	public static List<ChatParticipant> searchParticipants(Context context, String query, boolean shouldDedupeByContact) {
		try {
			PermissionUtils.requirePermission(android.Manifest.permission.READ_CONTACTS);
		} catch (PermissionDeniedException e) {
			return new ArrayList<>();
		}

		Cursor cursor = null;
		Map<String, ChatParticipant> participantMap = new HashMap<>();
		List<ChatParticipant> participants = new ArrayList<>();
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.LABEL,
				ContactsContract.CommonDataKinds.Phone.PHOTO_URI
		};

		String selection = null;
		String[] selectionArgs = null;
		// An empty or null query selects all phone rows with no row limit, since maxResults stays
		// -1.
		boolean isEmptyQuery = TextUtils.isEmpty(query);
		String sortBy = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
		int maxResults = -1;
		if (!isEmptyQuery) {
			String formattedQuery;
			String searchFrom;

			// "555-12" is made only of digits and hyphens, so it searches NORMALIZED_NUMBER with
			// the normalized query; "Anna" or "+1555" go to DISPLAY_NAME as typed.
			boolean isNameQuery = isNameQuery(query);
			if (isNameQuery) {
				searchFrom = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
				formattedQuery = query;
			} else {
				searchFrom = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER;
				formattedQuery = IntentHelper.normalizePhoneNumber(query);
			}

			selection = searchFrom + " like ?";
			// The wildcards make this a substring match, so "ann" finds "Joanna".
			selectionArgs = new String[] { "%" + formattedQuery + "%" };
			maxResults = 10;
		}

		try {
			ContentResolver resolver = context.getContentResolver();

			Uri queryUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			cursor = resolver.query(queryUri, projection, selection, selectionArgs, sortBy);
			if (cursor.getCount() > 0) {
				int currentRow = 0;
				int contactIdColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
				int displayNameColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				int phoneNumberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				int photoUriColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
				int typeColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
				int labelColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
				int phoneNumberCountColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
				while (cursor.moveToNext()) {
					// Rows whose contact has no phone number are skipped before the row counter
					// advances, so they do not count toward maxResults.
					boolean hasPhoneNumber = Integer.parseInt(cursor.getString(phoneNumberCountColumnIndex)) > 0;
					if (!hasPhoneNumber) {
						continue;
					}

					String contactId = cursor.getString(contactIdColumnIndex);
					String displayName = cursor.getString(displayNameColumnIndex);
					String phoneNumber = cursor.getString(phoneNumberColumnIndex);
					String photoUri = cursor.getString(photoUriColumnIndex);
					String customLabel = cursor.getString(labelColumnIndex);
					int typeConstant = cursor.getInt(typeColumnIndex);
					// getTypeLabel turns the TYPE constant into a localized label such as
					// "Mobile", using customLabel for the custom type.
					String standardLabel = String.valueOf(ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), typeConstant, customLabel));

					// Rows whose number fails validation add nothing but still count toward
					// maxResults.
					boolean isValidPhoneNumber = IntentHelper.isValidPhoneNumber(phoneNumber, true);
					if (isValidPhoneNumber) {
						String readablePhoneNumber = IntentHelper.formatPhoneNumber(phoneNumber);
						// Pick the first found contact record if we're deduping
						if (shouldDedupeByContact && participantMap.containsKey(contactId)) {
							ChatParticipant participant = participantMap.get(contactId);
							participant.addPhoneNumber(standardLabel, readablePhoneNumber);
						} else {
							// Check if we can also fill the first/last name
							Pair<String, String> nameComponents = ChatParticipant.splitName(displayName);
							// The first argument is the normalized form of the formatted number;
							// the formatted number itself is kept alongside its type label.
							ChatParticipant participant = new ChatParticipant(
									IntentHelper.normalizePhoneNumber(readablePhoneNumber),
									nameComponents.first,
									nameComponents.second,
									"",
									readablePhoneNumber,
									standardLabel,
									photoUri);

							// Without deduping the map stays empty, so each valid row becomes its
							// own participant.
							if (shouldDedupeByContact) {
								participantMap.put(contactId, participant);
							}
							participants.add(participant);
						}
					}

					// The pre-increment counts this row before the comparison. With maxResults 10,
					// the loop stops right after the tenth row that had a phone number, even if
					// some of those rows were invalid or merged.
					if (maxResults > -1 && maxResults <= ++currentRow) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return participants;
	}

	/**
	 * Reads the device owner's profile rows of name or phone type and returns the first usable
	 * result. That is either {given name, family name} with nulls turned into "", or a one-element
	 * array holding the contact name matched to the profile phone number. It returns null when
	 * neither is found or the query gives no cursor.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static String[] getProfileNameAndPhone(Context context) {
		String[] profileNameAndPhone = null;
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};

		Uri profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		ContentResolver resolver = context.getContentResolver();
		String selection = ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?";
		String[] selectionArgs = new String[] {
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
		};
		Cursor cursor = resolver.query(profileUri, projection, selection, selectionArgs, null);

		if (cursor != null) {
			// The loop ends at the first row that sets a result, so row order decides whether the
			// name branch or the phone branch wins.
			while (cursor.moveToNext() && profileNameAndPhone == null) {
				String mime = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
				switch(mime) {
					case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
						String firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
						String lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
						profileNameAndPhone = new String[] {
								(firstName != null ? firstName : ""),
								(lastName != null ? lastName : "")
						};
						break;
					case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
						String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						phoneNumber = IntentHelper.formatPhoneNumber(phoneNumber);
						String contactName = getContactDisplayName(context, phoneNumber);
						// getContactDisplayName returns the formatted number itself when no
						// contact matches or permission is denied, so equality means no name was
						// found and the loop moves on.
						if (!phoneNumber.equals(contactName)) {
							profileNameAndPhone = new String[] { contactName };
						}
						break;
				}
			}
			cursor.close();
		}

		return profileNameAndPhone;
	}

	/**
	 * Copies the first row of a PhoneLookup cursor into the participant and closes the cursor. The
	 * display name is filled only when empty, preferring the contact name, then the phone number
	 * (the participant's own, else the row's), then the username. The avatar is replaced whenever
	 * the row has a photo URI, and the phone number is set only if the participant had none. An
	 * empty cursor leaves contactName and photoUri null, so only the fallbacks apply.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static ChatParticipant applyContactRow(Cursor cursor, ChatParticipant participant) {
		String fallbackName = participant.getUsername();
		String contactName = null;
		String photoUri = null;
		String contactPhoneNumber = participant.getPhoneNumber();
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
			if (TextUtils.isEmpty(contactPhoneNumber)) {
				contactPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
			}
		}

		if (TextUtils.isEmpty(participant.getDisplayName())) {
			if (!TextUtils.isEmpty(contactName)) {
				participant.setDisplayName(contactName);
			} else if (!TextUtils.isEmpty(contactPhoneNumber)) {
				participant.setDisplayName(contactPhoneNumber);
			} else if (!TextUtils.isEmpty(fallbackName)) {
				participant.setDisplayName(fallbackName);
			}
		}

		if (!TextUtils.isEmpty(photoUri)) {
			participant.setAvatarUrl(photoUri);
		}
		if (!TextUtils.isEmpty(fallbackName) && TextUtils.isEmpty(participant.getUsername())) {
			participant.setUsername(fallbackName);
		}
		if (!TextUtils.isEmpty(contactPhoneNumber) && TextUtils.isEmpty(participant.getPhoneNumber())) {
			participant.setPhoneNumber(contactPhoneNumber);
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}
		return participant;
	}

	/**
	 * A query starting with a digit and made only of digits and hyphens, such as "555-1234", is a
	 * number query; "Anna", "+1555" and "-55" are name queries, and null is neither.
	 */
	private static boolean isNameQuery(String query) {
		return query != null && !query.matches("\\d+(-?\\d*)*");
	}

}
