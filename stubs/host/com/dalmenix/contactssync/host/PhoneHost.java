/*
 * The phone's part for the app under Robolectric: registers the contacts provider stand-in and a
 * mounted memory card, and plays the system where Robolectric only records: it runs the services
 * that the app starts or stops, and idles the main looper.
 */
package com.dalmenix.contactssync.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

public class PhoneHost {
	private ContactsProviderStub m_provider;
	private HashMap<String, ServiceController<? extends Service>> m_services = new HashMap<>();
	private int m_startId;

	public PhoneHost() {
		m_provider = Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts and stops the services that the app asked for, then idles the main looper. */
	public void runSystem() throws ClassNotFoundException {
		// Services run only when this is called, from the intents Robolectric recorded; on Android
		// the system starts and stops them by itself.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = m_services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				m_services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++m_startId);
		}
		while ((intent = app.getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = m_services.remove(intent.getComponent().getClassName());
			if (service != null)
				service.destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the system until done says yes; false when it didn't within the time. */
	public boolean waitFor(BooleanSupplier done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		runSystem();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
			runSystem();
		}
		return true;
	}

	/** Stops the services still running and closes the contacts store. */
	public void shutdown() {
		for (ServiceController<? extends Service> service : m_services.values())
			service.destroy();
		m_services.clear();
		m_provider.shutdown();
	}
}
