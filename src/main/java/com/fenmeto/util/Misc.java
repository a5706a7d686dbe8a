/*
 * Hashes the UTF-8 bytes of a string with any algorithm that MessageDigest knows by name and
 * returns the digest as lower-case hex, or null when hashing fails.
 */
package com.fenmeto.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared with the travel SDK.
 */
public class Misc {

	/**
	 * Digest of the UTF-8 bytes of text with the named algorithm ("MD5"), as lower-case hex.
	 */
	public static String encode(String text, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0–255, so %02x always gives exactly
				// two digits: byte -1 becomes "ff", not "ffffffff", and 10 becomes "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only after one of the two exceptions. An unknown algorithm name therefore gives
		// null rather than throwing, and callers must check for it.
		return null;
	}
}
