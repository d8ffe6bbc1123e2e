/*
 * Setup shared by the model tests. Each merchant() call points Constant at the PlatformStub port
 * and resets logging and the phone AES key, while the two merchants are created only on the first
 * call. Both ykt_ids are registered with the same public key, but FORGED_YKT_ID stores a different
 * private key, so the platform side rejects its signatures.
 */
package com.tencent.ccmsdk;

import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.model.CardIDQueryModel;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;

import stub.PlatformStub;

/** Starts the platform stand-in once, points Constant at it and sets up the merchants the tests use. */
public class StandIn {

	public static final String YKT_ID = "ykt_test";
	/** Registered with the stand-in under one key pair, but signing with another. */
	public static final String FORGED_YKT_ID = "ykt_forged";
	public static final String VERSION = "3.0";

	private static boolean ready;

	/**
	 * The settings are reset on every call because tests such as PlatformModelsTest change
	 * PROXY_PORT and AESKey.
	 */
	public static synchronized String merchant() throws Exception {
		Constant.PROXY_IP = "127.0.0.1";
		Constant.PROXY_PORT = PlatformStub.start();
		Constant.DEBUG_LOG = 0;
		CardIDQueryModel.AESKey = PlatformStub.PHONE_AES_KEY;
		if (!ready) {
			KeyPair merchant = newKeyPair();
			PlatformStub.registerMerchant(YKT_ID, merchant.getPublic().getEncoded());
			PlatformStub.registerMerchant(FORGED_YKT_ID, merchant.getPublic().getEncoded());
			store(YKT_ID, merchant);
			store(FORGED_YKT_ID, newKeyPair());
			ready = true;
		}
		return YKT_ID;
	}

	private static void store(String yktId, KeyPair merchant) {
		NetUtils.getInstance().getkeyStorage().put(yktId, new ArrayList<byte[]>(
				Arrays.asList(merchant.getPrivate().getEncoded(), PlatformStub.platformPublicKey())));
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}
}
