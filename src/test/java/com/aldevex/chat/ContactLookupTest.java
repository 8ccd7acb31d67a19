/*
 * These Robolectric tests check ContactLookup against an in-memory phone book registered under the
 * contacts authority. FakeContacts serves static rows, one per phone number, and records the last
 * selection and arguments. That lets the tests check both what ContactLookup returns and the query
 * it built. setUp registers the provider, clears and reseeds the static lists and grants
 * READ_CONTACTS. The last test denies that permission to reach the fallbacks.
 */
package com.aldevex.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;

import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.util.IntentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

	/** The device phone book: one row per phone number, as ContactsProvider2 answers. */
	public static class FakeContacts extends ContentProvider {
		/**
		 * The lists are static, so rows seeded by the tests are seen by the provider instance that
		 * Robolectric creates.
		 */
		static final List<Map<String, Object>> phones = new ArrayList<>();
		static final List<Map<String, Object>> profile = new ArrayList<>();
		/**
		 * Overwritten by every query, so these always show the most recent selection and
		 * arguments.
		 */
		static String lastSelection;
		static String[] lastArgs;

		/**
		 * The same values go under both the generic data columns and the phone column names, so a
		 * projection in either naming finds them.
		 */
		static void phone(String id, String name, String number, int type, String photo) {
			Map<String, Object> row = new HashMap<>();
			row.put("_id", id);
			row.put("contact_id", id);
			row.put("display_name", name);
			row.put("has_phone_number", "1");
			row.put("data1", number);
			row.put("number", number);
			row.put("data2", type);
			// For example, "+1 (555) 010-3000" normalizes to "5550103000", as a test below
			// asserts, so its data4 is "+15550103000".
			row.put("data4", "+1" + IntentHelper.normalizePhoneNumber(number));
			row.put("photo_uri", photo);
			phones.add(row);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			lastSelection = selection;
			lastArgs = args;
			List<Map<String, Object>> rows = new ArrayList<>();
			String path = uri.getPath();
			if (path.startsWith("/phone_lookup/")) {
				// Numbers are compared only after normalizing, so differently formatted numbers
				// still match the looked-up one.
				String wanted = IntentHelper.normalizePhoneNumber(uri.getLastPathSegment());
				for (Map<String, Object> row : phones) {
					if (IntentHelper.normalizePhoneNumber((String) row.get("data1")).equals(wanted)) rows.add(row);
				}
			} else if (path.equals("/profile/data")) {
				rows.addAll(profile);
			} else {
				// Any other query uses the first word of the selection as the column and keeps
				// rows whose value contains args[0], with % removed and case ignored. A null
				// selection keeps every row.
				for (Map<String, Object> row : phones) {
					// String.valueOf turns a null value into "null", so a row with no name is
					// compared against that text.
					if (selection == null || String.valueOf(row.get(selection.split(" ")[0])).toLowerCase()
							.contains(args[0].replace("%", "").toLowerCase())) rows.add(row);
				}
				// Sorting by name with nulls last puts the unnamed row at the end of the results.
				rows.sort(Comparator.comparing(r -> (String) r.get("display_name"), Comparator.nullsLast(Comparator.<String>naturalOrder())));
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Map<String, Object> row : rows) {
				Object[] values = new Object[projection.length];
				// Only the requested columns are filled, and any column a row lacks becomes null.
				for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Registering under ContactsContract.AUTHORITY routes ContactLookup's contact queries to
		// this provider.
		Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY);
		FakeContacts.phones.clear();
		FakeContacts.profile.clear();
		FakeContacts.phone("1", "Ann Lee", "555-010-1000", 2, "content://photos/ann");
		// A second number under the same contact id lets dedupe merge it into Ann Lee's other
		// numbers as "Work: (555) 010-2000".
		FakeContacts.phone("1", "Ann Lee", "555-010-2000", 3, null);
		FakeContacts.phone("2", "Bob Ray", "+1 (555) 010-3000", 2, null);
		FakeContacts.phone("3", "Me", "555-010-4000", 2, null);
		// "Me" and Cy Doe share one number, so a lookup of that number returns two rows.
		FakeContacts.phone("4", "Cy Doe", "555-010-4000", 2, null);
		// A row with no name makes the name lookup fall back to the formatted number.
		FakeContacts.phone("5", null, "555-010-5000", 2, null);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
	}

	@Test
	public void readsNamesParticipantsAndProfileFromThePhoneBook() {
		ChatParticipant participant = new ChatParticipant("u1", "", "", "annie", "5550101000", "", null);
		ContactLookup.enrichParticipantFromContacts(app, participant);
		assertEquals("Ann Lee", participant.getDisplayName());
		assertEquals("content://photos/ann", participant.getAvatarUrl());

		assertEquals("Bob Ray", ContactLookup.getContactDisplayName(app, "5550103000"));
		// "Me" is skipped, and a row without a name gives the formatted number
		assertEquals("Cy Doe", ContactLookup.getContactDisplayName(app, "5550104000"));
		assertEquals("(555) 010-5000", ContactLookup.getContactDisplayName(app, "5550105000"));

		List<ChatParticipant> all = ContactLookup.getAllParticipants(app);
		assertEquals("Ann Lee", all.get(0).getDisplayName());
		assertEquals("5550101000", all.get(0).getUserId());
		assertEquals(Arrays.asList("Work: (555) 010-2000"), all.get(0).getOtherPhoneNumbers());
		// The six phone rows give five participants because Ann Lee's two rows become one.
		assertEquals(5, all.size());

		assertEquals("Bob Ray", ContactLookup.searchParticipants(app, "bob", false).get(0).getDisplayName());
		// A query with letters searches display_name.
		assertEquals("display_name like ?", FakeContacts.lastSelection);

		FakeContacts.profile.add(row("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "5550103000"));
		assertArrayEquals(new String[] {"Bob Ray"}, ContactLookup.getProfileNameAndPhone(app));
		// Putting a structured-name row at index 0 changes the result to a two-entry array: the
		// given name and an empty second entry.
		FakeContacts.profile.add(0, row("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data2", "Zed", "data3", null));
		assertArrayEquals(new String[] {"Zed", ""}, ContactLookup.getProfileNameAndPhone(app));
	}

	@Test
	public void digitQueriesSearchNormalisedNumbers() {
		List<ChatParticipant> found = ContactLookup.searchParticipants(app, "555-010-3", false);
		// A digit query searches data4 with the normalized digits wrapped in %, so "555-010-3"
		// becomes "%5550103%".
		assertEquals("data4 like ?", FakeContacts.lastSelection);
		assertEquals("%5550103%", FakeContacts.lastArgs[0]);
		assertEquals(1, found.size());
		assertEquals("5550103000", found.get(0).getUserId());
		assertEquals("(555) 010-3000", found.get(0).getPhoneNumber());
		assertEquals("5550103000", IntentHelper.normalizePhoneNumber("+1 (555) 010-3000"));
	}

	@Test
	public void dedupeMergesNumbersAndFilteredSearchReadsAtMostTenRows() {
		// An empty query returns all six rows without dedupe and five with it.
		assertEquals(6, ContactLookup.searchParticipants(app, "", false).size());
		assertEquals(5, ContactLookup.searchParticipants(app, "", true).size());

		FakeContacts.phones.clear();
		for (int i = 10; i < 25; i++) {
			// Fifteen rows, "Kim 10" to "Kim 24", with numbers "555-020-1010" to "555-020-1024".
			FakeContacts.phone("c" + i, "Kim " + i, "555-020-10" + i, 2, null);
		}
		// The search returns at most ten participants, while getAllParticipants returns all
		// fifteen.
		assertEquals(10, ContactLookup.searchParticipants(app, "kim", false).size());
		assertEquals(15, ContactLookup.getAllParticipants(app).size());
	}

	@Test
	public void withoutPermissionTheFallbacksApply() {
		// Without the permission, the display name falls back to the participant's phone number,
		// the name lookup gives the formatted number, and search returns an empty list.
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
		ChatParticipant participant = new ChatParticipant("u1", "", "", "annie", "5550101000", "", null);
		assertEquals("5550101000", ContactLookup.enrichParticipantFromContacts(app, participant).getDisplayName());
		assertEquals("(555) 010-3000", ContactLookup.getContactDisplayName(app, "5550103000"));
		assertTrue(ContactLookup.searchParticipants(app, "ann", true).isEmpty());
	}

	private static Map<String, Object> row(Object... keyValues) {
		Map<String, Object> row = new HashMap<>();
		// Arguments are read as key and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keyValues.length; i += 2) row.put((String) keyValues[i], keyValues[i + 1]);
		return row;
	}
}
