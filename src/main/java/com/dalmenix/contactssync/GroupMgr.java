/*
 * Looks up a contact group by its exact title and creates one when none matches, returning the
 * group's _ID either way.
 */
package com.dalmenix.contactssync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;

/**
 * Finds the phone's contact groups by title.
 */
public class GroupMgr {
	private Context m_context;

	public GroupMgr(Context context) {
		m_context = context;
	}

	/** The id of the group with this title; the group is created when there is none. */
	public long getGroupIdOrAdd(String title) {
		Cursor cur = m_context.getContentResolver().query(Groups.CONTENT_URI, new String[] { Groups._ID },
				Groups.TITLE + "=?", new String[] { title }, Groups._ID);
		try {
			// When several groups share a title, the lowest _ID wins because of the sort order;
			// the cursor is closed in finally even on this early return.
			if (cur.moveToFirst())
				return cur.getLong(0);
		} finally {
			cur.close();
		}
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		return ContentUris.parseId(m_context.getContentResolver().insert(Groups.CONTENT_URI, values));
	}
}
