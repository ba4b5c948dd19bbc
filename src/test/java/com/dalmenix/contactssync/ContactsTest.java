/*
 * Tests the contacts layer against the host's store: ContactReader turning data rows and group
 * titles into a Contact, ContactWriter merging by display name without duplicate rows, and
 * GroupMgr finding or adding groups by title.
 */
package com.dalmenix.contactssync;

import static com.dalmenix.contactssync.TestContacts.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Groups;

import org.junit.Test;

public class ContactsTest extends AppTest {
	/**
	 * Builds an in-memory contact with a name entity under key 1 and one mobile phone entity under
	 * key 3 per number; its ids are 0, like contacts read from sync text.
	 */
	private static Contact contact(String given, String family, String... phones) {
		Contact ct = new Contact(0, 0);
		Contact.Entity name = new Contact.Entity(0, 0);
		name.vals.put(StructuredName.GIVEN_NAME, given);
		name.vals.put(StructuredName.FAMILY_NAME, family);
		ct.entities.get(1).add(name);
		for (String number : phones) {
			Contact.Entity phone = new Contact.Entity(0, 0);
			phone.vals.put(Phone.NUMBER, number);
			phone.vals.put(Phone.TYPE, Phone.TYPE_MOBILE);
			ct.entities.get(3).add(phone);
		}
		return ct;
	}

	@Test
	public void readerGivesEachContactWithItsRowsAndGroupName() {
		ContentValues group = new ContentValues();
		group.put(Groups.TITLE, "Friends");
		// The new group's _ID is taken from the last path segment of the returned URI, then stored
		// as the membership's GROUP_ROW_ID.
		long groupId = Long.parseLong(home.getContentResolver().insert(Groups.CONTENT_URI, group).getLastPathSegment());
		TestContacts.insert(home,
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Anna", StructuredName.FAMILY_NAME, "Berg"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "111", Phone.TYPE, Phone.TYPE_HOME),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "222", Phone.TYPE, Phone.TYPE_MOBILE),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "anna@example.org"),
				row(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, groupId));

		ContactReader reader = new ContactReader(home);
		assertEquals(1, reader.total());
		assertTrue(reader.next());
		Contact ct = reader.contact();
		assertEquals("Anna Berg", ct.displayName());
		// Phones keep their data-row order, so index 0 is the first number inserted.
		assertEquals("111", ct.entities.get(3).get(0).getAsString(Phone.NUMBER));
		assertEquals(Phone.TYPE_MOBILE, (int) ct.entities.get(3).get(1).getAsInteger(Phone.TYPE));
		assertEquals("anna@example.org", ct.entities.get(4).get(0).getAsString(Email.DATA));
		// GroupName is an extra value that the reader adds from the group title, not a data
		// column.
		assertEquals("Friends", ct.entities.get(7).get(0).getAsString("GroupName"));
		assertFalse(reader.next());
		reader.close();
	}

	@Test
	public void combineMergesByNameWithoutDoubles() {
		// A separate writer stores the first contact, so the second writer finds it when it reads
		// the phone at its first combine and adds only the new number.
		new ContactWriter(home).combineContact(contact("Anna", "Berg", "111"));
		ContactWriter writer = new ContactWriter(home);
		writer.combineContact(contact("Anna", "Berg", "111", "222"));
		// The repeat adds nothing, since each of its entities matches one already written through
		// this writer.
		writer.combineContact(contact("Anna", "Berg", "111", "222"));
		writer.combineContact(contact("Carl", "Dahl", "333"));
		// Each dump line holds the display name, the entity key and the data columns; data2=2 is
		// Phone.TYPE_MOBILE.
		assertEquals("Anna Berg 1 {data2=Anna, data3=Berg}\n"
				+ "Anna Berg 3 {data1=111, data2=2}\n"
				+ "Anna Berg 3 {data1=222, data2=2}\n"
				+ "Carl Dahl 1 {data2=Carl, data3=Dahl}\n"
				+ "Carl Dahl 3 {data1=333, data2=2}", TestContacts.dump(home));

		GroupMgr groups = new GroupMgr(home);
		long work = groups.getGroupIdOrAdd("Work");
		// Asking again for an existing title returns the same id, while a new title creates a
		// different group.
		assertEquals(work, groups.getGroupIdOrAdd("Work"));
		assertNotEquals(work, groups.getGroupIdOrAdd("Family"));
	}
}
