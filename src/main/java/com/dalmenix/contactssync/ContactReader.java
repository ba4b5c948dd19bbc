/*
 * Walks the phone's contacts in _ID order through one cursor that stays open. For each contact it
 * queries the data rows into a fresh Contact, keeping only the 13 kinds that Contact knows. The
 * constructor loads every group's title once, so group memberships can carry the group's name as
 * the GroupName extra value. Callers loop on next() and then contact(), and call close() when
 * done; total() gives the count for progress.
 */
package com.dalmenix.contactssync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import java.util.HashMap;

/**
 * Reads the phone's contacts one after the other, each with all its data rows.
 */
public class ContactReader {
	/**
	 * Columns 0 to 2 are read by position in next(); data values start at index 3, which the
	 * copying loop relies on.
	 */
	private static final String[] DATA_COLUMNS = { Data._ID, Data.RAW_CONTACT_ID, Data.MIMETYPE,
			"data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8",
			"data9", "data10", "data11", "data12", "data13", "data14", "data15" };

	private ContentResolver m_resolver;
	private Cursor m_contacts;
	private Contact m_contact;
	/**
	 * Maps a group _ID to its title; it is filled once in the constructor, so groups added later
	 * are not seen by this reader.
	 */
	private HashMap<Long, String> m_groupNames = new HashMap<Long, String>();

	public ContactReader(Context context) {
		m_resolver = context.getContentResolver();
		// Stays open across next() calls until close().
		m_contacts = m_resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, null, null, Contacts._ID);

		Cursor groups = m_resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.TITLE }, null, null, null);
		while (groups.moveToNext())
			m_groupNames.put(groups.getLong(0), groups.getString(1));
		groups.close();
	}

	public int total() {
		return m_contacts.getCount();
	}

	/** Moves to the next contact and reads its rows; false at the end. */
	public boolean next() {
		if (!m_contacts.moveToNext())
			return false;

		long contactId = m_contacts.getLong(0);
		// Rows come sorted by data _ID, so entities of one kind keep their insert order, as the
		// tests rely on.
		Cursor rows = m_resolver.query(Data.CONTENT_URI, DATA_COLUMNS, Data.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId) }, Data._ID);
		// rawContactId starts at 0 and takes each kept row's raw contact id in turn, ending with
		// the last one's.
		m_contact = new Contact(contactId, 0);
		while (rows.moveToNext()) {
			int key = Contact.keyOf(rows.getString(2));
			if (key == 0)
				continue;
			Contact.Entity ent = new Contact.Entity(rows.getLong(0), rows.getLong(1));
			m_contact.rawContactId = ent.rawContactId;
			for (int i = 3; i < DATA_COLUMNS.length; ++i) {
				// Blobs stay byte arrays and everything else is read as text; null columns are
				// left out of vals, so getAsString later sees them as "".
				int type = rows.getType(i);
				if (type == Cursor.FIELD_TYPE_BLOB)
					ent.vals.put(DATA_COLUMNS[i], rows.getBlob(i));
				else if (type != Cursor.FIELD_TYPE_NULL)
					ent.vals.put(DATA_COLUMNS[i], rows.getString(i));
			}
			// Key 7 is group membership; its GROUP_ROW_ID is looked up in the title map, and an
			// unknown id leaves GroupName unset.
			if (key == 7) {
				String groupName = m_groupNames.get(ent.getAsInteger(GroupMembership.GROUP_ROW_ID).longValue());
				if (groupName != null)
					ent.extVals.put("GroupName", groupName);
			}
			m_contact.entities.get(key).add(ent);
		}
		rows.close();
		return true;
	}

	public Contact contact() {
		return m_contact;
	}

	public void close() {
		m_contacts.close();
	}
}
