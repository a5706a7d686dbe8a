/*
 * Reports whether any character lies in the CJK range U+4E00 to U+9FA5. An empty string gives
 * false.
 */
package net.torverex.android.library.util;

public class PhoneUtil {
	/**
	 * 判断字符串中是否含有汉字
	 */
	public static boolean hasChinese(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '\u4e00' && c <= '\u9fa5') {
				return true;
			}
		}
		return false;
	}
}
