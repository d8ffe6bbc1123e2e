/*
 * String checks and hex conversions: emptiness, whether text can be encoded as UTF-8 or bytes
 * decoded from it, and bytes to lowercase hex and back.
 */
package com.tencent.ccmsdk.logic.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * 字符串与十六进制工具
 */
public class Utils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	// 字符串能否完整编码为UTF-8（不含孤立的代理字符）
	public static boolean isEncodeUtf8(String str) {
		return str != null && StandardCharsets.UTF_8.newEncoder().canEncode(str);
	}

	// 字节数组是否为合法的UTF-8序列
	public static boolean isUTF8(byte[] data) {
		try {
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	// 字符串的UTF-8字节，按十六进制输出（每字节两位）
	public static String convertStringToUTF8(String str) {
		StringBuilder hex = new StringBuilder();
		for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
			// b & 0xff stops negative bytes from sign-extending, so 0xe7 prints as "e7"; "站" gives
			// "e7ab99".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	// ASCII字符串的字节，按十六进制输出；ASCII字节与UTF-8字节相同
	public static String stringToAscii(String str) {
		return convertStringToUTF8(str);
	}

	// 十六进制串转字节数组，大小写均可
	public static byte[] hexStringToBytes(String hex) {
		// An odd-length string drops its last character, so "abc" gives the single byte 0xab. A
		// pair that is not hex throws NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
