/*
 * Callback HttpEngine uses to turn a body into a result: handleStream for octet-stream,
 * handleContent otherwise.
 */
package com.tencent.ccmsdk.net;

import java.io.InputStream;

public interface IHttpContentHandler<T> { 
	public T handleContent(int responseCode,HttpResponseData<T> data, InputStream input);
	public InputStream handleStream(int responseCode,HttpResponseData<T> data, InputStream input);
}
