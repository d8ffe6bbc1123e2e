/*
 * Sends a refund application for an earlier payment and returns the outcome as an
 * OrderRefundApplyResult instead of throwing. orderRefundApply checks the ID and version and
 * builds a flat parameter map. It picks one of four endpoints from two Constant flags, sends the
 * map through the NetUtils singleton, and copies the request diagnostics into the result.
 * parseResp then reads only retcode and retmsg from the JSON reply. Every early return sets
 * retcode to a Constant error code, so callers must check retcode before using any other field.
 */
package com.tencent.ccmsdk.logic.model;

import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.entity.OrderPayInfo;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.util.HashMap;

/**
 * 订单退款申请
 * 
 */
public class OrderRefundApplyModel {

	/**
	 * 退款返回封装对象
	 * 
	 */
	public static class OrderRefundApplyResult {

		/**
		 * 0 means success; otherwise it holds a Constant error code set here, or a code passed up
		 * from NetUtils or the server.
		 */
		public int retcode;
		public String retmsg;
		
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
	 * 订单退款申请
	 * 
	 * @param opendId			通行证ID
	 * @param version			接口版本号
	 * @param orderPayInfo      退款申请所需的请求参数对象
	 * @param isSign			本次请求签名开关
	 * @param isEncrypt			本次请求加密开关
	 * @return
	 */
	public OrderRefundApplyResult orderRefundApply(String opendId, String version, OrderPayInfo orderPayInfo,
			boolean isSign, boolean isEncrypt) {

		OrderRefundApplyResult result = new OrderRefundApplyResult();

		// The null check must come before the length check below, or length() would throw on a
		// null argument.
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

		HashMap<String, String> params = new HashMap<String, String>();
		// The timestamp is in whole seconds, e.g. 12345678 ms becomes "12345".
		params.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("version", version);
		params.put("sign_type", "sha1withrsa");
		params.put("ykt_id", opendId);

		// 原订单流水号
		if (orderPayInfo.ykt_trx_id != null && orderPayInfo.ykt_trx_id.length() != 0) {
			params.put("ykt_trx_id", orderPayInfo.ykt_trx_id);
		}

		// 易卡通付款码
		if (orderPayInfo.card_id != null && orderPayInfo.card_id.length() != 0) {
			params.put("card_id", orderPayInfo.card_id);
		}

		// 支付总金额
		if (orderPayInfo.total_fee > 0) {
			params.put("total_fee", String.valueOf(orderPayInfo.total_fee));
		}
		
		//退款总金额
        if (orderPayInfo.refund_fee > 0) {
        	params.put("refund_fee", String.valueOf(orderPayInfo.refund_fee));
		}

		// 退款申请订单流水号
		if (orderPayInfo.ykt_refund_id != null && orderPayInfo.ykt_refund_id.length() != 0) {
			params.put("ykt_refund_id", orderPayInfo.ykt_refund_id);
		}

		// 退款描述 
		if (orderPayInfo.refund_desc != null && orderPayInfo.refund_desc.length() != 0) {
			params.put("refund_desc", orderPayInfo.refund_desc);
		}
   
		// DEBUG_TAG == 1 selects the _SX endpoints and SECURE_TAG == 1 selects the variant without
		// the _NS suffix; any other value falls into the else branch.
		String url = "";
		if (Constant.DEBUG_TAG == 1) {
			if (Constant.SECURE_TAG == 1) {
				url = Constant.CGI_CCM_REFUND_APPLY_SX;
			} else {
				url = Constant.CGI_CCM_REFUND_APPLY_SX_NS;
			}
		} else {
			if (Constant.SECURE_TAG == 1) {
				url = Constant.CGI_CCM_REFUND_APPLY;
			} else {
				url = Constant.CGI_CCM_REFUND_APPLY_NS;
			}
		}
		// The refund is sent as a parameter map with a null body; a null context is treated as an
		// internal failure below.
		NetUtils.ResponseContext context = NetUtils.getInstance().send("ccm_3.0", opendId, version, url, null, params, isSign,
				isEncrypt);

		if (context == null) {
			// The URL is recorded even on failure, so callers can see which endpoint was
			// attempted.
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

		// On a transport-level error the diagnostics above are kept, but the reply is not parsed.
		if (context.retcode != 0) {
			result.retcode = context.retcode;
			result.retmsg = context.retmsg;
			return result;
		}

		parseResp(result, context.response);
		return result;
	}

	/**
	 * 解析订单退款申请
	 * 
	 * @param result
	 * @param response
	 */
	public void parseResp(OrderRefundApplyResult result, JSONObject response) {

		// optInt and optString give 0 and "" for missing keys, so a reply without retcode reads as
		// success.
		result.retcode = 0;
		if (response == null) {
			result.retcode = Constant.RESPONSE_DATA_ERR;
			result.retmsg = "response data err!";
			return;
		}

		result.retcode = response.optInt("retcode");
		result.retmsg = response.optString("retmsg");

	}

}
