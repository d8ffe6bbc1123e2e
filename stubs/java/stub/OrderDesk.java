/*
 * STAND-IN: the order part of the platform stand-in (see PlatformStub), for the SDK's tests and
 * example only. It keeps reported orders and refunds in memory and writes the day's bills from them.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

class OrderDesk {

	static final int RET_FEE_ERR = 263310005;
	static final int RET_ORDER_NOT_EXIST = 263310006;

	private static final Map<String, JSONObject> orders = new LinkedHashMap<>();
	private static final Map<String, JSONObject> refunds = new LinkedHashMap<>();

	/** Report an order payment: checks the fees and each charge_data record's length prefix. */
	static synchronized JSONObject payApply(Map<String, String> p) throws PlatformStub.Refused {
		JSONObject q = new JSONObject(p);
		if (PlatformStub.missing(q, "ykt_trx_id", "card_id", "total_fee", "collect_fee", "ykt_trx_desc", "charge_type",
				"charge_data")) {
			throw new PlatformStub.Refused(PlatformStub.RET_PARAM_ERR, "order param err");
		}
		int total = q.getInt("total_fee");
		int collect = q.getInt("collect_fee");
		if (collect <= 0 || total != collect + q.optInt("discount_fee") + q.optInt("compensation_fee")) {
			throw new PlatformStub.Refused(RET_FEE_ERR, "fee err");
		}
		JSONArray records = new JSONArray(q.getString("charge_data"));
		for (int i = 0; i < records.length(); i++) {
			byte[] record = Base64.getDecoder().decode(records.getString(i));
			if (record.length < 2 || ((record[0] & 0xff) << 8 | (record[1] & 0xff)) != record.length - 2) {
				throw new PlatformStub.Refused(PlatformStub.RET_PARAM_ERR, "charge_data length err");
			}
		}
		String trxId = q.getString("ykt_trx_id");
		if (orders.containsKey(trxId)) {
			throw new PlatformStub.Refused(PlatformStub.RET_REPEATED, "repeated ykt_trx_id");
		}
		Date now = new Date();
		JSONObject order = new JSONObject().put("ykt_trx_id", trxId)
				.put("order_id", String.format("ORD%08d", orders.size() + 1))
				.put("order_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now))
				.put("bill_date", new SimpleDateFormat("yyyyMMdd").format(now))
				.put("card_id", q.getString("card_id")).put("city_id", q.optString("city_id"))
				.put("total_fee", total).put("collect_fee", collect)
				.put("discount_fee", q.optInt("discount_fee")).put("compensation_fee", q.optInt("compensation_fee"))
				.put("exp_type", q.optInt("exp_type")).put("charge_type", q.getString("charge_type"))
				.put("status", 1).put("desc", q.getString("ykt_trx_desc"));
		orders.put(trxId, order);
		return PlatformStub.ok().put("ykt_trx_id", trxId).put("order_id", order.get("order_id"))
				.put("status", order.get("status"));
	}

	static synchronized JSONObject orderQuery(Map<String, String> p) throws PlatformStub.Refused {
		JSONObject order = findOrder(p);
		if (order == null) {
			return PlatformStub.ok().put("order_exist", 0);
		}
		JSONObject answer = PlatformStub.ok().put("order_exist", 1);
		for (String key : order.keySet()) {
			answer.put(key, order.get(key));
		}
		return answer;
	}

	static synchronized JSONObject refundApply(Map<String, String> p) throws PlatformStub.Refused {
		JSONObject order = orders.get(p.getOrDefault("ykt_trx_id", ""));
		String refundId = p.getOrDefault("ykt_refund_id", "");
		if (refundId.isEmpty()) {
			throw new PlatformStub.Refused(PlatformStub.RET_PARAM_ERR, "ykt_refund_id missing");
		}
		if (order == null) {
			throw new PlatformStub.Refused(RET_ORDER_NOT_EXIST, "order not exist");
		}
		int refundFee = Integer.parseInt(p.getOrDefault("refund_fee", "0"));
		if (refundFee <= 0 || refundFee > order.getInt("total_fee")) {
			throw new PlatformStub.Refused(RET_FEE_ERR, "refund_fee err");
		}
		if (refunds.containsKey(refundId)) {
			throw new PlatformStub.Refused(PlatformStub.RET_REPEATED, "repeated ykt_refund_id");
		}
		Date now = new Date();
		refunds.put(refundId, new JSONObject().put("ykt_refund_id", refundId)
				.put("ykt_trx_id", order.getString("ykt_trx_id"))
				.put("total_fee", order.getInt("total_fee")).put("collect_fee", order.getInt("collect_fee"))
				.put("refund_fee", refundFee).put("refund_status", 1).put("err_desc", "")
				.put("refund_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now))
				.put("bill_date", new SimpleDateFormat("yyyyMMdd").format(now)));
		return PlatformStub.ok();
	}

	/** By ykt_refund_id, else the first refund of ykt_trx_id. */
	static synchronized JSONObject refundQuery(Map<String, String> p) {
		JSONObject refund = refunds.get(p.getOrDefault("ykt_refund_id", ""));
		for (JSONObject r : refunds.values()) {
			if (refund == null && r.getString("ykt_trx_id").equals(p.get("ykt_trx_id"))) {
				refund = r;
			}
		}
		if (refund == null) {
			return PlatformStub.ok().put("order_exist", 0);
		}
		return PlatformStub.ok().put("order_exist", 1).put("ykt_trx_id", refund.get("ykt_trx_id"))
				.put("total_fee", refund.get("total_fee")).put("collect_fee", refund.get("collect_fee"))
				.put("refund_fee", refund.get("refund_fee")).put("refund_status", refund.get("refund_status"))
				.put("err_desc", refund.get("err_desc"));
	}

	/** The orders (and, for the fund bill, the refunds) of bill_date, one text line each. */
	static synchronized String bill(Map<String, String> p, boolean fund) throws PlatformStub.Refused {
		String date = p.getOrDefault("bill_date", "");
		if (date.isEmpty()) {
			throw new PlatformStub.Refused(PlatformStub.RET_PARAM_ERR, "bill_date missing");
		}
		StringBuilder bill = new StringBuilder(fund ? "type,ykt_trx_id,id,fee,time\n"
				: "ykt_trx_id,order_id,card_id,total_fee,collect_fee,status,order_time\n");
		for (JSONObject o : orders.values()) {
			if (date.equals(o.getString("bill_date"))) {
				bill.append(fund ? String.join(",", "PAY", o.getString("ykt_trx_id"), o.getString("order_id"),
						String.valueOf(o.get("collect_fee")), o.getString("order_time"))
						: String.join(",", o.getString("ykt_trx_id"), o.getString("order_id"), o.getString("card_id"),
								String.valueOf(o.get("total_fee")), String.valueOf(o.get("collect_fee")),
								String.valueOf(o.get("status")), o.getString("order_time"))).append('\n');
			}
		}
		for (JSONObject r : refunds.values()) {
			if (fund && date.equals(r.getString("bill_date"))) {
				bill.append(String.join(",", "REFUND", r.getString("ykt_trx_id"), r.getString("ykt_refund_id"),
						String.valueOf(r.get("refund_fee")), r.getString("refund_time"))).append('\n');
			}
		}
		return bill.toString();
	}

	private static JSONObject findOrder(Map<String, String> p) throws PlatformStub.Refused {
		String trxId = p.getOrDefault("ykt_trx_id", "");
		String orderId = p.getOrDefault("order_id", "");
		if (trxId.isEmpty() && orderId.isEmpty()) {
			throw new PlatformStub.Refused(PlatformStub.RET_PARAM_ERR, "ykt_trx_id or order_id needed");
		}
		for (JSONObject o : orders.values()) {
			if (o.getString("ykt_trx_id").equals(trxId) || o.getString("order_id").equals(orderId)) {
				return o;
			}
		}
		return null;
	}
}
