/*
 * Holds SDK-wide settings and server endpoints: mutable static switches for debug output, a proxy
 * host and port, bare host names and a trade type string, plus final endpoint URLs made by joining
 * a scheme-and-host prefix to a CGI path. The endpoints come in four parallel sets: regular paths
 * and two-way paths ending in _t, each given again under an _NS name suffix, so a caller picks a
 * set by mode and transport. LogDebug gates console output on DEBUG_LOG, and four distinct
 * negative codes close the class.
 */
package com.tencent.ccmsdk.logic.constant;

/**
 * Every member is static, so the class is used through its name and never needs an instance.
 */
public class Constant {
	/**
	 * The non-final fields such as this one are public static, so any caller can change them at
	 * runtime and the new value is seen everywhere in the process.
	 */
	public static int DEBUG_TAG = 0; 	// 调试标志
	/**
	 * Only the value 1 enables LogDebug output; 0 or any other value silences it.
	 */
	public static int DEBUG_LOG = 1;	// 控制日志打印调试
	public static String PROXY_IP = "10.123.6.34";
	/**
	 * Kept with PROXY_IP as a plain host and port pair; 443 is the standard HTTPS port.
	 */
	public static int PROXY_PORT = 443;
	public static int SECURE_TAG = 1;
	
	/*----------------------cgi--------------------------------*/
	public static String URL_PREFIX = "https://open-wlx.tenpay.com";
	/**
	 * URL_PREFIX and this HTTP counterpart are not final, but every endpoint constant is computed
	 * from them once, during class initialization, in declaration order. Reassigning a prefix
	 * later leaves every CGI_ string unchanged. Moving these declarations below the endpoints
	 * would not compile, since a static initializer cannot read a later field by its simple name.
	 */
	public static String URL_PREFIX_NS = "http://open-wlx.tenpay.com";
	/**
	 * HOST repeats the host part of both prefixes, so a host change must be made in all three
	 * places to keep them in step.
	 */
	public static String HOST = "open-wlx.tenpay.com";
	public static String HOST_WLX = "wlx.tenpay.com";	
	public static String TRADE_TYPE = "ccm_3.0";
	
	// 普通版本
	public static final String CGI_DOWN_KEY = URL_PREFIX + "/cgi-bin/key/ccm_key_query.cgi";
	/**
	 * Regular set: URL_PREFIX plus a /cgi-bin path grouped by area (key, ccm_order, notify, black,
	 * user).
	 */
	public static final String CGI_REPORT_ORDER = URL_PREFIX + "/cgi-bin/ccm_order/ccm_near_realtime_pay.cgi";
	public static final String CGI_REG_NOTIFY = URL_PREFIX + "/cgi-bin/notify/reg_data_notify.cgi";
	public static final String CGI_ORDER_DETAIL = URL_PREFIX + "/cgi-bin/ccm_order/ccm_order_bill.cgi";
	public static final String CGI_ORDER_QUERY = URL_PREFIX + "/cgi-bin/ccm_order/ccm_order_query.cgi";
	public static final String CGI_PUSH_METRO_TRIP_INFO = URL_PREFIX + "/cgi-bin/notify/trip_data_notify.cgi";
	public static final String CGI_FUND_BILL = URL_PREFIX + "/cgi-bin/ccm_order/ccm_fund_bill.cgi";
	public static final String CGI_CCM_PAY_APPLY = URL_PREFIX + "/cgi-bin/ccm_order/ccm_pay_apply.cgi";
	public static final String CGI_CCM_REFUND_APPLY = URL_PREFIX + "/cgi-bin/ccm_order/ccm_refund_apply.cgi";
	public static final String CGI_CCM_REFUND_QUERY = URL_PREFIX + "/cgi-bin/ccm_order/ccm_refund_query.cgi";
	public static final String CGI_DOWN_PUB_KEY = URL_PREFIX + "/cgi-bin/key/pub_key_query.cgi";
	public static final String CGI_DOWN_MAC_ROOT_KEY = URL_PREFIX + "/cgi-bin/key/mac_key_query.cgi";
	public static final String CGI_BLACK_LIST = URL_PREFIX + "/cgi-bin/black/black_query.cgi";
	public static final String CGI_PHONE_QUERY_CARDID = URL_PREFIX + "/cgi-bin/user/cardid_query.cgi";
	
