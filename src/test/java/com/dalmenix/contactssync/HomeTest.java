/*
 * Checks the home view: the five labelled buttons shown at start, the homepage button starting a
 * view intent for the web page, and exit asking before it finishes the activity.
 */
package com.dalmenix.contactssync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTest {
	@Test
	public void startShowsTheFiveHomeButtons() {
		int[] ids = { R.id.btnBackup, R.id.btnRestore, R.id.btnSync, R.id.btnHomepage, R.id.btnExit };
		String[] labels = { "Backup", "Restore", "PC Sync", "Homepage", "Exit" };
		for (int i = 0; i < ids.length; ++i) {
			Button button = (Button) home.findViewById(ids[i]);
			assertTrue(button.isShown());
			assertEquals(labels[i], button.getText().toString());
		}
	}

	@Test
	public void homepageOpensTheWebPage() {
		home.findViewById(R.id.btnHomepage).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.contactstool.example", intent.getDataString());
	}

	@Test
	public void exitAsksThenFinishes() {
		home.findViewById(R.id.btnExit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit Contacts Sync?", shadowOf(dialog).getMessage());
		// Nothing finishes until the question is answered.
		assertFalse(home.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click queued before the finishing check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}
}
