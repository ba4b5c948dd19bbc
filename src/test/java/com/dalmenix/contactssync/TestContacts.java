/*
 * Helpers for the tests: row builds one data row, insert stores rows as one new raw contact, and
 * dump reads the store back through the app's ContactReader. Tests compare the dump text taken
 * before and after a round trip.
 */
package com.dalmenix.contactssync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Puts contacts into the phone's contacts store and prints what it holds. */
final class TestContacts {
	/** A data row: its mimetype, then column names and values. */
	static ContentValues row(String mimetype, Object... colVals) {
		ContentValues values = new ContentValues();
		values.put(Data.MIMETYPE, mimetype);
		// colVals alternates column names and values; an odd count fails at colVals[i + 1].
		for (int i = 0; i < colVals.length; i += 2) {
			Object v = colVals[i + 1];
			if (v instanceof byte[])
				values.put((String) colVals[i], (byte[]) v);
			else
				values.put((String) colVals[i], String.valueOf(v));
		}
		return values;
	}

	static void insert(Context context, ContentValues... rows) {
		// The new raw contact's id is taken from the returned uri; each row passed in is changed
		// to carry it.
		long rawId = ContentUris.parseId(context.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
		for (ContentValues row : rows) {
			row.put(Data.RAW_CONTACT_ID, rawId);
			context.getContentResolver().insert(Data.CONTENT_URI, row);
		}
	}

	/** Every contact with its entities' non-empty values, one line each, sorted. */
	static String dump(Context context) {
		ArrayList<String> lines = new ArrayList<String>();
		ContactReader reader = new ContactReader(context);
		while (reader.next()) {
			Contact ct = reader.contact();
			for (int i = 0; i < ct.entities.size(); ++i)
				for (Contact.Entity ent : ct.entities.valueAt(i)) {
					TreeMap<String, String> vals = new TreeMap<String, String>();
					for (Map.Entry<String, Object> v : ent.vals.valueSet())
						vals.put(v.getKey(), v.getValue() instanceof byte[] ? Arrays.toString((byte[]) v.getValue()) : ent.getAsString(v.getKey()));
					// Dropping empty values makes an empty string and a missing value compare
					// equal.
					vals.values().removeAll(Collections.singleton(""));
					lines.add(ct.displayName() + " " + ct.entities.keyAt(i) + " " + vals + (ent.extVals.size() > 0 ? " " + ent.extVals : ""));
				}
		}
		reader.close();
		// Sorting makes the dump independent of the order in which the reader returns contacts.
		Collections.sort(lines);
		return String.join("\n", lines);
	}
}