	// 双向版本
	public static final String CGI_DOWN_KEY_SX = URL_PREFIX + "/cgi-bin/key/ccm_key_query_t.cgi";
	/**
	 * Two-way set: the same paths as the regular set with _t before .cgi, so for example
	 * ccm_key_query.cgi becomes ccm_key_query_t.cgi, and each name gains _SX.
	 */
	public static final String CGI_REPORT_ORDER_SX = URL_PREFIX + "/cgi-bin/ccm_order/ccm_near_realtime_pay_t.cgi";
	public static final String CGI_REG_NOTIFY_SX = URL_PREFIX + "/cgi-bin/notify/reg_data_notify_t.cgi";
	public static final String CGI_ORDER_DETAIL_SX = URL_PREFIX + "/cgi-bin/ccm_order/ccm_order_bill_t.cgi";
	public static final String CGI_ORDER_QUERY_SX = URL_PREFIX + "/cgi-bin/ccm_order/ccm_order_query_t.cgi";
	public static final String CGI_PUSH_METRO_TRIP_INFO_SX = URL_PREFIX + "/cgi-bin/notify/trip_data_notify_t.cgi";
	public static final String CGI_FUND_BILL_SX = URL_PREFIX + "/cgi-bin/ccm_order/ccm_fund_bill_t.cgi";
	public static final String CGI_CCM_PAY_APPLY_SX = URL_PREFIX + "/cgi-bin/ccm_order/ccm_pay_apply_t.cgi";
	public static final String CGI_CCM_REFUND_APPLY_SX = URL_PREFIX + "/cgi-bin/ccm_order/ccm_refund_apply_t.cgi";
	public static final String CGI_CCM_REFUND_QUERY_SX = URL_PREFIX + "/cgi-bin/ccm_order/ccm_refund_query_t.cgi";
	public static final String CGI_DOWN_PUB_KEY_SX = URL_PREFIX + "/cgi-bin/key/pub_key_query_t.cgi";
	public static final String CGI_DOWN_MAC_ROOT_KEY_SX = URL_PREFIX + "/cgi-bin/key/mac_key_query_t.cgi";
	public static final String CGI_BLACK_LIST_SX = URL_PREFIX + "/cgi-bin/black/black_query_t.cgi";
	public static final String CGI_PHONE_QUERY_CARDID_SX = URL_PREFIX + "/cgi-bin/user/cardid_query_t.cgi";
	
	// 普通版 No SSL
    public static final String CGI_DOWN_KEY_NS = URL_PREFIX_NS + "/cgi-bin/key/ccm_key_query.cgi";
    /**
     * Each name here is the regular name plus _NS, with the same path as its regular counterpart.
     */
    public static final String CGI_REPORT_ORDER_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_near_realtime_pay.cgi";
    public static final String CGI_REG_NOTIFY_NS = URL_PREFIX_NS + "/cgi-bin/notify/reg_data_notify.cgi";
    public static final String CGI_ORDER_DETAIL_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_order_bill.cgi";
    public static final String CGI_ORDER_QUERY_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_order_query.cgi";
    public static final String CGI_PUSH_METRO_TRIP_INFO_NS = URL_PREFIX_NS + "/cgi-bin/notify/trip_data_notify.cgi";
    public static final String CGI_FUND_BILL_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_fund_bill.cgi";
    public static final String CGI_CCM_PAY_APPLY_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_pay_apply.cgi";
    public static final String CGI_CCM_REFUND_APPLY_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_refund_apply.cgi";
    public static final String CGI_CCM_REFUND_QUERY_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_refund_query.cgi";
    public static final String CGI_DOWN_PUB_KEY_NS = URL_PREFIX + "/cgi-bin/key/pub_key_query.cgi";
    public static final String CGI_DOWN_MAC_ROOT_KEY_NS = URL_PREFIX + "/cgi-bin/key/mac_key_query.cgi";
    public static final String CGI_BLACK_LIST_NS = URL_PREFIX + "/cgi-bin/black/black_query.cgi";
	
 // 双向版 No SSL
    public static final String CGI_DOWN_KEY_SX_NS = URL_PREFIX_NS + "/cgi-bin/key/ccm_key_query_t.cgi";
    /**
     * Each name here is the two-way name plus _NS, keeping the _t paths.
     */
    public static final String CGI_REPORT_ORDER_SX_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_near_realtime_pay_t.cgi";
    public static final String CGI_REG_NOTIFY_SX_NS = URL_PREFIX_NS + "/cgi-bin/notify/reg_data_notify_t.cgi";
    public static final String CGI_ORDER_DETAIL_SX_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_order_bill_t.cgi";
    public static final String CGI_ORDER_QUERY_SX_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_order_query_t.cgi";
    public static final String CGI_PUSH_METRO_TRIP_INFO_SX_NS = URL_PREFIX_NS + "/cgi-bin/notify/trip_data_notify_t.cgi";
    public static final String CGI_FUND_BILL_SX_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_fund_bill_t.cgi";
    public static final String CGI_CCM_PAY_APPLY_SX_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_pay_apply_t.cgi";
    public static final String CGI_CCM_REFUND_APPLY_SX_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_refund_apply_t.cgi";
    public static final String CGI_CCM_REFUND_QUERY_SX_NS = URL_PREFIX_NS + "/cgi-bin/ccm_order/ccm_refund_query_t.cgi";
    public static final String CGI_DOWN_PUB_KEY_SX_NS = URL_PREFIX + "/cgi-bin/key/pub_key_query_t.cgi";
    public static final String CGI_DOWN_MAC_ROOT_KEY_SX_NS = URL_PREFIX + "/cgi-bin/key/mac_key_query_t.cgi";
    public static final String CGI_BLACK_LIST_SX_NS = URL_PREFIX + "/cgi-bin/black/black_query_t.cgi";
    
	
	/**
	 * Writes str with System.out.print, which adds no line break, so callers supply their own
	 * newline; DEBUG_LOG is read on every call, so changing it takes effect at once.
	 */
	public static void LogDebug(String str) {
		if (1 == DEBUG_LOG) { // 1：打印日志
			System.out.print(str);
		}
	}
	
	/*----------------------error code--------------------------------*/
	public static final int REQUEST_PARAM_ERR = -100;
	/**
	 * The codes count down from -100 in steps of one, so each failure kind has a distinct value; a
	 * new code would take -104.
	 */
	public static final int RESPONSE_DATA_ERR = -101;
	public static final int PROGRAM_ERR = -102;
	public static final int ORDER_NOT_EXIST = -103;
}
