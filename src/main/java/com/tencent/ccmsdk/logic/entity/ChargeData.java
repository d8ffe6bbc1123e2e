/*
 * Holds one scan record as public mutable fields and turns it into a packed binary form. toBinData
 * writes each field as a two-byte length followed by its content into a hex string, prefixes the
 * total length, and Base64-encodes the resulting bytes. calculateDataLen sizes the same fields
 * without building anything. Both return null when required fields are missing, and both only read
 * fields, so a record can be filled in any order and packed repeatedly.
 */
package com.tencent.ccmsdk.logic.entity;

import com.tencent.ccmsdk.crypto.Base64;
import com.tencent.ccmsdk.logic.utils.Utils;

import java.io.UnsupportedEncodingException;

public class ChargeData {
	public String data_len;
	public String scan_time;
	public int record_type;
	public int record_class;
	public String qrcode_type;
	public String record_data;
	public String trade_id;
	public String terminal_id;
	public String scan_no;
	public String trip_num;
	public String line_no;
	public String line_name;
	public String vehicle_no;
	public String plate_no;
	public String driver_id;
	public String station_id;
	public String station_name;
	public int record_time;
	public String action_id;
	public String longitude;
	public String latitude;

	/**
	 * Every String starts as "" and every int as 0, which the later isEmpty() and getBytes calls
	 * rely on; assigning null to a field instead can make those calls throw NullPointerException.
	 */
	public ChargeData() {
		data_len = "";
		scan_time = "";
		record_type = 0;
		record_class = 0;
		qrcode_type = "";
		record_data = "";
		trade_id = "";
		terminal_id = "";
		scan_no = "";
		trip_num = "";
		line_no = "";
		line_name = "";
		vehicle_no = "";
		plate_no = "";
		driver_id = "";
		station_id = "";
		station_name = "";
		record_time = 0;
		action_id = "";
		longitude = "";
		latitude = "";
	}

	/**
	 * Sums 8 fixed units and, for record_data, scan_no, station_id, station_name and terminal_id,
	 * each String.length plus 2; optional texts add their length plus 2 only when Utils.isEmpty is
	 * false. It counts characters, not UTF-8 bytes, and it requires station_id and station_name
	 * where toBinData does not. Example: record_data of 4 characters, scan_no 2, station_id 2,
	 * station_name 1, terminal_id 2 and no optional fields gives 8+6+4+4+3+4 = 29.
	 */
	public String calculateDataLen(){
		int dataLen = 0;
		if ( 0 == record_type || Utils.isEmpty(record_data) ||  Utils.isEmpty(station_id) || Utils.isEmpty(station_name) || Utils.isEmpty(terminal_id) || 0 == record_time ){
			return null;
		}
		
		dataLen = 4 + 4 + record_data.length() + 2 + scan_no.length() + 2 + station_id.length() + 2 + station_name.length() + 2 + terminal_id.length() + 2;
		if ( !Utils.isEmpty(line_no) ) {
			dataLen = dataLen + line_no.length() + 2;
		}
		if ( !Utils.isEmpty(line_name) ) {
			dataLen = dataLen + line_name.length() + 2;
		}
		if ( !Utils.isEmpty(trip_num) ) {
			dataLen = dataLen + trip_num.length() + 2;
		}
		if ( !Utils.isEmpty(vehicle_no) ) {
			dataLen = dataLen + vehicle_no.length() + 2;
		}
		if ( !Utils.isEmpty(plate_no) ) {
			dataLen = dataLen + plate_no.length() + 2;
		}
		if ( !Utils.isEmpty(driver_id) ) {
			dataLen = dataLen + driver_id.length() + 2;
		}
		if ( !Utils.isEmpty(latitude ) ) {
			dataLen = dataLen + latitude.length() + 2;
		}
		if ( !Utils.isEmpty(longitude) ) {
			dataLen = dataLen + longitude.length() + 2;
		}
		return String.valueOf(dataLen);
	}

