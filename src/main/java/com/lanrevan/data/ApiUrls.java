/*
 * Builds each endpoint from plain http, Config's ip and port, and a fixed path. The host is read
 * on every call, so a change in Config applies to the next request.
 */
package com.lanrevan.data;

/**
 * The payment server's addresses: http://host:port/path, host and port from Config.
 */
public class ApiUrls
{
    private static String url(final String path) {
        return "http://" + Config.getIp() + ":" + Config.getPort() + path;
    }

    public static String getInitUrl() {
        return url("/sdk/init");
    }

    public static String getQueryUrl() {
        return url("/sdk/query");
    }

    public static String getAdUrl() {
        return url("/sdk/ad");
    }

    public static String getMsisdnUrl() {
        return url("/sdk/msisdn");
    }

    public static String getAocUrl() {
        return url("/charge/aoc");
    }

    public static String getCall12Url() {
        return url("/charge/service/cashcard");
    }

    public static String getOfflinePayUrl() {
        return url("/charge/offline");
    }

    /**
     * payType is inserted unescaped: "sms" gives the path /charge/sms.
     */
    public static String getPayUrl(final String payType) {
        return url("/charge/" + payType);
    }

    /**
     * payWay is written in decimal, so 3 gives /charge/dcb/3; getPinCodeUrl does the same under
     * /charge/pincode.
     */
    public static String getDcbUrl(final int payWay) {
        return url("/charge/dcb/" + payWay);
    }

    public static String getPinCodeUrl(final int payWay) {
        return url("/charge/pincode/" + payWay);
    }
}
