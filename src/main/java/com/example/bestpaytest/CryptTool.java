/*
 * Produces the uppercase hex MD5 of a string's UTF-8 bytes, mapping each 4-bit half of every
 * digest byte through the HEX table.
 */
package com.example.bestpaytest;

import java.security.MessageDigest;

/**
 * 加密工具：MAC摘要用
 */
public class CryptTool {

	private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * 对字符串（UTF-8字节）做MD5，返回32位大写十六进制串
	 */
	public static String md5Digest(String src) {
		byte[] b;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			b = md.digest(src.getBytes("UTF-8"));
		} catch (Exception e) {
			// MD5 和 UTF-8 每个Java平台都有，走不到这里
			throw new RuntimeException(e);
		}
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Shifting a signed byte sign-extends it, so the mask keeps only the high nibble; byte
			// -1 (0xFF) gives index 15 twice, i.e. "FF".
			sb.append(HEX[(b[i] >> 4) & 0x0F]);
			sb.append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}
}
