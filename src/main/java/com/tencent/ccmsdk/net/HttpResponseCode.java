/*
 * Values for HttpResponseData.mResultCode, each exception type caught by HttpEngine mapping to one
 * negative code, plus JSON field names and a request-parameter error code far below that range.
 */
package com.tencent.ccmsdk.net;

public class HttpResponseCode {

	public final static String RET_CODE = "retcode";
	public final static String RET_MSG = "retmsg";
	public final static int CODE_Request_ParamErr = -800;

	/**
	 * **** 网络请求返回码 ***** (0为正确,返回码小于0为网络层错误。)
     */
	public final static int CODE_OK = 0;
	/**
	 * Codes -1 to -8 are the ones HttpEngine.doRequest assigns.
	 */
	public final static int CODE_URL_EMPTY = -1;
	public final static int CODE_CANCELED = -2;
	public final static int CODE_UNKNOWN_HOST_EXCEPTION = -3;
	public final static int CODE_URL_ERROR = -4;
	public final static int CODE_CLIENT_PROTOCOL_EXCEPTION = -5;
	public final static int CODE_SOCKET_TIMEOUT_EXCEPTION = -6;
	public final static int CODE_SOCKET_IO_EXCEPTION = -7;
	public final static int CODE_EXCEPTION = -8;
	public final static int CODE_NETWORK_UNAVAIABLE = -9;

}
