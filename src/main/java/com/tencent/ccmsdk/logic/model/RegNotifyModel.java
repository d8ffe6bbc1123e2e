/*
 * Reports a batch of registration records and collects a result for each record. regNotify checks
 * the ID and version and chooses an endpoint from two Constant flags. It serialises each RegInfo
 * into a JSON body of the form {"record_list":[...]} and sends it as the request body, not as
 * parameters. parseResp turns the result_list array into NotifyResult entries and also copies the
 * last entry into the top-level fields. Errors come back through retcode and retmsg, not as
 * exceptions.
 */
package com.tencent.ccmsdk.logic.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.entity.RegInfo;
import com.tencent.ccmsdk.logic.utils.NetUtils;
import com.tencent.ccmsdk.logic.utils.Utils;

import java.util.ArrayList;

/**
 * 注册通知
 * 
 */
public class RegNotifyModel {

	/**
	 * Holds one record's outcome from result_list; missing fields read as empty strings.
	 */
	public static class NotifyResult {
		public String result;
		public String message;
		public String reg_id;
		public String ykt_reg_id;
	}

	/**
	 * 注册通知返回封装对象
	 * 
	 */
	public static class RegNotifyResult {

		public int retcode;
		public String retmsg;

		// 列表
		public ArrayList<NotifyResult> notifyResultList;

		/**
		 * These four fields mirror the last entry of notifyResultList, or stay null if the list is
		 * empty.
		 */
		public String result;
		public String message;
		public String reg_id;
		public String ykt_reg_id;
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
	 * 注册通知
	 * 
	 * @param opendId 通行证ID
	 * @param version 接口版本号
	 * @param regInfoList 注册成功信息对象列表
	 * @param isSign 本次请求签名开关
	 * @param isEncrypt 本次请求加密开关
	 * @return
	 */
	public RegNotifyResult regNotify(String opendId, String version,
			ArrayList<RegInfo> regInfoList, boolean isSign, boolean isEncrypt) {

		RegNotifyResult result = new RegNotifyResult();

		if (opendId == null || version == null) {
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}

		// Empty strings are rejected here as well as null.
		if (opendId.length() == 0 || version.length() == 0) {
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}

		String url = "";
		if (Constant.DEBUG_TAG == 1) {
			if (Constant.SECURE_TAG == 1) {
				url = Constant.CGI_REG_NOTIFY_SX;
			} else {
				url = Constant.CGI_REG_NOTIFY_SX_NS;
			}
		} else {
			if (Constant.SECURE_TAG == 1) {
				url = Constant.CGI_REG_NOTIFY;
			} else {
				url = Constant.CGI_REG_NOTIFY_NS;
			}
		}

		JSONArray jsonArray = new JSONArray();
		JSONObject jsonPost = new JSONObject();

		try {
			// A null or empty list is not an error; it sends {"record_list":[]}.
			if (regInfoList != null && regInfoList.size() > 0) {
				for (int i = 0; i < regInfoList.size(); i++) {
					// toJson is called twice per record; a null from any record aborts the call
					// before anything is sent.
					if (regInfoList.get(i).toJson() == null) {
						result.requestUrl = url;
						result.retcode = Constant.REQUEST_PARAM_ERR;
						result.retmsg = "request param err!";
						return result;
					}
					// put with an index can throw JSONException, which maps to REQUEST_PARAM_ERR
					// below.
					jsonArray.put(i, regInfoList.get(i).toJson());
				}
			}
			jsonPost.put("record_list", jsonArray);

		} catch (JSONException e) {
			result.requestUrl = url;
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}

		// The JSON text goes as the body with a null parameter map.
		NetUtils.ResponseContext context = NetUtils.getInstance().send("regNotify",
				opendId, version, url, jsonPost.toString(), null, isSign,
				isEncrypt);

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

		if (context.retcode != 0) {
			result.retcode = context.retcode;
			result.retmsg = context.retmsg;
			return result;
		}

		parseResp(result, context.response);
		return result;
	}

	/**
	 * 解析注册通知
	 * 
	 * @param result
	 * @param response
	 */
	public void parseResp(RegNotifyResult result, JSONObject response) {

		// retcode is never read from the reply here, so it stays 0 unless the reply is null or
		// result_list fails to parse.
		result.retcode = 0;
		result.notifyResultList = new ArrayList<NotifyResult>();

		if (response == null) {
			result.retcode = Constant.RESPONSE_DATA_ERR;
			result.retmsg = "response data err!";
			return;
		}

		result.retmsg = response.optString("retmsg");

		String retStr = response.optString("result_list");
		// optString gives an empty string for a missing key; parsing is skipped when Utils.isEmpty
		// reports the text empty.
		if (!Utils.isEmpty(retStr)) {
			try {
				JSONArray jsonArray = new JSONArray(retStr);
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {

						NotifyResult notifyResult = new NotifyResult();
						JSONObject json = jsonArray.getJSONObject(i);
						notifyResult.message = json.optString("message");
						notifyResult.result = json.optString("result");
						notifyResult.reg_id = json.optString("reg_id");
						notifyResult.ykt_reg_id = json.optString("ykt_reg_id");

						result.notifyResultList.add(notifyResult);

						// These are overwritten on every pass, so with two entries the top-level
						// fields end up equal to the second entry.
						result.result = json.optString("result");
						result.message = json.optString("message");
						result.reg_id = json.optString("reg_id");
						result.ykt_reg_id = json.optString("ykt_reg_id");
					}
				}
			} catch (JSONException e) {
				// Entries parsed before the bad element stay in notifyResultList.
				result.retcode = Constant.RESPONSE_DATA_ERR;
				result.retmsg = "response data err!";
			}
		}
	}
}
