/* Stand-in for the com.shcandroid library (not served by any registry): external storage paths. */
package com.shcandroid.io;

import android.os.Environment;

public final class PathHelper {
	/** The mounted external storage's path ending in "/", or null when no card is mounted. */
	public static String getFirstExternDir(boolean getExist) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}
}
