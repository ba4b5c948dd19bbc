/*
 * Static helpers that encode bytes to quoted-printable form and decode them back, using '='
 * followed by two uppercase hex digits as the escape.
 */
package com.dalmenix.contactssync;

import java.io.ByteArrayOutputStream;

/**
 * 辅助类：quoted-printable 编码解码
 */
public class QuotedPrintable {

	private static String HEX = "0123456789ABCDEF";
	private static byte ESCAPE_CHAR = '=';

	public static final byte[] encodeQuotedPrintable(byte[] bytes) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		for (byte b : bytes) {
			// Printable ASCII other than '=' passes through, and anything else, including space
			// and negative bytes, is escaped, so byte 10 becomes '=0A'.
			if ((b >= 33) && (b <= 126) && (b != ESCAPE_CHAR)) {
				buffer.write(b);
			} else {
				buffer.write(ESCAPE_CHAR);
				buffer.write(HEX.charAt(0xf & b >>> 4));
				buffer.write(HEX.charAt(b & 0xF));
			}
		}
		return buffer.toByteArray();
	}

	public static final byte[] decodeQuotedPrintable(byte[] bytes) {
		try {
			if (bytes != null) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				for (int i = 0; i < bytes.length; ++i) {
					int b = bytes[i];
					if (b != ESCAPE_CHAR) 
						buffer.write(b); 
					else
					{
						// An '=' followed by CRLF is a soft line break and is dropped. An '=' too
						// close to the end throws ArrayIndexOutOfBoundsException, which makes the
						// method return null, as non-hex digits do.
						if ('\r' == bytes[i+1] && '\n' == bytes[i+2]) 
						{
							i += 2;
						}
						else
						{
							int u = Character.digit((char) bytes[++i], 16);
							int l = Character.digit((char) bytes[++i], 16);
							if ((u == -1) || (l == -1)) return null;
							buffer.write((u << 4) + l);
						}
					}
				}
				return buffer.toByteArray();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return null;
	}
}
