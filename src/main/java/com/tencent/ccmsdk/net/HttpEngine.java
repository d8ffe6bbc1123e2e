/*
 * Sends one HTTP or HTTPS request per doRequest call through HttpURLConnection and reports the
 * outcome in an HttpResponseData result code instead of throwing. Parameters are encoded as a form
 * query string, or as a JSON object when the trade type equals Constant.TRADE_TYPE; GET appends
 * them to the URL and POST writes them as the body. The body goes to an IHttpContentHandler:
 * octet-stream responses hand the live stream and connection to the caller, and any other type is
 * parsed and then closed. The connection is kept in a field so cancel() can disconnect it from
 * another thread, and the cancel flag is never reset.
 */
package com.tencent.ccmsdk.net;

import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.utils.Utils;
import com.tencent.ccmsdk.net.HttpUtils.HttpMethod;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpEngine {

	private static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Milliseconds: 30 s to connect and 15 s between reads, used when a constructor is given 0.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 30 * 1000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 15 * 1000;

	/**
	 * Shared with cancel(); cleared after each request except when an octet-stream response is
	 * handed to the caller.
	 */
	private HttpURLConnection mConnection;
	private volatile boolean isClosed = false;
    private int mRequestId;
    private int mSocketTimeout = DEFAULT_SOCKET_TIMEOUT;
    private int mConnectTimeout = DEFAULT_CONNECT_TIMEOUT;
    /**
     * Null means a direct connection.
     */
    private Proxy mProxy;
	public static final int NONE_ERROE = 0;
	public static final int USER_CANCEL = 1;
	public static final int INTERNAL_EXCEPTION = 2;
	public static final String TAG = "HttpEngine";
	
	/**
	 * Returns this for chaining; an empty address or a port of 0 or less leaves any earlier proxy
	 * in place rather than clearing it.
	 */
	public HttpEngine SetProxy(String proxyAddr, int port){
		if (!Utils.isEmpty(proxyAddr) && port > 0){
			InetSocketAddress saddr = new InetSocketAddress(proxyAddr, port);
			mProxy = new Proxy(Proxy.Type.HTTP, saddr);	
			return this;
		}
		else{
			return this;
		}
		
	}
	
	/**
	 * Zero keeps the default, so HttpEngine(0, 5000) connects with 30000 ms and reads with 5000
	 * ms.
	 */
	public HttpEngine(int conntimeout, int soctimeout) {
		if (conntimeout != 0)
			mConnectTimeout = conntimeout;
		if (soctimeout != 0)
			mSocketTimeout = soctimeout;
	}

	public HttpEngine(int requestId, int conntimeout, int soctimeout) {
		this(conntimeout,soctimeout);
		mRequestId = requestId;
	}

	public HttpEngine() {

	}

	/**
	 * tradeType is null, so parameters are always form-encoded.
	 */
	public <T> HttpResponseData<T> get(String url,HashMap<String, String> params, HashMap<String, String> header,
			boolean redirect, IHttpContentHandler<T> contentProcessor) {
		return doRequest(null,url, HttpMethod.GET, params, header, redirect, contentProcessor);
	}

	public <T> HttpResponseData<T> post(String url,HashMap<String, String> params, HashMap<String, String> header,
			boolean redirect, IHttpContentHandler<T> contentProcessor) {
		return doRequest(null,url,HttpMethod.POST, params, header, redirect, contentProcessor);
	}

	public <T> HttpResponseData<T> doRequest(String tradeType,String url, HttpMethod method, HashMap<String, String> params,
			HashMap<String, String> header, boolean redirect, IHttpContentHandler<T> content) {
		
		String realParam = "";
		HttpResponseData<T> response = new HttpResponseData<T>();
		// Starts as CODE_OK and is overwritten by the first check or exception that fails.
		response.mResultCode = HttpResponseCode.CODE_OK;

		if(Utils.isEmpty(url)) {
			response.mResultCode = HttpResponseCode.CODE_URL_EMPTY;
			return response;
		}
		
		// A cancelled engine returns before any connection is opened.
		if (isClosed) {
			response.mResultCode = HttpResponseCode.CODE_CANCELED;
			return response;
		}
		
		InputStream inputStream = null;

		if(checkTradeType(tradeType)){
			realParam = encodeParametersToJson(params, DEFAULT_ENCODING);
		}
		else{
			realParam = encodeParameters(params, DEFAULT_ENCODING);
		}
		
		Constant.LogDebug(String.format("req url: %s; real request param:%s\n\n",url,realParam));
		
		// Stores the encoded parameters before they are appended to a GET URL.
		response.requestParam = realParam;
		if (method == HttpMethod.GET && !Utils.isEmpty(realParam)) {
			if(url.contains("?"))
				url = url + "&" + realParam;
			else
				url = url + "?" + realParam;
		}
		try {
			URL requestUrl = new URL(url);
			
			String protocol = requestUrl.getProtocol().toLowerCase(Locale.getDefault());
			if (protocol.equals("https")) {
				if (mProxy != null)
					mConnection = (HttpsURLConnection) requestUrl.openConnection(mProxy);
				else
					mConnection = (HttpsURLConnection) requestUrl.openConnection();
			}
			else {
				if (mProxy != null)
					mConnection = (HttpURLConnection) requestUrl.openConnection(mProxy);
				else
					mConnection = (HttpURLConnection) requestUrl.openConnection();
			}

			if (method == HttpMethod.GET) {
				mConnection.setRequestMethod("GET");

				// GET with a handler keeps the connection defaults for these flags.
				if (content == null) {
					mConnection.setDoOutput(false);
					mConnection.setDoInput(true);
					mConnection.setUseCaches(false);
				}
			} else if (method == HttpMethod.POST) {
				mConnection.setRequestMethod("POST");
				mConnection.setDoOutput(true);
				mConnection.setDoInput(true);
				mConnection.setUseCaches(false);
			}

			mConnection.setInstanceFollowRedirects(redirect);
			mConnection.setAllowUserInteraction(false);
			mConnection.setConnectTimeout(mConnectTimeout);
			mConnection.setReadTimeout(mSocketTimeout);
			mConnection.addRequestProperty("Accept-Charset", "UTF-8");

			mConnection.addRequestProperty("Accept-Encoding", "gzip,deflate");
			// setRequestProperty replaces any value, so Host is always Constant.HOST regardless of
			// the URL; caller headers below use addRequestProperty, which adds values alongside
			// existing ones.
			mConnection.setRequestProperty("Host", Constant.HOST);
			
			if (null != header) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					mConnection.addRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// Second cancel check, after setup but before any network I/O.
			if (isClosed) {
				response.mResultCode = HttpResponseCode.CODE_CANCELED;
				return response;
			} else {
				if (method == HttpMethod.POST) {
					// A POST with no parameters sends no body; getResponseCode then opens the
					// connection itself.
					if (!Utils.isEmpty(realParam)) {
						OutputStream outstream = mConnection.getOutputStream();
						PrintWriter out = new PrintWriter(new OutputStreamWriter(outstream, DEFAULT_ENCODING));
						// 把参数写入流中
						out.print(realParam);
						out.flush();

						outstream.close();
						out.close();
					}
				} else {
					mConnection.connect();
				}
				// Blocks until the status line arrives, bounded by the read timeout.
				int statusCode = mConnection.getResponseCode();
				response.mStatusCode = statusCode;
				response.mHeaderFields = mConnection.getHeaderFields();
				response.mContentEncoding = mConnection
						.getContentEncoding();
				response.mContentType = mConnection.getContentType();
				response.mContentRange = mConnection
						.getHeaderField("Content-Range");
				response.mContentLength = mConnection.getContentLength();
				
				// Statuses of 400 and above use the error stream, which can be null when the
				// server sent no body.
				if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
					inputStream = mConnection.getInputStream();
				} else {
					inputStream = mConnection.getErrorStream();
				}
				
				// Taken after the response, so it reflects any followed redirect.
				response.mURL = mConnection.getURL().toString();
				if (null != content) {
					// Exact string match: "application/octet-stream; charset=x" goes to
					// handleContent instead.
					if ("application/octet-stream"
							.equals(response.mContentType)) {
						// The caller now owns both the stream and the connection and must close
						// them; cancel() can still disconnect it through mConnection.
						InputStream handleStream = content.handleStream(
								statusCode, response, inputStream);
						response.mInStream = handleStream;
						response.mConnection = mConnection;
					} else {
						T contentObject = content.handleContent(statusCode,
								response, inputStream);
						response.mContent = contentObject;
					}
				}
			}

		}catch (UnknownHostException e) {
			// These IOException subclasses must be caught before the general IOException below,
			// which would otherwise receive them.
			response.mResultCode = HttpResponseCode.CODE_UNKNOWN_HOST_EXCEPTION;
			response.mException = e;

		} catch (MalformedURLException e) {
			response.mResultCode = HttpResponseCode.CODE_URL_ERROR;
			response.mException = e;

		} catch (ProtocolException e) {
			response.mResultCode = HttpResponseCode.CODE_CLIENT_PROTOCOL_EXCEPTION;
			response.mException = e;

		} catch (SocketTimeoutException e) {
			response.mResultCode = HttpResponseCode.CODE_SOCKET_TIMEOUT_EXCEPTION;
			response.mException = e;

		} catch (IOException e) {
			response.mResultCode = HttpResponseCode.CODE_SOCKET_IO_EXCEPTION;
			response.mException = e;

        } catch (Exception e){
            response.mResultCode = HttpResponseCode.CODE_EXCEPTION;
            response.mException = e;

        } finally {
			// 流式响应的连接和流交给调用方，不在这里关闭
			if (response.mContentType == null
					|| !response.mContentType.equals("application/octet-stream")) {
				// mContentType is still null when an exception occurs before headers are read, so
				// cleanup runs then too.
				try {
					if (null != inputStream) {
						inputStream.close();
					}
					if (null != mConnection) {
						mConnection.disconnect();
					}
					// Clearing the field stops a later cancel() from touching a finished request.
					mConnection = null;
				} catch (IOException ex) {
				}
			}
		}

		return response;
	}

	
	private static boolean checkTradeType(String tradeType) {
		// A null tradeType gives false because equals is called on the constant.
		if(Constant.TRADE_TYPE.equals(tradeType)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Skips entries with a null or empty key, sends a null value as empty, and URL-encodes both
	 * sides, so {"a b":"x&y"} becomes "a+b=x%26y"; pairs follow HashMap order, and null or empty
	 * params give "".
	 */
	private String encodeParameters(HashMap<String, String> params, String paramsEncoding) {
		StringBuilder encodedParams = new StringBuilder("");
		if (params != null && !params.isEmpty()) {
			Set<Entry<String, String>> entries = params.entrySet();
			for (Entry<String, String> en : entries) {
				if (en != null && !Utils.isEmpty(en.getKey())) {
					try {
						String val = "";
						if(en.getValue() != null)
							val = en.getValue();
						// Puts '&' only between pairs, never before the first.
						if (encodedParams.length() != 0) {
							encodedParams.append('&');
						}
						encodedParams.append(URLEncoder.encode(en.getKey(), paramsEncoding));
						encodedParams.append("=");
						encodedParams.append(URLEncoder.encode(val, paramsEncoding));

					} catch (UnsupportedEncodingException ex) {
					}
				}
			}
		}
			return encodedParams.toString();
	}

	/**
	 * Builds a flat JSON object by hand: keys are written unescaped, values are quoted with
	 * JSONObject.quote except charge_data, so {"id":"7","charge_data":"[1]"} yields
	 * {"id":"7","charge_data":[1]} in HashMap order; null or empty params give "".
	 */
	private String encodeParametersToJson(HashMap<String, String> params, String paramsEncoding) {
		StringBuilder encodedParams = new StringBuilder("");
		if (params != null && !params.isEmpty()) {
			Set<Entry<String, String>> entries = params.entrySet();
			encodedParams.append('{');
			for (Entry<String, String> en : entries) {
				if (en != null && !Utils.isEmpty(en.getKey())) {
					encodedParams.append('\"');
					String val = "";
					if(en.getValue() != null)
						val = en.getValue();
					encodedParams.append(en.getKey());
					encodedParams.append('\"');
					encodedParams.append(":");
					// charge_data 的值原样写入，不加引号
					if(!"charge_data".equals(en.getKey())){
						val = JSONObject.quote(val);
					}
					encodedParams.append(val);

					encodedParams.append(",");
				}
			}
			// Drops the comma after the last pair.
			encodedParams.deleteCharAt(encodedParams.length()-1);
			encodedParams.append('}');
			System.out.println(encodedParams.toString());
		}
		return encodedParams.toString();
	}

	private void writeStream(OutputStream os, InputStream input) throws IOException {
		BufferedInputStream in = new BufferedInputStream(input);
		int readBytes = 0;
		byte[] buf = new byte[8192];

		while ((readBytes = in.read(buf)) != -1) {
			os.write(buf, 0, readBytes);
		}
		os.flush();
		try {
			os.close();
		} catch (IOException e) {

		}
		try {
			in.close();
		} catch (IOException e) {

		}
		try {
			input.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Sets the flag before disconnecting so doRequest's checks see it; a request already past the
	 * second check is not marked CODE_CANCELED and ends with whatever exception the disconnect
	 * causes.
	 */
	public void cancel() {

		try {
			isClosed = true;
			if(null != mConnection) {
				mConnection.disconnect();
			}

		} catch (Exception e) {
		}

	}

	public boolean isClosed() {
		return isClosed;
	}


}
