/*
 * Downloads MAC root keys. downloadMacRootKey checks ykt_id and version, chooses the endpoint from
 * DEBUG_TAG and SECURE_TAG, sends through NetUtils and copies the signing and debug fields into
 * the result. On transport success, parseResp reads mac_key_list as a JSON array. It RSA-decrypts
 * each entry's mac_key with the second byte array stored for ykt_id in the NetUtils key storage
 * and keeps key_id as the text it received.
 */
package com.tencent.ccmsdk.logic.model;

import com.tencent.ccmsdk.crypto.CryptoServiceImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.util.ArrayList;

public class MacRootKeyModel {
	/**
	 * retcode can be 0 with an empty macRootKeys list, because parseResp adds nothing when num is
	 * zero or less.
	 */
	public static class MacRootKeyResult{
		//返回参数
		public int retcode;
		public String retmsg;

		public ArrayList<MacRootKey> macRootKeys;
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
	 * mac_key holds the string returned by RSADecrypt, not the text as received.
	 */
	public class MacRootKey{
		public String key_id;
		public String mac_key;
	}

	/**
	 * 下载mac根密钥
	 */
	public MacRootKeyResult downloadMacRootKey(String ykt_id, String version,boolean isSign,boolean isEncrypt){
		MacRootKeyResult result = new MacRootKeyResult();
		
		if (ykt_id == null || version == null
				|| ykt_id.length() == 0 || version.length() == 0) {
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}
		
		String url = "";
		if(Constant.DEBUG_TAG == 1){
			//测试环境
			if(Constant.SECURE_TAG == 1){
				//安全接入
				url = Constant.CGI_DOWN_MAC_ROOT_KEY_SX;
			}
			else{
				//无安全接入
				url = Constant.CGI_DOWN_MAC_ROOT_KEY_SX_NS;
			}
		}
		else{
			//线上环境
			if(Constant.SECURE_TAG == 1){
				//安全接入
				url = Constant.CGI_DOWN_MAC_ROOT_KEY;
			}
			else{
				//无安全接入
				url = Constant.CGI_DOWN_MAC_ROOT_KEY_NS;
			}
		}
		
		
		/** 发送请求 **/
		NetUtils netUtils = NetUtils.getInstance();
		// Passes a null body and no extra parameters; the request is labelled "mackey".
		NetUtils.ResponseContext resp = netUtils.send("mackey", ykt_id, version, url, null, null,isSign, isEncrypt);
		if(resp==null){
			// requestUrl is set even when no response came back, so callers can see which endpoint
			// was chosen.
			result.requestUrl = url;
			result.retcode = Constant.PROGRAM_ERR;
			result.retmsg = "program exception";
			return result;
		}
		result.requestUrl = url;
		result.isRequestSign = resp.isRequestSign;
		result.reqSignSrcParam = resp.reqSignSrcParam;
		result.reqSign = resp.reqSign;
		result.requestParam = resp.requestParam;
		result.responseParam = resp.responseParam;

		if(resp.retcode != 0){
			result.retcode = resp.retcode;
			result.retmsg = resp.retmsg;
			return result;
		}

		//解析 response
		parseResp(ykt_id, result,resp.response);
		return result;
	}
	
	public void parseResp(String ykt_id, MacRootKeyResult result,JSONObject body){
		//赋默认值
		result.retcode = 0;
		result.macRootKeys = new  ArrayList<MacRootKey>();
		if(body == null){
			result.retcode = Constant.RESPONSE_DATA_ERR;
			result.retmsg = "response data err!";
			return;
		}
		//返回密钥个数
		int num = body.optInt("num");
	
		if(num>0){
			String encData = body.optString("mac_key_list");  
			
			try {
	    		// optString returns "" when mac_key_list is missing, and "" is not a JSON array,
	    		// so this throws and the catch below reports RESPONSE_DATA_ERR.
	    		JSONArray list = new JSONArray(encData);
	    		if (list != null && list.length()>0) {
	    			for (int i=0;i<list.length();i++){
	    				MacRootKey macRootKeyInfo = new MacRootKey();
	    				JSONObject keyItem = list.getJSONObject(i);
	    				macRootKeyInfo.key_id = keyItem.optString("key_id");
	    				String mac_key = keyItem.optString("mac_key");
	    				// An empty mac_key fails the result; keys decoded before it stay in
	    				// macRootKeys.
	    				if( mac_key == null || "".equals(mac_key)){
	    					result.retcode = Constant.RESPONSE_DATA_ERR;
	    					result.retmsg = "response data err!";
	    					return;
	    				}
	    				
	    				byte[] rsaPublicKey = null;
	    				// Same lookup as in KeyModel: index 1 of the list stored for ykt_id, which
	    				// must already exist.
	    				ArrayList<byte[]> keyList = NetUtils.getInstance().getkeyStorage().get(ykt_id);
	    				rsaPublicKey = keyList.get(1);
	    				macRootKeyInfo.mac_key = CryptoServiceImpl.getInstance().RSADecrypt(mac_key, rsaPublicKey);
	    				result.macRootKeys.add(macRootKeyInfo);
	    			}
				}    
			} catch (JSONException e) {
				result.retcode = Constant.RESPONSE_DATA_ERR;
				result.retmsg = "response data err!";
				return;
			}
		}
	}

}
