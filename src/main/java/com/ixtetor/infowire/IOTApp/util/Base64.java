/*
 * Both directions hand off to android.util.Base64 with one fixed flag choice each; decode throws
 * IllegalArgumentException on text that is not valid Base64.
 */
package com.ixtetor.infowire.IOTApp.util;

/**
 * Standard Base64 for the SOAP payloads and the pictures: encoding writes no line breaks,
 * decoding skips whitespace and line breaks in XML text.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
