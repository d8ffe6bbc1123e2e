/*
 * Feeds hand-built responses to the parseResp methods of KeyModel and MacRootKeyModel, so their
 * decryption and validation run without a network. platformKey stores a platform RSA public key
 * under YKT_ID, with an empty array in the merchant slot. Responses are encrypted with the
 * matching private key, and the models undo this with the public key.
 */
package com.tencent.ccmsdk.logic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The decrypt path of KeyModel and MacRootKeyModel, on responses built here with this test's own keys. */
public class KeyParseTest {

	static final String YKT_ID = "ykt_parse";
	static KeyPair platform;

	@BeforeClass
	public static void platformKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		platform = generator.generateKeyPair();
		ArrayList<byte[]> keys = new ArrayList<byte[]>();
		keys.add(new byte[0]);
		keys.add(platform.getPublic().getEncoded());
		NetUtils.getInstance().getkeyStorage().put(YKT_ID, keys);
	}

	/**
	 * Encrypts with the private key, the reverse of the usual direction, which is what RSADecrypt
	 * undoes with the public key.
	 */
	static String privateEncrypt(byte[] plain) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, platform.getPrivate());
		return Base64.getEncoder().encodeToString(rsa.doFinal(plain));
	}

	/**
	 * enc_key is the RSA-wrapped Base64 text of the AES key. enc_key_list is the key list JSON
	 * under AES-CBC with a zero IV, the IV that AES.decrypt uses. cache is set to 7200 because a
	 * zero cache is refused.
	 */
	static JSONObject keyResponse(byte[] aesKey, String keyList) throws Exception {
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
		return new JSONObject().put("cache", 7200)
				.put("enc_key", privateEncrypt(Base64.getEncoder().encode(aesKey)))
				.put("enc_key_list", Base64.getEncoder().encodeToString(aes.doFinal(keyList.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void keyModelUnwrapsTheKeyList() throws Exception {
		String list = "[{\"key_id\":\"1A\",\"key_type\":2,\"key_value\":\"00112233\"}]";
		KeyModel.KeyResult result = new KeyModel.KeyResult();
		new KeyModel().parseResp(YKT_ID, result, keyResponse("0123456789abcdef".getBytes(), list));
		assertEquals(0, result.retcode);
		assertEquals(1, result.keylist.size());
		// key_id "1A" is read as hex, giving 26.
		assertEquals(26, result.keylist.get(0).key_id);
		assertEquals(2, result.keylist.get(0).key_type);
		assertEquals("00112233", result.keylist.get(0).key_value);
	}

	@Test
	public void keyModelRefusesBadResponses() throws Exception {
		KeyModel.KeyResult result = new KeyModel.KeyResult();
		new KeyModel().parseResp(YKT_ID, result, keyResponse("0123456789abcdef01234567".getBytes(), "[]"));
		// A 24-byte key is valid AES for the Cipher, yet parseResp rejects it with -101.
		assertEquals("a 24-byte AES key", -101, result.retcode);

		new KeyModel().parseResp(YKT_ID, result, keyResponse("0123456789abcdef".getBytes(), "[]").put("cache", 0));
		assertEquals("no cache time", -101, result.retcode);

		String emptyValue = "[{\"key_id\":\"01\",\"key_value\":\"aa\"},{\"key_id\":\"02\",\"key_value\":\"\"}]";
		new KeyModel().parseResp(YKT_ID, result, keyResponse("0123456789abcdef".getBytes(), emptyValue));
		assertEquals(-101, result.retcode);
		// An empty key_value fails the parse, but the valid entry added before it is kept in
		// keylist.
		assertEquals("entries before the empty one stay", 1, result.keylist.size());
	}

	@Test
	public void macRootKeyModelDecryptsEachKey() throws Exception {
		JSONArray list = new JSONArray()
				.put(new JSONObject().put("key_id", "01").put("mac_key", privateEncrypt("a1b2c3".getBytes())));
		MacRootKeyModel.MacRootKeyResult result = new MacRootKeyModel.MacRootKeyResult();
		new MacRootKeyModel().parseResp(YKT_ID, result, new JSONObject().put("num", 1).put("mac_key_list", list));
		assertEquals(0, result.retcode);
		assertEquals("01", result.macRootKeys.get(0).key_id);
		// mac_key is decrypted from RSA text back to "a1b2c3" with the platform public key.
		assertEquals("a1b2c3", result.macRootKeys.get(0).mac_key);

		list.put(new JSONObject().put("key_id", "02").put("mac_key", ""));
		new MacRootKeyModel().parseResp(YKT_ID, result, new JSONObject().put("num", 2).put("mac_key_list", list));
		// The result object is reused, yet macRootKeys ends with one entry, so the list is rebuilt
		// on each parse and the empty second mac_key is not added.
		assertEquals(-101, result.retcode);
		assertTrue(result.macRootKeys.size() == 1);
	}
}
