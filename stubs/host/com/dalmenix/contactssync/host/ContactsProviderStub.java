/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: an SQLite-backed ContentProvider for the part of ContactsContract that the app uses.
 * query and insert on contacts, raw_contacts, data and groups; inserting a raw contact creates its
 * contact, a data row carries its raw contact's contact_id.
 */
package com.dalmenix.contactssync.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ContactsProviderStub extends ContentProvider {
	private SQLiteOpenHelper m_helper;

	@Override
	public boolean onCreate() {
		// The null name gives an in-memory database, lost when the helper is closed; Android's
		// contacts provider keeps contacts on disk.
		m_helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER NOT NULL, contact_id INTEGER, mimetype TEXT NOT NULL");
				for (int i = 1; i < 15; ++i)
					data.append(", data").append(i).append(" TEXT");
				db.execSQL(data.append(", data15 BLOB)").toString());
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
						+ " account_name TEXT, account_type TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table of a content://com.android.contacts/TABLE uri. */
	private static String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		if (!table.matches("contacts|raw_contacts|data|groups"))
			throw new IllegalArgumentException("Unsupported uri " + uri);
		return table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return m_helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = m_helper.getWritableDatabase();
		String table = table(uri);
		values = new ContentValues(values);
		if ("raw_contacts".equals(table)) {
			// The contact row gets no display_name, while Android derives a contact's display name
			// from its name rows.
			values.put("contact_id", db.insertOrThrow("contacts", "display_name", new ContentValues()));
		} else if ("data".equals(table)) {
			Cursor raw = db.query("raw_contacts", new String[] { "contact_id" }, "_id=?",
					new String[] { values.getAsString("raw_contact_id") }, null, null, null);
			try {
				if (!raw.moveToFirst())
					throw new IllegalArgumentException("No raw contact " + values.getAsString("raw_contact_id"));
				values.put("contact_id", raw.getLong(0));
			} finally {
				raw.close();
			}
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Update and delete always throw here, while Android's contacts provider supports both.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public void shutdown() {
		m_helper.close();
	}
}
