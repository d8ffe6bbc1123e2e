/*
 * Pushes one metro trip record. The MetroTripInfo is turned into JSON, an endpoint is chosen from
 * DEBUG_TAG and SECURE_TAG, and the JSON text is sent as the request body through NetUtils. Only
 * retcode and retmsg come back; no response data is parsed.
 */
package com.tencent.ccmsdk.logic.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.entity.MetroTripInfo;
import com.tencent.ccmsdk.logic.utils.NetUtils;

//行程数据推送
public class MetroTripInfoPushModel {
    public static class TripInfoPushResult{
        //返回参数
        public int retcode;
        public String retmsg;
    }

    /**
     * No network call is made unless ykt_id and version are non-empty and toJson returns a
     * non-null object.
     */
    public TripInfoPushResult pushTripInfo(String ykt_id, String version, MetroTripInfo tripinfo, boolean isSign, boolean isEncrypt){
        TripInfoPushResult result = new TripInfoPushResult();

        if (ykt_id == null || version == null
                || ykt_id.length() == 0 || version.length() == 0) {
            result.retcode = Constant.REQUEST_PARAM_ERR;
            result.retmsg = "request param err!";
            return result;
        }

        JSONObject bodyJson = new JSONObject();
        try {
            //构造出行信息
            bodyJson = tripinfo.toJson();
            // A null from toJson and a JSONException both lead to the same REQUEST_PARAM_ERR
            // result.
            if(bodyJson == null){
                result.retcode = Constant.REQUEST_PARAM_ERR;
                result.retmsg = "请求参数错误";
                return result;
            }
        } catch (JSONException e) {
            result.retcode = Constant.REQUEST_PARAM_ERR;
            result.retmsg = "请求参数错误";
            return result;
        }

        String url = "";
        if(Constant.DEBUG_TAG == 1){
            //测试环境
            if(Constant.SECURE_TAG == 1){
                //安全接入
                url = Constant.CGI_PUSH_METRO_TRIP_INFO_SX;
            }
            else{
                //无安全接入
                url = Constant.CGI_PUSH_METRO_TRIP_INFO_SX_NS;
            }
        }
        else{
            //线上环境
            if(Constant.SECURE_TAG == 1){
                //安全接入
                url = Constant.CGI_PUSH_METRO_TRIP_INFO;
            }
            else{
                //无安全接入
                url = Constant.CGI_PUSH_METRO_TRIP_INFO_NS;
            }
        }

        /** 发送请求 **/
        NetUtils netUtils = NetUtils.getInstance();
        // The JSON text is the body and no extra parameters are sent, the opposite of the order
        // models, which send extParam with a null body.
        NetUtils.ResponseContext resp = netUtils.send("pushTripInfo", ykt_id, version, url, bodyJson.toString(), null,isSign, isEncrypt);
        if(resp==null){
            result.retcode = Constant.PROGRAM_ERR;
            result.retmsg = "system error";
            return result;
        }

        // The transport code is passed straight through, so retcode 0 from send is the only
        // success signal.
        result.retcode = resp.retcode;
        result.retmsg = resp.retmsg;

        return result;
    }

}
