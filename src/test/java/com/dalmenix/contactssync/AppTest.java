/*
 * Base for the app tests: before each test it creates a fresh PhoneHost and builds the launcher
 * activity through create, start and resume; after each test it shuts the host down.
 */
package com.dalmenix.contactssync;

import com.dalmenix.contactssync.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on a phone with an empty contacts store and a mounted card. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected PhoneHost host;
	protected ContactsSync home;

	@Before
	public void startApp() {
		host = new PhoneHost();
		home = Robolectric.buildActivity(ContactsSync.class).setup().get();
	}

	@After
	public void stopApp() {
		host.shutdown();
	}
}
