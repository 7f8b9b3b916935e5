/*
 * Keeps the SDK session in static fields. init records the product id, promotion id and key, reads
 * the SIM identity, then starts a background thread that posts an init request. On success that
 * thread fills the operator, charge points, products, and the DCB, bank and SMS settings. initOk
 * turns true only after every field is parsed. Reading these fields before isInitOk() returns true
 * may see defaults or values from an earlier init.
 */
package com.lanrevan.pay;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.ResponseParser;
import com.lanrevan.core.pay.SdkConfig;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Config;
import com.lanrevan.data.PriceNode;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.HttpResponse;
import com.lanrevan.sdk.log.Trace;
import com.lanrevan.sdk.util.HttpRequester;
import com.lanrevan.sdk.util.ParamEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cp's session with the payment server: init fetches the charge points, products and channel
 * settings every payment reads.
 */
public class Client
{
    public static int m_iOperatorId;
    /**
     * Holds Config's error value whenever the SIM gives no IMSI or the permission is missing.
     */
    public static String m_iIMSI = Config.ERROR_C_LanreVan_IMSI;
    /**
     * Filled from PriceNode at init; Order.getSafePrice accepts a non-TRF price only when it is
     * one of these keys.
     */
    public static HashMap m_hashChargeList;
    /**
     * Read from index 0 by Order.getSafePrice for TRF prices "t1", "t2" and onward.
     */
    public static ArrayList m_hashPriceList;
    public static HashMap m_hashProductList = new HashMap();
    /**
     * Starts as an empty array so String.join and loops work before init. Init replaces it with
     * the names in productList order.
     */
    public static String[] productNameList = new String[0];
    public static DcbInfo m_DcbInfo;
    public static BankChargeInfo m_BankChargeInfo;
    private static String productId;
    private static int promotionId;
    private static String key = Config.ERROR_C_LanreVan_KEY;
    private static String msNum = "";
    /**
     * volatile because the init thread writes it while other threads, such as the main thread in
     * ExampleRun, poll isInitOk.
     */
    private static volatile boolean initOk;

    public static class DcbInfo
    {
        public int type;
        public int payWay;
        public String smsSender;
        public String smsKeyword;
    }

    public static class BankChargeInfo
    {
        public boolean bankEnabled;
        public boolean offlineEnabled;
    }

    /**
     * Reads the SIM's IMSI and number, then asks the server for this product's settings on a
     * background thread; isInitOk() turns true once they are read.
     */
    public static void init(final Activity activity, final String productId, final int promotionId, final String key) {
        // Cleared first so a poller does not see success from an earlier init while this one runs.
        initOk = false;
        Client.productId = productId;
        Client.promotionId = promotionId;
        Client.key = key;
        final TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Both reads need phone-state permission. Without it the SecurityException sets the IMSI
        // to Config's error value and leaves msNum as it was.
        try {
            final String imsi = telephony.getSubscriberId();
            m_iIMSI = TextUtils.isEmpty(imsi) ? Config.ERROR_C_LanreVan_IMSI : imsi;
            final String number = telephony.getLine1Number();
            // A null number becomes "" so the request never carries null.
            msNum = number == null ? "" : number;
        }
        catch (SecurityException e) {
            Trace.e("no permission to read the phone state");
            m_iIMSI = Config.ERROR_C_LanreVan_IMSI;
        }
        // The request runs off the calling thread because init may be called on the main thread,
        // where Android forbids network I/O.
        new Thread() {
            public void run() {
                requestInit(activity);
            }
        }.start();
    }

    private static void requestInit(final Context context) {
        final Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("productId", productId);
        params.put("promotionId", promotionId);
        params.put("imsi", m_iIMSI);
        params.put("msisdn", msNum);
        params.put("sdkVersion", Config.VERSION);
        final String body = ParamEncoder.encode(params);
        // As in BlueManager.requestAd, the body is encoded first. The encrypt value, built from
        // product, promotion, IMSI and number, therefore reaches HttpRequester.post only through
        // params.
        params.put("encrypt", ParamEncoder.buildEncrypt(productId, String.valueOf(promotionId), m_iIMSI, msNum));
        try {
            final HttpResponse response = HttpRequester.post(context, ApiUrls.getInitUrl(), body, params);
            // Both the HTTP status and the body's status must be 200. Either failure only logs, so
            // isInitOk() stays false.
            if (response.getStatusCode() != ResultCode.SUCCESS) {
                Trace.e("init failed: HTTP " + response.getStatusCode());
                return;
            }
            final ResponseParser.MapResult result = ResponseParser.parseResponse(response.getBody());
            if (result.getInt("status") != ResultCode.SUCCESS) {
                Trace.e("init failed: " + result.optString("message"));
                return;
            }
            m_iOperatorId = result.getInt("operatorId");
            // Fields are assigned one at a time. An exception midway, such as a missing dcb
            // object, leaves the earlier ones updated and the later ones from the previous init.
            m_hashChargeList = PriceNode.getPriceNodeList(result);
            m_hashProductList = result.getArrayAsMap("productList", "name", "price");
            final JSONArray products = (JSONArray) result.getObject("productList");
            // m_hashProductList is a HashMap with no order, so the names are read from the JSON
            // array to keep the server's order; an empty list gives an empty array.
            productNameList = new String[products.length()];
            for (int i = 0; i < products.length(); i++) {
                productNameList[i] = products.getJSONObject(i).getString("name");
            }
            final JSONObject dcb = (JSONObject) result.getObject("dcb");
            final DcbInfo dcbInfo = new DcbInfo();
            dcbInfo.type = dcb.getInt("type");
            dcbInfo.payWay = dcb.getInt("payWay");
            dcbInfo.smsSender = dcb.getString("smsSender");
            dcbInfo.smsKeyword = dcb.getString("smsKeyword");
            m_DcbInfo = dcbInfo;
            final JSONObject bank = (JSONObject) result.getObject("bank");
            final BankChargeInfo bankInfo = new BankChargeInfo();
            bankInfo.bankEnabled = bank.getBoolean("bankEnabled");
            bankInfo.offlineEnabled = bank.getBoolean("offlineEnabled");
            m_BankChargeInfo = bankInfo;
            final JSONObject sms = (JSONObject) result.getObject("sms");
            // SmsConfig is built whole from the sms object, then assigned; minPrice comes from
            // that same object.
            SdkConfig.smsConfig = new SdkConfig.SmsConfig(sms.getInt("maxPrice"), sms.getInt("sdkList"), sms.getBoolean("showDialog"));
            SdkConfig.minPrice = sms.getInt("minPrice");
            BlueManager.g_bIsShowSecondDialog = result.getBoolean("showSecondDialog");
            // Set last, so true means every field above was parsed in this run.
            initOk = true;
            Trace.i("init ok");
        }
        catch (Exception e) {
            // Network and parse errors, including a missing JSON key, are only logged; nothing
            // here tells the cp.
            Trace.e("init failed: " + e.getMessage());
        }
    }

    public static boolean isInitOk() {
        return initOk;
    }

    public static String getProductId() {
        return productId;
    }

    public static int getPromotionId() {
        return promotionId;
    }

    /**
     * Returns the cp key given to init as is; nothing is computed.
     */
    public static String getEncrypt() {
        return key;
    }

    public static String getIMSI() {
        return m_iIMSI;
    }

    public static int getOperator() {
        return m_iOperatorId;
    }

    public static String phoneNum() {
        return msNum;
    }

    /**
     * Replaces the number that the next init request sends.
     */
    public static void setMsNum(final String msNum) {
        Client.msNum = msNum;
    }
}
