/*
 * Drives a local backup through the UI. Before each test, two contacts are inserted, with phones,
 * an email and a note with non-ASCII letters. The tests check the written vCard file, the checks
 * for a file name and a mounted card, and stopping a running backup.
 */
package com.dalmenix.contactssync;

import static com.dalmenix.contactssync.TestContacts.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LocalBackupTest extends AppTest {
	@Before
	public void insertContacts() {
		TestContacts.insert(home,
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Anna", StructuredName.FAMILY_NAME, "Berg"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "111", Phone.TYPE, Phone.TYPE_HOME),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "222", Phone.TYPE, Phone.TYPE_MOBILE),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "anna@example.org"),
				row(Note.CONTENT_ITEM_TYPE, Note.NOTE, "Grüße"));
		TestContacts.insert(home,
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Carl", StructuredName.FAMILY_NAME, "Dahl"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "333", Phone.TYPE, Phone.TYPE_WORK));
	}

	/**
	 * Opens the file name form from the home view, types the name and presses OK, which leads to
	 * the progress view when the name isn't blank.
	 */
	private void enterFileName(String name) {
		home.findViewById(R.id.btnBackup).performClick();
		((EditText) home.findViewById(R.id.txtFileName)).setText(name);
		home.findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void backupWritesEveryContactIntoTheFile() throws Exception {
		enterFileName("all.vcf");
		assertEquals("Backing up contacts", ((TextView) home.findViewById(R.id.lbTitle)).getText().toString());
		// Waits up to 10 s on the host for any alert dialog; the success message is the dialog
		// expected here.
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));

		// The file is written under the app's folder on external storage, with the entered name.
		File file = new File(Environment.getExternalStorageDirectory(), "dalmenix/contacts-sync/all.vcf");
		assertEquals("2 contacts backed up to " + file.getAbsolutePath(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The text starts with the marker, so split gives an empty first piece: two cards give
		// three pieces, minus one is 2.
		assertEquals(2, text.split("BEGIN:VCARD\r\n").length - 1);
		// Checks lines from both contacts: the name in full and structured form, phone types by
		// kind, the email, and the note's non-ASCII letters as quoted-printable UTF-8 bytes at the
		// end of its line.
		for (String line : new String[] { "FN;CHARSET=UTF-8:Anna Berg", "N;CHARSET=UTF-8:Berg;Anna;;;", "TEL;TYPE=home,voice:111",
				"TEL;TYPE=cell:222", "EMAIL;TYPE=internet:anna@example.org", ":Gr=C3=BC=C3=9Fe\r\n", "TEL;TYPE=work,voice:333" })
			assertTrue(line, text.contains(line));
	}

	@Test
	public void backupNeedsAFileNameAndACard() {
		// A name of only a space is trimmed to empty and refused.
		enterFileName(" ");
		assertEquals("Please enter a file name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Back closes the form, and no backup service has been started.
		home.onBackPressed();
		assertNull(home.findViewById(R.id.txtFileName));
		assertNull(shadowOf(home).getNextStartedService());

		// With the card removed, the backup button reports it at once.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		home.findViewById(R.id.btnBackup).performClick();
		assertEquals("No memory card is mounted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void stopEndsTheBackupSilently() throws Exception {
		enterFileName("all.vcf");
		// Stop is pressed right away, while the backup thread may still be running.
		home.findViewById(R.id.btnStop).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop the current operation?", shadowOf(question).getMessage());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The stop is aimed at LocalTransferService, and the progress view is gone from the
		// activity.
		assertEquals(LocalTransferService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
		assertNull(home.findViewById(R.id.lbProgress));
		// A half-second pause with a condition that is never true, which gives a late success or
		// error message time to show; the latest dialog must still be the stop question.
		host.waitFor(() -> false, 500);
		assertEquals(question, ShadowAlertDialog.getLatestAlertDialog());
	}
}
