/*
 * Returns the app's save folder under the first external storage path from PathHelper, creating
 * it; a null path gives FileNotFoundException.
 */
package com.dalmenix.contactssync;

import com.shcandroid.io.PathHelper;

import java.io.File;
import java.io.FileNotFoundException;

public final class Util {
	public static File saveDir(boolean getExist) throws FileNotFoundException {
		String sdpath = PathHelper.getFirstExternDir(getExist);
		if( sdpath == null )
			throw new FileNotFoundException();
		
		File saveDir = new File(sdpath + "dalmenix/contacts-sync");
		saveDir.mkdirs();
		return saveDir;
	}
}
