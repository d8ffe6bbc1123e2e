/*
 * Exercises the key, blacklist, card id, registration and trip Models against PlatformStub, all
 * with signed requests and some encrypted. StandIn.merchant sets up each test. restoreSettings
 * undoes what the tests change: DEBUG_TAG and SECURE_TAG switch which URL set a Model uses, and
 * AESKey is replaced in the card id test. PROXY_PORT, changed in the last test, is reset by the
 * next StandIn.merchant call instead.
 */
package com.tencent.ccmsdk.logic.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.ccmsdk.StandIn;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.entity.EntityRulesTest;
import com.tencent.ccmsdk.logic.entity.MetroTripInfo;
import com.tencent.ccmsdk.logic.entity.RegInfo;
import com.tencent.ccmsdk.net.HttpResponseCode;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.PlatformStub;

/** Key, blacklist, card id, registration and trip calls through the Models, signed, against the stand-in. */
public class PlatformModelsTest {

	static final String V = StandIn.VERSION;
	String yktId;

	@Before
	public void standIn() throws Exception {
		yktId = StandIn.merchant();
	}

	@After
	public void restoreSettings() {
		Constant.DEBUG_TAG = 0;
		Constant.SECURE_TAG = 1;
		CardIDQueryModel.AESKey = PlatformStub.PHONE_AES_KEY;
	}

	@Test
	public void downloadsThePlatformPublicKey() {
		PubKeyModel.PubKeyResult result = new PubKeyModel().downloadPubKey(yktId, V, true, false);
		assertEquals(result.retmsg, 0, result.retcode);
		assertEquals(7200, result.cache);
		assertArrayEquals(PlatformStub.platformPublicKey(), Base64.getDecoder().decode(result.pubKeys.get(0).pub_key));
		// With no data field, the sorted signing source begins with sign_type and then ts.
		assertTrue(result.reqSignSrcParam.startsWith("sign_type=sha1withrsa&ts="));
	}

	@Test
	public void downloadsCardKeysEncryptedAndOnEachUrlSet() {
		KeyModel.KeyResult result = new KeyModel().downloadKey(yktId, V, true, true);
		assertEquals(result.retmsg, 0, result.retcode);
		// requestUrl reports which URL the Model picked for the current DEBUG_TAG and SECURE_TAG.
		assertEquals(Constant.CGI_DOWN_KEY, result.requestUrl);
		assertTrue(result.requestParam.contains("enc_key="));
		assertEquals(2, result.keylist.size());
		assertEquals(0x1A, result.keylist.get(0).key_id);
		// key_value comes back as 32 lowercase hex characters, which is 16 bytes.
		assertTrue(result.keylist.get(1).key_value.matches("[0-9a-f]{32}"));

		Constant.DEBUG_TAG = 1;
		Constant.SECURE_TAG = 0; // plain http through the proxy, "_t" path
		KeyModel.KeyResult again = new KeyModel().downloadKey(yktId, V, true, false);
		assertEquals(again.retmsg, 0, again.retcode);
		assertEquals(Constant.CGI_DOWN_KEY_SX_NS, again.requestUrl);
		// The second URL set serves the same keys, so the values match across both downloads.
		assertEquals(result.keylist.get(1).key_value, again.keylist.get(1).key_value);
	}

	@Test
	public void downloadsMacRootKeys() {
		MacRootKeyModel.MacRootKeyResult result = new MacRootKeyModel().downloadMacRootKey(yktId, V, true, false);
		assertEquals(result.retmsg, 0, result.retcode);
		assertEquals(2, result.macRootKeys.size());
		assertEquals("02", result.macRootKeys.get(1).key_id);
		assertTrue(result.macRootKeys.get(1).mac_key.matches("[0-9a-f]{32}"));
	}

	@Test
	public void pagesTheBlacklistOfATimeWindow() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date begin = format.parse("2026-01-01 00:00:00");
		Date end = format.parse("2026-02-28 00:00:00");
		BlackListModel.BlackListResult result = new BlackListModel().updateBlackList(yktId, V, 1, 3, begin, end, "1",
				true, false);
		assertEquals(result.retmsg, 0, result.retcode);
		// Page 1 with a page size of 3 is the second page, so pages count from 0.
		assertEquals("4 entries in the window, the second page of 3 holds one", 1, result.blacklist.size());
		assertEquals("open_0004", result.blacklist.get(0).open_id);
		assertEquals("ykt_card_0004", result.blacklist.get(0).ykt_card_id);
		// exprie_time is in Unix seconds, compared after dividing the millisecond time by 1000.
		assertEquals(format.parse("2026-02-20 07:15:00").getTime() / 1000, result.blacklist.get(0).exprie_time);

