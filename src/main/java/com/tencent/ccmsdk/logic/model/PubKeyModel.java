/*
 * Downloads a list of public keys, each with a numeric ID, and returns them in a PubKeyResult.
 * downloadPubKey checks the ID and version and chooses an endpoint from two Constant flags. It
 * sends with neither a body nor a parameter map, then copies the request diagnostics into the
 * result. parseResp reads the cache value and, when num is positive, turns the pubkey_list array
 * into PubKey entries. pubKeys is non-null once parseResp has run, even on a null reply.
 */
package com.tencent.ccmsdk.logic.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.util.ArrayList;

/**
 * 下载公钥
 * 
 */
public class PubKeyModel {

	/**
	 * 公钥信息对象
	 * 
	 */
	public static class PubKey {
		/**
		 * Read from the key_id field of each list entry; it is 0 when that field is missing.
		 */
		public int key_id;
		public String pub_key;
	}

	/**
	 * 下载公钥返回封装对象
	 * 
	 */
	public static class PubKeyResult {

		// 应答返回码
		public int retcode;
		public String retmsg;
		// 列表
		public ArrayList<PubKey> pubKeys;
		// 缓存时间
		public int cache;

		// 请求接口地址
		public String requestUrl;

		// 是否请求签名
		public boolean isRequestSign = true;
		// 被签名的字符串
		public String reqSignSrcParam;
		// 请求签名
		public String reqSign;
		// 请求参数
		public String requestParam;
		// 应答参数
		public String responseParam;
	}

	/**
	 * 下载公钥
	 * 
	 * @param opendId
	 *            通行证ID
	 * @param version
	 *            服务版本号
	 * @param isSign
	 *            本次请求签名开关
	 * @param isEncrypt
	 *            本次请求加密开关
	 * @return
	 */
	public PubKeyResult downloadPubKey(String opendId, String version,
			boolean isSign, boolean isEncrypt) {

		PubKeyResult result = new PubKeyResult();

		if (opendId == null || version == null) {
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}

		if (opendId.length() == 0 || version.length() == 0) {
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}

		String url = "";
		if (Constant.DEBUG_TAG == 1) {
			if (Constant.SECURE_TAG == 1) {
				url = Constant.CGI_DOWN_PUB_KEY_SX;
			} else {
				url = Constant.CGI_DOWN_PUB_KEY_SX_NS;
			}
		} else {
			if (Constant.SECURE_TAG == 1) {
				url = Constant.CGI_DOWN_PUB_KEY;
			} else {
				url = Constant.CGI_DOWN_PUB_KEY_NS;
			}
		}

		// Unlike the order calls, no parameter map or body is passed, so the request carries only
		// what NetUtils derives from the ID and version.
		NetUtils.ResponseContext context = NetUtils.getInstance().send("pubkey",
				opendId, version, url, null, null, isSign, isEncrypt);

		if (context == null) {
			result.requestUrl = url;
			result.retcode = Constant.PROGRAM_ERR;
			result.retmsg = "program exception";
			return result;
		}

		// 传入调用接口地址
		result.requestUrl = url;

		// 传入开关标志
		result.isRequestSign = context.isRequestSign;

		// 被签名的字符串
		result.reqSignSrcParam = context.reqSignSrcParam;
		// 请求签名
		result.reqSign = context.reqSign;
		// 请求参数
		result.requestParam = context.requestParam;
		// 应答参数
		result.responseParam = context.responseParam;

		// If NetUtils reports an error, parseResp is not called and pubKeys stays null.
		if (context.retcode != 0) {
			result.retcode = context.retcode;
			result.retmsg = context.retmsg;
			return result;
		}

		parseResp(result, context.response);
		return result;
	}

	/**
	 * 解析下载公钥信息
	 * 
	 * @param result
	 * @param response
	 */
	public void parseResp(PubKeyResult result, JSONObject response) {

		result.retcode = 0;
		// The list is allocated before the null check, so parse failures still leave callers an
		// empty list to iterate.
		result.pubKeys = new ArrayList<PubKey>();

		if (response == null) {
			result.retcode = Constant.RESPONSE_DATA_ERR;
			result.retmsg = "response data err!";
			return;
		}

		// This parseResp never copies the reply's own retcode, so retcode stays 0 unless parsing
		// fails.
		result.cache = response.optInt("cache");

		// num only gates parsing and is not compared with the array length; a missing or zero num
		// leaves the list empty.
		if (response.optInt("num") > 0) {

			// optString returns the JSON text even when pubkey_list is an array, so re-parsing
			// works for both string and array forms.
			String retStr = response.optString("pubkey_list");

			try {
				JSONArray jsonArray = new JSONArray(retStr);
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {

						PubKey pubKey = new PubKey();
						// A non-object element throws JSONException; entries already added before
						// that element stay in the list.
						JSONObject json = jsonArray.getJSONObject(i);
						pubKey.key_id = json.optInt("key_id");
						pubKey.pub_key = json.optString("pubkey");
						result.pubKeys.add(pubKey);
					}
				}
			} catch (JSONException e) {
				result.retcode = Constant.RESPONSE_DATA_ERR;
				result.retmsg = "response data err!";
			}
		}
	}
}
