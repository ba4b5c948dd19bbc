/* Stand-in for the com.shcandroid library (not served by any registry): holds a wake lock. */
package com.shcandroid.ui;

import android.content.Context;
import android.os.PowerManager;

public final class ScreenWaker {
	private PowerManager.WakeLock m_lock;

	/** Acquires a wake lock of the given PowerManager level and flags. */
	public static ScreenWaker LockWake(Context context, String tag, int levelAndFlags) {
		ScreenWaker waker = new ScreenWaker();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		waker.m_lock = pm.newWakeLock(levelAndFlags, tag);
		waker.m_lock.acquire();
		return waker;
	}

	public void release() {
		if (m_lock.isHeld())
			m_lock.release();
	}
}
