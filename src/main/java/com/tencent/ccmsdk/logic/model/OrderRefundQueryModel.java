/*
 * Queries the outcome of a refund application and returns an OrderRefundQueryResult.
 * orderRefundQuery checks the ID and version and adds the payment and refund serial numbers when
 * present. It selects an endpoint from the two Constant flags, sends through NetUtils and copies
 * the request diagnostics into the result. parseResp fills the order fields only when the server
 * reports success and that the order exists. Errors are reported through retcode and retmsg, never
 * thrown.
 */
package com.tencent.ccmsdk.logic.model;

import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.util.HashMap;

/**
 * 订单退款申请结果查询
 * 
 */
public class OrderRefundQueryModel {
	/**
	 * 退款返回封装对象
	 * 
	 */
	public static class OrderRefundQueryResult {

		/**
		 * 0 means success; otherwise it holds a Constant error code, or a code from NetUtils or
		 * the server.
		 */
		public int retcode;
		public String retmsg;
		
		// 是否存在
		public int order_exist;
		// 订单流水号
		public String ykt_trx_id;
		// 支付总金额
	    public int total_fee;
		public int collect_fee;
		// 退款总金额
		public int refund_fee;
		// 退款状态
	    public int refund_status;
		// 退款异常信息描述
	    public String err_desc;
		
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
	
	public static class OrderResult {
	   // 订单流水号
	   public String ykt_trx_id;
	   // 支付总金额
	   public int total_fee;
	   public int collect_fee;
	   // 退款总金额
	   public int refund_fee;
	   // 退款状态
	   public int refund_status;
	   // 退款异常信息描述
	   public String err_desc;
	}
	
	 /**
     * 订单退款申请结果查询
     * 
     * @param opendId 通行证ID
     * @param version 接口版本号
     * @param yktTrxId 支付流水号 
     * @param yktRefundId 退款申请订单流水号
     * @param isSign 本次请求签名开关
     * @param isEncrypt 本次请求加密开关
     * @return
     */
    public OrderRefundQueryResult orderRefundQuery(String opendId, String version, String yktTrxId,
    		String yktRefundId, boolean isSign, boolean isEncrypt) {
        
        OrderRefundQueryResult result = new OrderRefundQueryResult();

        if (opendId == null || version == null) {
            result.retcode = Constant.REQUEST_PARAM_ERR;
            result.retmsg = "request param err!";
            return result;
        }

        // Empty strings are rejected here, the same as null.
        if (opendId.length() == 0 || version.length() == 0) {
            result.retcode = Constant.REQUEST_PARAM_ERR;
            result.retmsg = "request param err!";
            return result;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        // The timestamp is in seconds, e.g. 12345678 ms gives "12345".
        params.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("version", version);
        params.put("sign_type", "sha1withrsa");
        params.put("ykt_id", opendId);

        // Both serial numbers are optional; if both are empty, only the four base parameters are
        // sent.
        if ((yktTrxId != null) && (yktTrxId.length() != 0)) {
            params.put("ykt_trx_id", yktTrxId);
        }
            
        if ((yktRefundId != null) && (yktRefundId.length() != 0)) {
            params.put("ykt_refund_id", yktRefundId);
        }

        String url = "";
        // DEBUG_TAG chooses the _SX endpoints and SECURE_TAG == 1 chooses the variant without _NS;
        // any other value takes the else branch.
        if (Constant.DEBUG_TAG == 1) {
            if (Constant.SECURE_TAG == 1) {
                url = Constant.CGI_CCM_REFUND_QUERY_SX;
            } else {
                url = Constant.CGI_CCM_REFUND_QUERY_SX_NS;
            }
        } else {
            if (Constant.SECURE_TAG == 1) {
                url = Constant.CGI_CCM_REFUND_QUERY;
            } else {
                url = Constant.CGI_CCM_REFUND_QUERY_NS;
            }
        }
        
        NetUtils.ResponseContext context = NetUtils.getInstance().send("ccm_3.0", opendId, version, url, null, params, isSign, isEncrypt);

        // A null context means NetUtils produced nothing, so the result carries PROGRAM_ERR and
        // the chosen URL.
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

        // A non-zero transport code skips parsing, so the order fields keep their defaults of 0
        // and null.
        if (context.retcode != 0) {
            result.retcode = context.retcode;
            result.retmsg = context.retmsg;
            return result;
        }

        parseResp(result, context.response);
        return result;
    }


    /**
     * 解析订单退款申请结果查询
     * 
     * @param result
     * @param response
     */
    public void parseResp(OrderRefundQueryResult result, JSONObject response) {

        // This reset matters only when the reply is non-null; retcode is overwritten from the
        // reply two lines below.
        result.retcode = 0;
        if (response == null) {
            result.retcode = Constant.RESPONSE_DATA_ERR;
            result.retmsg = "response data err!";
            return;
        }

        result.retcode = response.optInt("retcode");
        result.retmsg = response.optString("retmsg");

        // 应答成功时解析订单信息
        if (response.optInt("retcode") == 0) {

                    result.order_exist = response.optInt("order_exist"); //是否存在订单 
                    // 订单存在时解析订单详情
                    if (response.optInt("order_exist") == 1) {
                        result.ykt_trx_id = response.optString("ykt_trx_id"); //订单流水号
                        result.total_fee = response.optInt("total_fee"); //支付总金额
                        result.collect_fee = response.optInt("collect_fee");
                        result.refund_fee = response.optInt("refund_fee"); //退款总金额
                        result.refund_status = response.optInt("refund_status"); //退款状态
                        result.err_desc = response.optString("err_desc"); //退款异常信息描述
                    } else {
                        result.retmsg = "order is not exist!";
                    }
        }
    }
}