	// 按“长度+内容”拼成十六进制串，整体再加总长度前缀后做Base64编码
	public String toBinData() {
		String binData = null;

		int len = 0;
		// Non-zero record_type and record_time and non-empty record_data, scan_no, terminal_id and
		// qrcode_type are demanded even when qrcode_type is "0" and the first three are not
		// packed.
		if ( 0 == record_type || Utils.isEmpty(record_data) || Utils.isEmpty(scan_no) || Utils.isEmpty(terminal_id) || 0 == record_time || qrcode_type.isEmpty() ){
			return null;
		}
		if ( !line_name.isEmpty() && !Utils.isEncodeUtf8(line_name) ) {
			return null;
		}
		if ( !station_name.isEmpty() && !Utils.isEncodeUtf8(station_name) ) {
			return null;
		}
		if ( !line_name.isEmpty() && !Utils.isEncodeUtf8(line_name) ) {
			return null;
		}
		String dataStr = "";
		StringBuilder packed_data = new StringBuilder("");
		StringBuilder len_data1 = new StringBuilder("");
		try {
			// record_time, record_type and the parsed qrcode_type must each lie in 0..65535: %04x
			// pads to four hex digits but never truncates, so a larger value lengthens the header
			// and shifts every later field. Example: record_time 5, record_type 1 and qrcode_type
			// "2" give 000500010002.
			len_data1.append(String.format("%04x", record_time));
			len_data1.append(String.format("%04x", record_type));
			// A non-numeric qrcode_type throws NumberFormatException out of the method, since the
			// try only catches UnsupportedEncodingException.
			len_data1.append(String.format("%04x",Integer.parseInt(qrcode_type)));
			
			// With qrcode_type "0", the record_data, scan_no and terminal_id blocks, length
			// prefixes included, are left out entirely.
			if (!"0".equals(qrcode_type)) {
				// Each length prefix is the field's UTF-8 byte count, capped at 65535 because it
				// is written as four hex digits (two bytes); a longer field makes the whole method
				// return null. Example: record_data "AB" gets prefix 0002.
				len = record_data.getBytes("UTF-8").length;
				if ( len > 65535 ) {
					return null;
				}
				len_data1.append(String.format("%04x", len)); // 2字节无符号整数
				if (0 != len) {
					len_data1.append(Utils.convertStringToUTF8(record_data));
				}

				len = scan_no.getBytes("UTF-8").length;
				if ( len > 65535 ) {
					return null;
				}
				len_data1.append(String.format("%04x", len)); // 2字节无符号整数
				if (0 != len) {
					len_data1.append(Utils.stringToAscii(scan_no)); // 需要转换成ASCII编码
				}

				len = terminal_id.getBytes("UTF-8").length;
				if ( len > 65535 ) {
					return null;
				}
				len_data1.append(String.format("%04x", len)); // 2字节无符号整数
				if (0 != len) {
					len_data1.append(Utils.stringToAscii(terminal_id));
				}
			}

			// The remaining fields are always written, in this fixed order, with prefix 0000 and
			// no content when empty, so their positions in the packed layout depend on this order.
			len = trip_num.getBytes("UTF-8").length;
			if ( len > 65535 ) {
				return null;
			}
			len_data1.append(String.format("%04x", len)); // 2字节无符号整数
			if (0 != len) {
				len_data1.append(Utils.stringToAscii(trip_num));
			}

			len = line_no.getBytes("UTF-8").length;
			if ( len > 65535 ) {
				return null;
			}
			len_data1.append(String.format("%04x", len)); // 2字节无符号整数
			if (0 != len) {
				len_data1.append(Utils.stringToAscii(line_no));
			}

			len = line_name.getBytes("UTF-8").length;
			if ( len > 65535 ) {
				return null;
			}
			len_data1.append(String.format("%04x", len)); // 2字节无符号整数
			if (0 != len) {
				// The content encoder is chosen by testing the field's own UTF-8 bytes with
				// Utils.isUTF8; station_name below follows the same rule.
				if (Utils.isUTF8(line_name.getBytes("UTF-8"))) {
					len_data1.append(Utils.convertStringToUTF8(line_name));
				} else {
					len_data1.append(Utils.stringToAscii(line_name));
				}

			}

			len = vehicle_no.getBytes("UTF-8").length;
			if ( len > 65535 ) {
				return null;
			}
			len_data1.append(String.format("%04x", len)); // 2字节无符号整数
			if (0 != len) {
				len_data1.append(Utils.stringToAscii(vehicle_no));
			}

			len = plate_no.getBytes("UTF-8").length;
			if ( len > 65535 ) {
				return null;
			}
			len_data1.append(String.format("%04x", len)); // 2字节无符号整数
			if (0 != len) {
				len_data1.append(Utils.stringToAscii(plate_no));
			}

			len = driver_id.getBytes("UTF-8").length;
			if ( len > 65535 ) {
				return null;
			}
			len_data1.append(String.format("%04x", len)); // 2字节无符号整数
			if (0 != len) {
				len_data1.append(Utils.stringToAscii(driver_id));
			}

			len = station_id.getBytes("UTF-8").length;
			if ( len > 65535 ) {
				return null;
			}
			len_data1.append(String.format("%04x", len)); // 2字节无符号整数
			if (0 != len) {
				len_data1.append(Utils.stringToAscii(station_id));
			}

			len = station_name.getBytes("UTF-8").length;
			if ( len > 65535 ) {
				return null;
			}
			len_data1.append(String.format("%04x", len)); // 2字节无符号整数
			if (0 != len) {
				if (Utils.isUTF8(station_name.getBytes("UTF-8"))) {
					len_data1.append(Utils.convertStringToUTF8(station_name));
				} else {
					len_data1.append(Utils.stringToAscii(station_name));
				}
			}

			len = longitude.getBytes("UTF-8").length;
			if ( len > 65535 ) {
				return null;
			}
			len_data1.append(String.format("%04x", len)); // 2字节无符号整数
			if (0 != len) {
				len_data1.append(Utils.stringToAscii(longitude));
			}
			
			len = latitude.getBytes("UTF-8").length;
			if ( len > 65535 ) {
				return null;
			}
			len_data1.append(String.format("%04x", len)); // 2字节无符号整数
			if (0 != len) {
				len_data1.append(Utils.stringToAscii(latitude));
			}
			
			// The outer prefix is half the UTF-8 byte count of the assembled string, one unit per
			// character pair; for 40 characters len2 is 20 and the prefix is 0014.
			int len2 = len_data1.toString().getBytes("UTF-8").length/2;
			if ( len2 > 65535 ) {
				return null;
			}
			
			packed_data.append(String.format("%04x", len2));
			packed_data.append(len_data1);
			dataStr = packed_data.toString();

			// This print is not gated by Constant.DEBUG_LOG, so every call writes the packed hex
			// string to standard output.
			System.out.println("返回值：" + dataStr);

		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this handler is not expected
			// to run; if it did, dataStr would still be empty when encoded below.
			e.printStackTrace();
		}

		// The returned text is the Base64 form of the bytes spelled by dataStr, outer length
		// prefix included.
		binData = Base64.encodeToString(Utils.hexStringToBytes(dataStr));
		return binData;
	}
}
