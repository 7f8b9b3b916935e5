/*
 * Holds the SDK's shared constants and a little global state. The constants cover bundle keys,
 * currency codes, listener message codes, SMS state strings, operator and pay-type ids, network
 * type names, device details read from Build at class load, and the server address settings. The
 * mutable statics debug, addressDebug and aisVersion are process-wide switches read through static
 * getters. Two static initializers run in source order when the class loads; the second sets
 * addressDebug and MOBILE_PHONE_TYPE.
 */
package com.lanrevan.data;

import android.annotation.SuppressLint;
import android.os.Build;

import com.lanrevan.core.pay.BlueManager;

public class Config
{
    public static final int VERSION = 100036001;
    public static final String K_MSG_HANDLE = "Handler";
    public static final String K_MSG_WHAT = "What";
    public static final String K_GAME_T_ID = "TransactionID";
    public static final String K_GAME_CURRENCY_ID = "CurrencyID";
    public static final String K_PRICE = "Price";
    public static final String K_IS_CLOSE_WINDOW = "CloseWindow";
    public static final String K_GOODS_NAME = "Goods";
    public static final String K_BUY_MODE = "BuyMode";
    public static final String K_GAME_CUSTOMID = "CustomID";
    public static final String K_CURRENCY_TRF = "TRF";
    public static final String K_CURRENCY_PRE = "t";
    public static final String K_CURRENCY_THB = "THB";
    public static final String K_CURRENCY_ID = "ID";
    public static final String K_CURRENCY_VND = "VND";
    public static final String EXTRA_URL = "BluelURL";
    public static final String EXTRA_AD_TID = "bt_id";
    public static final String EXTRA_AD_INFO = "offer_info";
    public static final String EXTRA_LINE_URL = "line_pay_url";
    /**
     * Message codes passed as the first argument of PayListener.sendMessage; the pay executors
     * report outcomes with SHOW_FINAL_RESULT.
     */
    public static final int SHOW_SEND_CHECK_SAFE = 0;
    public static final int SHOW_STEP_CHECK_BILLING = 1;
    public static final int SHOW_SMS_SEND_FINISH = 2;
    public static final int SHOW_SMS_SEND_SUCCESS = 3;
    public static final int SHOW_LOGIC = 5;
    public static final int SHOW_RESULT_STEPS = 8;
    public static final int GET_URL = 12;
    public static final int GET_URL_ERROR = 13;
    public static final int SHOW_FINAL_RESULT = 14;
    /**
     * Server state codes kept as strings, so compare them with equals rather than ==.
     */
    public static final String SMS_STATE_OK = "200";
    public static final String SMS_STATE_SENDING = "201";
    public static final String SMS_ERROR = "404";
    public static final String SMS_NO_MONEY = "601";
    public static final String SMS_STEPS_FAILED = "605";
    /**
     * Fallback values used as error defaults; the promotion id default is null, so any code that
     * uses it must accept null.
     */
    public static final String ERROR_C_LanreVan_Price = "0";
    public static final int ERROR_C_LanreVan_ProductID = 0;
    public static final String ERROR_C_LanreVan_PromotionID = null;
    public static final String ERROR_C_LanreVan_LAN = "en";
    public static final String ERROR_C_LanreVan_KEY = "";
    public static final String ERROR_C_LanreVan_IMSI = "0000000000";
    /**
     * Operator ids are not contiguous (test 9, telenor 20, bank 21), so they cannot serve as array
     * indexes.
     */
    public static final int OPERATOR_UNKNOWN = 0;
    public static final int OPERATOR_TDP = 1;
    public static final int OPERATOR_AIS = 2;
    public static final int OPERATOR_DTAC = 3;
    public static final int OPERATOR_CARD = 4;
    public static final int OPERATOR_TEST = 9;
    public static final int OPERATOR_BANK = 21;
    public static final int OPERATOR_TELENOR = 20;
    /**
     * Pay-type ids stored in Billing.payType; 0 is PAY_STANDARD, which is also the value most
     * Billing constructors set.
     */
    public static final int PAY_STANDARD = 0;
    public static final int PAY_AOC = 1;
    public static final int PAY_OTP = 2;
    public static final int PAY_STEPS_PASSIVE = 3;
    public static final int PAY_STEPS_ACTIVE = 4;
    public static final int PAY_CARD = 5;
    public static final int PAY_DCB = 6;
    public static final int PAY_WALLET = 7;
    public static final int PAY_BANK = 8;
    public static final int PAY_OFFLINE = 9;
    /**
     * Order type ids use a separate numbering from the pay types: PAY_OFFLINE is 9 while
     * ORDER_OFFLINE is 7.
     */
    public static final int ORDER_SMS = 0;
    public static final int ORDER_CASHCARD = 3;
    public static final int ORDER_DISMANTLE_SMS = 4;
    public static final int ORDER_DCB = 5;
    public static final int ORDER_WALLET = 6;
    public static final int ORDER_OFFLINE = 7;
    public static final String NETWORKTYPE_INVALID = "unknow";
    public static final String NETWORKTYPE_WAP = "wap";
    public static final String NETWORKTYPE_2G = "2G";
    public static final String NETWORKTYPE_3G = "3G";
    public static final String NETWORKTYPE_WIFI = "wifi";
    public static int PhoneType;
    public static final int PhoneType_MTK = 0;
    public static final int PhoneType_SP1 = 1;
    public static final int PhoneType_SPEXLA = 2;
    /**
     * MOBILE_PHONE_TYPE starts at MOBILE_PHONE_CARD, through the second static block.
     */
    public static final byte MOBILE_PHONE_CARD = 5;
    public static final byte MOBILE_PHONE_KNOWN = 6;
    public static byte MOBILE_PHONE_TYPE;
    /**
     * These three values are read once from android.os.Build in the first static block: the
     * release string, the model and the display id.
     */
    public static final String SDK_LEVE;
    public static final String PHONE_TYPE;
    @SuppressLint({ "NewApi" })
    public static final String ROM_VERSION;
    private static boolean addressDebug;
    private static final String PROD_HOST = "api.payment.example";
    private static final int DEBUG_PORT = 9999;
    private static final String DEBUG_HOST = "api.payment.example";
    private static final int PORT = 80;
    private static final String BAIDU_EXPLORE_URL = "http://asik.indosat.com/v1/baidu.jsp";
    public static final int SERVER_SUCCESS = 200;
    public static final int SERVER_ERROR = 500;
    public static final int AD_GET_CONFIRM = 53;
    /**
     * Server-side result codes assigned in the static block; they are not final, so any code can
     * reassign them.
     */
    public static int AD_PARAS_ERROR;
    public static int AD_ENCRY_ERROR;
    public static int AD_DATA_ERROR;
    public static int AD_REPEAT_CONFIRM;
    public static int AD_ACCESS_OUT;
    public static int AD_LIMIT;
    public static final String ACTION_LINE = "com.lanrevan.line";
    public static String SERVICE_BACK;
    private static boolean debug;
    /**
     * Starts as Sms; the setters below switch it between Dcb and Sms for the whole process.
     */
    private static AisVersion aisVersion;
    
