/*
 * Wraps AES/CBC/PKCS5Padding. encrypt_out takes both key and IV from the caller, while decrypt
 * always uses a 16-byte zero IV, so decrypt only reverses encrypt_out output that was made with
 * that same zero IV.
 */
package com.tencent.ccmsdk.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding
 */
public class AES {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	// 用给定的key和iv加密
	public static byte[] encrypt_out(byte[] data, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	// encrypt_out的逆过程，iv为16个0字节
	public byte[] decrypt(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}
}
