/*
 * Downloads the fund bill for one day and writes the raw response body to a path the caller gives.
 * downFundBills checks its arguments and stores the path in mSavaFilePath. It builds string
 * parameters (the date as yyyyMMdd, ts in epoch seconds, a fixed sign_type) and sends them as a
 * map through NetUtils rather than as a JSON body. parseResp then hands the response stream and
 * connection to inputStreamToFile, which copies the stream into the file. Because the path sits in
 * an instance field between these calls, each instance handles one download at a time.
 */
package com.tencent.ccmsdk.logic.model;

import com.tencent.ccmsdk.logic.constant.Constant;
import com.tencent.ccmsdk.logic.utils.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FundBillListModel {
    public static class BillItem {
        public int total_fee;
        public int pay_fee;
        public String open_id;
        public String status;
        public String status_desc;
        public String order_time;
        public String mch_trx_id;
        public String transaction_id;
    }

    public static class FundBillsResult {
        public int retcode = 0;
        public String retmsg = null;
        public ArrayList<BillItem> billList;
        public String requestUrl;

        public boolean isRequestSign = true;
        public String reqSignSrcParam;
        public String reqSign;
        public String requestParam;
        public String responseParam;
    }
    /**
     * Set by downFundBills before parseResp runs, and read by inputStreamToFile. It is empty until
     * the first call that passes the checks.
     */
    private String mSavaFilePath = "";
    public FundBillsResult downFundBills(String ykt_id, String version,
                                   Date bill_date,
                                   String savaFilePath,
                                   boolean isSignReq, boolean isSecureReq) {
        FundBillsResult rst = new FundBillsResult();
        if (null == ykt_id
                || ykt_id.length() == 0
                || null == version
                || version.length() == 0) {
            rst.retcode = Constant.REQUEST_PARAM_ERR;
            rst.retmsg = "request param err!";
            return rst;
        }

        // Only null or empty paths are rejected. Whether the file can actually be created is only
        // discovered when writing.
        if (null == savaFilePath || savaFilePath.isEmpty()) {
            rst.retcode = Constant.REQUEST_PARAM_ERR;
            rst.retmsg = "request param err!";
            return rst;
        }

        mSavaFilePath = savaFilePath;

        // 配置CGI参数
        HashMap<String, String> paramMap = new HashMap<String, String>();
        // bill_date is formatted without a null check, so it must be non-null. The result is eight
        // digits in year, month, day order.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
        paramMap.put("bill_date", dataFormat.format(bill_date));
        long currentTime = System.currentTimeMillis();
        paramMap.put("ts", String.valueOf(currentTime / 1000));
        paramMap.put("version", version);
        paramMap.put("sign_type", "sha1withrsa");
        paramMap.put("ykt_id", ykt_id);

        String url = "";
        if (Constant.DEBUG_TAG == 1) {
            if (Constant.SECURE_TAG == 1) {
                url = Constant.CGI_FUND_BILL_SX;
            } else {
                url = Constant.CGI_FUND_BILL_SX_NS;
            }
        } else {
            if (Constant.SECURE_TAG == 1) {
                url = Constant.CGI_FUND_BILL;
            } else {
                url = Constant.CGI_FUND_BILL_NS;
            }
        }
        // The JSON body argument is null; the parameters go in paramMap instead.
        NetUtils.ResponseContext repRst = NetUtils.getInstance().send("ccm_3.0", ykt_id, version,
                url, null,
                paramMap, isSignReq, isSecureReq);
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

        // On success the network layer gives back a raw stream and its connection, not a parsed
        // JSON object.
        if (repRst.retcode != 0 ) {
            rst.retcode = repRst.retcode;
            rst.retmsg = repRst.retmsg;
        } else {
            //解析数据
            parseResp(rst, repRst.responseInStream, repRst.repConnection);
        }
        return rst;
    }
    /**
     * Resets retcode to 0, so any code set later comes only from writing the file.
     */
    public void parseResp(FundBillsResult rst, InputStream input, HttpURLConnection repConnection) {
        rst.retcode = 0;

        if (null == input) {
            rst.retcode = Constant.RESPONSE_DATA_ERR;
            rst.retmsg = "response data err!";
            return;
        }

        inputStreamToFile(rst, input, repConnection);
        return ;
    }

    /**
     * Creates or overwrites the file at mSavaFilePath. An IOException sets RESPONSE_DATA_ERR, but
     * any bytes already written stay in the file.
     */
    public void inputStreamToFile(FundBillsResult rst, InputStream input, HttpURLConnection repConnection) {
        FileOutputStream out = null;
        OutputStreamWriter osw = null;
        try {
            File downLoadFile = new File(mSavaFilePath);
            out = new FileOutputStream(downLoadFile);

            int count = 0;
            osw  = new OutputStreamWriter (out, "UTF-8");

            // baos keeps every byte read so far, so the offset count picks out only the newest
            // chunk. For example, reads of 4096 and then 1000 bytes make the second write take
            // bytes 4096 to 5095 of a 5096-byte array.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 使用数组存储,减少读写次数
            byte readByte[] = new byte[4096];
            int num = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((num = input.read(readByte)) > 0) {
                baos.write(readByte, 0, num);
                out.write(baos.toByteArray(), count, num); // 将本次读到的内容写入文件
                count += num; // 累积已经读取的
            }
            // out is closed here and again in finally. On the success path the second close has no
            // effect; on the exception path only the one in finally runs.
            out.flush();
            out.close();
            input.close();

        } catch (IOException e) {
            rst.retcode = Constant.RESPONSE_DATA_ERR;
            rst.retmsg = "response data err!";
        } finally {
            if (null != osw) {
                try {
                    osw.close();
                } catch (IOException e) {
                    rst.retcode = Constant.RESPONSE_DATA_ERR;
                    rst.retmsg = "response data err!";
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    rst.retcode = Constant.RESPONSE_DATA_ERR;
                    rst.retmsg = "response data err!";
                }
            }
            // Disconnecting in finally releases the connection whether or not writing succeeded.
            if (null != repConnection) {
                repConnection.disconnect();
            }
            osw = null;
        }
    }
}
