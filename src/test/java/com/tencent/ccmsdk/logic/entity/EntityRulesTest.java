/*
 * Checks the validation and encoding rules of the entity classes without any network: ChargeData
 * binary packing and length, OrderPayInfo fee checks, and the required fields of RegInfo and
 * MetroTripInfo. The static builders record, order, registration and trip return valid instances
 * that the model tests reuse. Each test then breaks one field and expects null.
 */
package com.tencent.ccmsdk.logic.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class EntityRulesTest {

	/**
	 * With qrcode_type "3", the binary form includes record_data, scan_no and terminal_id, which
	 * type 0 leaves out.
	 */
	public static ChargeData record() {
		ChargeData data = new ChargeData();
		data.record_time = 1;
		data.record_type = 2;
		data.qrcode_type = "3";
		data.record_data = "AB";
		data.scan_no = "S";
		data.terminal_id = "T";
		data.station_name = "站";
		return data;
	}

	public static OrderPayInfo order(int totalFee, int collectFee) {
		OrderPayInfo info = new OrderPayInfo();
		info.ykt_trx_id = "trx-1";
		info.card_id = "card_0001";
		info.city_id = "440200";
		info.total_fee = totalFee;
		info.collect_fee = collectFee;
		info.ykt_trx_desc = "metro";
		info.charge_type = "1";
		info.charge_data.add(record());
		return info;
	}

	@Test
	public void toBinDataPacksLengthPrefixedFields() {
		// Text fields are a 2-byte big-endian length followed by their bytes, and record_time,
		// record_type and qrcode_type are 2-byte values. The head counts only the body: 6 + 10 +
		// 14 + 5 + 4 = 39, which makes 41 bytes in all, and type 0 gives 41 - 10 = 31.
		byte[] expected = { 0x00, 0x27, // body length: 39 bytes
				0x00, 0x01, 0x00, 0x02, 0x00, 0x03, // record_time, record_type, qrcode_type
				0x00, 0x02, 'A', 'B', 0x00, 0x01, 'S', 0x00, 0x01, 'T', // record_data, scan_no, terminal_id
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // trip_num .. station_id, empty
				0x00, 0x03, (byte) 0xe7, (byte) 0xab, (byte) 0x99, // station_name "站" in UTF-8
				0, 0, 0, 0 }; // longitude, latitude
		assertArrayEquals(expected, Base64.getDecoder().decode(record().toBinData()));

		ChargeData typeZero = record();
		typeZero.qrcode_type = String.valueOf(0);
		// type 0 leaves out record_data, scan_no and terminal_id: 10 bytes fewer
		assertEquals(31, Base64.getDecoder().decode(typeZero.toBinData()).length);

		ChargeData noScanNo = record();
		noScanNo.scan_no = "";
		// An empty scan_no is refused with null rather than packed as a zero-length field.
		assertNull(noScanNo.toBinData());
	}

	@Test
	public void calculateDataLenCountsRequiredAndPresentFields() {
		ChargeData data = new ChargeData();
		data.record_type = 1;
		data.record_time = 1;
		data.record_data = "AB";
		data.station_id = "S1";
		data.station_name = "N";
		data.terminal_id = "T";
		// Adding the 2-character line_no raises the length by 4, from 24 to 28. An emptied
		// station_id counts as missing and gives null.
		assertEquals("24", data.calculateDataLen());
		data.line_no = "L9";
		assertEquals("28", data.calculateDataLen());
		data.station_id = "";
		assertNull(data.calculateDataLen());
	}

	@Test
	public void toHashMapDerivesDiscountAndRejectsBadFees() {
		// discount_fee is total_fee minus collect_fee, 100 - 80 = 20.
		HashMap<String, String> map = order(100, 80).toHashMap("ykt_a");
		assertEquals("20", map.get("discount_fee"));
		assertEquals("0", map.get("compensation_fee"));
		assertEquals("ykt_a", map.get("ykt_id"));
		// charge_data is a JSON array of each record's Base64 toBinData string.
		assertEquals("[\"" + record().toBinData() + "\"]", map.get("charge_data"));

		assertNull("collect above total", order(100, 120).toHashMap("ykt_a"));
		assertNull("zero total", order(0, 0).toHashMap("ykt_a"));
		OrderPayInfo badRecord = order(100, 80);
		badRecord.charge_data.get(0).terminal_id = "";
		assertNull("a record toBinData refuses", badRecord.toHashMap("ykt_a"));
	}

	@Test
	public void orderToJsonNeedsYktIdAndCity() {
		OrderPayInfo info = order(100, 100);
		info.ykt_id = "ykt_a";
		JSONObject json = info.toJson();
		// With total and collect both 100, the derived discount is 0.
		assertEquals(0, json.getInt("discount_fee"));
		assertEquals(record().toBinData(), json.getJSONArray("charge_data").getString(0));

		info.city_id = "";
		assertNull(info.toJson());
	}

	public static RegInfo registration() {
		RegInfo info = new RegInfo();
		info.ykt_reg_id = "reg-1";
		info.action_id = "act-1";
		info.card_id = "card_0001";
		info.line_id = "L1";
		info.line_type = "metro";
		info.line_name = "一号线";
		info.station_name = "西站";
		info.station_id = "S1";
		info.expire_time = 3600;
		return info;
	}

	@Test
	public void regInfoToJsonChecksRequiredFields() {
		JSONObject json = registration().toJson();
		// city_code comes back as "440200" even though registration() never sets it, so RegInfo
		// supplies that value itself.
		assertEquals("440200", json.getString("city_code"));
		assertEquals("一号线", json.getString("line_name"));

		RegInfo noStation = registration();
		noStation.station_id = "";
		assertNull(noStation.toJson());
		RegInfo noExpiry = registration();
		noExpiry.expire_time = -1;
		assertNull(noExpiry.toJson());
		RegInfo badName = registration();
		badName.line_name = "\ud800";
		assertNull("not encodable as UTF-8", badName.toJson());
	}

	public static MetroTripInfo trip() {
		MetroTripInfo info = new MetroTripInfo();
		info.record_report_time = "1765000000";
		info.ykt_card_id = "ykt_card_0001";
		info.action_id = "trip-1";
		info.card_id = "open_0001";
		info.action_src = "metro";
		info.scan_time = "1765000000";
		info.scan_type = "in";
		info.station_id = "S1";
		info.station_name = "西站";
		return info;
	}

	@Test
	public void metroTripToJsonChecksRequiredFields() throws Exception {
		JSONObject json = trip().toJson();
		// card_id is sent under the key open_id.
		assertEquals("open_0001", json.getString("open_id"));
		assertFalse("empty optional fields are left out", json.has("line_id"));

		MetroTripInfo noScanType = trip();
		noScanType.scan_type = null;
		assertNull(noScanType.toJson());
	}
}
