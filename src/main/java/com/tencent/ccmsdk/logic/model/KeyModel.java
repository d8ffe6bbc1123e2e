/*
 * Downloads a key list for one ykt_id. downloadKey checks its arguments, picks one of four
 * endpoint constants from DEBUG_TAG and SECURE_TAG, and sends the request through the NetUtils
 * singleton. It then copies the signing and debug fields into a KeyResult. On transport success,
 * parseResp unwraps the body in two layers: enc_key is RSA-decrypted with the second byte array
 * stored for that ykt_id in the NetUtils key storage and Base64-decoded into a 16-byte AES key,
 * which then decrypts enc_key_list into a JSON array of key entries. Failures are reported through
 * retcode and retmsg, not thrown.
 */
package com.tencent.ccmsdk.logic.model;

import com.tencent.ccmsdk.crypto.AES;
import com.tencent.ccmsdk.crypto.Base64;
import com.tencent.ccmsdk.crypto.CryptoServiceImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class KeyModel {
	/**
	 * retcode 0 means success; keylist stays null on any return that happens before parseResp
	 * runs.
	 */
	public static class KeyResult{
		//返回参数
		public int retcode;
		public String retmsg;
		
		//返回数据
		public ArrayList<Keyinfo> keylist;
		
		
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
	
	public class Keyinfo{
		public int key_id;
		public int key_type;
		public String key_value;
	}
	

	/*
	* 密钥下载
	*/
	public KeyResult downloadKey(String ykt_id, String version,boolean isSign,boolean isEncrypt){
		
		KeyResult keyResult = new KeyResult();
		if (ykt_id == null || version == null
				|| ykt_id.length() == 0 || version.length() == 0) {
			keyResult.retcode = Constant.REQUEST_PARAM_ERR;
			keyResult.retmsg = "request param err!";
			return keyResult;
		}

		String url = "";
		// Both flags are read on every call. For example, DEBUG_TAG 1 with SECURE_TAG 0 selects
		// CGI_DOWN_KEY_SX_NS.
		if(Constant.DEBUG_TAG == 1){
			//测试环境
			if(Constant.SECURE_TAG == 1){
				//安全接入
				url = Constant.CGI_DOWN_KEY_SX;
			}
			else{
				//无安全接入
				url = Constant.CGI_DOWN_KEY_SX_NS;
			}
		}
		else{
			//线上环境
			if(Constant.SECURE_TAG == 1){
				//安全接入
				url = Constant.CGI_DOWN_KEY;
			}
			else{
				//无安全接入
				url = Constant.CGI_DOWN_KEY_NS;
			}
		}
		

		/** 发送请求 **/
		NetUtils netUtils = NetUtils.getInstance();
		// Sends an empty body and no extra parameters; the request is labelled "downloadKey".
		NetUtils.ResponseContext resp = netUtils.send("downloadKey", ykt_id, version, url, "", null,isSign, isEncrypt);
		if(resp==null){
			keyResult.retcode = Constant.PROGRAM_ERR;
			keyResult.retmsg = "program exception";
			return keyResult;
		}
		// The debug fields are copied before the retcode check, so callers see them on transport
		// failures too; only the null-response path above leaves them unset.
		keyResult.requestUrl = url;
		keyResult.isRequestSign = resp.isRequestSign;
		keyResult.reqSignSrcParam = resp.reqSignSrcParam;
		keyResult.reqSign = resp.reqSign;
		keyResult.requestParam = resp.requestParam;
		keyResult.responseParam = resp.responseParam;

		if(resp.retcode != 0){
			keyResult.retcode = resp.retcode;
			keyResult.retmsg = resp.retmsg;
			return keyResult;
		}

		//解析 response
		parseResp(ykt_id, keyResult,resp.response);
		
		return keyResult;
	}
	
	/**
	 * Resets retcode to 0 and replaces keylist first. Every early return leaves a nonzero retcode
	 * and keeps the entries added so far.
	 */
	public void parseResp(String ykt_id, KeyResult keyResult, JSONObject body){
		//赋默认值
		keyResult.retcode = 0;
		keyResult.keylist = new  ArrayList<Keyinfo>();
		
		if(body == null){
			keyResult.retcode = Constant.RESPONSE_DATA_ERR;
			keyResult.retmsg = "response data err!";
			return;
		}

		System.out.println("response:"+body);
		//缓存
		int cache = body.optInt("cache");
		if(cache<=0){
			keyResult.retcode = Constant.RESPONSE_DATA_ERR;
			keyResult.retmsg = "response data cache err!";
			return;
		}
		
		String enc_key = body.optString("enc_key");
		byte[] rsaPublicKey = null;
		// Index 1 of the list stored under ykt_id is used as the RSA key, so the storage must
		// already hold at least two entries for this ykt_id.
		ArrayList<byte[]> keyList = NetUtils.getInstance().getkeyStorage().get(ykt_id);
		rsaPublicKey = keyList.get(1);
		//解密
		String enc_key_decrypted = CryptoServiceImpl.getInstance().RSADecrypt(enc_key, rsaPublicKey);
		byte[] enc_key_plain = Base64.decode(enc_key_decrypted);
		
		// Only a 16-byte key, the AES-128 size, is accepted; any other length stops before
		// enc_key_list is read.
		if(enc_key_plain.length != 16){
			keyResult.retcode = Constant.RESPONSE_DATA_ERR;
			keyResult.retmsg = "response data enc_key_plain length err!";
			return;
		}
		
		//AES解密
		AES aes = new AES();
		byte[] enc_key_list_cipher = Base64.decode(body.optString("enc_key_list"));
		byte[] enc_key_list_bytes;
		String enc_key_list_plain = "";
		try {
			// Any decryption exception, such as a padding error from a wrong key, is reported as
			// RESPONSE_DATA_ERR.
			enc_key_list_bytes = aes.decrypt(enc_key_list_cipher, enc_key_plain);
		} catch (Exception e) {
			keyResult.retcode = Constant.RESPONSE_DATA_ERR;
			keyResult.retmsg = "response data enc_key_list_plain err!";
			return;
		} 
		try {
			enc_key_list_plain = new String(enc_key_list_bytes,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		

		//json - 密钥列表
		//list keytype keyid keyvaue
		try {
    		JSONArray list = new JSONArray(enc_key_list_plain);
    		System.out.println("加密前的："+list.length());
    		if (list != null && list.length()>0) {
    			for (int i=0;i<list.length();i++){
    				Keyinfo keyinfo = new Keyinfo();
    				JSONObject keyItem = list.getJSONObject(i);
    				// key_id is parsed as hexadecimal, so "1a" becomes 26.
    				keyinfo.key_id = Integer.valueOf(keyItem.optString("key_id"),16);
    				keyinfo.key_type = keyItem.optInt("key_type");
    				String key_value = keyItem.optString("key_value");
    				// An empty key_value fails the whole result, even though earlier entries are
    				// already in keylist.
    				if(key_value == null || "".equals(key_value)){
    					keyResult.retcode = Constant.RESPONSE_DATA_ERR;
    					keyResult.retmsg = "response data key_value err!";
    					return;
    				}
    				keyinfo.key_value = key_value;
    				keyResult.keylist.add(keyinfo);
    			}
			}    
		} catch (JSONException e) {
			keyResult.retcode = Constant.RESPONSE_DATA_ERR;
			keyResult.retmsg = "response data parsing err!";
			return;
		}
	}
	

}
