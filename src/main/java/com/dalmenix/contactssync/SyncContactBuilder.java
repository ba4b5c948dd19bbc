/*
 * Converts entities to sync lines and back. entitySyncString writes the key and contact id, then
 * each value Base64-encoded, with a separator that tells text, binary and extra values apart.
 * contactsFromSyncStrings splits lines on commas, which Base64 text never contains, and rebuilds
 * Contacts grouped by consecutive contact id. Group memberships are resolved to local group ids
 * through GroupMgr, which creates groups as needed.
 */
package com.dalmenix.contactssync;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;

import com.shcandroid.base64.Base64Decoder;
import com.shcandroid.base64.Base64Encoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entities to the text of $ent: lines and back. A line is "key,contactId" followed by
 * ",name=BASE64" for each text value, ",name:BASE64" for each binary value and ",name~BASE64" for
 * each extra value (GroupName, PhotoHash); texts are encoded as UTF-8.
 */
public class SyncContactBuilder {
	/**
	 * Matches name, separator and value; padding "=" at the end of a value falls into group 3,
	 * because the word-character name stops at the first separator.
	 */
	private static final Pattern VALUE = Pattern.compile("(\\w+)([=:~])(.*)");

	public static String entitySyncString(int key, long contactId, Contact.Entity ent) {
		StringBuilder buf = new StringBuilder().append(key).append(',').append(contactId);
		appendValues(buf, ent.vals, '=');
		appendValues(buf, ent.extVals, '~');
		return buf.toString();
	}

	private static void appendValues(StringBuilder buf, ContentValues values, char textSep) {
		for (Map.Entry<String, Object> val : values.valueSet()) {
			Object v = val.getValue();
			// Null values are dropped, so they read back as missing rather than empty.
			if (v instanceof byte[])
				buf.append(',').append(val.getKey()).append(':').append(Base64Encoder.encode((byte[]) v));
			else if (v != null)
				buf.append(',').append(val.getKey()).append(textSep).append(Base64Encoder.encode(v.toString(), "utf-8"));
		}
	}

	/**
	 * The way back: the texts of $ent: lines, in the order sent, to one Contact for each run of
	 * lines with the same contact id. A group membership gets the id of its group on this phone.
	 */
	public static List<Contact> contactsFromSyncStrings(List<String> lines, GroupMgr groupMgr) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Contact ct = null;
		for (String line : lines) {
			String[] fields = line.split(",");
			// A malformed key or id throws NumberFormatException, which propagates to the caller.
			int key = Integer.parseInt(fields[0]);
			long contactId = Long.parseLong(fields[1]);
			// A new Contact starts whenever the id changes, so one contact's lines must arrive
			// together; an id that comes back later makes a second Contact.
			if (ct == null || ct.contactId != contactId) {
				ct = new Contact(contactId, 0);
				contacts.add(ct);
			}

			// Ids are 0 because rows read from sync text don't exist on the phone yet.
			Contact.Entity ent = new Contact.Entity(0, 0);
			for (int i = 2; i < fields.length; ++i) {
				Matcher m = VALUE.matcher(fields[i]);
				if (!m.matches())
					throw new IllegalArgumentException("Bad entity value: " + fields[i]);
				if (":".equals(m.group(2)))
					ent.vals.put(m.group(1), Base64Decoder.decode(m.group(3)));
				else
					("=".equals(m.group(2)) ? ent.vals : ent.extVals).put(m.group(1), Base64Decoder.decode(m.group(3), "utf-8"));
			}
			if (key == 7) {
				// A membership without a group name is dropped, since there is no local group to
				// point it at.
				if ("".equals(ent.getAsString("GroupName")))
					continue;
				ent.vals.put(GroupMembership.GROUP_ROW_ID, groupMgr.getGroupIdOrAdd(ent.getAsString("GroupName")));
			}
			ct.entities.get(key).add(ent);
		}
		return contacts;
	}
}
