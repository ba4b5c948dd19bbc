/* Stand-in for the com.shcandroid library (not served by any registry): hands on to android.util.Base64. */
package com.shcandroid.base64;

import android.util.Base64;

import java.nio.charset.Charset;

public final class Base64Decoder {
	public static byte[] decode(String str) {
		return Base64.decode(str, Base64.DEFAULT);
	}

	public static String decode(String str, String charset) {
		return new String(decode(str), Charset.forName(charset));
	}
}
