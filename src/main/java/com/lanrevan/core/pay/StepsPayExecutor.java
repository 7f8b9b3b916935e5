/*
 * Starts a multi-SMS payment through ContentChecker.sendStepsSms when the network becomes active,
 * by mobile or Wi-Fi alike. It reports only a failed send to the listener; nothing is sent to it
 * on success.
 */
package com.lanrevan.core.pay;

import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.PayListener;
import com.lanrevan.pay.ClientHelper;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.util.ContentChecker;

/**
 * Pays by a sequence of SMS. It acts only for pay types Config.PAY_STEPS_PASSIVE and
 * PAY_STEPS_ACTIVE.
 */
class StepsPayExecutor extends ClientExecutor
{
    private PayListener listener;
    
    public StepsPayExecutor(final PayListener listener) {
        super();
        this.listener = listener;
    }
    
    /**
     * Unlike the standard executor, this method calls the listener without a null check, so this
     * executor needs a non-null listener.
     */
    public void checkBilling(final Billing billing) throws SdkException {
        if (!ContentChecker.sendStepsSms(billing, ClientHelper.getPreContent(billing.getPrice()))) {
            this.listener.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.SMS_SEND_FAILED, 0, billing);
        }
    }
    
    @Override
    public void onMobileActive(final Billing billing) throws SdkException {
        // Both step pay types take the same path; any other pay type, including the default 0,
        // does nothing.
        switch (billing.getPayType()) {
            case Config.PAY_STEPS_PASSIVE: {
                this.checkBilling(billing);
                break;
            }
            case Config.PAY_STEPS_ACTIVE: {
                this.checkBilling(billing);
                break;
            }
        }
    }
    
    @Override
    public void onWifiActive(final Billing billing) throws SdkException {
        // Same dispatch as onMobileActive, so the network type does not change the behaviour.
        switch (billing.getPayType()) {
            case Config.PAY_STEPS_PASSIVE: {
                this.checkBilling(billing);
                break;
            }
            case Config.PAY_STEPS_ACTIVE: {
                this.checkBilling(billing);
                break;
            }
        }
    }
    
    @Override
    public void InitSDK(final Billing arg) {
    }
}
