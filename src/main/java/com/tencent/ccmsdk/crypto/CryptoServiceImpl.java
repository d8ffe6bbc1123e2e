/*
 * RSA with PKCS#1 padding under an X.509-encoded public key, reached through one shared instance.
 * RSAEncrypt turns UTF-8 text into Base64 ciphertext, and RSADecrypt reverses data the platform
 * encrypted with its private key.
 */
package com.tencent.ccmsdk.crypto;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding，使用平台公钥（X.509编码）
 */
public class CryptoServiceImpl {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final CryptoServiceImpl instance = new CryptoServiceImpl();

	public static CryptoServiceImpl getInstance() {
		return instance;
	}

	// 解密平台用私钥加密的数据（Base64），返回明文；失败返回null
	public String RSADecrypt(String base64, byte[] x509PublicKey) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, toPublicKey(x509PublicKey));
			return new String(cipher.doFinal(Base64.decode(base64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure here becomes null instead of an exception, whether it is a bad key, bad
			// Base64 or a padding mismatch, so callers must check for null.
			return null;
		}
	}

	// 用平台公钥加密明文，返回Base64
	public String RSAEncrypt(String plain, byte[] x509PublicKey) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, toPublicKey(x509PublicKey));
		return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	private static PublicKey toPublicKey(byte[] x509PublicKey) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509PublicKey));
	}
}
