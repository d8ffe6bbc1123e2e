/*
 * Defines the two request methods with numeric codes and a process-wide counter for request ids.
 */
package com.tencent.ccmsdk.net;

public class HttpUtils {
	public enum HttpMethod {
		GET(0), POST(1);
		
		private int value = 0;

	    private HttpMethod(int value) {
	        this.value = value;
	     }

	    /**
	     * Overloads the enum's generated valueOf(String); any number other than 0 or 1 returns
	     * null.
	     */
	    public static HttpMethod valueOf(int value) {
	        switch (value) {
	        case 0:
	            return GET;
	        case 1:
	            return POST;
	        default:
	            return null;
	        }
	     }

	     public int value() {
	         return this.value;
	     }

	}
	
	protected static int mUniqueId = 0;
	
	/**
	 * Synchronized so concurrent callers get distinct ids, starting at 0 and wrapping to negative
	 * after Integer.MAX_VALUE.
	 */
	public synchronized static int getUniqueId() {
		return mUniqueId++;
	}
}
