/*
 * Tests restoring contacts from vCard files on the phone. One test backs the contacts up through
 * the backup screen, then restores them into a new, empty host, twice. Another checks how the
 * restore dialog lists and picks files. A third runs VCardParser_V30 with VCardParserBuilder
 * directly. The UI tests share the inherited home activity and host: a button click only records
 * work, and host.waitFor runs services and the main looper until the expected dialog appears.
 */
package com.dalmenix.contactssync;

import static com.dalmenix.contactssync.TestContacts.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a_vcard.android.syncml.pim.vcard.VCardParser_V30;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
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
import android.provider.ContactsContract.Groups;
import android.widget.EditText;

import com.dalmenix.contactssync.host.PhoneHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

public class LocalRestoreTest extends AppTest {
	/**
	 * The message of the most recent alert dialog, read through its Robolectric shadow.
	 */
	private String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Restore, then OK in the file dialog, after picking the given entry when it isn't -1. */
	private void restore(int pick) throws Exception {
		// Clears the recorded dialogs, so the dialog fetched next is the file list opened by this
		// click and not one from an earlier step.
		ShadowAlertDialog.reset();
		home.findViewById(R.id.btnRestore).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With -1 the dialog's own starting selection is used.
		if (pick >= 0)
			shadowOf(dialog).clickOnItem(pick);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper before the wait begins.
		shadowOf(Looper.getMainLooper()).idle();
		// A new latest dialog means the restore has reported its result; this fails if none
		// appears within 10 seconds.
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 10000));
	}

	@Test
	public void restoreGivesBackTheBackedUpContacts() throws Exception {
		// In an empty store this is the first group, so the membership row below with GROUP_ROW_ID
		// 1 refers to it.
		ContentValues group = new ContentValues();
		group.put(Groups.TITLE, "Freunde");
		home.getContentResolver().insert(Groups.CONTENT_URI, group);
		// One contact with a row of every kind, including values that a vCard must escape or
		// encode: ';' in the family name and company, non-ASCII letters, a newline in the note and
		// photo bytes that include 0xff.
		TestContacts.insert(home,
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Jürgen", StructuredName.FAMILY_NAME, "Smith;Jones"),
				row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, new byte[] { 1, 2, (byte) 0xff }),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "111", Phone.TYPE, Phone.TYPE_HOME),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "222", Phone.TYPE, Phone.TYPE_FAX_WORK),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "j@example.org", Email.TYPE, Email.TYPE_HOME),
				row(Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Jü"),
				row(Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1980-05-17", Event.TYPE, Event.TYPE_BIRTHDAY),
				row(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, 1),
				row(Im.CONTENT_ITEM_TYPE, Im.DATA, "jj", Im.TYPE, Im.TYPE_HOME, Im.PROTOCOL, Im.PROTOCOL_JABBER),
				row(Note.CONTENT_ITEM_TYPE, Note.NOTE, "Zeile 1\nZeile 2 = ü"),
				row(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "ACME; Inc", Organization.TITLE, "Chef"),
				row(Relation.CONTENT_ITEM_TYPE, Relation.NAME, "Eva", Relation.TYPE, Relation.TYPE_SISTER),
				row(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "Hauptstraße 1", StructuredPostal.CITY, "Köln",
						StructuredPostal.POSTCODE, "50667", StructuredPostal.TYPE, StructuredPostal.TYPE_WORK),
				row(Website.CONTENT_ITEM_TYPE, Website.URL, "http://j.example.org", Website.TYPE, Website.TYPE_BLOG));
		// A second, name-only contact, so the restore count is 2.
		TestContacts.insert(home, row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Carl"));
		// Snapshot of the store before backup, compared after each restore.
		String phone = TestContacts.dump(home);

		home.findViewById(R.id.btnBackup).performClick();
		((EditText) home.findViewById(R.id.txtFileName)).setText("all.vcf");
		home.findViewById(R.id.btnOK).performClick();
		// A dialog appearing signals that the backup to all.vcf has finished.
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));

		// The new PhoneHost registers a fresh provider whose store is empty, while the backup file
		// stays in the save directory.
		host.shutdown();
		host = new PhoneHost();
		restore(-1);
		assertEquals("2 contacts restored", lastMessage());
		assertEquals(phone, TestContacts.dump(home));
		// A second restore of the same file must leave the dump unchanged, so it may not add the
		// contacts again.
		restore(-1);
		assertEquals(phone, TestContacts.dump(home));
	}

	@Test
	public void restoreNeedsAVCardFile() throws Exception {
		File dir = Util.saveDir(false);
		home.findViewById(R.id.btnRestore).performClick();
		// With the save directory still empty, no file list opens and the message names the
		// directory.
		assertEquals("No file to restore in " + dir.getAbsolutePath(), lastMessage());

		File bad = new File(dir, "a.txt");
		Files.write(bad.toPath(), "no vCard".getBytes());
		// An old modification time puts a.txt first in the list and b.vcf second.
		bad.setLastModified(1000000);
		Files.write(new File(dir, "b.vcf").toPath(), "BEGIN:VCARD\r\nN:A;B;;;\r\nEND:VCARD\r\n".getBytes());
		// Entry 1 is b.vcf, which holds one valid card.
		restore(1);
		assertEquals("1 contacts restored", lastMessage());
		// each dialog starts from the first (oldest) file
		restore(-1);
		// The message is passed as the assertion text, so a failure shows what was actually
		// reported.
		assertTrue(lastMessage(), lastMessage().startsWith("An error occurred: "));
	}

	@Test
	public void parserRulesReachTheContact() throws Exception {
		// Exercises parser rules: "Gr\;een" is an escaped ';' in the family name; "Ann" continued
		// by the folded line " a" gives "Anna"; TYPE=work,voice must map to Phone.TYPE_WORK; in
		// the quoted-printable note, =0A is a newline, '=' at the line end joins the next line,
		// and =C3=BC are the UTF-8 bytes of ü.
		String card = "BEGIN:VCARD\r\nN;CHARSET=UTF-8:Gr\\;een;Ann\r\n a;;;\r\nTEL;TYPE=work,voice:1\r\n"
				+ "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Zeile=0A=\r\nzwei=C3=BC\r\nBDAY:1980-05-17\r\nEND:VCARD\r\n";
		final ArrayList<Contact> contacts = new ArrayList<Contact>();
		Locale locale = Locale.getDefault();
		// Parses under a non-English default locale, so any locale-dependent formatting in the
		// parser or builder would show in the values checked below.
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try {
			// ISO-8859-1 turns each character of the card into exactly one byte; the UTF-8 of ü
			// arrives only through the quoted-printable escapes.
			new VCardParser_V30().parse(new ByteArrayInputStream(card.getBytes(StandardCharsets.ISO_8859_1)), "iso-8859-1",
					new VCardParserBuilder(home, new VCardParserBuilder.OnHandleVCard() {
						@Override
						public void handle(Contact ct) {
							contacts.add(ct);
						}
					}));
		} finally {
			// Puts back the default locale even if parsing throws, so later tests are not
			// affected.
			Locale.setDefault(locale);
		}
		// handle is called with each parsed contact, so index 0 is the only card.
		Contact ct = contacts.get(0);
		// entities is looked up by the kind numbers the app uses: 1 for the name, 3 for the phone,
		// 6 for the event and 9 for the note.
		assertEquals("Gr;een", ct.entities.get(1).get(0).getAsString(StructuredName.FAMILY_NAME));
		assertEquals("Anna", ct.entities.get(1).get(0).getAsString(StructuredName.GIVEN_NAME));
		assertEquals("1980-05-17", ct.entities.get(6).get(0).getAsString(Event.START_DATE));
		assertEquals(Phone.TYPE_WORK, (int) ct.entities.get(3).get(0).getAsInteger(Phone.TYPE));
		assertEquals("Zeile\nzweiü", ct.entities.get(9).get(0).getAsString(Note.NOTE));
	}
}