		// Swapping begin and end gives -100.
		assertEquals(-100, new BlackListModel().updateBlackList(yktId, V, 0, 3, end, begin, "1", true, false).retcode);
	}

	@Test
	public void looksUpACardIdByPhone() {
		CardIDQueryModel model = new CardIDQueryModel();
		CardIDQueryModel.QueryResult result = model.phoneQueryCardID(yktId, V, "13800000002", true, false);
		assertEquals(result.retmsg, 0, result.retcode);
		assertEquals("card_0002", result.cardid);

		CardIDQueryModel.QueryResult unknown = model.phoneQueryCardID(yktId, V, "13900000000", true, false);
		// Platform errors keep the platform's own code and message text as retcode and retmsg.
		assertEquals(263320002, unknown.retcode);
		assertEquals("phone号码不存在", unknown.retmsg);

		// An AESKey that the phone-number encryption cannot use makes the Model report its
		// encryption failure in retmsg.
		CardIDQueryModel.AESKey = "<AES_KEY_PLACEHOLDER>";
		assertEquals("aes encrypt exception!", model.phoneQueryCardID(yktId, V, "13800000002", true, false).retmsg);
	}

	@Test
	public void notifiesRegistrations() {
		RegInfo first = EntityRulesTest.registration();
		RegInfo second = EntityRulesTest.registration();
		second.ykt_reg_id = "reg-2";
		ArrayList<RegInfo> list = new ArrayList<RegInfo>();
		list.add(first);
		list.add(second);
		RegNotifyModel.RegNotifyResult result = new RegNotifyModel().regNotify(yktId, V, list, true, false);
		assertEquals(result.retmsg, 0, result.retcode);
		assertEquals(2, result.notifyResultList.size());
		// Each registration gets its own result entry, and the top-level ykt_reg_id is that of the
		// second one sent.
		assertEquals("SUCCESS", result.notifyResultList.get(0).result);
		assertEquals("reg-2", result.ykt_reg_id);
		assertNotNull(result.reg_id);

		RegNotifyModel.RegNotifyResult repeated = new RegNotifyModel().regNotify(yktId, V, list, true, false);
		// Sending the same reg ids again is refused per entry, as FAIL in notifyResultList.
		assertEquals("FAIL", repeated.notifyResultList.get(0).result);

		second.card_id = "";
		// One invalid entry makes the whole list fail with -100.
		assertEquals(-100, new RegNotifyModel().regNotify(yktId, V, list, true, false).retcode);
	}

	@Test
	public void pushesATripRecord() {
		MetroTripInfo trip = EntityRulesTest.trip();
		MetroTripInfoPushModel.TripInfoPushResult result = new MetroTripInfoPushModel().pushTripInfo(yktId, V, trip,
				true, true);
		assertEquals(result.retmsg, 0, result.retcode);

		trip.station_name = "";
		// An empty station_name also fails with -100.
		assertEquals(-100, new MetroTripInfoPushModel().pushTripInfo(yktId, V, trip, true, false).retcode);
	}

	@Test
	public void errorsComeBackAsRetcodes() throws Exception {
		// FORGED_YKT_ID signs with a private key that does not match its registered public key.
		assertEquals("the platform refuses a wrong signature", 263310002,
				new PubKeyModel().downloadPubKey(StandIn.FORGED_YKT_ID, V, true, false).retcode);
		assertEquals("an empty ykt_id", -100, new PubKeyModel().downloadPubKey("", V, true, false).retcode);
		// -102 when keyStorage holds no keys for the ykt_id.
		assertEquals("no key to sign with", -102, new PubKeyModel().downloadPubKey("ykt_no_keys", V, true, false).retcode);

		int port;
		// Opening and closing a socket on port 0 yields a port that is most likely free, so the
		// request then fails to connect.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Constant.PROXY_PORT = port;
		assertEquals("nothing listens on the proxy port", HttpResponseCode.CODE_SOCKET_IO_EXCEPTION,
				new KeyModel().downloadKey(yktId, V, true, false).retcode);
	}
}
