/*
 * Carries the result of one HttpEngine request: mResultCode tells whether the exchange completed,
 * mStatusCode holds the HTTP status, and mContent holds what the handler produced. For
 * octet-stream responses mInStream and mConnection are still open and belong to the caller. Header
 * lookups search the map taken from the connection.
 */
package com.tencent.ccmsdk.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HttpResponseData<T> {
	public int mStatusCode;
	public int mResultCode;
	public String mIp;
	public T mContent;//返回后的内容数据,string， json对象 。
	public String mContentEncoding;
	public long mContentLength;
	public String mContentRange;
	public String mContentType;
	public int mRequestId;
	public InputStream mInStream;
	public HttpURLConnection mConnection;
	public byte[] mExtMsg;
	public String mURL;

	public Throwable mException;
	protected Map<String, List<String>> mHeaderFields;
    public String requestParam;

	//根据字段名称，获取字段值，注意，多个值情况下，只返回第一个。如果需要完整信息，用headerToString接口
	public String getHeaderField(String name)
	{
		// Keys are compared lowercased in the default locale, so "content-type" finds
		// "Content-Type"; the null key HttpURLConnection uses for the status line is skipped.
		if(mHeaderFields != null)
		{
			Set<String> keys = mHeaderFields.keySet();
			String headMapKey = null;
			Locale locale = Locale.getDefault();
			for(String item:keys)
			{
				if(item != null &&item.toLowerCase(locale).equals(name.toLowerCase(locale)))
				{
					headMapKey = item;
					break;
				}
			}

			if(headMapKey != null && !headMapKey.equals(""))
			{
				List<String> val = mHeaderFields.get(headMapKey);
				if(val != null && val.size() > 0)
				{
					return val.get(0);
				}
			}
		}
		return null;
	}

	//返回头部信息，以字符串的格式
	public String headerToString()
	{
		if(mHeaderFields !=null)
		{
			// Uses the map's own toString, listing every value of each header.
			return mHeaderFields.toString();
		}

		return null;
	}

}
