/*
 * Collects one metro trip record as public string fields and builds a JSON object from it: toJson
 * returns null unless all eight required fields are non-empty, copies those values unchanged, and
 * adds each optional field only when it has a value.
 */
package com.tencent.ccmsdk.logic.entity;

import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.ccmsdk.logic.utils.Utils;

public class MetroTripInfo {
	public String record_report_time; // required 上报时间戳
	public String ykt_card_id; // required 一卡通id
	public String action_id; // required CCM内部行为id
	/**
	 * card_id is never checked and is written under the key open_id; org.json's put drops the key
	 * when the value is null.
	 */
	public String card_id;
	public String action_src; // required 业务来源
	public String ticket_seqno; // optional 刷卡流水号
	public String record; // optional 刷卡记录

	public String scan_time; // required 刷卡时间
	public String scan_type; // required 刷卡类型
	public String biz_subject; // optional
	public String biz_time; // optional
	public String biz_amount; // optional

	public String station_id; // required 站点id
	/**
	 * line_id, device_id and line_name are optional: toJson includes each only when non-empty.
	 */
	public String line_id;
	public String device_id;
	public String station_name; // required 站点名称
	public String line_name;

	/**
	 * A null result means one of the eight required fields was empty, so callers must check for it
	 * before using the object; JSONException can only come from the put calls.
	 */
	public JSONObject toJson() throws JSONException {
		if (Utils.isEmpty(ykt_card_id) || Utils.isEmpty(action_id)
				|| Utils.isEmpty(action_src) || Utils.isEmpty(station_id)
				|| Utils.isEmpty(station_name) || Utils.isEmpty(scan_time)
				|| Utils.isEmpty(scan_type) || Utils.isEmpty(record_report_time)) {
			return null;
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ykt_card_id", ykt_card_id);
		jsonObject.put("open_id", card_id);
		jsonObject.put("action_id", action_id);
		jsonObject.put("action_src", action_src);
		if (!Utils.isEmpty(ticket_seqno)) {
			jsonObject.put("ticket_seqno", ticket_seqno);
		}
		if (!Utils.isEmpty(line_id)) {
			jsonObject.put("line_id", line_id);
		}
		if (!Utils.isEmpty(line_name)) {
			jsonObject.put("line_name", line_name);
		}
		jsonObject.put("station_id", station_id);
		jsonObject.put("station_name", station_name);
		if (!Utils.isEmpty(device_id)) {
			jsonObject.put("device_id", device_id);
		}
		jsonObject.put("scan_time", scan_time);
		jsonObject.put("scan_type", scan_type);
		if (!Utils.isEmpty(biz_amount)) {
			jsonObject.put("biz_amount", biz_amount);
		}
		if (!Utils.isEmpty(biz_subject)) {
			jsonObject.put("biz_subject", biz_subject);
		}
		if (!Utils.isEmpty(biz_time)) {
			jsonObject.put("biz_time", biz_time);
		}
		if (!Utils.isEmpty(record)) {
			jsonObject.put("record", record);
		}
		jsonObject.put("record_report_time", record_report_time);
		return jsonObject;
	}
}
