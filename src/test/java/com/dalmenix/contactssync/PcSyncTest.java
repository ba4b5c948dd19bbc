/*
 * Tests the PC Sync screen and the service it starts on port 48888, using PcCompanion as the
 * client. openSync presses the button, builds the SyncActivity that Robolectric only recorded, and
 * runs the service it asked for. Tests then poll listening until hello is answered before talking
 * to the service. Covered are the Wi-Fi label, the hello answer, a silent client, a backup and
 * restore round trip into an empty host, and what Stop and a taken port do.
 */
package com.dalmenix.contactssync;

import static com.dalmenix.contactssync.TestContacts.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.TextView;

import com.dalmenix.contactssync.host.PcCompanion;
import com.dalmenix.contactssync.host.PhoneHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class PcSyncTest extends AppTest {
	@Rule
	public TemporaryFolder pc = new TemporaryFolder();

	/** PC Sync on the home screen, with the sync service running. */
	private SyncActivity openSync() throws Exception {
		home.findViewById(R.id.btnSync).performClick();
		// Robolectric only records the started intent, so the activity is built from it here.
		SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		host.runSystem();
		return sync;
	}

	private static boolean listening() {
		try {
			// Any connect or read failure counts as not listening yet, so waitFor can keep polling
			// while the service starts.
			return PcCompanion.hello("127.0.0.1", 48888).startsWith("hello:");
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void syncShowsTheWifiAddressAndAnswersHello() throws Exception {
		SyncActivity sync = openSync();
		// No connection info has been set on the Wi-Fi manager yet.
		assertEquals("Wi-Fi is not connected.", ((TextView) sync.findViewById(R.id.lbWifiInfo)).getText().toString());
		assertTrue(host.waitFor(PcSyncTest::listening, 5000));
		assertEquals("hello:" + SyncUtil.PseudoID(), PcCompanion.hello("127.0.0.1", 48888));
		try (Socket client = new Socket("127.0.0.1", 48888)) {
			// a client that sends no line is closed, and the service goes on
			client.shutdownOutput();
			client.setSoTimeout(5000);
			// -1 means the service closed the connection after getting no line.
			assertEquals(-1, client.getInputStream().read());
		}
		// The service still answers hello after dropping that client.
		assertTrue(listening());

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.7"));
		shadowOf((WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// A new activity is built to show the label for the connection just set.
		sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
		assertEquals("Start the PC program and connect to 192.0.2.7", ((TextView) sync.findViewById(R.id.lbWifiInfo)).getText().toString());
	}

	@Test
	public void companionBacksUpAndRestoresTheContacts() throws Exception {
		TestContacts.insert(home,
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Anna", StructuredName.FAMILY_NAME, "Berg"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "111", Phone.TYPE, Phone.TYPE_HOME),
				row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, new byte[] { 1, 2, (byte) 0xff }));
		TestContacts.insert(home, row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Carl"));
		String phone = TestContacts.dump(home);
		openSync();
		assertTrue(host.waitFor(PcSyncTest::listening, 5000));

		File file = pc.newFile();
		// received holds the $count value and the number of entity lines: 2 contacts and 4
		// entities (Anna's name, phone and photo, and Carl's name).
		int[] received = PcCompanion.runBackup("127.0.0.1", 48888, file);
		assertEquals(2, received[0]);
		assertEquals(4, received[1]);
		// Saved lines begin with their kind, and kind 1 is the name, so there is one such line per
		// contact.
		assertEquals(2, Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith("1,")).count());

		host.shutdown();
		// The new host starts with an empty store, so the dump after restore must come only from
		// the file.
		host = new PhoneHost();
		openSync();
		assertTrue(host.waitFor(PcSyncTest::listening, 5000));
		PcCompanion.runRestore("127.0.0.1", 48888, file);
		assertEquals(phone, TestContacts.dump(home));
	}

	@Test
	public void stopEndsTheServiceAndATakenPortFails() throws Exception {
		SyncActivity sync = openSync();
		assertTrue(host.waitFor(PcSyncTest::listening, 5000));
		sync.findViewById(R.id.btnStop).performClick();
		// Stop must finish the activity, and after that the port no longer answers.
		assertTrue(host.waitFor(sync::isFinishing, 5000));
		assertTrue(!listening());

		// Holding port 48888 makes the service fail to listen; the activity must finish and report
		// an error, and the socket is closed at the end of the block.
		try (ServerSocket taken = new ServerSocket(48888)) {
			SyncActivity failed = openSync();
			assertTrue(host.waitFor(failed::isFinishing, 5000));
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("An error occurred: "));
		}
	}
}
