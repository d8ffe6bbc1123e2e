/*
 * Runs order reporting, order and refund queries and bill downloads through the Model classes
 * against PlatformStub, then drives HttpEngine directly with a caller's content handler. Each test
 * first calls StandIn.merchant, so that yktId is registered and Constant points at the stub.
 * report is the shared step that creates an order whose trx id the later calls look up. Failures
 * arrive as retcodes rather than exceptions.
 */
package com.tencent.ccmsdk.logic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.ccmsdk.StandIn;
import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.entity.ChargeData;
import com.tencent.ccmsdk.logic.entity.EntityRulesTest;
import com.tencent.ccmsdk.logic.entity.OrderPayInfo;
import com.tencent.ccmsdk.net.HttpEngine;
import com.tencent.ccmsdk.net.HttpResponseCode;
import com.tencent.ccmsdk.net.HttpResponseData;
import com.tencent.ccmsdk.net.HttpUtils.HttpMethod;
import com.tencent.ccmsdk.net.IHttpContentHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Order, refund and bill calls through the Models, and HttpEngine itself, against the stand-in. */
public class OrderModelsTest {

	static final String V = StandIn.VERSION;
	String yktId;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void standIn() throws Exception {
		yktId = StandIn.merchant();
	}

	/** Reports an order of two charge records and returns the platform's order_id. */
	String report(String trxId, boolean isEncrypt) {
		// With a total of 300 and a collect of 250, the stub later reports discount_fee 50. A
		// second record with a Chinese line_name makes two charge records.
		OrderPayInfo info = EntityRulesTest.order(300, 250);
		info.ykt_trx_id = trxId;
		info.ykt_trx_desc = "地铁 " + trxId;
		ChargeData second = EntityRulesTest.record();
		second.line_name = "一号线";
		info.charge_data.add(second);
		ReportOrderPayModel.OrderPayApplyResult result = new ReportOrderPayModel().reportOrderPay(yktId, V, info, true,
				isEncrypt);
		assertEquals(result.retmsg, 0, result.retcode);
		assertEquals(trxId, result.ykt_trx_id);
		return result.order_id;
	}

	@Test
	public void reportThenQueryTheOrder() {
		String orderId = report("trx-8", true);
		OrderPayQueryModel.OrderPayQueryResult byTrx = new OrderPayQueryModel().orderPayQuery(yktId, V, "trx-8", null,
				true, false);
		assertEquals(byTrx.retmsg, 0, byTrx.retcode);
		assertEquals(orderId, byTrx.order_id);
		assertEquals(300, byTrx.total_fee);
		assertEquals(50, byTrx.discount_fee);
		assertEquals("地铁 trx-8", byTrx.desc);
		// The same order is also found by order_id alone, this time with an encrypted request.
		assertEquals("trx-8", new OrderPayQueryModel().orderPayQuery(yktId, V, null, orderId, true, true).ykt_trx_id);
	}

	@Test
	public void orderErrorsComeBackAsRetcodes() {
		OrderPayInfo tooMuch = EntityRulesTest.order(100, 120);
		// The fee rule that toHashMap enforces surfaces as -100, and an unknown trx id as -103.
		assertEquals("collect_fee above total_fee", -100,
				new ReportOrderPayModel().reportOrderPay(yktId, V, tooMuch, true, false).retcode);
		assertEquals("unknown order", -103,
				new OrderPayQueryModel().orderPayQuery(yktId, V, "trx-none", null, true, false).retcode);
	}

	@Test
	public void refundThenQueryTheRefund() {
		report("trx-10", false);
		OrderPayInfo refund = new OrderPayInfo();
		refund.ykt_trx_id = "trx-10";
		refund.ykt_refund_id = "refund-10";
		refund.refund_fee = 400;
		// A refund of 400 exceeds the order total of 300, and the refusal comes back as the
		// platform code 263310005.
		assertEquals("refund above the total", 263310005,
				new OrderRefundApplyModel().orderRefundApply(yktId, V, refund, true, false).retcode);

		refund.refund_fee = 120;
		OrderRefundApplyModel.OrderRefundApplyResult applied = new OrderRefundApplyModel().orderRefundApply(yktId, V,
				refund, true, true);
		assertEquals(applied.retmsg, 0, applied.retcode);

		OrderRefundQueryModel.OrderRefundQueryResult found = new OrderRefundQueryModel().orderRefundQuery(yktId, V,
				null, "refund-10", true, false);
		assertEquals(found.retmsg, 0, found.retcode);
		assertEquals(1, found.order_exist);
		assertEquals("trx-10", found.ykt_trx_id);
		assertEquals(120, found.refund_fee);
		// An unknown trx id yields order_exist 0.
		assertEquals(0, new OrderRefundQueryModel().orderRefundQuery(yktId, V, "trx-none", null, true, false).order_exist);
	}

