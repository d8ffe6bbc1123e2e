/*
 * STAND-IN: a small local replacement for the payment and transit platform, for the SDK's tests and
 * example only. It is not the platform and not part of the SDK. It listens on a loopback port that the
 * SDK uses as its proxy (Constant.PROXY_IP / PROXY_PORT), takes CONNECT tunnels (TLS with the
 * self-signed certificate in stub-keystore.p12, made for Constant.HOST) and plain proxied requests, and
 * answers the CGI paths of Constant, plain and "_t", from the request and its own in-memory state.
 * start() also makes this JVM's HTTPS connections trust that certificate, as a merchant's JVM trusts
 * the platform's.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PlatformStub {

	/** The 16-byte key the stand-in decrypts phone numbers with; callers set CardIDQueryModel.AESKey to it. */
	public static final String PHONE_AES_KEY = "stub-phone-key16";

	static final int RET_PARAM_ERR = 263310001;
	static final int RET_SIGN_ERR = 263310002;
	static final int RET_DECRYPT_ERR = 263310003;
	static final int RET_REPEATED = 263310004;
	static final int RET_PHONE_NOT_EXIST = 263320002;

	/** A refusal: answered as {"retcode": code, "retmsg": message}. */
	static class Refused extends Exception {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static final char[] KEYSTORE_PASS = "stubpass".toCharArray();
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, PublicKey> merchants = new ConcurrentHashMap<>();
	private static final Map<String, JSONArray> cardKeys = new HashMap<>();
	private static final Map<String, JSONArray> macKeys = new HashMap<>();
	private static final Map<String, JSONObject> registrations = new HashMap<>();
	private static final Map<String, JSONObject> trips = new HashMap<>();
	private static final List<String[]> blacklist = new ArrayList<>();
	private static final Map<String, String> phones = new HashMap<>();

	private static KeyPair platformKeys;
	private static ServerSocket front;
	private static HttpServer http;
	private static HttpsServer https;

	/** Starts the stand-in once and returns its proxy port on 127.0.0.1. */
	public static synchronized int start() throws Exception {
		if (front != null) {
			return front.getLocalPort();
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		platformKeys = generator.generateKeyPair();
		loadData();

		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/", PlatformStub::handle);
		http.start();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = PlatformStub.class.getResourceAsStream("/stub-keystore.p12")) {
			keyStore.load(in, KEYSTORE_PASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASS);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", PlatformStub::handle);
		https.start();

		front = new ServerSocket(0, 50, loopback);
		Thread acceptor = new Thread(PlatformStub::acceptLoop, "stub-proxy");
		acceptor.setDaemon(true);
		acceptor.start();
		return front.getLocalPort();
	}

	public static synchronized void stop() throws IOException {
		if (front != null) {
			front.close();
			http.stop(0);
			https.stop(0);
			front = null;
		}
	}

	/** Registers the merchant public key (X.509) that signed requests of ykt_id are verified with. */
	public static void registerMerchant(String yktId, byte[] x509PublicKey) throws Exception {
		merchants.put(yktId, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509PublicKey)));
	}

	/** The platform's RSA public key (X.509), as PubKeyModel downloads it. */
	public static byte[] platformPublicKey() {
		return platformKeys.getPublic().getEncoded();
	}

	// ---- proxy front: CONNECT goes to the TLS server, a plain proxied request to the plain one ----

	private static void acceptLoop() {
		while (true) {
			try {
				Socket client = front.accept();
				Thread t = new Thread(() -> tunnel(client), "stub-tunnel");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return; // closed by stop()
			}
		}
	}

	private static void tunnel(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				head.write(b);
				if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
					break;
				}
			}
			boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
			int port = connect ? https.getAddress().getPort() : http.getAddress().getPort();
			try (Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
				if (connect) {
					c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} else {
					server.getOutputStream().write(head.toByteArray());
				}
				Thread back = new Thread(() -> pipe(server, c), "stub-pipe");
				back.setDaemon(true);
				back.start();
				pipe(c, server);
				back.join();
			}
		} catch (IOException | InterruptedException e) {
			// the connection ended
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// either side closed
		}
	}

	// ---- request handling ----

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replace("_t.cgi", ".cgi");
		Object answer;
		try {
			Map<String, String> request = readRequest(exchange);
			if (request.getOrDefault("ykt_id", "").isEmpty()) {
				throw new Refused(RET_PARAM_ERR, "ykt_id missing");
			}
			answer = dispatch(path, request);
		} catch (Refused e) {
			answer = new JSONObject().put("retcode", e.code).put("retmsg", e.getMessage());
		} catch (Exception e) {
			answer = new JSONObject().put("retcode", RET_PARAM_ERR).put("retmsg", "param err: " + e.getMessage());
		}
		byte[] body;
		if (answer instanceof String) {
			body = ((String) answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		} else {
			body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Object dispatch(String path, Map<String, String> p) throws Exception {
		String yktId = p.get("ykt_id");
		switch (path) {
		case "/cgi-bin/key/pub_key_query.cgi":
			return ok().put("cache", 7200).put("num", 1).put("pubkey_list", new JSONArray().put(new JSONObject()
					.put("key_id", 1).put("pubkey", Base64.getEncoder().encodeToString(platformPublicKey()))));
		case "/cgi-bin/key/ccm_key_query.cgi":
			return cardKeys(yktId);
		case "/cgi-bin/key/mac_key_query.cgi":
			return macKeys(yktId);
		case "/cgi-bin/black/black_query.cgi":
			return blackList(new JSONObject(p.get("data")));
		case "/cgi-bin/user/cardid_query.cgi":
			return cardId(new JSONObject(p.get("data")));
		case "/cgi-bin/notify/reg_data_notify.cgi":
			return registrations(new JSONObject(p.get("data")).getJSONArray("record_list"));
		case "/cgi-bin/notify/trip_data_notify.cgi":
			return trip(new JSONObject(p.get("data")));
		case "/cgi-bin/ccm_order/ccm_pay_apply.cgi":
			return OrderDesk.payApply(p);
		case "/cgi-bin/ccm_order/ccm_order_query.cgi":
			return OrderDesk.orderQuery(p);
		case "/cgi-bin/ccm_order/ccm_refund_apply.cgi":
			return OrderDesk.refundApply(p);
		case "/cgi-bin/ccm_order/ccm_refund_query.cgi":
			return OrderDesk.refundQuery(p);
		case "/cgi-bin/ccm_order/ccm_order_bill.cgi":
			return OrderDesk.bill(p, false);
		case "/cgi-bin/ccm_order/ccm_fund_bill.cgi":
			return OrderDesk.bill(p, true);
		default:
			throw new Refused(RET_PARAM_ERR, "unknown cgi " + path);
		}
	}

	/** Reads the parameters (form or JSON), decrypts enc_key/enc_data and checks sign where present. */
	private static Map<String, String> readRequest(HttpExchange exchange) throws IOException, Refused {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> p = parse(body.isEmpty() && query != null ? query : body); // a GET sends its query
		if (p.containsKey("enc_key")) {
			try {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, platformKeys.getPrivate());
				byte[] aesKey = Base64.getDecoder().decode(rsa.doFinal(Base64.getDecoder().decode(p.get("enc_key"))));
				p = parse(new String(aes(Cipher.DECRYPT_MODE, aesKey, Base64.getDecoder().decode(p.get("enc_data"))),
						StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new Refused(RET_DECRYPT_ERR, "decrypt err");
			}
		}
		String sign = p.remove("sign");
		if (sign != null) {
			StringBuilder src = new StringBuilder();
			for (Map.Entry<String, String> en : new TreeMap<>(p).entrySet()) {
				src.append(src.length() == 0 ? "" : "&").append(en.getKey()).append('=').append(en.getValue());
			}
			PublicKey key = merchants.get(p.get("ykt_id"));
			boolean valid = false;
			try {
				Signature verifier = Signature.getInstance("SHA1withRSA");
				verifier.initVerify(key);
				verifier.update(src.toString().getBytes(StandardCharsets.UTF_8));
				valid = verifier.verify(Base64.getDecoder().decode(sign));
			} catch (Exception e) {
				// no registered key or a malformed signature
			}
			if (!valid) {
				throw new Refused(RET_SIGN_ERR, "sign check failed");
			}
		}
		return p;
	}

	private static Map<String, String> parse(String body) {
		Map<String, String> p = new HashMap<>();
		if (body.trim().startsWith("{")) {
			JSONObject json = new JSONObject(body);
			for (String key : json.keySet()) {
				Object value = json.get(key);
				p.put(key, value instanceof String ? (String) value : value.toString());
			}
		} else if (!body.isEmpty()) {
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return p;
	}

	// ---- keys ----

	private static synchronized JSONObject cardKeys(String yktId) throws Exception {
		JSONArray keys = cardKeys.computeIfAbsent(yktId, id -> new JSONArray()
				.put(new JSONObject().put("key_id", "1A").put("key_type", 1).put("key_value", randomHex()))
				.put(new JSONObject().put("key_id", "1B").put("key_type", 2).put("key_value", randomHex())));
		byte[] aesKey = new byte[16];
		random.nextBytes(aesKey);
		byte[] encList = aes(Cipher.ENCRYPT_MODE, aesKey, keys.toString().getBytes(StandardCharsets.UTF_8));
		return ok().put("cache", 7200)
				.put("enc_key", privateEncrypt(Base64.getEncoder().encodeToString(aesKey)))
				.put("enc_key_list", Base64.getEncoder().encodeToString(encList));
	}

	private static synchronized JSONObject macKeys(String yktId) throws Exception {
		JSONArray keys = macKeys.computeIfAbsent(yktId, id -> new JSONArray()
				.put(new JSONObject().put("key_id", "01").put("mac_key", randomHex()))
				.put(new JSONObject().put("key_id", "02").put("mac_key", randomHex())));
		JSONArray wrapped = new JSONArray();
		for (int i = 0; i < keys.length(); i++) {
			JSONObject key = keys.getJSONObject(i);
			wrapped.put(new JSONObject().put("key_id", key.getString("key_id"))
					.put("mac_key", privateEncrypt(key.getString("mac_key"))));
		}
		return ok().put("num", wrapped.length()).put("mac_key_list", wrapped);
	}

	// ---- blacklist and phone look-up, from platform-data.txt ----

	private static JSONObject blackList(JSONObject q) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long begin = format.parse(q.getString("begin_time")).getTime();
		long end = format.parse(q.getString("end_time")).getTime();
		int pageIndex = q.getInt("page_index");
		int pageSize = q.getInt("page_size");
		if (pageIndex < 0 || pageSize <= 0 || end < begin) {
			throw new Refused(RET_PARAM_ERR, "page or time window err");
		}
		boolean withCardId = "1".equals(q.optString("ykt_card_id_flag"));
		List<JSONObject> matched = new ArrayList<>();
		for (String[] entry : blacklist) {
			long time = format.parse(entry[0]).getTime();
			if (time >= begin && time <= end) {
				JSONObject item = new JSONObject().put("time", time / 1000).put("open_id", entry[1]);
				matched.add(withCardId ? item.put("ykt_card_id", entry[2]) : item);
			}
		}
		JSONArray page = new JSONArray();
		for (int i = pageIndex * pageSize; i < matched.size() && i < (pageIndex + 1) * pageSize; i++) {
			page.put(matched.get(i));
		}
		return ok().put("total", matched.size()).put("num", page.length()).put("black_list", page);
	}

	private static JSONObject cardId(JSONObject q) throws Exception {
		String phone;
		try {
			byte[] encrypted = Base64.getDecoder().decode(q.getString("phone_encrypt"));
			phone = new String(aes(Cipher.DECRYPT_MODE, PHONE_AES_KEY.getBytes(StandardCharsets.UTF_8), encrypted),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new Refused(RET_DECRYPT_ERR, "phone decrypt err");
		}
		String cardId = phones.get(phone);
		if (cardId == null) {
			throw new Refused(RET_PHONE_NOT_EXIST, "phone not exist");
		}
		return ok().put("cardid", cardId);
	}

	private static void loadData() throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				PlatformStub.class.getResourceAsStream("/platform-data.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.split("\\|");
				if (f[0].equals("black")) {
					blacklist.add(new String[] { f[1], f[2], f[3] });
				} else if (f[0].equals("phone")) {
					phones.put(f[1], f[2]);
				}
			}
		}
	}

	// ---- registrations and trips ----

	private static synchronized JSONObject registrations(JSONArray records) {
		JSONArray results = new JSONArray();
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.getJSONObject(i);
			String yktRegId = r.optString("ykt_reg_id");
			JSONObject result = new JSONObject().put("ykt_reg_id", yktRegId);
			if (missing(r, "ykt_reg_id", "action_id", "card_id", "line_id", "line_type", "line_name", "station_name",
					"station_id")) {
				result.put("result", "FAIL").put("message", "record param err");
			} else if (registrations.containsKey(yktRegId)) {
				result.put("result", "FAIL").put("message", "repeated ykt_reg_id");
			} else {
				String regId = String.format("REG%06d", registrations.size() + 1);
				registrations.put(yktRegId, r.put("reg_id", regId));
				result.put("result", "SUCCESS").put("message", "ok").put("reg_id", regId);
			}
			results.put(result);
		}
		return ok().put("result_list", results);
	}

	private static synchronized JSONObject trip(JSONObject t) throws Refused {
		if (missing(t, "ykt_card_id", "action_id", "action_src", "station_id", "station_name", "scan_time",
				"scan_type", "record_report_time")) {
			throw new Refused(RET_PARAM_ERR, "trip param err");
		}
		if (trips.containsKey(t.getString("action_id"))) {
			throw new Refused(RET_REPEATED, "repeated action_id");
		}
		trips.put(t.getString("action_id"), t);
		return ok();
	}

	// ---- helpers ----

	static JSONObject ok() {
		return new JSONObject().put("retcode", 0).put("retmsg", "ok");
	}

	static boolean missing(JSONObject json, String... keys) {
		for (String key : keys) {
			if (json.optString(key).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private static String randomHex() {
		byte[] key = new byte[16];
		random.nextBytes(key);
		StringBuilder hex = new StringBuilder();
		for (byte b : key) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	// The platform encrypts with its private key, so the SDK decrypts with the platform public key.
	private static String privateEncrypt(String plain) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, platformKeys.getPrivate());
		return Base64.getEncoder().encodeToString(rsa.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}
}
