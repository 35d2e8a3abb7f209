/*
 * Hashes a string with MD5 and returns the digest as lowercase hex text.
 */
package com.drameria.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class MD5Utils {
	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of aValue.
	 */
	public static String MD5(String aValue) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(aValue.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask gives 0 to 255, so each byte is two hex digits, for example -1 becomes
				// "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