	@Test
	public void downloadsTheOrderBill() throws IOException {
		String orderId = report("trx-12", false);
		File file = folder.newFile();
		// The bill is written to the given path as comma-separated lines, and the order's line
		// starts with trx id, order id, card id and total fee.
		OrderBillListModel.OrderBillsResult result = new OrderBillListModel().downOrderBills(yktId, V, new Date(),
				file.getPath(), true, false);
		assertEquals(result.retmsg, 0, result.retcode);
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("trx-12," + orderId + ",card_0001,300")));
	}

	@Test
	public void downloadsTheFundBill() throws IOException {
		String orderId = report("trx-13", false);
		File file = folder.newFile();
		FundBillListModel.FundBillsResult result = new FundBillListModel().downFundBills(yktId, V, new Date(),
				file.getPath(), true, false);
		assertEquals(result.retmsg, 0, result.retcode);
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		// Fund bill lines carry the collected 250, not the total of 300.
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("PAY,trx-13," + orderId + ",250")));
	}

	/** A caller's handler: the body text parsed as JSON, a stream handed back as it is. */
	static class JsonHandler implements IHttpContentHandler<JSONObject> {
		/**
		 * The body is parsed as JSON, so a body that is not JSON throws JSONException out of the
		 * handler.
		 */
		public JSONObject handleContent(int responseCode, HttpResponseData<JSONObject> data, InputStream input) {
			try {
				return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				return null;
			}
		}

		public InputStream handleStream(int responseCode, HttpResponseData<JSONObject> data, InputStream input) {
			return input;
		}
	}

	@Test
	public void httpEngineWithACallersHandler() throws IOException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ykt_id", yktId);
		// SetProxy returns an HttpEngine, so the call chains; the proxy is PlatformStub.
		HttpEngine engine = new HttpEngine().SetProxy(Constant.PROXY_IP, Constant.PROXY_PORT);
		// The defaults are captured before the request so that the assertSame checks below can
		// tell whether HttpEngine replaced them.
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpResponseData<JSONObject> post = engine.post(Constant.CGI_DOWN_PUB_KEY, params, null, false, new JsonHandler());
		assertEquals(HttpResponseCode.CODE_OK, post.mResultCode);
		// an https request leaves the JVM's certificate and host checks as they were
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		assertEquals(1, post.mContent.getInt("num"));
		// requestParam records the form-encoded body, here the single ykt_id pair.
		assertEquals("ykt_id=" + yktId, post.requestParam);
		// A GET to the second public key URL also returns num 1.
		assertEquals(1, engine.get(Constant.CGI_DOWN_PUB_KEY_SX, params, null, false, new JsonHandler()).mContent
				.getInt("num"));

		params.put("bill_date", "20000101");
		// The bill URL answers with application/octet-stream, which HttpEngine hands out as
		// mInStream instead of passing it to handleContent.
		HttpResponseData<JSONObject> bill = engine.doRequest(null, Constant.CGI_ORDER_DETAIL, HttpMethod.POST, params,
				null, false, new JsonHandler());
		assertEquals("application/octet-stream", bill.mContentType);
		assertTrue(new String(bill.mInStream.readAllBytes(), StandardCharsets.UTF_8).startsWith("ykt_trx_id,"));
		// cancel is sticky: the next doRequest on this engine returns CODE_CANCELED.
		engine.cancel();
		assertEquals(HttpResponseCode.CODE_CANCELED,
				engine.doRequest(null, Constant.CGI_ORDER_DETAIL, HttpMethod.POST, params, null, false, null).mResultCode);

		assertEquals(HttpResponseCode.CODE_URL_EMPTY,
				new HttpEngine().doRequest(null, "", HttpMethod.POST, params, null, false, new JsonHandler()).mResultCode);
	}

	@Test
	public void jsonBodyFromStringsBuiltAtRunTime() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The key and tradeType are built with String.join, so they are not compile-time
		// constants. The passthrough tradeType "ccm_3.0" still makes HttpEngine send a JSON body.
		params.put(String.join("_", "charge", "data"), "[\"AAEC\"]");
		// The quotes and backslash must be escaped in the JSON body for the value to round-trip.
		params.put("ykt_trx_desc", "Line \"A\" \\ B");
		HttpResponseData<JSONObject> resp = new HttpEngine().SetProxy(Constant.PROXY_IP, Constant.PROXY_PORT).doRequest(
				String.join("_", "ccm", "3.0"), Constant.CGI_ORDER_QUERY, HttpMethod.POST, params, null, false,
				new JsonHandler());
		JSONObject body = new JSONObject(resp.requestParam);
		// charge_data goes in as a JSON array, not as a string that holds one.
		assertEquals("AAEC", body.getJSONArray("charge_data").getString(0));
		assertEquals("Line \"A\" \\ B", body.getString("ykt_trx_desc"));
	}
}
