/*
 * Hashes the given text by passing it, with the algorithm name, to Misc.encode.
 */
package net.torverex.android.util;

import com.fenmeto.util.Misc;

/**
 * MD5 of a password, as the account calls send it: lower-case hex of the UTF-8 bytes.
 */
public class MD5 {

	public static String toMd5(String text) {
		return Misc.encode(text, "MD5");
	}
}
