/*
 * Fetches one page of blacklist entries from a remote endpoint and parses them into BlackItem
 * objects. updateBlackList checks its arguments and builds a JSON body holding the page and time
 * range. It picks one of four URLs from DEBUG_TAG and SECURE_TAG and sends the request through the
 * NetUtils singleton; parseResp then fills in the list. Outcomes are reported through
 * BlackListResult.retcode and retmsg, not exceptions. Once a response context exists, its request
 * and response trace fields are copied into the result.
 */
package com.tencent.ccmsdk.logic.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BlackListModel {
    /**
     * One parsed entry; exprie_time is read from the response key "time".
     */
    public static class BlackItem {
        public int    exprie_time     = 0;
        public String open_id;
        public String ykt_card_id;
    }

    /**
     * A retcode of 0 means success. blacklist stays null until parseResp runs, so callers should
     * check retcode before reading it.
     */
    public static class BlackListResult {
        public int retcode = 0;
        public String retmsg = null;
        public ArrayList<BlackItem> blacklist = null;
        public String requestUrl;

        public boolean isRequestSign = true;
        public String reqSignSrcParam;
        public String reqSign;
        public String requestParam;
        public String responseParam;
    }
    public BlackListResult updateBlackList(String ykt_id,
                                           String version,
                                           int page_index,
                                           int page_size,
                                           Date begin_time,
                                           Date end_time,
                                           String ykt_card_id_flag,
                                           boolean isSignReq, boolean isSecureReq) {
        BlackListResult rst = new BlackListResult();
        // A null and an empty ykt_id or version get the same error, checked in two steps.
        if (null == ykt_id || null == version) {
            rst.retcode = Constant.REQUEST_PARAM_ERR;
            rst.retmsg = "request param err!";
            return rst;
        }
        if (ykt_id.length() == 0 || version.length() == 0) {
            rst.retcode = Constant.REQUEST_PARAM_ERR;
            rst.retmsg = "request param err!";
            return rst;
        }

        // page_index may be 0, but page_size must be at least 1.
        if (page_index < 0 || page_size <= 0) {
            rst.retcode = Constant.REQUEST_PARAM_ERR;
            rst.retmsg = "request param err!";
            return rst;
        }

        // Both dates are dereferenced without a null check, so both must be non-null. Equal begin
        // and end times are accepted.
        if (end_time.getTime() < begin_time.getTime()) {
            rst.retcode = Constant.REQUEST_PARAM_ERR;
            rst.retmsg = "request param err!";
            return rst;
        }

        JSONObject params = new JSONObject();
        String beginTime = "";
        String endTime = "";
        try {
            params.put("page_index", page_index);
            params.put("page_size", page_size);
            // Both bounds are sent as local-time strings to the second.
            SimpleDateFormat dataFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            beginTime = dataFormat.format(begin_time);
            endTime = dataFormat.format(end_time);

            params.put("begin_time", beginTime);
            params.put("end_time", endTime);
            params.put("ykt_card_id_flag", ykt_card_id_flag);

        } catch (JSONException e) {
            rst.retcode = Constant.REQUEST_PARAM_ERR;
            rst.retmsg = "request param err!";
            return rst;
        }

        String url = "";
        // DEBUG_TAG selects the _SX set of endpoints and SECURE_TAG selects the variant without
        // _NS, which gives four possible URLs.
        if (Constant.DEBUG_TAG == 1) {
            if (Constant.SECURE_TAG == 1) {
                url = Constant.CGI_BLACK_LIST_SX;
            } else {
                url = Constant.CGI_BLACK_LIST_SX_NS;
            }
        } else {
            if (Constant.SECURE_TAG == 1) {
                url = Constant.CGI_BLACK_LIST;
            } else {
                url = Constant.CGI_BLACK_LIST_NS;
            }
        }
        // The body is sent as JSON text and the map argument is null. The result fields below are
        // filled in only if a context comes back.
        NetUtils.ResponseContext repRst = NetUtils.getInstance().send("blacklist", ykt_id, version,
                url, params.toString(),
                null, isSignReq, isSecureReq);
        // A null context means the network layer itself failed. requestUrl is still recorded, but
        // the trace fields stay unset.
        if (null == repRst) {
            rst.retcode = Constant.PROGRAM_ERR;
            rst.retmsg = "program exception";
            rst.requestUrl = url;

            return rst;
        }
        rst.requestUrl = url;
        rst.isRequestSign = repRst.isRequestSign;
        rst.reqSignSrcParam = repRst.reqSignSrcParam;
        rst.reqSign = repRst.reqSign;
        rst.requestParam = repRst.requestParam;
        rst.responseParam = repRst.responseParam;

        // A non-zero code from the network layer is passed through unchanged and the response is
        // not parsed.
        if (repRst.retcode != 0) {
            rst.retcode = repRst.retcode;
            rst.retmsg = repRst.retmsg;
        } else {
            //解析数据
            parseResp(rst, repRst.response);
        }
        return rst;
    }
    /**
     * Resets retcode to 0 and sets an empty list first, so a successful response with no entries
     * yields an empty list rather than null.
     */
    public void parseResp(BlackListResult rst, JSONObject repParam) {
        rst.retcode = 0;
        rst.blacklist = new ArrayList<BlackItem>();

        if (null == repParam) {
            rst.retcode = Constant.RESPONSE_DATA_ERR;
            rst.retmsg = "response data err!";
            return;
        }

        // optInt gives 0 when "num" is missing, so a response without a count yields an empty list
        // and no error, even if black_list is present.
        int num = repParam.optInt("num");
        if (num > 0) {
            // black_list is read as text and parsed again, which works whether the server sends a
            // JSON array or a string holding one.
            String listStr = repParam.optString("black_list");
            try {
                JSONArray jsonArrayList = new JSONArray(listStr);
                if (null != jsonArrayList && jsonArrayList.length() > 0) {
                    for (int index = 0; index < jsonArrayList.length(); index++) {
                        BlackItem item = new BlackItem();
                        // getJSONObject throws if an element is not an object. The catch below
                        // then sets an error, but entries added before the bad element stay in the
                        // list.
                        JSONObject jsObj = jsonArrayList.getJSONObject(index);
                        item.exprie_time = jsObj.optInt("time");
                        item.open_id = jsObj.optString("open_id");
                        item.ykt_card_id = jsObj.optString("ykt_card_id");
                        rst.blacklist.add(item);
                    }

                }
            }catch (JSONException e) {
                rst.retcode = Constant.RESPONSE_DATA_ERR;
                rst.retmsg = "response data err!";
            }
        }
    }
}
