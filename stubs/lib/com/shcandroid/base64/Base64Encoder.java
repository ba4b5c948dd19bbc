/* Stand-in for the com.shcandroid library (not served by any registry): hands on to android.util.Base64. */
package com.shcandroid.base64;

import android.util.Base64;

import java.nio.charset.Charset;

public final class Base64Encoder {
	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static String encode(String str, String charset) {
		return encode(str.getBytes(Charset.forName(charset)));
	}
}
