/*
 * Describes a card registration at a line and station and serializes it to JSON for a request.
 * toJson returns null if any required string is empty, if expire_time is negative, or if line_name
 * or station_name fails the Utils UTF-8 check. Otherwise it emits a fixed set of keys, filling in
 * a default city_code when none is given. Integer fields start at -1 as an unset marker:
 * expire_time must be set to 0 or more, while scan_time is sent as-is, even when it is still -1.
 */
package com.tencent.ccmsdk.logic.entity;

import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.ccmsdk.logic.utils.Utils;

import java.util.ArrayList;

public class RegInfo {
    public String action_id = "";
    public String card_id = "";
    public String city_code = "";
    public String line_id = "";
    public String line_type = "";
    public String line_name = "";
    public String station_name = "";
    public String station_id = "";
    public String device_id = "";
    public int expire_time = -1;
    public String ykt_reg_id = "";
    public int scan_time = -1;
    public ArrayList<String> record = new ArrayList<String>();
    public int max_fee = -1;
    public int reg_type = -1;
    public JSONObject toJson() {
        if (Utils.isEmpty(ykt_reg_id) ||Utils.isEmpty(action_id) ||
                Utils.isEmpty(card_id) || Utils.isEmpty(line_id) ||
                Utils.isEmpty(line_type) || Utils.isEmpty(line_name) || Utils.isEmpty(station_name) ||
                Utils.isEmpty(station_id) || expire_time < 0) {
            return null;
        }

        if (!Utils.isEncodeUtf8(line_name)) {
            return null;
        }

        if (!Utils.isEncodeUtf8(station_name)) {
            return null;
        }

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("ykt_reg_id", ykt_reg_id);
            jsonParam.put("action_id", action_id);
            // 未指定城市时使用默认城市编码
            if (Utils.isEmpty(city_code)) {
                // The default is written back into the field, so it is kept for later calls on the
                // same object.
                city_code="440200";
            }
            jsonParam.put("city_code", city_code);
            jsonParam.put("card_id", card_id);
            jsonParam.put("line_id", line_id);
            jsonParam.put("line_type", line_type);
            jsonParam.put("line_name", line_name);
            jsonParam.put("station_name", station_name);
            jsonParam.put("station_id", station_id);
            jsonParam.put("scan_time", scan_time);
            jsonParam.put("expire_time", expire_time);

        } catch (JSONException e) {
            System.out.print("toJson expcetion: " + e.getMessage());
            return null;
        }
        return jsonParam;
    }
}
