/* Stand-in for the com.shcandroid library (not served by any registry): message digests. */
package com.shcandroid.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Security {
	/** The MD5 of the bytes as lower-case hex. */
	public static String encodeMD5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
