/*
 * Holds one contact as a SparseArray of entity lists keyed 1 to 13, where each key is an index
 * into MIMETYPES. ContactReader fills it from data rows, SyncContactBuilder fills it from sync
 * lines, and ContactWriter writes it to the phone. keyOf maps a row's mimetype to its key. The
 * constructor makes an empty list for every key, so entities.get(key) is never null for keys 1 to
 * 13. Entity keeps column values in vals and non-column values in extVals, and getAsString reads
 * both. The date helpers move an event's start date between the two accepted forms.
 */
package com.dalmenix.contactssync;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.util.SparseArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A contact with its data rows, sorted into entity lists by kind: 1 name, 2 photo, 3 phone,
 * 4 email, 5 nickname, 6 event, 7 group membership, 8 IM, 9 note, 10 organization, 11 relation,
 * 12 postal address, 13 website.
 */
public class Contact {
	/**
	 * Index 0 is null so that 0 can mean a kind that isn't kept; every lookup starts at index 1.
	 */
	public static final String[] MIMETYPES = { null,
			StructuredName.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
			Email.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE,
			GroupMembership.CONTENT_ITEM_TYPE, Im.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE,
			Organization.CONTENT_ITEM_TYPE, Relation.CONTENT_ITEM_TYPE,
			StructuredPostal.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE };

	/** Date forms read from an event's start date, the ISO form first. */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd", "yyyyMMdd" };

	public long contactId;
	public long rawContactId;
	public SparseArray<EntityList> entities = new SparseArray<EntityList>();

	public Contact(long contactId, long rawContactId) {
		this.contactId = contactId;
		this.rawContactId = rawContactId;
		// Every key gets a list up front, so callers can add to entities.get(key) without a null
		// check; key 0 gets none.
		for (int key = 1; key < MIMETYPES.length; ++key)
			entities.put(key, new EntityList());
	}

	/** The entity kind of a mimetype, 0 for a kind that isn't kept. */
	public static int keyOf(String mimetype) {
		// Linear search over the 13 kinds that returns the first match; keyOf(null) gives 0
		// because equals on a non-null mimetype is false for null.
		for (int key = 1; key < MIMETYPES.length; ++key)
			if (MIMETYPES[key].equals(mimetype))
				return key;
		return 0;
	}

	/** Prefix, given, middle, family name and suffix, or the name's display name; never null. */
	public String displayName() {
		// Only the first name entity counts; a contact without one shows as "", which
		// ContactWriter treats as having no name to match.
		if (entities.get(1).size() == 0)
			return "";
		Entity name = entities.get(1).get(0);
		StringBuilder buf = new StringBuilder();
		for (String col : new String[] { StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
				StructuredName.FAMILY_NAME, StructuredName.SUFFIX }) {
			// getAsString turns a missing column into "", so trim can't fail here; blank parts are
			// skipped without adding spaces, e.g. given "X" and family " Y " give "X Y".
			String part = name.getAsString(col).trim();
			if (part.length() > 0)
				buf.append(buf.length() > 0 ? " " : "").append(part);
		}
		// Falls back to the DISPLAY_NAME column when all five parts are blank; that column also
		// reads as "" when absent.
		return buf.length() > 0 ? buf.toString() : name.getAsString(StructuredName.DISPLAY_NAME);
	}

	/** An event's date text in ISO form (yyyy-MM-dd); text that isn't a date is kept as it is. */
	public static String getISODate(String text) {
		Date dt = fromISODate(text);
		// Reformats with the first form, so a text in the yyyyMMdd form comes back with dashes
		// inserted, and an unparsable text is returned unchanged.
		return dt == null ? text : new SimpleDateFormat(DATE_FORMATS[0], Locale.US).format(dt);
	}

	/** The date of an ISO date text, null when it can't be parsed. */
	public static Date fromISODate(String text) {
		for (String format : DATE_FORMATS) {
			SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.US);
			// Strict parsing rejects out-of-range fields such as a month of 13 instead of rolling
			// them into the next year, so such a text falls through to null.
			fmt.setLenient(false);
			try {
				return fmt.parse(text.trim());
			} catch (ParseException e) {
			}
		}
		return null;
	}

	/**
	 * One data row; id and rawContactId are the row's ids when read from the phone and 0 when
	 * built from sync text or in tests.
	 */
	public static class Entity {
		public long id;
		public long rawContactId;
		/** The data row's columns data1..data15. */
		public ContentValues vals = new ContentValues();
		/** Values that aren't columns of the row: GroupName, PhotoHash. */
		public ContentValues extVals = new ContentValues();

		public Entity(long id, long rawContactId) {
			this.id = id;
			this.rawContactId = rawContactId;
		}

		/** The value of a column or an extra value; "" when there is none. */
		public String getAsString(String key) {
			// A key present in vals wins even when its value is null, which then reads as ""; only
			// keys absent from vals are looked up in extVals.
			String val = vals.containsKey(key) ? vals.getAsString(key) : extVals.getAsString(key);
			return val == null ? "" : val;
		}

		/** The value as a number; 0 when there is none. */
		public Integer getAsInteger(String key) {
			// Reads vals only; ContentValues converts a stored numeric text, and a missing or
			// unconvertible value gives 0 instead of null.
			Integer val = vals.getAsInteger(key);
			return val == null ? 0 : val;
		}

		/**
		 * Returns null when the key is missing; ContactWriter.contains compares binary values
		 * through it.
		 */
		public byte[] getAsByteArray(String key) {
			return vals.getAsByteArray(key);
		}
	}

	public static class EntityList extends ArrayList<Entity> {
		private static final long serialVersionUID = 1L;
	}
}