    static {
        SDK_LEVE = Build.VERSION.RELEASE;
        PHONE_TYPE = android.os.Build.MODEL;
        ROM_VERSION = android.os.Build.DISPLAY;
        AD_PARAS_ERROR = 400;
        AD_ENCRY_ERROR = 401;
        AD_DATA_ERROR = 404;
        AD_REPEAT_CONFIRM = 606;
        AD_ACCESS_OUT = 607;
        AD_LIMIT = 608;
        Config.SERVICE_BACK = "com.lanrevan.service.BackService";
        Config.debug = false;
        Config.aisVersion = AisVersion.Sms;
    }
    
    public static void setAisVersionToDcb() {
        Config.aisVersion = AisVersion.Dcb;
    }
    
    public static void setAisVersionToSms() {
        Config.aisVersion = AisVersion.Sms;
    }
    
    public static boolean isAisVersionDcb() {
        return Config.aisVersion == AisVersion.Dcb;
    }
    
    public static boolean isAisVersionSms() {
        return Config.aisVersion == AisVersion.Sms;
    }
    
    public static void setDebug(final boolean debug) {
        Config.debug = debug;
    }
    
    public static boolean isDebug() {
        return Config.debug;
    }
    
    public static void setAddressDebug(final boolean addressDebug) {
        Config.addressDebug = addressDebug;
    }
    
    public static boolean isAddressDebug() {
        return Config.addressDebug;
    }
    
    public static String getCacheIp() {
        // Picks the host by addressDebug alone, without the BlueManager.apiUrl override that getIp
        // applies.
        return Config.addressDebug ? Config.DEBUG_HOST : Config.PROD_HOST;
    }
    
    public static String getIp() {
        // A non-null BlueManager.apiUrl overrides both built-in hosts; otherwise the host follows
        // addressDebug.
        if (BlueManager.apiUrl == null) {
            return Config.addressDebug ? Config.DEBUG_HOST : Config.PROD_HOST;
        }
        return BlueManager.apiUrl;
    }
    
    public static int getPort() {
        // The port depends only on addressDebug; BlueManager.apiUrl has no effect on it.
        return Config.addressDebug ? Config.DEBUG_PORT : Config.PORT;
    }
    
    public static String getBaiduExploreUrl() {
        return Config.BAIDU_EXPLORE_URL;
    }
    
    static {
        // This block runs after the first one, so addressDebug is false after class load until
        // setAddressDebug is called.
        Config.addressDebug = false;
        Config.MOBILE_PHONE_TYPE = Config.MOBILE_PHONE_CARD;
    }
    
    public static enum AisVersion
    {
        Dcb, 
        Sms;
    }
}
