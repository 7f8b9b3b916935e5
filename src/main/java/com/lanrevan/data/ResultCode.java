/*
 * Defines the integer codes passed to the cp's callback, with a text lookup. The codes are grouped
 * by hundreds: 2xx for success and ongoing states, 301 for a missing phone number, 4xx and 5xx for
 * failures, and 6xx for cancellation.
 */
package com.lanrevan.data;

/**
 * Result codes handed to the cp's IPayCallback. SUCCESS equals the HTTP status 200, so HTTP
 * statuses and the server's "status" field are compared with it.
 */
public class ResultCode
{
    public static final int SUCCESS = 200;
    /**
     * IN_PROGRESS and PENDING are the only codes BlueManager.deliver treats as not final; any
     * other code, unknown ones included, ends the order.
     */
    public static final int IN_PROGRESS = 201;
    public static final int PENDING = 202;
    public static final int NEED_MSISDN = 301;
    public static final int FAILED = 400;
    public static final int NO_PERMISSION = 403;
    public static final int SMS_SEND_FAILED = 404;
    public static final int ERROR = 500;
    public static final int REQUEST_ERROR = 501;
    public static final int REQUEST_FAILED = 502;
    public static final int NETWORK_ERROR = 503;
    public static final int CONFIG_ERROR = 504;
    public static final int UNSUPPORTED = 505;
    public static final int CANCELED = 600;
    public static final int USER_CANCEL = 602;

    /**
     * An unlisted code gives "unknown code " plus the number, so 999 gives "unknown code 999" and
     * the text is never empty.
     */
    public static String getDesc(final int code) {
        switch (code) {
            case SUCCESS: return "success";
            case IN_PROGRESS: return "in progress";
            case PENDING: return "pending";
            case NEED_MSISDN: return "phone number needed";
            case FAILED: return "failed";
            case NO_PERMISSION: return "no permission";
            case SMS_SEND_FAILED: return "sms send failed";
            case ERROR: return "error";
            case REQUEST_ERROR: return "request error";
            case REQUEST_FAILED: return "request failed";
            case NETWORK_ERROR: return "network error";
            case CONFIG_ERROR: return "config error";
            case UNSUPPORTED: return "unsupported";
            case CANCELED: return "canceled";
            case USER_CANCEL: return "canceled by user";
            default: return "unknown code " + code;
        }
    }
}
