/*
 * Sends one platform call. send builds the parameter map, signs it with the merchant private key,
 * and may wrap it in an AES envelope whose key is RSA-encrypted for the platform. It then posts
 * the map through HttpEngine and parses the reply into a ResponseContext. NetUtils is also the
 * content handler that HttpEngine calls back: it reads text bodies as UTF-8 and passes streams
 * through unchanged. Both keys are looked up in keyStorage by ykt_id.
 */
package com.tencent.ccmsdk.logic.utils;

import com.tencent.ccmsdk.crypto.AES;
import com.tencent.ccmsdk.crypto.Base64;
import com.tencent.ccmsdk.crypto.CryptoServiceImpl;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.net.HttpEngine;
import com.tencent.ccmsdk.net.HttpResponseCode;
import com.tencent.ccmsdk.net.HttpResponseData;
import com.tencent.ccmsdk.net.HttpUtils.HttpMethod;
import com.tencent.ccmsdk.net.IHttpContentHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求发送：组参、签名、加密，经HttpEngine发出并解析应答
 */
public class NetUtils implements IHttpContentHandler<String> {

	/**
	 * 一次请求的应答及调试信息
	 */
	public static class ResponseContext {
		public int retcode;
		public String retmsg;
		// 应答JSON
		public JSONObject response;
		// 账单等流式应答，交给调用方读取并关闭
		public InputStream responseInStream;
		public HttpURLConnection repConnection;

		public boolean isRequestSign;
		public String reqSignSrcParam;
		public String reqSign;
		public String requestParam;
		public String responseParam;
	}

	private static NetUtils instance;

	// ykt_id -> [0]商户RSA私钥(PKCS#8), [1]平台RSA公钥(X.509)，由调用方填入
	private HashMap<String, ArrayList<byte[]>> keyStorage = new HashMap<String, ArrayList<byte[]>>();

	/**
	 * Creates the single instance lazily; the method is synchronized so that two first callers
	 * cannot each create an instance with its own keyStorage.
	 */
	public static synchronized NetUtils getInstance() {
		if (instance == null) {
			instance = new NetUtils();
		}
		return instance;
	}

	public HashMap<String, ArrayList<byte[]>> getkeyStorage() {
		return keyStorage;
	}

	/**
	 * 发送请求。tradeType为"ccm_3.0"时使用调用方给出的params，否则由ykt_id、version、ts、sign_type和data组参。
	 * 无签名或加密所需的密钥、或加解密异常时返回null。
	 */
	public ResponseContext send(String tradeType, String ykt_id, String version, String url, String data,
			HashMap<String, String> params, boolean isSign, boolean isEncrypt) {
		ResponseContext context = new ResponseContext();
		context.isRequestSign = isSign;

		HashMap<String, String> reqParams = new HashMap<String, String>();
		// With the passthrough trade type but null params, send falls back to building the
		// standard fields.
		if (Constant.TRADE_TYPE.equals(tradeType) && params != null) {
			reqParams.putAll(params);
		} else {
			reqParams.put("ykt_id", ykt_id);
			reqParams.put("version", version);
			reqParams.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
			reqParams.put("sign_type", "sha1withrsa");
			if (!Utils.isEmpty(data)) {
				reqParams.put("data", data);
			}
		}

		// For a ykt_id with no stored keys this is null, so signing or encrypting throws inside
		// the try and send returns null.
		ArrayList<byte[]> keys = keyStorage.get(ykt_id);
		try {
			if (isSign) {
				StringBuilder src = new StringBuilder();
				// The signed source is key=value pairs in ascending key order joined by '&'.
				// Without data it reads sign_type=sha1withrsa&ts=...&version=3.0&ykt_id=...,
				// because data would sort first. sign itself is put into the map only after
				// signing, so it is not part of the source.
				for (Map.Entry<String, String> en : new TreeMap<String, String>(reqParams).entrySet()) {
					if (src.length() != 0) {
						src.append('&');
					}
					src.append(en.getKey()).append('=').append(en.getValue());
				}
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keys.get(0))));
				signer.update(src.toString().getBytes(StandardCharsets.UTF_8));
				context.reqSignSrcParam = src.toString();
				context.reqSign = Base64.encodeToString(signer.sign());
				reqParams.put("sign", context.reqSign);
			}
			if (isEncrypt) {
				// Each request gets a fresh 16-byte AES key. The whole map, sign included, is
				// encrypted as JSON with a zero IV.
				byte[] aesKey = new byte[16];
				new SecureRandom().nextBytes(aesKey);
				byte[] encData = AES.encrypt_out(new JSONObject(reqParams).toString().getBytes(StandardCharsets.UTF_8),
						aesKey, new byte[16]);
				// The AES key travels as its Base64 text, RSA-encrypted with the platform public
				// key at index 1.
				String encKey = CryptoServiceImpl.getInstance().RSAEncrypt(Base64.encodeToString(aesKey), keys.get(1));
				// The map that is sent is replaced, so only ykt_id, enc_key and enc_data go out in
				// clear.
				reqParams = new HashMap<String, String>();
				reqParams.put("ykt_id", ykt_id);
				reqParams.put("enc_key", encKey);
				reqParams.put("enc_data", Base64.encodeToString(encData));
			}
		} catch (Exception e) {
			Constant.LogDebug("sign or encrypt exception: " + e + "\n");
			return null;
		}

		HttpEngine engine = new HttpEngine();
		engine.SetProxy(Constant.PROXY_IP, Constant.PROXY_PORT);
		HttpResponseData<String> rsp = engine.doRequest(tradeType, url, HttpMethod.POST, reqParams, null, false, this);

		context.requestParam = rsp.requestParam;
		context.responseParam = rsp.mContent;
		context.responseInStream = rsp.mInStream;
		context.repConnection = rsp.mConnection;
		// A transport failure keeps HttpEngine's code as retcode, so network codes and platform
		// codes share one field.
		if (rsp.mResultCode != HttpResponseCode.CODE_OK) {
			context.retcode = rsp.mResultCode;
			context.retmsg = "network err: " + rsp.mException;
			return context;
		}
		// A streamed reply is left unparsed; retcode stays 0 and the caller reads
		// responseInStream.
		if (rsp.mInStream == null) {
			try {
				context.response = new JSONObject(rsp.mContent);
				// optInt gives 0 when retcode is absent, so a JSON reply without that field counts
				// as success.
				context.retcode = context.response.optInt(HttpResponseCode.RET_CODE);
				context.retmsg = context.response.optString(HttpResponseCode.RET_MSG);
			} catch (RuntimeException e) {
				// 非JSON或空的应答正文
				context.retcode = Constant.RESPONSE_DATA_ERR;
				context.retmsg = "response data err!";
			}
		}
		return context;
	}

	// 应答正文按UTF-8读成字符串
	public String handleContent(int responseCode, HttpResponseData<String> data, InputStream input) {
		if (input == null) {
			return null;
		}
		try {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	// 流式应答原样交给调用方
	public InputStream handleStream(int responseCode, HttpResponseData<String> data, InputStream input) {
		return input;
	}
}
