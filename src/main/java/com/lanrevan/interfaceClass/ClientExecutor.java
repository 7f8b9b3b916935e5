package com.lanrevan.interfaceClass;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.ResponseParser;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ResultCode;
import com.lanrevan.sdk.exception.SdkException;

/**
 * Runs one pay type; PayTaskManager picks the executor and calls it on a background thread.
 */
public abstract class ClientExecutor
{
    public abstract void InitSDK(Billing billing);

    public abstract void onMobileActive(Billing billing) throws SdkException;

    public abstract void onWifiActive(Billing billing) throws SdkException;

    /**
     * Reports the server's answer and returns its status. NEED_MSISDN is returned unreported, for
     * the caller to ask for the number; a failed request or an unreadable body gives -1.
     */
    public int doLogic(final HttpResponse response, final Billing billing) {
        final PayListener listener = BlueManager.mExecuteCallback;
        if (response == null || response.getStatusCode() != ResultCode.SUCCESS) {
            listener.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.REQUEST_FAILED, 0, billing);
            return -1;
        }
        try {
            final ResponseParser.MapResult result = ResponseParser.parseResponse(response.getBody());
            final int status = result.getInt("status");
            if (status != ResultCode.NEED_MSISDN) {
                billing.desc = result.optString("message");
                listener.sendMessage(Config.SHOW_FINAL_RESULT, status, 0, billing);
            }
            return status;
        }
        catch (Exception e) {
            billing.desc = e.getMessage();
            listener.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.ERROR, 0, billing);
            return -1;
        }
    }
}
