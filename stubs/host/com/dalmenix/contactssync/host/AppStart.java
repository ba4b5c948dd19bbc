/*
 * The app's start in its host here, Robolectric: registers the phone's stand-ins, launches
 * ContactsSync, prints the texts of the home screen and draws it into target/contactssync-home.png.
 * With -Dsync.seconds=N it also presses PC Sync and keeps SyncActivity and its service running for
 * N seconds (for the PC companion stand-in), then presses Stop and prints the phone's contacts.
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dsync.seconds=120]
 */
package com.dalmenix.contactssync.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmenix.contactssync.ContactReader;
import com.dalmenix.contactssync.ContactsSync;
import com.dalmenix.contactssync.R;
import com.dalmenix.contactssync.SyncActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown())
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void start() throws Exception {
		PhoneHost host = new PhoneHost();
		ContactsSync home = Robolectric.buildActivity(ContactsSync.class).setup().get();
		View decor = home.getWindow().getDecorView();
		System.out.println("ContactsSync shows:");
		printTexts(decor);

		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/contactssync-home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn into target/contactssync-home.png");

		int seconds = Integer.getInteger("sync.seconds", 0);
		if (seconds > 0) {
			home.findViewById(R.id.btnSync).performClick();
			SyncActivity sync = Robolectric.buildActivity(SyncActivity.class,
					shadowOf(home).getNextStartedActivity()).setup().get();
			System.out.println("SyncActivity shows:");
			printTexts(sync.getWindow().getDecorView());
			if (!host.waitFor(sync::isFinishing, seconds * 1000L)) {
				sync.findViewById(R.id.btnStop).performClick();
				host.waitFor(sync::isFinishing, 5000);
			}
			System.out.println("SyncActivity finished: " + sync.isFinishing());
			ContactReader reader = new ContactReader(home);
			System.out.println("The phone holds " + reader.total() + " contacts:");
			while (reader.next())
				System.out.println("  " + reader.contact().displayName());
			reader.close();
		}
		host.shutdown();
	}
}
