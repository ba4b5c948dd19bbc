/*
 * Merges incoming contacts into the phone by display name. On the first combine it reads every
 * phone contact through ContactReader into a name map. For each incoming contact it finds the
 * contact with the same name or inserts an empty raw contact. It then inserts only the data rows
 * that no existing entity already covers. Entities it writes are also added to the mapped contact,
 * so later contacts of the same name sent to this writer are checked against them.
 */
package com.dalmenix.contactssync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Combines contacts into the phone's contacts: a contact with the name of an existing one is
 * merged into it, any other is added.
 */
public class ContactWriter {
	private Context m_context;
	/** The phone's contacts by display name, read at the first combine. */
	private HashMap<String, Contact> m_byName;

	public ContactWriter(Context context) {
		m_context = context;
	}

	/** Adds the contact, or the entities that the contact of the same name doesn't have yet. */
	public void combineContact(Contact ct) {
		if (m_byName == null) {
			m_byName = new HashMap<String, Contact>();
			ContactReader reader = new ContactReader(m_context);
			try {
				while (reader.next())
					m_byName.put(reader.contact().displayName(), reader.contact());
			} finally {
				reader.close();
			}
		}

		String name = ct.displayName();
		// An unnamed contact never matches and always gets a new raw contact.
		Contact old = "".equals(name) ? null : m_byName.get(name);
		if (old == null) {
			long rawId = ContentUris.parseId(m_context.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
			// contactId 0 marks a contact made here; only rawContactId is used when writing rows.
			old = new Contact(0, rawId);
			m_byName.put(name, old);
		}

		for (int i = 0; i < ct.entities.size(); ++i) {
			int key = ct.entities.keyAt(i);
			Contact.EntityList have = old.entities.get(key);
			for (Contact.Entity ent : ct.entities.valueAt(i)) {
				if (contains(have, ent))
					continue;
				// Copies vals only; extVals such as GroupName are not columns and stay out of the
				// insert.
				ContentValues values = new ContentValues(ent.vals);
				values.put(Data.RAW_CONTACT_ID, old.rawContactId);
				values.put(Data.MIMETYPE, Contact.MIMETYPES[key]);
				m_context.getContentResolver().insert(Data.CONTENT_URI, values);
				have.add(ent);
			}
		}
	}

	/** Whether an entity of the list has every value of ent. */
	private static boolean contains(Contact.EntityList list, Contact.Entity ent) {
		// An entity with no values matches the first entity of any non-empty list; an empty list
		// never matches.
		for (Contact.Entity e : list) {
			boolean same = true;
			for (Map.Entry<String, Object> val : ent.vals.valueSet()) {
				String col = val.getKey();
				same &= val.getValue() instanceof byte[] ? Arrays.equals(e.getAsByteArray(col), (byte[]) val.getValue())
						: e.getAsString(col).equals(ent.getAsString(col));
			}
			if (same)
				return true;
		}
		return false;
	}
}
