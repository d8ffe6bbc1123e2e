/*
 * Looks up a card id from a phone number. phoneQueryCardID encrypts the phone's bytes with AES
 * using the static AESKey and a new 16-byte array as the third argument, Base64-encodes the
 * result, and sends it as phone_encrypt. The URL is chosen by DEBUG_TAG alone. On success,
 * parseResp extracts "cardid" into QueryResult. Failures are reported through retcode and retmsg,
 * with two known service codes mapped to fixed messages.
 */
package com.tencent.ccmsdk.logic.model;

import com.tencent.ccmsdk.crypto.AES;
import com.tencent.ccmsdk.crypto.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.utils.NetUtils;

public class CardIDQueryModel {
    public static class QueryItem {
        public String mch_trx_id;
        public int total_fee;
        public int pay_fee;
        public String open_id;
        public String status;
        public String status_desc;
        public String order_time;
        public String transaction_id;
    }

    public static class QueryResult {
        public int retcode = 0;
        public String retmsg = null;
        public String cardid;
        public String requestUrl;

        public boolean isRequestSign = true;
        public String reqSignSrcParam;
        public String reqSign;
        public String requestParam;
        public String responseParam;
    }

    // 手机号加密密钥（16字节），由调用方设置
    public static String AESKey  = "<AES_KEY_PLACEHOLDER>";

    public QueryResult phoneQueryCardID(String ykt_id,
                                        String version,
                                        String phone,
                                        boolean isSignReq, boolean isSecureReq)  {
        QueryResult rst = new QueryResult();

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

        // Only null is rejected here; an empty phone string still gets encrypted and sent.
        if (null == phone) {
            rst.retcode = Constant.REQUEST_PARAM_ERR;
            rst.retmsg = "request param err!";
            return rst;
        }

        JSONObject params = new JSONObject();
        try {
            //加密phone
            byte[] phoneByte = phone.getBytes();
            byte[] aesResult = AES.encrypt_out(phoneByte,
                    AESKey.getBytes(),
                    new byte[16]);

            String phoneEncoded = Base64.encodeToString(aesResult);
            params.put("phone_encrypt", phoneEncoded);
        } catch (JSONException e) {
            rst.retcode = Constant.REQUEST_PARAM_ERR;
            rst.retmsg = "request param err!";
            return rst;
        } catch (Exception e) {
            rst.retcode = Constant.REQUEST_PARAM_ERR;
            rst.retmsg = "aes encrypt exception!";
            e.printStackTrace();
            return rst;
        }

        String url = "";
        // Only two endpoints exist here; SECURE_TAG is not consulted.
        if (Constant.DEBUG_TAG == 1) {
            url = Constant.CGI_PHONE_QUERY_CARDID_SX;
        } else {
            url = Constant.CGI_PHONE_QUERY_CARDID;
        }
        // The body is sent as JSON text and the map argument is null. The first argument is an
        // empty string here, unlike the blacklist request.
        NetUtils.ResponseContext repRst = NetUtils.getInstance().send("", ykt_id, version,
                url, params.toString(), null, isSignReq, isSecureReq);

        if (null == repRst) {
            rst.retcode = Constant.PROGRAM_ERR;
            rst.retmsg = "program exception";

            return rst;
        }

        rst.requestUrl = url;
        rst.isRequestSign = repRst.isRequestSign;
        rst.reqSignSrcParam = repRst.reqSignSrcParam;
        rst.reqSign = repRst.reqSign;
        rst.requestParam = repRst.requestParam;
        rst.responseParam = repRst.responseParam;

        if (repRst.retcode != 0 ) {
            rst.retcode = repRst.retcode;
            // These two service codes get fixed messages; any other non-zero code keeps the
            // message from the network layer.
            if (repRst.retcode == 263320002) {
                rst.retmsg = "phone号码不存在";
            } else if (repRst.retcode == 263320003) {
                rst.retmsg = "cardId不存在";
            } else {
                rst.retmsg = repRst.retmsg;
            }
        } else {
            //解析数据
            parseResp(rst, repRst.response);
        }
        return rst;
    }
    /**
     * Success requires a non-empty cardid. optString returns an empty string for a missing key, so
     * a response without "cardid" becomes RESPONSE_DATA_ERR.
     */
    public void parseResp(QueryResult rst, JSONObject repParam) {
        rst.retcode = 0;

        if (null == repParam) {
            rst.retcode = Constant.RESPONSE_DATA_ERR;
            rst.retmsg = "response data err!";
            return;
        }

        rst.cardid = repParam.optString("cardid");
        if (null == rst.cardid || rst.cardid.length() == 0) {
            rst.retcode = Constant.RESPONSE_DATA_ERR;
            rst.retmsg = "response data err!";
            return;
        }

    }
}
