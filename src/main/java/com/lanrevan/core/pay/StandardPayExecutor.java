/*
 * Pays by a single SMS. On either network callback it sends the message built for the order's
 * price and reports only failure to the listener, while a sent message is recorded as a
 * transaction of type 4.
 */
package com.lanrevan.core.pay;

import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.PayListener;
import com.lanrevan.pay.ClientHelper;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.sdk.util.ContentChecker;
import com.lanrevan.sdk.log.Trace;

class StandardPayExecutor extends ClientExecutor
{
    private static final String TAG = "ClientStandard";
    private PayListener listener;
    
    public StandardPayExecutor(final PayListener listener) {
        super();
        this.listener = listener;
    }
    
    private void sendStandard(final Billing billing) throws SdkException {
        // The SMS body prefix is looked up by price. A false result is reported as
        // SMS_SEND_FAILED; when no listener was given, the result is only logged.
        final boolean isSendOk = ContentChecker.sendSms(billing, ClientHelper.getPreContent(billing.getPrice()));
        Trace.i("isSendOk:" + isSendOk);
        if (!isSendOk) {
            if (this.listener != null) {
                this.listener.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.SMS_SEND_FAILED, 0, billing);
            }
        }
        else {
            CommonUtil.recordTransaction(billing.getActivity(), billing.getTransactionId(), 4);
        }
    }
    
    @Override
    public void InitSDK(final Billing arg) {
    }
    
    @Override
    public void onMobileActive(final Billing billing) throws SdkException {
        this.sendStandard(billing);
    }
    
    @Override
    public void onWifiActive(final Billing billing) throws SdkException {
        this.sendStandard(billing);
    }
}
