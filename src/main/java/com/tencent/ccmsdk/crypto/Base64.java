/*
 * Static wrappers over java.util.Base64's standard padded encoder and decoder; decode throws on
 * malformed input.
 */
package com.tencent.ccmsdk.crypto;

/**
 * Base64编解码（标准字母表，带填充）
 */
public class Base64 {

	public static String encodeToString(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String str) {
		return java.util.Base64.getDecoder().decode(str);
	}
}
