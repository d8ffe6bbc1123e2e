/*
 * Reports an order payment and returns the server's trade number, order number and status.
 * reportOrderPay checks the ID and version and chooses one of four endpoints from two Constant
 * flags. It builds the parameters with OrderPayInfo.toHashMap, sends them through NetUtils and
 * copies the request diagnostics into the result. parseResp reads retcode, retmsg and three order
 * fields from the JSON reply. On any early exit retcode holds a Constant error code.
 */
package com.tencent.ccmsdk.logic.model;

import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.entity.OrderPayInfo;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 上报订单支付
 * 
 */
public class ReportOrderPayModel {

	/**
	 * 申请订单返回结算对象
	 * 
	 */
	public static class OrderResult {
		public String result;
		public String message;
		public String mch_trx_id;
		public String transaction_id;
		// 支付状态
		public String status;
		/**
		 * This holds the status as a string, while OrderPayApplyResult.status is an int read with
		 * optInt.
		 */
		public String status_desc;
	}

	/**
	 * 申请订单返回封装对象
	 * 
	 */
	public static class OrderPayApplyResult {

		public int retcode;
		public String retmsg;

		// 易卡通交易单号
		public String ykt_trx_id;
		// 订单号
		public String order_id;
		// 支付状态
		public int status;

		// 请求接口地址
		public String requestUrl;
		// 申请订单返回结算对象列表
		public ArrayList<OrderResult> orderResultList;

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
	 * 上报订单支付
	 * 
	 * @param opendId
	 *            通行证ID
	 * @param version
	 *            接口版本号
	 * @param orderPayInfo
	 *            上报支付所需的请求参数对象
	 * @param isSign
	 *            本次请求签名开关
	 * @param isEncrypt
	 *            本次请求加密开关
	 * @return
	 */
	public OrderPayApplyResult reportOrderPay(String opendId, String version, OrderPayInfo orderPayInfo, boolean isSign,
			boolean isEncrypt) {

		OrderPayApplyResult result = new OrderPayApplyResult();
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

		// DEBUG_TAG == 1 picks the _SX endpoints and SECURE_TAG == 1 the one without _NS; anything
		// else takes the else branch.
		String url = "";
		if (Constant.DEBUG_TAG == 1) {
			if (Constant.SECURE_TAG == 1) {
				url = Constant.CGI_CCM_PAY_APPLY_SX;
			} else {
				url = Constant.CGI_CCM_PAY_APPLY_SX_NS;
			}
		} else {
			if (Constant.SECURE_TAG == 1) {
				url = Constant.CGI_CCM_PAY_APPLY;
			} else {
				url = Constant.CGI_CCM_PAY_APPLY_NS;
			}
		}

		// orderPayInfo must be non-null; a null map from toHashMap is treated as bad input, and
		// the request is not sent.
		HashMap<String, String> params = orderPayInfo.toHashMap(opendId);
		if (params == null) {
			result.requestUrl = url;
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}

		NetUtils.ResponseContext context = NetUtils.getInstance().send("ccm_3.0", opendId, version, url, null, params, isSign,
				isEncrypt);

		// A null context becomes PROGRAM_ERR, with the chosen URL recorded.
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

		// A transport error skips parsing, so the order fields and orderResultList stay null.
		if (context.retcode != 0) {
			result.retcode = context.retcode;
			result.retmsg = context.retmsg;
			return result;
		}

		parseResp(result, context.response);
		return result;
	}

	/**
	 * 解析上报订单支付
	 * 
	 * @param result
	 * @param response
	 */
	public void parseResp(OrderPayApplyResult result, JSONObject response) {

		result.retcode = 0;
		result.orderResultList = new ArrayList<OrderResult>();

		if (response == null) {
			result.retcode = Constant.RESPONSE_DATA_ERR;
			result.retmsg = "response data err!";
			return;
		}

		// Missing keys read as 0 or "", so a reply without retcode reports success with empty
		// order fields.
		result.retcode = response.optInt("retcode");
		result.retmsg = response.optString("retmsg");

		result.ykt_trx_id = response.optString("ykt_trx_id");
		result.order_id = response.optString("order_id");
		result.status = response.optInt("status");

	}
}
