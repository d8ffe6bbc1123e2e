/*
 * Example: a merchant's program using the SDK against the platform stand-in (stubs/), not the real
 * platform. Run with: mvn -B -q test-compile exec:java
 */
package example;

import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.model.CardIDQueryModel;
import com.tencent.ccmsdk.logic.model.KeyModel;
import com.tencent.ccmsdk.logic.model.PubKeyModel;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;

import stub.PlatformStub;

public class Example {

	public static void main(String[] args) throws Exception {
		String yktId = "ykt_example";
		Constant.DEBUG_LOG = 0;
		Constant.PROXY_IP = "127.0.0.1";
		Constant.PROXY_PORT = PlatformStub.start();
		CardIDQueryModel.AESKey = PlatformStub.PHONE_AES_KEY;

		// The merchant's key pair: the platform keeps the public key, the SDK signs with the private one.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair merchant = generator.generateKeyPair();
		PlatformStub.registerMerchant(yktId, merchant.getPublic().getEncoded());
		ArrayList<byte[]> keys = new ArrayList<byte[]>();
		keys.add(merchant.getPrivate().getEncoded());
		NetUtils.getInstance().getkeyStorage().put(yktId, keys);

		PubKeyModel.PubKeyResult pub = new PubKeyModel().downloadPubKey(yktId, "3.0", true, false);
		System.out.println("public keys: retcode=" + pub.retcode + " keys=" + pub.pubKeys.size());
		keys.add(Base64.getDecoder().decode(pub.pubKeys.get(0).pub_key));

		KeyModel.KeyResult cardKeys = new KeyModel().downloadKey(yktId, "3.0", true, true);
		System.out.println("card keys: retcode=" + cardKeys.retcode + " retmsg=" + cardKeys.retmsg);
		for (KeyModel.Keyinfo key : cardKeys.keylist) {
			System.out.println("  key_id=" + key.key_id + " key_type=" + key.key_type + " key_value=" + key.key_value);
		}

		CardIDQueryModel.QueryResult card = new CardIDQueryModel().phoneQueryCardID(yktId, "3.0", "13800000001", true, false);
		System.out.println("card id: retcode=" + card.retcode + " cardid=" + card.cardid);
		PlatformStub.stop();
	}
}
