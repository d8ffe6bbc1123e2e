/*
 * Queries the payment state of one order, named by ykt_trx_id, order_id or both. orderPayQuery
 * checks its arguments and puts them, with a timestamp in seconds, into query parameters. It then
 * chooses an endpoint from DEBUG_TAG and SECURE_TAG and sends through NetUtils. On transport
 * success, parseResp builds a new result from the JSON body, and orderPayQuery then copies the URL
 * and the signing and debug fields onto whichever result it returns. A nonzero retcode inside the
 * body, and an order_exist value other than 1, also end up as error codes.
 */
package com.tencent.ccmsdk.logic.model;

import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.util.HashMap;

public class OrderPayQueryModel {
	
	/**
	 * The order fields are filled only when the body has retcode 0 and order_exist 1; otherwise
	 * they keep the Java defaults, null or 0.
	 */
	public static class OrderPayQueryResult{
		//返回参数
		public int retcode;
		public String retmsg;
		
		//返回数据
		public int order_exist;
		public String ykt_trx_id;
		public String order_id;
		
		public String order_time;
		public String card_id;
		public String city_id;
		public int total_fee;
		public int collect_fee;
		public int discount_fee;
		public int compensation_fee;
		
		public int exp_type;
		public int charge_type;
		public String status;
		public String desc;
		
		//debug info
		public String requestUrl;
		
		//是否请求签名
		public boolean isRequestSign = true;
		//请求签名使用的源串
		public String reqSignSrcParam;
		//请求的签名
		public String reqSign;

		// debug info

		public  String requestParam;
		public  String responseParam;
	}
	
	/**
	 * Nothing in this class creates or fills this type.
	 */
	public static class orderQueryItem{
		public String ykt_trx_id;
		public String order_id;

		
		public String order_time;
		public String card_id;
		public String city_id;
		public int total_fee;
		public int collect_fee;
		public int discount_fee;
		public int compensation_fee;
		
		public int exp_type;
		public int charge_type;
		public int status;
		public String desc;
	}
	
	//ykt_trx_id和order_id至少传入一个
	public OrderPayQueryResult orderPayQuery(String ykt_id, String version, String ykt_trx_id, String order_id, boolean isSign, boolean isEncrypt){
		
		OrderPayQueryResult orderPayQueryResult = new OrderPayQueryResult();
		
		if( ykt_id == null || version == null 
				|| ykt_id.length() == 0 || version.length() == 0){
			orderPayQueryResult.retcode = Constant.REQUEST_PARAM_ERR;
			orderPayQueryResult.retmsg = "request param err!";
			return orderPayQueryResult;
		}
		// Only the case where both ids are null is rejected. An empty string counts as given, so
		// ("", null) passes this check, yet neither id is sent.
		if(ykt_trx_id == null && order_id ==null ){
			orderPayQueryResult.retcode = Constant.REQUEST_PARAM_ERR;
			orderPayQueryResult.retmsg = "request param err!";
			return orderPayQueryResult;
		}
		
		HashMap<String, String> extParam = new HashMap<String, String>();
		extParam.put("ts", String.valueOf(System.currentTimeMillis()/1000));
		extParam.put("version", version);
		extParam.put("sign_type", "sha1withrsa");
		extParam.put("ykt_id", ykt_id);
		// Each id is added only when it is non-empty, so passing both sends both.
		if( ykt_trx_id  != null &&   ykt_trx_id.length() != 0){
			extParam.put("ykt_trx_id", ykt_trx_id);
		}
		if( order_id  != null &&   order_id.length() != 0){
			extParam.put("order_id", order_id);
		}
		
		//使用线上还是测试环境
		String url = "";
		if(Constant.DEBUG_TAG == 1){
			//测试环境
			if(Constant.SECURE_TAG == 1){
				//安全接入
				url = Constant.CGI_ORDER_QUERY_SX;
			}
			else{
				//无安全接入
				url = Constant.CGI_ORDER_QUERY_SX_NS;
			}
		}
		else{
			//线上环境
			if(Constant.SECURE_TAG == 1){
				//安全接入
				url = Constant.CGI_ORDER_QUERY;
			}
			else{
				//无安全接入
				url = Constant.CGI_ORDER_QUERY_NS;
			}
		}
			
		/** 发送请求 **/
		NetUtils netUtils = NetUtils.getInstance();
		NetUtils.ResponseContext resp = netUtils.send("ccm_3.0", ykt_id, version, url,null, extParam,isSign, isEncrypt);
		
		if(resp==null){
			orderPayQueryResult.requestUrl = url;
			orderPayQueryResult.retcode = Constant.PROGRAM_ERR;
			orderPayQueryResult.retmsg = "program exception";
			return orderPayQueryResult;
		}
		// parseResp returns a new object that replaces the one created above, and the fields
		// copied below are set on that new object.
		if(resp.retcode == 0){
			//解析 response
			orderPayQueryResult = parseResp(resp.response);
		}
		orderPayQueryResult.requestUrl = url;
		orderPayQueryResult.isRequestSign = resp.isRequestSign;
		orderPayQueryResult.reqSignSrcParam = resp.reqSignSrcParam;
		orderPayQueryResult.reqSign = resp.reqSign;
		orderPayQueryResult.requestParam = resp.requestParam;
		orderPayQueryResult.responseParam = resp.responseParam;

		// Reached only with a nonzero transport code, when parseResp was skipped, so the transport
		// code and message overwrite the default retcode of 0.
		if(resp.retcode != 0){
			orderPayQueryResult.retcode = resp.retcode;
			orderPayQueryResult.retmsg = resp.retmsg;
			return orderPayQueryResult;
		}
		return orderPayQueryResult;
	}
	
