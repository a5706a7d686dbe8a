/*
 * Converts between plain text and Base64 of its UTF-8 bytes, returning null when the UTF-8 charset
 * cannot be used.
 */
package net.torverex.android.entity;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of UTF-8 text, for the body of the head/body calls.
 */
public class Base64Util {

	public static String encode(String text) {
		try {
			// NO_WRAP keeps the output on one line, with no line breaks inserted every 76
			// characters. A null text throws a NullPointerException from getBytes.
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String decode(String text) {
		try {
			// DEFAULT decoding also accepts input that contains line breaks. Input that is not
			// valid Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
			// here.
			return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
