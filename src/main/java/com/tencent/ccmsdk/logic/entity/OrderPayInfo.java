/*
 * Holds the fields of one charge order and turns them into either a string map for a form-style
 * request (toHashMap) or a JSON object (toJson). Both methods first check the required fields.
 * They then overwrite discount_fee with total_fee minus collect_fee and set compensation_fee to
 * zero, so after either call those two fields hold computed values, not caller input. Each
 * ChargeData entry is serialized through toBinData, and a single null result makes the whole
 * conversion return null. The map carries the timestamp as epoch seconds, while the JSON carries
 * it as a local "yyyy-MM-dd HH:mm:ss" string.
 */
package com.tencent.ccmsdk.logic.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class OrderPayInfo {
    public String                ykt_id           = "";
    public String                ykt_sub_id         = "";
    public String                ykt_sub_sign       = "";
    public String                ykt_trx_id       = "";
    public String                card_id         = "";
    public String                city_id         = "";
    public int                   total_fee       = 0;
    public int                   collect_fee      = 0;
    public int                   discount_fee     = 0;
    public int                   compensation_fee  = 0;
    public String                ykt_trx_desc    = "";
    public int                   exp_type        = 0;
    public String                charge_type     = "";
    public ArrayList<ChargeData> charge_data       = new ArrayList<ChargeData>();
    public String                ts              = "";
    public String                version         = "3.0";
    public String                sign_type        = "sha1withrsa";

    public int                   refund_fee      = 0;
    public String                ykt_refund_id     = "";
    public String                refund_desc     = "";

    public ArrayList<String>     record          = new ArrayList<String>();

    /**
     * Returns null on any failed check. When the checks pass, it copies ykt_uin into ykt_id as a
     * side effect, which also lets a later toJson call pass its own ykt_id check.
     */
    public HashMap<String,String> toHashMap(String ykt_uin) {
        if (Utils.isEmpty(ykt_trx_id) || Utils.isEmpty(card_id) || total_fee < 0 || collect_fee < 0 ||  Utils.isEmpty(ykt_trx_desc) ||
                Utils.isEmpty(charge_type) || null == charge_data || charge_data.size() == 0 ) {
            return null;
        }

        // Values set by the caller are discarded here. For example, total_fee 500 and collect_fee
        // 450 give discount_fee 50 and compensation_fee 0.
        discount_fee = total_fee - collect_fee;
        compensation_fee = 0;

        if (total_fee != discount_fee + compensation_fee + collect_fee) {
            return null;
        }

        // This check is stricter than the first one, which allowed zero: both fees must be at
        // least 1 here. A negative discount_fee means collect_fee is larger than total_fee, for
        // example total 300 and collect 500 give -200, and that is rejected too.
        if (0 >= total_fee || 0 >= collect_fee) {
            Constant.LogDebug("err_msg : total_fee and collect_fee  cannot be 0 \n");
            return null;

        } else if (0 > discount_fee || 0 > compensation_fee) {
            return null;
        }

        // ykt_id is only changed once every check has passed, so a rejected call leaves it as it
        // was.
        this.ykt_id = ykt_uin;
        HashMap<String,String> postMap = new HashMap<String, String>();

        postMap.put("ykt_id", ykt_uin);
        // The two optional sub fields are left out of the map when empty rather than sent as empty
        // strings, while city_id is always put, even when empty.
        if (!Utils.isEmpty(ykt_sub_id)) {
            postMap.put("ykt_sub_id", ykt_sub_id);
        }
        if (!Utils.isEmpty(ykt_sub_sign)) {
            postMap.put("ykt_sub_sign", ykt_sub_sign);
        }
        postMap.put("ykt_trx_id", ykt_trx_id);
        postMap.put("card_id", card_id);
        postMap.put("city_id", city_id);
        postMap.put("total_fee", String.valueOf(total_fee));
        postMap.put("collect_fee", String.valueOf(collect_fee));
        postMap.put("discount_fee", String.valueOf(discount_fee));
        postMap.put("compensation_fee", String.valueOf(compensation_fee));
        postMap.put("ykt_trx_desc", ykt_trx_desc);
        postMap.put("exp_type", String.valueOf(exp_type));
        postMap.put("charge_type", charge_type);

        if (null != charge_data && 0 != charge_data.size()) {
            // 添加<charge_data>部分
            JSONArray arrayParam = new JSONArray();
            Iterator<ChargeData> arrayIter = charge_data.iterator();
            while (arrayIter.hasNext()) {
                String binData = arrayIter.next().toBinData();
                // A single null from toBinData throws away the partly built map.
                if (binData == null) {
                    return null;
                }
                arrayParam.put(binData);
            }

            // The map holds only strings, so the array goes in as its JSON text, for example
            // ["x","y"].
            postMap.put("charge_data", arrayParam.toString());
        }
        long currentTime = System.currentTimeMillis();
        // Milliseconds divided by 1000, with the fraction truncated, gives whole epoch seconds.
        postMap.put("ts", String.valueOf(currentTime / 1000));
        postMap.put("version", version);
        postMap.put("sign_type", sign_type);


        return postMap;
    }

    /** <br/>
     * 动作描述:
     * 生成Json数据格式
     *
     * @return
     * 返回类型:JSONObject
     */
    public JSONObject toJson() {
        // Unlike toHashMap, this requires ykt_id to be set already, either directly or by an
        // earlier toHashMap call. It also requires a non-empty city_id.
        if (Utils.isEmpty(ykt_id) || Utils.isEmpty(ykt_trx_id) || Utils.isEmpty(card_id) || Utils.isEmpty(city_id) ||
                total_fee < 0 || collect_fee < 0 || Utils.isEmpty(ykt_trx_desc) || Utils.isEmpty(ykt_trx_desc) ||
                Utils.isEmpty(charge_type) || null == charge_data || charge_data.size() == 0 ) {
            return null;
        }

        discount_fee = total_fee - collect_fee;
        compensation_fee = 0;

        if (total_fee != discount_fee + compensation_fee + collect_fee) {
            return null;
        }

        // Zero fees pass here, unlike toHashMap. For example, total 0 and collect 0 give discount
        // 0 and are accepted.
        if (0 > total_fee || 0 > collect_fee || 0 > discount_fee
                || 0 > compensation_fee) {
            return null;
        }

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("ykt_id", ykt_id);
            if  (!Utils.isEmpty(ykt_sub_id)) {
                jsonParam.put("ykt_sub_id", ykt_sub_id);
            }
            if  (!Utils.isEmpty(ykt_sub_sign)) {
                jsonParam.put("ykt_sub_sign", ykt_sub_sign);
            }
            jsonParam.put("ykt_trx_id", ykt_trx_id);
            jsonParam.put("card_id", card_id);
            jsonParam.put("city_id", city_id);
            // Fees are written as JSON numbers here, whereas the map version writes them as
            // strings.
            jsonParam.put("total_fee", total_fee);
            jsonParam.put("collect_fee", collect_fee);
            jsonParam.put("discount_fee", discount_fee);
            jsonParam.put("compensation_fee", compensation_fee);
            jsonParam.put("ykt_trx_desc", ykt_trx_desc);
            jsonParam.put("exp_type", exp_type);
            jsonParam.put("charge_type", charge_type);

            if (charge_data.size() != 0) {
                JSONArray arrayData = new JSONArray();
                Iterator<ChargeData> arrayIter = charge_data.iterator();
                while (arrayIter.hasNext()) {
                    String aDataParam = arrayIter.next().toBinData();
                    if (aDataParam == null) {
                        return null;
                    }
                    arrayData.put(aDataParam);
                }
                jsonParam.put("charge_data", arrayData);
            }

            // A new formatter is built on each call and uses the JVM default time zone, so the ts
            // text depends on where the code runs.
            SimpleDateFormat sFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date dt = new Date();
            long currentTime = System.currentTimeMillis();
            dt.setTime(currentTime);
            jsonParam.put("ts", sFormat.format(dt));
            jsonParam.put("version", version);
            jsonParam.put("sign_type", sign_type);
        } catch (JSONException e) {
            System.out.print("toJson expcetion: " + e.getMessage());
            return null;
        }
        return jsonParam;
    }

}