	/**
	 * Returns a new result instead of filling one the caller passes in, so callers must use the
	 * return value.
	 */
	public OrderPayQueryResult parseResp(JSONObject body){
		OrderPayQueryResult orderPayQueryResult = new OrderPayQueryResult();
		//赋默认值
		orderPayQueryResult.retcode = 0;

		if(body == null){
			orderPayQueryResult.retcode = Constant.RESPONSE_DATA_ERR;
			orderPayQueryResult.retmsg = "response data err!";
			return orderPayQueryResult;
		}
		
		
		// The body's own retcode becomes the result code. optInt gives 0 when it is missing, so a
		// body with no retcode counts as success.
		orderPayQueryResult.retcode = body.optInt("retcode");
		orderPayQueryResult.retmsg = body.optString("retmsg");

		if(body.optInt("retcode") == 0){
			
			orderPayQueryResult.order_exist = body.optInt("order_exist");
			// order_exist must be exactly 1. A value of 0, a missing field or a value such as 2
			// gives ORDER_NOT_EXIST, and the value is still recorded.
			if(body.optInt("order_exist") != 1){
				orderPayQueryResult.retcode = Constant.ORDER_NOT_EXIST;
				orderPayQueryResult.retmsg = "order not exist!";
				return orderPayQueryResult;
			}
			
			orderPayQueryResult.ykt_trx_id = body.optString("ykt_trx_id");
			orderPayQueryResult.order_id = body.optString("order_id");
			orderPayQueryResult.order_time = body.optString("order_time");
			orderPayQueryResult.card_id = body.optString("card_id");
			orderPayQueryResult.city_id = body.optString("city_id");
			
			// optInt turns a missing or non-numeric fee into 0.
			orderPayQueryResult.total_fee = body.optInt("total_fee");
			orderPayQueryResult.collect_fee = body.optInt("collect_fee");
			orderPayQueryResult.discount_fee = body.optInt("discount_fee");
			orderPayQueryResult.compensation_fee = body.optInt("compensation_fee");
			
			orderPayQueryResult.exp_type = body.optInt("exp_type");
			orderPayQueryResult.charge_type = body.optInt("charge_type");
			// status is kept as text, as the body gives it.
			orderPayQueryResult.status = body.optString("status");
			orderPayQueryResult.desc = body.optString("desc");

		}
		
		return orderPayQueryResult;
		
	}

	
}
