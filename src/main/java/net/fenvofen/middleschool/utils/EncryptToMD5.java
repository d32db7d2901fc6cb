/*
 * Hashes a string's UTF-8 bytes with MD5 and formats the 16-byte digest as 32 lowercase hex
 * digits.
 */
package net.fenvofen.middleschool.utils;

import java.security.MessageDigest;

/**
 * MD5加密
 */
public class EncryptToMD5 {

	/**
	 * 返回字符串（UTF-8）的MD5值，32位小写十六进制
	 */
	public static String getMD5Str(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff turns the signed byte into 0 to 255, so -1 prints as ff, and
				// %02x pads small values, e.g. 5 becomes 05.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
