/*
 * Downloads the bill file for one day and writes the raw response bytes to a file. downOrderBills
 * stores savePath in a field and builds query parameters: the day as yyyyMMdd, a timestamp in
 * seconds, version, sign_type and ykt_id. It then picks an endpoint and sends through NetUtils. On
 * success, parseResp passes the response stream and connection to inputStreamToFile, which copies
 * the stream into the file at the stored path and then disconnects. billList is not filled here;
 * the bill data ends up only in the file. Because the path is held in a field, calls made at the
 * same time on one instance share it.
 */
package com.tencent.ccmsdk.logic.model;

import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OrderBillListModel {
	/**
	 * Written by downOrderBills and read by inputStreamToFile, so it must be set before the copy
	 * starts.
	 */
	private String mSavaFilePath = "";

	public static class OrderBillsResult{
		//返回参数
		public int retcode;
		public String retmsg;


		//返回数据

		//返回记录
		public ArrayList<BillItem> billList;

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
	
	public static class BillItem{
		public String transaction_id;
		public String mch_trx_id;
		public String open_id;
		public int    pay_fee;
		public String order_time;
		public int    total_fee;
		public String status;
		public String status_desc;
	}

	/**
	 * ykt_id, version and savePath must be non-empty. Only the calendar day of timestamp, in the
	 * default time zone, is sent.
	 */
	public OrderBillsResult downOrderBills(String ykt_id, String version, Date timestamp, String savePath, boolean isSign, boolean isEncrypt){
		OrderBillsResult result = new OrderBillsResult();
		if( ykt_id == null || ykt_id.length() == 0 
				|| version == null || version.length() == 0 
				|| savePath == null || savePath.isEmpty()){
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}
		
		mSavaFilePath = savePath;
		
		HashMap<String, String> extParam = new HashMap<String, String>();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		extParam.put("bill_date", simpleDateFormat.format(timestamp));
		// Seconds since the epoch, truncated: 1700000000123 ms becomes "1700000000".
		extParam.put("ts", String.valueOf(System.currentTimeMillis()/1000));
		extParam.put("version", version);
		// sign_type is always sent as this fixed literal, whatever isSign is.
		extParam.put("sign_type", "sha1withrsa");
		extParam.put("ykt_id", ykt_id);
		
		String url = "";
			
		if(Constant.DEBUG_TAG == 1){
			//测试环境
			if(Constant.SECURE_TAG == 1){
				//安全接入
				url = Constant.CGI_ORDER_DETAIL_SX;
			}
			else{
				//无安全接入
				url = Constant.CGI_ORDER_DETAIL_SX_NS;
			}
		}
		else{
			//线上环境
			if(Constant.SECURE_TAG == 1){
				//安全接入
				url = Constant.CGI_ORDER_DETAIL;
			}
			else{
				//无安全接入
				url = Constant.CGI_ORDER_DETAIL_NS;
			}
		}
		
		/** 发送请求 **/
		NetUtils netUtils = NetUtils.getInstance();
		// Sends a null body, with every input carried in extParam; the "ccm_3.0" label is also
		// used by OrderPayQueryModel.
		NetUtils.ResponseContext resp = netUtils.send("ccm_3.0", ykt_id, version, url,null, extParam,isSign, isEncrypt);

		if(resp==null){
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
		parseResp(result, resp.responseInStream,resp.repConnection);
		return result;
	}
	
	/**
	 * retcode is reset to 0 first, so a copy that completes leaves 0 and an IOException during the
	 * copy replaces it.
	 */
	public void parseResp(OrderBillsResult orderBillsResult,InputStream inputStream, HttpURLConnection connection){
		//赋默认值
		orderBillsResult.retcode = 0;
		if(inputStream == null){
			orderBillsResult.retcode = Constant.RESPONSE_DATA_ERR;
			orderBillsResult.retmsg = "response data err!";
			return;
		}
		inputStreamToFile(orderBillsResult, inputStream, connection );
	}
	
	//流数据处理 保存到文件
	public void inputStreamToFile(OrderBillsResult orderBillsResult, InputStream inputStream, HttpURLConnection connection){
		OutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null; 
		try {
			File file = new File(mSavaFilePath);
			outputStream = new FileOutputStream(file);
			
			int len;
			int temp = 0;   //已写入的字节数
		    byte[] datas = new byte[1024*4];
		    outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
		    ByteArrayOutputStream readBuffer= new ByteArrayOutputStream();//字节数组输出流
		    
			// Reads chunks of up to 4096 bytes until read returns 0 or -1 at the end of the
			// stream.
			while ((len =inputStream.read(datas))>0){
				readBuffer.write(datas, 0, len);  //读到的内容追加到readBuffer
				// arr holds every byte read so far. Writing len bytes from offset temp writes
				// exactly the newest chunk, because temp counts the bytes already written: after a
				// 4096-byte chunk and then a 100-byte chunk, bytes 4096 to 4195 are written.
				byte[] arr = readBuffer.toByteArray(); //输出流数据拷贝给arr
			    outputStream.write(arr, temp, len);
			    temp += len;
			}
			
			outputStream.flush();

			outputStream.close();

			inputStream.close();

		} catch (IOException e) {
			orderBillsResult.retcode = Constant.RESPONSE_DATA_ERR;
			orderBillsResult.retmsg = "response data err!";
			return;
		}finally{
			if (outputStreamWriter != null) {  
				try {  
					outputStreamWriter.close();  
				} catch (IOException e) {  
					orderBillsResult.retcode = Constant.RESPONSE_DATA_ERR;
					orderBillsResult.retmsg = "response data err!";
				}  
			}  
	    	if (outputStream != null) {  
	    		try {  
	    			outputStream.close();  
				} catch (IOException e) {  
					orderBillsResult.retcode = Constant.RESPONSE_DATA_ERR;
					orderBillsResult.retmsg = "response data err!";
				}  
	    	}  
	    	// The disconnect runs on both the success and the failure path.
	    	if (connection != null) {  
	    		connection.disconnect();  
	    		connection = null;  
	    	}
			

		}
		
		
	}
	

}
