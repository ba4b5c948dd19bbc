/*
 * Foreground Service that runs one local backup or restore on a worker thread, chosen by the
 * intent's isBackup extra (default true), with the file taken from its path extra. Destroying the
 * service interrupts the worker and waits for it to finish.
 */
package com.dalmenix.contactssync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/**
 * 本地传输服务
 */
public class LocalTransferService extends Service {
	private Thread m_curThread;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, and in that case no
		// thread is started.
		if (intent != null)
		{
			boolean isBackup = intent.getBooleanExtra("isBackup", true);
			File saveFile = new File(intent.getStringExtra("path"));
			String title = getString(isBackup ? R.string.title_backuping : R.string.title_restoring);
			
			Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ContactsSync.class), PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(this, title, getString(R.string.local_notification_operation_desc), pendingIntent);
			startForeground(2, notification);
			
			m_curThread = isBackup ? (new LocalBackupThread(this, saveFile)) : (new LocalRestoreThread(this, saveFile));
			m_curThread.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() 
	{
		if (m_curThread != null) {
			// LocalRestoreThread checks the interrupt flag once per contact; join then blocks
			// until the worker returns.
			m_curThread.interrupt();
			try {
				m_curThread.join();
			} catch (InterruptedException e) {
			}
		}
		super.onDestroy();
	}
}
